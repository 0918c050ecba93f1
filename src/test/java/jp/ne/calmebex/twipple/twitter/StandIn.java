package jp.ne.calmebex.twipple.twitter;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import jp.ne.calmebex.twipple.Dao;
import jp.ne.calmebex.twipple.UserInfoManager;
import jp.ne.calmebex.twipple.common.SynchronizationUtil;
import jp.ne.calmebex.twipple.menu.ActionDataStore;
import jp.ne.calmebex.twipple.setting.SettingReader;

/**
 * Test support for the stand-in servers (stubs/server): accounts of its seed data, signed in the way the
 * app stores them, and waiting for the app's background tasks. The stand-in takes an access token
 * "&lt;user id&gt;-&lt;anything&gt;" as that user's, as it issues them.
 */
public final class StandIn {

    public static final long ALICE = 1001, BOB = 1002, CAROL = 1003, DAVE = 1004;

    private StandIn() {
    }

    /** Forgets the app's per-process singletons, as a new process would. */
    public static Context reset() throws Exception {
        for (Object[] f : new Object[][] { { Dao.class, "instance" }, { UserInfoManager.class, "instance" },
                { TwitterHelper.class, "instance" }, { SettingReader.class, "sr" }, { SynchronizationUtil.class, "instance" }, { ActionDataStore.class, "INSTANCE" } }) {
            Field field = ((Class<?>) f[0]).getDeclaredField((String) f[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        return RuntimeEnvironment.getApplication();
    }

    /** Stores a seed user as an account and makes it the current one. */
    public static void signIn(Context ctx, long id, String screenName) {
        UserInfoManager.getInsrance().setUserInfo(ctx, String.valueOf(id), screenName, id + "-test", "secret",
                "http://pbs.twimg.com/profile_images/" + id + "/p0_bigger.png", true,
                TwitterHelper.getInstance().getConsumerKey(ctx), TwitterHelper.getInstance().getConsumerKeySecret(ctx));
        TwitterHelper.getInstance().login(ctx, screenName);
    }

    /** Runs the main looper until the condition holds (background tasks go on meanwhile); 15 s at most. */
    public static boolean waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 150; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.call()) {
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }

    /** A word no earlier run has posted (the stand-in keeps its store while builds run). */
    public static String unique(String prefix) {
        return prefix + Long.toString(System.nanoTime(), 36);
    }
}
