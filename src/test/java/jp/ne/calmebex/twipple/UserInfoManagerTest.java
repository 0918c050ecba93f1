/*
 * The tests call the UserInfoManager singleton directly with the Robolectric application context.
 * resetManager clears its static instance field by reflection, so the next getInsrance call builds
 * a new manager that has to read everything back from preferences. Tests reset between writing and
 * reading to prove the state survives a restart and is not just held in memory. setUp also resets,
 * because a static field outlives a single test.
 */
package jp.ne.calmebex.twipple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import jp.ne.calmebex.twipple.setting.AccountBean;

/**
 * The account store: accounts in the "twipple" preferences, the current one in "current".
 */
@RunWith(RobolectricTestRunner.class)
public class UserInfoManagerTest {

    private Context ctx;

    @Before
    public void setUp() throws Exception {
        resetManager();
        ctx = RuntimeEnvironment.getApplication();
    }

    /** A new process starts without the in-memory current account. */
    private static void resetManager() throws Exception {
        Field f = UserInfoManager.class.getDeclaredField("instance");
        // setAccessible lets reflection write the field whatever its declared access.
        f.setAccessible(true);
        // The receiver is null because the field is static.
        f.set(null, null);
    }

    @Test
    public void storesAnAccountAndMakesItCurrent() throws Exception {
        assertFalse(UserInfoManager.getInsrance().currentUserExists(ctx));

        UserInfoManager.getInsrance().setUserInfo(ctx, "1001", "alice", "tok", "sec",
                "http://img.example/alice_normal.png", true, "ck", "cs");
        // A second account, stored after alice with the same true flag, becomes the current one:
        // the asserts expect bob.
        UserInfoManager.getInsrance().setUserInfo(ctx, "1002", "bob", "tok2", "sec2",
                "http://img.example/bob_normal.png", true, "ck", "cs");
        // Resetting after both writes makes every assert below read only what was saved to
        // preferences.
        resetManager();

        assertTrue(UserInfoManager.getInsrance().currentUserExists(ctx));
        AccountBean current = UserInfoManager.getInsrance().getCurrentUserInfo(ctx);
        assertEquals("bob", current.getScreenName());
        assertEquals("tok2", current.getToken());
        assertEquals("tok", UserInfoManager.getInsrance().getUserInfo(ctx, "alice").getToken());
        // Two distinct ids, 1001 and 1002, give two entries.
        assertEquals(2, UserInfoManager.getInsrance().getUserIdList(ctx).size());
    }

    @Test
    public void editsTheCurrentAccountAfterARestartUnderItsNewName() throws Exception {
        UserInfoManager.getInsrance().setUserInfo(ctx, "1001", "alice", "tok", "sec",
                "http://img.example/alice_normal.png", true, "ck", "cs");
        resetManager();

        // After the reset, the edit has to find the current account from preferences. The new name
        // replaces the old one, the token tok carries over, and the id list still holds only 1001,
        // so a rename adds no account.
        UserInfoManager.getInsrance().editCurrentUserInfo(ctx, "1001", "alice2", "http://img.example/a2_normal.png");
        AccountBean current = UserInfoManager.getInsrance().getCurrentUserInfo(ctx);
        assertEquals("alice2", current.getScreenName());
        assertEquals("tok", current.getToken());
        assertEquals(java.util.Arrays.asList("1001"), UserInfoManager.getInsrance().getUserIdList(ctx));
    }

    @Test
    public void aCurrentNameWithoutStoredAccountIsNoCurrentUser() throws Exception {
        // commit writes synchronously, so the manager sees a current name, ghost, that has no
        // stored account behind it.
        ctx.getSharedPreferences("current", Context.MODE_PRIVATE).edit().putString("current", "ghost").commit();

        assertFalse(UserInfoManager.getInsrance().currentUserExists(ctx));
    }
}
