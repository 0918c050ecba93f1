/*
 * Opens each standalone timeline screen and checks what it shows: favourites, one user's tweets,
 * retweets of the account, a conversation, and the lists that include a user. Each test signs
 * alice in, then prepares data through twitter4j clients of other seeded users. It builds the
 * activity with Robolectric and polls until the list is filled and the worker is idle. It then
 * checks rows, title, stored cache, toast or footer. The favourite and retweet setups swallow a
 * TwitterException, so they pass whether or not the action already exists.
 */
package jp.ne.calmebex.twipple.timeline;

import static jp.ne.calmebex.twipple.timeline.TimelineTestSupport.rows;
import static jp.ne.calmebex.twipple.timeline.TimelineTestSupport.tapRow;
import static jp.ne.calmebex.twipple.timeline.TimelineTestSupport.twitterOf;
import static jp.ne.calmebex.twipple.timeline.TimelineTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import jp.ne.calmebex.twipple.Dao;
import jp.ne.calmebex.twipple.R;
import jp.ne.calmebex.twipple.TweetBean;

import twitter4j.Paging;
import twitter4j.Status;
import twitter4j.StatusUpdate;

/** The standalone timeline screens, against the Twitter stand-in (user alice, id 1001). */
@RunWith(RobolectricTestRunner.class)
public class TimelineScreensTest {

    /**
     * Application context of the signed-in account, set before every test.
     */
    private Context ctx;

    @Before
    public void setUp() throws Exception {
        ctx = TimelineTestSupport.signIn();
    }

    /**
     * Scans the first page of up to 200 tweets of the user, newest first, and returns the first
     * whose text starts with the prefix; a tweet that is not on that page ends the test with an
     * AssertionError.
     */
    private static Status statusOf(long userId, String startOfText) throws Exception {
        for (Status s : twitterOf(userId).getUserTimeline(new Paging(1, 200))) {
            if (s.getText().startsWith(startOfText)) {
                return s;
            }
        }
        throw new AssertionError("no status " + startOfText);
    }

    @Test
    public void favoritesScreenShowsTheFavoritesAndDropsThemOnClose() throws Exception {
        // A tweet by 1002 that alice favourites, so the screen has one known row to look for.
        Status coffee = statusOf(1002, "First coffee of the day");
        try {
            twitterOf(1001).createFavorite(coffee.getId());
        } catch (twitter4j.TwitterException alreadyFavorited) {
            // a favourite from an earlier run
        }
        // The controller is kept so the activity can later be driven through pause, stop and
        // destroy.
        org.robolectric.android.controller.ActivityController<TimelineFavoriteTweetsActivity> c =
                Robolectric.buildActivity(TimelineFavoriteTweetsActivity.class).setup();
        final TimelineFavoriteTweetsActivity favorites = c.get();
        assertTrue(waitFor(() -> rows(favorites) > 0 && !favorites.getThreadExecutingStatus()));
        boolean found = false;
        for (int i = 0; i < rows(favorites); i++) {
            found |= ((TweetBean) favorites.getListAdapter().getItem(i)).getId() == coffee.getId();
        }
        assertTrue(found);

        // the cache of one's own favourites is stored and deleted under the own screen name
        android.database.Cursor rows = Dao.getInstance(ctx).getTweetCursor(ctx, 1001, 6, new java.util.ArrayList<String>(), "alice");
        // While the screen is open, rows read under belong 6 with alice's screen name must exist.
        assertTrue(rows.getCount() > 0);
        rows.close();
        // Closing the screen must delete those rows: the same query afterwards has to return zero.
        c.pause().stop().destroy();
        rows = Dao.getInstance(ctx).getTweetCursor(ctx, 1001, 6, new java.util.ArrayList<String>(), "alice");
        assertEquals(0, rows.getCount());
        rows.close();
    }

    @Test
    public void userScreenShowsTheTweetsOfTheUserNamedInItsTitle() throws Exception {
        // The extra names the user whose tweets the screen shows.
        Intent intent = new Intent(ctx, TimelineUserActivity.class)
                .putExtra(TimelineUserActivity.EXTRA_SCREEN_NAME_QUERY, "bob");
        final TimelineUserActivity user = Robolectric.buildActivity(TimelineUserActivity.class, intent).setup().get();
        assertTrue(waitFor(() -> rows(user) > 0 && !user.getThreadExecutingStatus()));
        for (int i = 0; i < rows(user); i++) {
            TweetBean row = (TweetBean) user.getListAdapter().getItem(i);
            // A row qualifies if bob wrote it or retweeted it, since a retweet keeps the
            // retweeter's name in a separate field.
            assertTrue("bob".equals(row.getScreenName()) || "bob".equals(row.getRetweetScreenName()));
        }
        // without the extra, the account's own tweets, titled with its own name
        final TimelineUserActivity own = Robolectric.buildActivity(TimelineUserActivity.class).setup().get();
        assertTrue(waitFor(() -> rows(own) > 0 && !own.getThreadExecutingStatus()));
        // The title is tweet_user_title formatted with "@alice", read from the TitleText view in
        // the window's decor view.
        assertEquals(ctx.getString(R.string.tweet_user_title, "@alice"),
                ((TextView) own.getWindow().getDecorView().findViewById(R.id.TitleText)).getText().toString());
    }

