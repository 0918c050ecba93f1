/*
 * Runs the licence check on a bare activity and expects an error dialog whose confirm button
 * finishes that activity. The check is started once and the test then polls until a dialog
 * appears.
 */
package jp.ne.calmebex.twipple.setting;

import static jp.ne.calmebex.twipple.timeline.TimelineTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import jp.ne.calmebex.twipple.R;

/** The au licence check against the au Market stand-in, which always refuses. */
@RunWith(RobolectricTestRunner.class)
public class AuAuthenticationTest {

    @Test
    public void theLicenceIsRefusedAndTheActivityFinishes() throws Exception {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        new AuAuthentication(a).authentication();
        assertTrue(waitFor(() -> {
            // The main looper runs posted tasks only when told, so each poll drains them, delayed
            // ones included.
            ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
            return ShadowAlertDialog.getLatestAlertDialog() != null;
        }));

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The message must be the binding error text from the app's resources.
        assertEquals(a.getString(R.string.au_market_bind_error_message),
                org.robolectric.Shadows.shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the tasks the click posted, so the finish has happened before it is checked.
        ShadowLooper.idleMainLooper();
        assertTrue(a.isFinishing());
    }
}
