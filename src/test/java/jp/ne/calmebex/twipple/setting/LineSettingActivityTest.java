/*
 * Registers a package under the LINE app's name, switches LINE off on the LINE settings screen and
 * leaves with the back key. It then checks that the choice is both stored in the default
 * preferences and returned in an OK result.
 */
package jp.ne.calmebex.twipple.setting;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.ne.calmebex.twipple.R;

@RunWith(RobolectricTestRunner.class)
public class LineSettingActivityTest {

    @Test
    public void turningLineOffIsStoredAndReturned() {
        PackageInfo line = new PackageInfo();
        line.packageName = "jp.naver.line.android";
        // The package is registered before the activity is built, so it is present whenever the
        // screen queries the package manager.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(line);

        LineSettingActivity a = Robolectric.buildActivity(LineSettingActivity.class).setup().get();
        a.findViewById(R.id.radioGroupLineEnableOff).performClick();
        // Leaving by the back key must both finish the screen and set its result, as the checks
        // below require.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));

        assertTrue(a.isFinishing());
        Intent result = shadowOf(a).getResultIntent();
        assertFalse(result.getBooleanExtra(LineSettingActivity.PARAM_LINE_ENABLE, true));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(a)
                .getBoolean("option_cooperation_service_line_enable", true));
        assertTrue(shadowOf(a).getResultCode() == Activity.RESULT_OK);
    }
}
