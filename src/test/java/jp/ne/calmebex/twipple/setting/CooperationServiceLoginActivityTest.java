/*
 * Fills in the user and password fields of each read-later login screen and presses save, then
 * checks the toast and what SettingReader has stored. signIn returns right after the click, so
 * each test waits for a toast or a stored value before asserting. A wrong password must leave the
 * stored user empty.
 */
package jp.ne.calmebex.twipple.setting;

import static jp.ne.calmebex.twipple.timeline.TimelineTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import jp.ne.calmebex.twipple.R;
import jp.ne.calmebex.twipple.timeline.TimelineTestSupport;

/** Linking the read-later services against their stand-ins (stubs/server seed accounts). */
@RunWith(RobolectricTestRunner.class)
public class CooperationServiceLoginActivityTest {

    @Before
    public void setUp() throws Exception {
        // Cached singletons are reset so settings from an earlier test are not reused.
        TimelineTestSupport.resetSingletons();
    }

    @Test
    public void instapaperSignInStoresTheAccount() throws Exception {
        InstapaperLoginActivity a = signIn(InstapaperLoginActivity.class, "reader@example.com", "secret");
        assertTrue(waitFor(() -> ShadowToast.getLatestToast() != null));
        // Success shows the resource text for a successful sign-in, and the user name is stored.
        assertEquals(a.getString(R.string.option_account_auth_success), ShadowToast.getTextOfLatestToast());
        assertEquals("reader@example.com", SettingReader.getInstance(a).getInstapaperUser());
    }

    @Test
    public void readItLaterRefusesAWrongPassword() throws Exception {
        ReadItLaterLoginActivity a = signIn(ReadItLaterLoginActivity.class, "reader", "wrong");
        assertTrue(waitFor(() -> ShadowToast.getLatestToast() != null));
        // A refused password shows a toast starting with "Sign-in failed" and stores no user.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Sign-in failed"));
        assertEquals("", SettingReader.getInstance(a).getReadItLaterUser());
    }

    @Test
    public void readItLaterSignInStoresTheAccount() throws Exception {
        ReadItLaterLoginActivity a = signIn(ReadItLaterLoginActivity.class, "reader", "secret");
        // This test waits on the stored user instead of the toast, then checks that the password
        // was stored with it.
        assertTrue(waitFor(() -> !"".equals(SettingReader.getInstance(a).getReadItLaterUser())));
        assertEquals("secret", SettingReader.getInstance(a).getReadItLaterPassword());
    }

    private static <T extends Activity> T signIn(Class<T> cls, String user, String password) {
        // The screen is built with no intent extras; the helper only fills the two fields and
        // presses the save button.
        T a = Robolectric.buildActivity(cls).setup().get();
        ((EditText) a.findViewById(R.id.cooperation_userid_text)).setText(user);
        ((EditText) a.findViewById(R.id.cooperation_password_text)).setText(password);
        a.findViewById(R.id.setup_cooperation_save_button).performClick();
        return a;
    }
}
