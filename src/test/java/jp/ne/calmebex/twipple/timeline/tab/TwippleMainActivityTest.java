/*
 * Exercises the main tab screen and its child tabs: home, mention, message, list and search.
 * startMain builds the tab activity, with an optional extra naming the child tab. The RealTabs
 * shadows let the child activities really run, so each test reaches the child through
 * getCurrentActivity and drives its list. Hand-offs to other screens are replayed by hand: the
 * test reads the intent the tab started, builds or answers that screen, and then resumes the tab.
 */
package jp.ne.calmebex.twipple.timeline.tab;

import static jp.ne.calmebex.twipple.timeline.TimelineTestSupport.rows;
import static jp.ne.calmebex.twipple.timeline.TimelineTestSupport.startMain;
import static jp.ne.calmebex.twipple.timeline.TimelineTestSupport.tapRow;
import static jp.ne.calmebex.twipple.timeline.TimelineTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import jp.ne.calmebex.twipple.Dao;
import jp.ne.calmebex.twipple.R;
import jp.ne.calmebex.twipple.TweetBean;
import jp.ne.calmebex.twipple.timeline.RealTabs;
import jp.ne.calmebex.twipple.timeline.TimelineTestSupport;

/** The main tab screen and its tabs, against the Twitter stand-in (user alice, id 1001). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabs.RealTabActivity.class, RealTabs.RealActivityGroup.class, RealTabs.RealTabHost.class,
        RealTabs.RealTabSpec.class, RealTabs.RealLocalActivityManager.class})
public class TwippleMainActivityTest {

    // Application context of the signed-in account, set before every test.
    private Context ctx;

    @Before
    public void setUp() throws Exception {
        ctx = TimelineTestSupport.signIn();
    }

    @Test
    public void homeTabLoadsRefreshesMarksReadAndPagesFromTheFooter() throws Exception {
        // pages of 3 tweets, so the footer has older tweets to load
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("option_number_of_tweets_key", "3").commit();
        // A null child tab opens the home tab, as the cast on the next line requires.
        TwippleMainActivity main = startMain(null).get();
        final TimelineHomeActivity home = (TimelineHomeActivity) main.getCurrentActivity();
        assertTrue(waitFor(() -> rows(home) > 0 && !home.getThreadExecutingStatus()));
        // The size of the first page is kept so the footer check can see the list grow beyond it.
        final int firstPage = rows(home);
        assertTrue(firstPage <= 3);

        // the home badge counts the unread rows; jumping to the top marks them read
        TextView badge = (TextView) main.getTabWidget().getChildAt(0).findViewById(R.id.tab_read_num);
        assertEquals(View.VISIBLE, badge.getVisibility());
        // The badge must show the unread count Dao reports for belong 1 and account 1001.
        assertEquals(String.valueOf(Dao.getInstance(ctx).getUnreadTweetCount(ctx, 1, 1001)), badge.getText().toString());
        // Jumping to the top marks the rows read in the background, so the count is polled until
        // it reaches zero.
        home.moveToTopPosition();
        assertTrue(waitFor(() -> Dao.getInstance(ctx).getUnreadTweetCount(ctx, 1, 1001) == 0));

        // footer: older tweets
        tapRow(home, home.getListView().getCount() - 1);
        // The footer is the last list position, because the ListView count includes header and
        // footer; after tapping it, rows must exceed the first page.
        assertTrue(waitFor(() -> rows(home) > firstPage && !home.getThreadExecutingStatus()));

        // header: a new tweet of a followed user comes first
        TimelineTestSupport.postAs(1002, "home refresh " + System.nanoTime());
        // Position 0 is the header, which refreshes; the tweet 1002 just posted must come back as
        // the first row.
        tapRow(home, 0);
        assertTrue(waitFor(() -> !home.getThreadExecutingStatus()
                && ((TweetBean) home.getListAdapter().getItem(0)).getText().startsWith("home refresh")));
    }

    @Test
    public void mentionTabShowsTheMentionsOfTheAccount() throws Exception {
        // The mention tab's label is passed as the child-tab extra, so the mention screen opens
        // first.
        TwippleMainActivity main = startMain(ctx.getString(R.string.tab_mention)).get();
        final TimelineMentionActivity mention = (TimelineMentionActivity) main.getCurrentActivity();
        assertTrue(waitFor(() -> rows(mention) > 0 && !mention.getThreadExecutingStatus()));
        for (int i = 0; i < rows(mention); i++) {
            // Every row must mention @alice.
            assertTrue(((TweetBean) mention.getListAdapter().getItem(i)).getText().contains("@alice"));
        }
    }

    @Test
    public void messageTabOpensAConversation() throws Exception {
        TwippleMainActivity main = startMain(ctx.getString(R.string.tab_message)).get();
        final TimelineMessageActivity message = (TimelineMessageActivity) main.getCurrentActivity();
        assertTrue(waitFor(() -> rows(message) > 0));
        TweetBean first = (TweetBean) message.getListAdapter().getItem(0);
        // The partner is the other side of the first message: its recipient if alice sent it,
        // otherwise its sender.
        long partner = first.getUserId() == 1001 ? first.getDmuserId() : first.getUserId();

        // The first row after the headers is the first message.
        tapRow(message, message.getListView().getHeaderViewsCount());
        // Under Robolectric the tap only records the started intent; the test takes it here to
        // check and launch it.
        Intent next = Shadows.shadowOf(message).getNextStartedActivity();
        assertEquals(TimelineMessageConversationActivity.class.getName(), next.getComponent().getClassName());
        // AddresseeID must carry the partner's id; 0 would mean the extra is missing.
        assertEquals(partner, next.getLongExtra("AddresseeID", 0));
        assertTrue(partner != 1001);
        final TimelineMessageConversationActivity conversation =
                Robolectric.buildActivity(TimelineMessageConversationActivity.class, next).setup().get();
        assertTrue(waitFor(() -> rows(conversation) > 0));
    }

    @Test
    public void listTabShowsTheListChosenInListSelect() throws Exception {
        ActivityController<TwippleMainActivity> controller = startMain(ctx.getString(R.string.tab_list));
        final TimelineListActivity list = (TimelineListActivity) controller.get().getCurrentActivity();
        // no list shown yet: the list picker opens
        Intent pick = Shadows.shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals(ListSelectActivity.class.getName(), pick.getComponent().getClassName());
        // The tab is paused and stopped as if the picker covered it.
        controller.pause().stop();

        final ListSelectActivity select = Robolectric.buildActivity(ListSelectActivity.class, pick).setup().get();
        // Waits until the picker's expandable list has an adapter and group 0 has at least one
        // list.
        assertTrue(waitFor(() -> select.findViewById(R.id.ExpandableListView) != null
                && ((android.widget.ExpandableListView) select.findViewById(R.id.ExpandableListView))
                        .getExpandableListAdapter() != null
                && ((android.widget.ExpandableListView) select.findViewById(R.id.ExpandableListView))
                        .getExpandableListAdapter().getChildrenCount(0) > 0));
        android.widget.ExpandableListView lists = (android.widget.ExpandableListView) select.findViewById(R.id.ExpandableListView);
        // Clicking child 0 of group 0 picks that list; the picker must then finish with a result.
        select.onChildClick(lists, null, 0, 0, 0);
        assertTrue(select.isFinishing());
        // Hands the picker's result code and intent back to the list tab, as onActivityResult
        // would get them.
        Shadows.shadowOf(list).receiveResult(pick, Shadows.shadowOf(select).getResultCode(),
                Shadows.shadowOf(select).getResultIntent());

        // Restarting and resuming lets the tab load the chosen list.
        controller.restart().resume();
        assertTrue(waitFor(() -> rows(list) > 0 && !list.getThreadExecutingStatus()));
        TweetBean row = (TweetBean) list.getListAdapter().getItem(0);
        // The first row must come from bob or carol, the members of the chosen list.
        assertTrue(row.getScreenName().equals("bob") || row.getScreenName().equals("carol"));

        // the action bar of the list tab offers the list picker
        android.view.Menu menu = new org.robolectric.fakes.RoboMenu(ctx);
        // Preparing the main screen's options menu while the list tab is current must leave the
        // list picker item visible.
        controller.get().onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.actionitem_list).isVisible());
    }

    @Test
    public void searchTabSearchesAndSavesTheSearch() throws Exception {
        ActivityController<TwippleMainActivity> controller = startMain(ctx.getString(R.string.tab_search));
        final TimelineSearchActivity search = (TimelineSearchActivity) controller.get().getCurrentActivity();
        // no keyword yet: the search menu opens; it answers with a query
        Intent ask = Shadows.shadowOf(search).getNextStartedActivityForResult().intent;
        // With no keyword the search tab starts SearchMenuActivity for a result.
        assertEquals(SearchMenuActivity.class.getName(), ask.getComponent().getClassName());
        controller.pause().stop();
        // Answers the request with RESULT_OK and "coffee" under EXTRA_KEY_QUERY, then resumes the
        // tab so the search runs.
        Shadows.shadowOf(search).receiveResult(ask, android.app.Activity.RESULT_OK,
                new Intent().putExtra(TimelineSearchActivity.EXTRA_KEY_QUERY, "coffee"));
        controller.restart().resume();
        assertTrue(waitFor(() -> rows(search) > 0 && !search.getThreadExecutingStatus()));
        for (int i = 0; i < rows(search); i++) {
            // Every result must contain "coffee", ignoring case.
            assertTrue(((TweetBean) search.getListAdapter().getItem(i)).getText().toLowerCase().contains("coffee"));
        }

        // options menu "save search" (27) stores it as a saved search of the account
        search.optionMenuSelected(new org.robolectric.fakes.RoboMenuItem(27));
        // Saving happens in the background, so alice's saved searches are polled until "coffee" is
        // among them.
        assertTrue(waitFor(() -> {
            for (twitter4j.SavedSearch s : TimelineTestSupport.twitterOf(1001).getSavedSearches()) {
                if (s.getQuery().equals("coffee")) {
                    return true;
                }
            }
            return false;
        }));
    }

    @Test
    public void cancellingTheSearchAfterJumpingToTheSearchTabGoesBackHome() throws Exception {
        TwippleMainActivity main = startMain(null).get();
        // Switches to the search tab after start, rather than through the child-tab extra.
        main.setSelectedTab(ctx.getString(R.string.tab_search));
        TimelineSearchActivity search = (TimelineSearchActivity) main.getCurrentActivity();
        // no keyword: the search menu opens; the user backs out of it
        Intent ask = Shadows.shadowOf(search).getNextStartedActivityForResult().intent;
        // A cancelled search menu returns no intent.
        Shadows.shadowOf(search).receiveResult(ask, android.app.Activity.RESULT_CANCELED, null);
        // Cancelling must bring the home tab back, both as the current tag and as the current
        // activity.
        assertEquals(ctx.getString(R.string.tab_home), main.getTabHost().getCurrentTabTag());
        assertTrue(main.getCurrentActivity() instanceof TimelineHomeActivity);
    }
}
