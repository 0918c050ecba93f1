package jp.ne.calmebex.twipple.timeline;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.android.controller.ActivityController;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import jp.ne.calmebex.twipple.Dao;
import jp.ne.calmebex.twipple.ReadTweetManager;
import jp.ne.calmebex.twipple.TweetBean;
import jp.ne.calmebex.twipple.UserInfoManager;
import jp.ne.calmebex.twipple.common.SynchronizationUtil;
import jp.ne.calmebex.twipple.setting.FilterBean;
import jp.ne.calmebex.twipple.menu.TwippleMenuItem;
import jp.ne.calmebex.twipple.timeline.tab.TwippleMainActivity;
import jp.ne.calmebex.twipple.twitter.StandIn;
import jp.ne.calmebex.twipple.twitter.TwitterHelper;

import twitter4j.Status;
import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;

/**
 * Test support for the timeline tests: signs in an account of the Twitter stand-in (stubs/server, seed
 * users) the way the app stores one, and waits for the app's background work.
 */
public final class TimelineTestSupport {

    private TimelineTestSupport() {
    }

    /** Stores the stand-in's "alice" (id 1001) as the current account, as the sign-in screens do. */
    public static Context signIn() throws Exception {
        resetSingletons();
        Context ctx = RuntimeEnvironment.getApplication();
        // thumbnails are not what these tests are about (GIF media do not decode under Robolectric)
        android.preference.PreferenceManager.getDefaultSharedPreferences(ctx).edit()
                .putBoolean("option_display_thumbnail_key", false).commit();
        UserInfoManager.getInsrance().setUserInfo(ctx, "1001", "alice", "1001-timelinetest", "secret",
                "https://pbs.twimg.com/profile_images/1001/alice_normal.png", true, "consumer", "consumersecret");
        TwitterHelper.getInstance().login(ctx, "alice");
        return ctx;
    }

    /** The app keeps per-process singletons; each test gets a fresh process in Robolectric's eyes. */
    public static void resetSingletons() throws Exception {
        StandIn.reset();
        clear(ReadTweetManager.class, "instance");
        TimelineUtil.setForegroundTimeline(0L, null);
    }

    /**
     * Unmutes the user on the sync stand-in (mutes are kept per account there) through the app, from
     * the given screen, and waits until the local filter is gone.
     */
    public static void unmute(Activity from, final String screenName) throws Exception {
        SynchronizationUtil.getInstance(from).removeMuteUsers(from, screenName);
        final Context ctx = from.getApplicationContext();
        waitFor(() -> {
            for (FilterBean f : Dao.getInstance(ctx).getFilter(FilterBean.HideCategory.USER)) {
                if (screenName.equals(f.getText())) {
                    return false;
                }
            }
            return true;
        });
    }

    private static void clear(Class<?> cls, String name) throws Exception {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, null);
    }

    /** Starts the main tab screen as SplashActivity does (the tab activities run, see {@link RealTabs}). */
    public static ActivityController<TwippleMainActivity> startMain(String childTab) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TwippleMainActivity.class);
        if (childTab != null) {
            intent.putExtra(TwippleMainActivity.INTENT_CHILD_ACTIVITY, childTab);
        }
        return Robolectric.buildActivity(TwippleMainActivity.class, intent).setup();
    }

    /** Number of rows (adapter items, without header and footer) a list screen shows. */
    public static int rows(ListActivity a) {
        return a.getListAdapter() == null ? 0 : a.getListAdapter().getCount();
    }

    /** Taps the list row at the adapter position (header rows counted) as the user would. */
    public static void tapRow(ListActivity a, int position) {
        ListView lv = a.getListView();
        View row = lv.getAdapter().getView(position, null, lv);
        lv.performItemClick(row, position, lv.getItemIdAtPosition(position));
    }

    /** The row view of the status, as the list shows it (position counts the header rows). */
    public static View rowOf(ListActivity a, long statusId) {
        for (int i = 0; i < rows(a); i++) {
            if (((TweetBean) a.getListAdapter().getItem(i)).getId() == statusId) {
                int position = i + a.getListView().getHeaderViewsCount();
                return a.getListView().getAdapter().getView(position, null, a.getListView());
            }
        }
        throw new AssertionError("row not shown: " + statusId);
    }

    /** Long-presses the row of the status: the tweet menu (a dialog) opens. */
    public static void longPressRow(TimelineActivityCommonBase a, long statusId) {
        View row = rowOf(a, statusId);
        int position = -1;
        for (int i = 0; i < rows(a); i++) {
            if (((TweetBean) a.getListAdapter().getItem(i)).getId() == statusId) {
                position = i + a.getListView().getHeaderViewsCount();
            }
        }
        a.onCreateContextMenu(null, a.getListView(), new AdapterView.AdapterContextMenuInfo(row, position, 0));
    }

    /** Picks the entry with the menu id in the menu dialog shown last. */
    public static void pickMenu(int menuId) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter items = dialog.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (((TwippleMenuItem) items.getItem(i)).getId() == menuId) {
                Shadows.shadowOf(dialog).clickOnItem(i);
                return;
            }
        }
        throw new AssertionError("no menu entry " + menuId);
    }

    /** Posts a tweet as another stand-in user (token "<id>-..." of the stand-in), outside the app. */
    public static Status postAs(long userId, String text) throws Exception {
        return twitterOf(userId).updateStatus(text);
    }

    public static Twitter twitterOf(long userId) {
        Twitter t = new TwitterFactory().getInstance();
        t.setOAuthConsumer("consumer", "consumersecret");
        t.setOAuthAccessToken(new AccessToken(userId + "-tests", "secret"));
        return t;
    }

    /** Runs the main looper (and lets worker threads run) until the condition holds or 15 s pass. */
    public static boolean waitFor(Callable<Boolean> condition) throws Exception {
        return StandIn.waitFor(condition);
    }

    public static void idle(Activity a, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
    }
}
