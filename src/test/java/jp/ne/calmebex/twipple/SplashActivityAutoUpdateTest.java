/*
 * Starts SplashActivity from a launcher intent twice with the same signed-in account, once with
 * the auto-update preference true and once false. After each start it drains the started services
 * and checks that TimelineService was among them only in the first pass.
 */
package jp.ne.calmebex.twipple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import jp.ne.calmebex.twipple.timeline.TimelineService;
import jp.ne.calmebex.twipple.twitter.StandIn;

/** A signed-in start from the launcher starts the background timeline updates when auto-update is on. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityAutoUpdateTest {

    @Test
    public void startsTheTimelineServiceOnlyWithAutoUpdateOn() throws Exception {
        // The reset context is used as the Application, so that shadowOf can list the services it
        // started.
        Application app = (Application) StandIn.reset();
        StandIn.signIn(app, StandIn.BOB, "bob");
        for (boolean autoUpdate : new boolean[] { true, false }) {
            // commit writes the preference synchronously before the activity is built.
            PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("option_auto_update_key", autoUpdate).commit();
            // Clearing before each pass keeps the previous pass's service starts from being
            // counted.
            shadowOf(app).clearStartedServices();
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, SplashActivity.class);
            Activity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
            // Services are read only after SplashActivity has finished itself.
            assertTrue(StandIn.waitFor(splash::isFinishing));
            boolean started = false;
            // Drains every started service; started becomes true if any of them targets
            // TimelineService.
            for (Intent service; (service = shadowOf(app).getNextStartedService()) != null; ) {
                started |= TimelineService.class.getName().equals(service.getComponent().getClassName());
            }
            assertEquals(autoUpdate, started);
        }
    }
}
