package jp.ne.calmebex.twipple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.ne.calmebex.twipple.UpdateMessageUtils.UPDATE_MESSAGE_TYPE;

/**
 * Announcements fetched from the app's backend (the stand-in on cdn.example) and shown once.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateMessageUtilsTest {

    @Test
    public void announcementIsReadAndShownOnce() throws Exception {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        String url = UpdateMessageUtils.getAccessUrl(a, UPDATE_MESSAGE_TYPE.UPDATE);

        assertTrue(UpdateMessageUtils.showInfoDialog(a, new JSONReader().read(a, url)));
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Service notice", shadowOf(shown).getTitle());

        ShadowAlertDialog.reset();
        assertFalse(UpdateMessageUtils.showInfoDialog(a, new JSONReader().read(a, url)));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void missingAnnouncementCountsAsSeen() throws Exception {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        String json = new JSONReader().read(a, "http://cdn.example/announce/anytime/none.json");

        assertNull(json);
        assertFalse(UpdateMessageUtils.showInfoDialog(a, json));
        assertTrue(a.getSharedPreferences("tmp", 0).getBoolean("info_access", false));
    }
}
