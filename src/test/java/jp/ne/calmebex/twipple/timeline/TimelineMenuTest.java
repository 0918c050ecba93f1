/*
 * Runs the app's tabbed main screen with all five RealTabs shadows, which are needed for the home
 * tab to be a live activity that getCurrentActivity can return. The menus are then driven on that
 * tab against backend users 1001 and 1002. loadedHome waits for the home tab to show rows and
 * finish its background work; pick long-presses a row by status id and chooses a context menu
 * item. Effects are checked through the intent the home tab starts, or by polling the backend
 * through twitterOf until the change shows.
 */
package jp.ne.calmebex.twipple.timeline;

import static jp.ne.calmebex.twipple.timeline.TimelineTestSupport.rows;
import static jp.ne.calmebex.twipple.timeline.TimelineTestSupport.startMain;
import static jp.ne.calmebex.twipple.timeline.TimelineTestSupport.tapRow;
import static jp.ne.calmebex.twipple.timeline.TimelineTestSupport.twitterOf;
import static jp.ne.calmebex.twipple.timeline.TimelineTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.widget.AdapterView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import jp.ne.calmebex.twipple.R;
import jp.ne.calmebex.twipple.TweetBean;
import jp.ne.calmebex.twipple.menu.ActionMenuItem;
import jp.ne.calmebex.twipple.menu.TwippleMenuExecutor;
import jp.ne.calmebex.twipple.timeline.tab.TimelineHomeActivity;
import jp.ne.calmebex.twipple.timeline.tab.TwippleMainActivity;
import jp.ne.calmebex.twipple.tweet.TweetPostActivity;

import twitter4j.Status;
import twitter4j.TwitterException;

