package com.jalreza.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.jalreza.AdapterBase;

import java.util.HashMap;

import jp.co.dorvalio.smarti.android.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The adapter inflates the app's adpapri banner and asks it for an ad; no ad server is named, so
 * the banner ends in "no ad" and the adapter reports a failure.
 */
@RunWith(RobolectricTestRunner.class)
public class AdPapriAdapterTest {

    @Test
    public void bannerWithoutAdReportsFailed() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final String[] heard = {null};
        AdPapriAdapter adapter = new AdPapriAdapter();
        adapter.setListener(new AdapterBase.Listener() {
            public void onReceived(AdapterBase a) {
                heard[0] = "received";
            }

            public void onFailed(AdapterBase a) {
                heard[0] = "failed";
            }
        });

        AdView banner = (AdView) adapter.createView(activity, new HashMap<String, String>(), 320, 50);
        for (int i = 0; i < 100 && heard[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }

        assertEquals("failed", heard[0]);
        assertTrue(banner.isAdNothing());
        assertFalse(banner.isException());
    }
}
