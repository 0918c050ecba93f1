/*
 * Checks three rules that the timelines rely on, using the seeded accounts. Each fetch is stored
 * in the local tweet table under its own belong id. Muting a user removes that user's rows from
 * the home list. When a refresh cannot fit every new tweet, a gap row marks the skipped tweets
 * until tapping it loads them. Each test signs alice in afresh, then either calls
 * TwitterTimelineUtil and reads the table through Dao, or starts the main tab screen, drives its
 * home list and polls with waitFor until the worker is idle.
 */
package jp.ne.calmebex.twipple.timeline;

import static jp.ne.calmebex.twipple.timeline.TimelineTestSupport.rows;
import static jp.ne.calmebex.twipple.timeline.TimelineTestSupport.startMain;
import static jp.ne.calmebex.twipple.timeline.TimelineTestSupport.tapRow;
import static jp.ne.calmebex.twipple.timeline.TimelineTestSupport.twitterOf;
import static jp.ne.calmebex.twipple.timeline.TimelineTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

import jp.ne.calmebex.twipple.Dao;
import jp.ne.calmebex.twipple.TweetBean;
import jp.ne.calmebex.twipple.menu.TwippleMenuExecutor;
import jp.ne.calmebex.twipple.timeline.tab.TimelineHomeActivity;

import twitter4j.Status;
import twitter4j.UserList;

/** The rules the timelines rest on: belong ids, muted users, gap rows (user alice, id 1001). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabs.RealTabActivity.class, RealTabs.RealActivityGroup.class, RealTabs.RealTabHost.class,
        RealTabs.RealTabSpec.class, RealTabs.RealLocalActivityManager.class})
public class TimelineRulesTest {

    // Application context returned by signIn, set again before every test.
    private Context ctx;

    @Before
    public void setUp() throws Exception {
        ctx = TimelineTestSupport.signIn();
    }

    // Counts alice's (1001) stored rows under one belong id, with an empty name list and no screen
    // name, and closes the cursor before returning so repeated calls leave none open.
    private int stored(long belong) {
        Cursor c = Dao.getInstance(ctx).getTweetCursor(ctx, 1001, belong, new ArrayList<String>(), null);
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void eachTimelineIsStoredUnderItsOwnBelongId() throws Exception {
        // The mention fetch must add rows under belong 2, and belong 1 must stay at zero, so its
        // rows went to no other timeline.
        TwitterTimelineUtil.getMentionTimeline(ctx, 1001, 20, 0, 0, 0, null);
        assertTrue(stored(2) > 0);
        assertEquals(0, stored(1));

        // A list timeline is stored under the list's own id, here the id of the first of alice's
        // lists.
        UserList friends = twitterOf(1001).getUserLists("alice").get(0);
        TwitterTimelineUtil.getListTimeline(ctx, 1001, 20, 0, 0, 0, friends, null);
        assertTrue(stored(friends.getId()) > 0);
        assertEquals(0, stored(1));
    }

    @Test
    public void aMutedUserIsHiddenFromTheTimeline() throws Exception {
        // Clears any mute of carol left over before the home list loads; no screen is open yet, so
        // a throwaway activity serves as the caller.
        TimelineTestSupport.unmute(org.robolectric.Robolectric.buildActivity(android.app.Activity.class).setup().get(), "carol");
        final TimelineHomeActivity home = (TimelineHomeActivity) startMain(null).get().getCurrentActivity();
        assertTrue(waitFor(() -> rows(home) > 0 && !home.getThreadExecutingStatus()));
        TweetBean carols = null;
        // Stops at the first row carol wrote; if none has loaded, carols stays null and the next
        // call fails with a NullPointerException.
        for (int i = 0; i < rows(home) && carols == null; i++) {
            if ("carol".equals(((TweetBean) home.getListAdapter().getItem(i)).getScreenName())) {
                carols = (TweetBean) home.getListAdapter().getItem(i);
            }
        }
        // user menu (long press on the icon): mute
        TimelineTestSupport.rowOf(home, carols.getId()).findViewById(jp.ne.calmebex.twipple.R.id.ProfileImage_).performLongClick();
        // The entry is chosen by its menu id, not its place in the dialog, so the order of the
        // menu does not matter.
        TimelineTestSupport.pickMenu(TwippleMenuExecutor.FILTER_MENU_USER_ADD);
        // Passes only when rows are shown again and none is carol's, so an empty list in the
        // middle of a reload cannot pass it.
        assertTrue(waitFor(() -> {
            for (int i = 0; i < rows(home); i++) {
                if ("carol".equals(((TweetBean) home.getListAdapter().getItem(i)).getScreenName())) {
                    return false;
                }
            }
            return rows(home) > 0;
        }));
        // Lifts the mute again so carol's tweets show in later tests.
        TimelineTestSupport.unmute(home, "carol");
    }

    @Test
    public void aGapRowMarksMissingTweetsUntilItIsTapped() throws Exception {
        // Pages of two tweets, so the three posts below cannot all arrive in one refresh.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("option_number_of_tweets_key", "2").commit();
        final TimelineHomeActivity home = (TimelineHomeActivity) startMain(null).get().getCurrentActivity();
        assertTrue(waitFor(() -> rows(home) == 2 && !home.getThreadExecutingStatus()));

        // The oldest of three new tweets from user 1002 falls outside a two-tweet refresh; it is
        // kept to check that tapping the gap brings it in.
        final Status missing = twitterOf(1002).updateStatus("gap first " + System.nanoTime());
        twitterOf(1002).updateStatus("gap second " + System.nanoTime());
        twitterOf(1002).updateStatus("gap third " + System.nanoTime());
        // Position 0 is the header row, which asks for tweets newer than the top one.
        tapRow(home, 0);
        // waitFor returns false when time runs out instead of throwing, so every wait is wrapped
        // in assertTrue.
        assertTrue(waitFor(() -> !home.getThreadExecutingStatus() && gapAt(home) >= 0));

        // The gap's page comes back full, so the gap moves down to the page's oldest tweet, the
        // missing one, as rows still stand below it; a second tap reaches them.
        tapRow(home, gapAt(home) + home.getListView().getHeaderViewsCount());
        // gapAt is worked out again on each poll, because the gap's index moves as rows are
        // inserted above it.
        assertTrue(waitFor(() -> !home.getThreadExecutingStatus() && gapAt(home) >= 0
                && ((TweetBean) home.getListAdapter().getItem(gapAt(home))).getId() == missing.getId()));
        tapRow(home, gapAt(home) + home.getListView().getHeaderViewsCount());
        // After the second tap no gap row remains anywhere in the list.
        assertTrue(waitFor(() -> !home.getThreadExecutingStatus() && gapAt(home) < 0));
        boolean found = false;
        for (int i = 0; i < rows(home); i++) {
            found |= ((TweetBean) home.getListAdapter().getItem(i)).getId() == missing.getId();
        }
        assertTrue(found);
    }

    // Adapter index of the first gap row, or -1 when there is none; callers add the header count
    // to get the list position that tapRow expects.
    private static int gapAt(TimelineHomeActivity home) {
        for (int i = 0; i < rows(home); i++) {
            if (((TweetBean) home.getListAdapter().getItem(i)).getKind() == Dao.TWEET_KIND_GAP) {
                return i;
            }
        }
        return -1;
    }
}