/** The context menu of a row, the action menu and multi-reply on the home tab (user alice, id 1001). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabs.RealTabActivity.class, RealTabs.RealActivityGroup.class, RealTabs.RealTabHost.class,
        RealTabs.RealTabSpec.class, RealTabs.RealLocalActivityManager.class})
public class TimelineMenuTest {

    private Context ctx;

    @Before
    public void setUp() throws Exception {
        ctx = TimelineTestSupport.signIn();
    }

    private static TimelineHomeActivity loadedHome(TwippleMainActivity main) throws Exception {
        // The current tab of a freshly started main screen is expected to be home; the cast fails
        // otherwise.
        final TimelineHomeActivity home = (TimelineHomeActivity) main.getCurrentActivity();
        // Rows can appear while a load is still running, so both conditions are waited for before
        // any menu is used.
        assertTrue(waitFor(() -> rows(home) > 0 && !home.getThreadExecutingStatus()));
        return home;
    }

    private static void pick(TimelineHomeActivity home, long statusId, int menuId) {
        TimelineTestSupport.longPressRow(home, statusId);
        TimelineTestSupport.pickMenu(menuId);
    }

    @Test
    public void contextMenuRepliesRetweetsFavoritesDeletesAndOpensTheProfile() throws Exception {
        // The nanoTime suffix makes each post's text distinct; bob's post is the menu target, and
        // alice's own post is the one she deletes.
        final Status bobs = twitterOf(1002).updateStatus("menu target " + System.nanoTime());
        final Status own = twitterOf(1001).updateStatus("menu own " + System.nanoTime());
        // Both tweets are posted before the main screen starts, so its first load includes them.
        final TimelineHomeActivity home = loadedHome(startMain(null).get());

        pick(home, bobs.getId(), TwippleMenuExecutor.TWEET_MENU_REPLY);
        Intent reply = Shadows.shadowOf(home).getNextStartedActivity();
        assertEquals(TweetPostActivity.class.getName(), reply.getComponent().getClassName());
        // The reply target travels as a serialized TweetBean and must carry bob's status id.
        assertEquals(bobs.getId(), ((TweetBean) reply.getSerializableExtra("EXTRA_REPLY_TO")).getId());

        // the icon of the row opens the profile
        TimelineTestSupport.rowOf(home, bobs.getId()).findViewById(R.id.ProfileImage_).performClick();
        Intent profile = Shadows.shadowOf(home).getNextStartedActivity();
        assertEquals("bob", profile.getStringExtra("ScreenName"));

        pick(home, bobs.getId(), TwippleMenuExecutor.TWEET_MENU_ADD_FAVORITE);
        // The favourite is read back through bob's account; the action is asynchronous, so the
        // count is polled.
        assertTrue(waitFor(() -> twitterOf(1002).showStatus(bobs.getId()).getFavoriteCount() == 1));

        pick(home, bobs.getId(), TwippleMenuExecutor.TWEET_MENU_RETWEET);
        assertTrue(waitFor(() -> twitterOf(1002).showStatus(bobs.getId()).getRetweetCount() == 1));

        pick(home, own.getId(), TwippleMenuExecutor.TWEET_MENU_DELETE);
        // A deleted status shows as a 404 from the backend; any other error returns false, so
        // polling goes on until waitFor gives up.
        assertTrue(waitFor(() -> {
            try {
                twitterOf(1001).showStatus(own.getId());
                return false;
            } catch (TwitterException gone) {
                return gone.getStatusCode() == 404;
            }
        }));
    }

    @Test
    public void actionMenuOpensTheChosenScreen() throws Exception {
        final TimelineHomeActivity home = loadedHome(startMain(null).get());
        home.menuButtonClick();
        AdapterView<?> grid = (AdapterView<?>) home.getWindow().getDecorView().findViewById(R.id.action_menu_grid);
        assertNotNull(grid);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Clicks every grid entry whose id is 14; the assertion below expects that entry to
            // open the favourite tweets screen.
            if (((ActionMenuItem) grid.getAdapter().getItem(i)).getId() == 14) {
                // A null view is enough here; the position and the id are both the item index.
                grid.performItemClick(null, i, i);
            }
        }
        Intent next = Shadows.shadowOf(home).getNextStartedActivity();
        assertEquals(TimelineFavoriteTweetsActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void multiReplyAddressesTheComposerToThePickedTweets() throws Exception {
        final TimelineHomeActivity home = loadedHome(startMain(null).get());
        TweetBean first = (TweetBean) home.getListAdapter().getItem(0);
        // a long press on the icon opens the user menu, which offers multi-reply
        TimelineTestSupport.rowOf(home, first.getId()).findViewById(R.id.ProfileImage_).performLongClick();
        TimelineTestSupport.pickMenu(TwippleMenuExecutor.TWEET_MENU_MULTI_REPLY);
        Intent picker = Shadows.shadowOf(home).getNextStartedActivity();
        assertEquals(jp.ne.calmebex.twipple.timeline.multireply.TwippleMainActivity.class.getName(),
                picker.getComponent().getClassName());

        jp.ne.calmebex.twipple.timeline.multireply.TwippleMainActivity multi = Robolectric.buildActivity(
                jp.ne.calmebex.twipple.timeline.multireply.TwippleMainActivity.class, picker).setup().get();
        final android.app.ListActivity tab = (android.app.ListActivity) multi.getCurrentActivity();
        // More than one row is needed so that a second tweet can be picked.
        assertTrue(waitFor(() -> rows(tab) > 1));
        // the first tweet is picked already; pick a second one by another user
        for (int i = 1; i < rows(tab); i++) {
            // The loop starts at 1 because row 0 holds the tweet that is already picked; the first
            // row by a different user is tapped.
            if (!((TweetBean) tab.getListAdapter().getItem(i)).getScreenName().equals(first.getScreenName())) {
                // tapRow takes a list position, which counts header views, while i counts adapter
                // items.
                tapRow(tab, i + tab.getListView().getHeaderViewsCount());
                break;
            }
        }
        multi.findViewById(R.id.MultiReplyButton).performClick();
        // The composer is started from the tab activity, not from the multi-reply host, so the
        // tab's shadow holds the intent.
        Intent post = Shadows.shadowOf(tab).getNextStartedActivity();
        assertEquals(TweetPostActivity.class.getName(), post.getComponent().getClassName());
        // Two addressees: the tweet the menu was opened on and the one tapped here.
        assertEquals(2, post.getStringArrayExtra("EXTRA_STRING_MULTI_REPLY").length);
    }
}
