/*
 * Reads an announcement URL that yields nothing and checks that showInfoDialog, given that null,
 * reports no dialog yet still sets info_access in the "tmp" preferences.
 */
package jp.ne.calmebex.twipple;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Announcements fetched from the app's backend (the stand-in on cdn.example) and shown once.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateMessageUtilsTest {

    @Test
    public void missingAnnouncementCountsAsSeen() throws Exception {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        // For a missing resource, read returns null, and the next assert checks for exactly that.
        String json = new JSONReader().read(a, "http://cdn.example/announce/anytime/none.json");

        assertNull(json);
        assertFalse(UpdateMessageUtils.showInfoDialog(a, json));
        // The default passed is false, so this passes only if showInfoDialog wrote true.
        assertTrue(a.getSharedPreferences("tmp", 0).getBoolean("info_access", false));
    }
}