    @Test
    public void retweetsOfMeScreenShowsTheAccountsRetweetedTweets() throws Exception {
        // alice's own tweet, retweeted by 1002, must show on the retweets-of-me screen under its
        // original id.
        Status tea = statusOf(1001, "Trying the new tea shop");
        try {
            twitterOf(1002).retweetStatus(tea.getId());
        } catch (twitter4j.TwitterException alreadyRetweeted) {
            // a retweet from an earlier run
        }
        final TimelineRetweetsOfMeActivity retweets =
                Robolectric.buildActivity(TimelineRetweetsOfMeActivity.class).setup().get();
        assertTrue(waitFor(() -> rows(retweets) > 0 && !retweets.getThreadExecutingStatus()));
        boolean found = false;
        for (int i = 0; i < rows(retweets); i++) {
            found |= ((TweetBean) retweets.getListAdapter().getItem(i)).getId() == tea.getId();
        }
        assertTrue(found);
    }

    @Test
    public void conversationScreenWalksUpTheReplyChain() throws Exception {
        // alice's seeded reply to bob; the tweet it answers must follow it in the chain.
        Status reply = statusOf(1001, "@bob the one by the north exit");
        // The screen takes its starting tweet from the "TweetDetail" extra, as a TweetBean built
        // from the status.
        Intent intent = new Intent(ctx, TimelineConversationActivity.class)
                .putExtra("TweetDetail", new TweetBean(reply));
        final TimelineConversationActivity conversation =
                Robolectric.buildActivity(TimelineConversationActivity.class, intent).setup().get();
        // Row 0 is the starting tweet and row 1 the one it replies to; only the row count is
        // awaited, not an idle worker.
        assertTrue(waitFor(() -> rows(conversation) >= 2));
        assertEquals(reply.getInReplyToStatusId(),
                ((TweetBean) conversation.getListAdapter().getItem(1)).getId());
    }

    @Test
    public void conversationScreenShowsStoredRepliesAboveTheTweet() throws Exception {
        Status question = statusOf(1002, "@alice the tea shop looks great");
        // A unique text makes the answer a new tweet on every run, so the newest stored reply is
        // always this one.
        Status answer = twitterOf(1001).updateStatus(
                new StatusUpdate("@bob " + jp.ne.calmebex.twipple.twitter.StandIn.unique("by the park")).inReplyToStatusId(question.getId()));
        // Fetching alice's home timeline stores the answer locally, which puts it among the stored
        // replies the screen lists above the tweet.
        TwitterTimelineUtil.getHomeTimeline(ctx, 1001, 20, 0, 0, 0, null);
        Intent intent = new Intent(ctx, TimelineConversationActivity.class)
                .putExtra("TweetDetail", new TweetBean(question));
        final TimelineConversationActivity conversation =
                Robolectric.buildActivity(TimelineConversationActivity.class, intent).setup().get();
        // stored replies first, newest first, then the tweet itself, which replies to nothing
        assertTrue(waitFor(() -> rows(conversation) >= 2 && ((TweetBean) conversation.getListAdapter()
                .getItem(rows(conversation) - 1)).getId() == question.getId()));
        // The newest stored reply, the answer just posted, must be at row 0.
        assertEquals(answer.getId(), ((TweetBean) conversation.getListAdapter().getItem(0)).getId());
    }

    @Test
    public void tappingTheFooterOfAnEmptyTimelineAsksAgainWithoutABound() throws Exception {
        // A user with no tweets to show, so the list stays empty.
        Intent intent = new Intent(ctx, TimelineUserActivity.class)
                .putExtra(TimelineUserActivity.EXTRA_SCREEN_NAME_QUERY, "erin");
        final TimelineUserActivity user = Robolectric.buildActivity(TimelineUserActivity.class, intent).setup().get();
        // Runs the main looper for about a second before the worker flag is read, giving the first
        // load time to begin.
        TimelineTestSupport.idle(user, 1000);
        assertTrue(waitFor(() -> !user.getThreadExecutingStatus()));
        assertEquals(0, rows(user));
        // With no rows, the first position after the headers is the footer; tapping it asks again,
        // and the list must still be empty.
        tapRow(user, user.getListView().getHeaderViewsCount());
        assertTrue(waitFor(() -> !user.getThreadExecutingStatus()));
        assertEquals(0, rows(user));
    }

    @Test
    public void registeredListsShowTheListsThatIncludeTheUser() throws Exception {
        // Lists that include bob must contain one named "friends".
        final RegisterdListSelectActivity lists = Robolectric.buildActivity(RegisterdListSelectActivity.class,
                new Intent(ctx, RegisterdListSelectActivity.class).putExtra(RegisterdListSelectActivity.EXTRA_STRING_LIST_USER_ID, "bob")).setup().get();
        assertTrue(waitFor(() -> rows(lists) > 0));
        boolean found = false;
        for (int i = 0; i < rows(lists); i++) {
            found |= "friends".equals(((twitter4j.UserList) lists.getListAdapter().getItem(i)).getName());
        }
        assertTrue(found);
    }

    @Test
    public void registeredListsThatFailToLoadSayWhyAndKeepTheFooterToAskAgain() throws Exception {
        // An unknown user name, so loading the lists fails.
        final RegisterdListSelectActivity lists = Robolectric.buildActivity(RegisterdListSelectActivity.class,
                new Intent(ctx, RegisterdListSelectActivity.class).putExtra(RegisterdListSelectActivity.EXTRA_STRING_LIST_USER_ID, "nobody_here")).setup().get();
        // The adapter is set even though the load failed, so waiting for it marks the end of the
        // attempt.
        assertTrue(waitFor(() -> lists.getListAdapter() != null));
        assertTrue(ShadowToast.getTextOfLatestToast().length() > 0);
        // The single footer stays, so the user can tap it to try again.
        assertEquals(1, lists.getListView().getFooterViewsCount());
    }
}
