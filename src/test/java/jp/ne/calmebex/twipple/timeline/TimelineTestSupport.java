package jp.ne.calmebex.twipple.timeline;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import jp.ne.calmebex.twipple.Dao;
import jp.ne.calmebex.twipple.ReadTweetManager;
import jp.ne.calmebex.twipple.UserInfoManager;
import jp.ne.calmebex.twipple.menu.ActionDataStore;
import jp.ne.calmebex.twipple.setting.SettingReader;
import jp.ne.calmebex.twipple.timeline.tab.TwippleMainActivity;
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
        UserInfoManager.getInsrance().setUserInfo(ctx, "1001", "alice", "1001-timelinetest", "secret",
                "https://pbs.twimg.com/profile_images/1001/alice_normal.png", true, "consumer", "consumersecret");
        TwitterHelper.getInstance().login(ctx, "alice");
        return ctx;
    }

    /** The app keeps per-process singletons; each test gets a fresh process in Robolectric's eyes. */
    public static void resetSingletons() throws Exception {
        clear(Dao.class, "instance");
        clear(UserInfoManager.class, "instance");
        clear(TwitterHelper.class, "instance");
        clear(SettingReader.class, "sr");
        clear(ReadTweetManager.class, "instance");
        clear(ActionDataStore.class, "INSTANCE");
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

    /** Runs the main looper (and lets worker threads run) until the condition holds or 10 s pass. */
    public static boolean waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.call()) {
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }

    public static void idle(Activity a, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
    }
}
