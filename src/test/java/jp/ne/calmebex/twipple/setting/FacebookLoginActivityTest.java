/*
 * Taps the Facebook entry of the settings screen and runs the login screen it starts while no
 * session opens. It then checks that a stored access token is dropped, the screen finishes and an
 * error toast is shown. indexOf turns a preference key into the position that the settings list's
 * onItemClick expects.
 */
package jp.ne.calmebex.twipple.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import jp.ne.calmebex.twipple.R;

@RunWith(RobolectricTestRunner.class)
public class FacebookLoginActivityTest {

    private static final String TOKEN = "option_cooperation_service_facebook_access_token_key";

    @Test
    public void noSessionOpensSoTheTokenIsRemovedAndTheUserTold() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // A token is stored before the login so that its removal can be observed.
        sp.edit().putString(TOKEN, "old-token").commit();

        SetupActivity setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
        // Clicking by adapter position takes the same path as a tap on the list row, which starts
        // the login screen.
        setup.getPreferenceScreen().onItemClick(null, null, indexOf(setup, "option_cooperation_service_facebook_key"), 0);
        Intent next = shadowOf(setup).getNextStartedActivity();
        assertEquals(FacebookLoginActivity.class.getName(), next.getComponent().getClassName());

        FacebookLoginActivity login = Robolectric.buildActivity(FacebookLoginActivity.class, next).setup().get();
        // Runs the posted work, so the failed session handling has finished before the checks.
        ShadowLooper.idleMainLooper();
        assertTrue(login.isFinishing());
        assertFalse(sp.contains(TOKEN));
        assertEquals(login.getString(R.string.option_cooperation_service_facebook_error), ShadowToast.getTextOfLatestToast());
    }

    /** The position of a preference in the settings list, as the list adapter counts it. */
    static int indexOf(SetupActivity a, String key) {
        android.widget.ListAdapter adapter = a.getPreferenceScreen().getRootAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof android.preference.Preference
                    && key.equals(((android.preference.Preference) item).getKey())) {
                return i;
            }
        }
        // A missing key fails the test with the key as its message, instead of returning a
        // position that the click would misuse.
        throw new AssertionError(key);
    }
}
