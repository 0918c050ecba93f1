/*
 * Builds the how-to screen, reads its private webview field by reflection and checks that the
 * wizard URL was loaded. It then drives the web view client by hand: page start must show a
 * progress dialog, page finish must hide it and show the guide dialog, and the guide's finish
 * button must close the screen.
 */
package jp.ne.calmebex.twipple.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

import jp.ne.calmebex.twipple.R;

/** The how-to guide in the check-in web view: a spinner while the page loads, then the guide. */
@RunWith(RobolectricTestRunner.class)
public class ShowsHowToUseTwippleActivityTest {

    @Test
    public void theGuideLoadsBehindASpinnerAndItsFinishButtonCloses() throws Exception {
        ShowsHowToUseTwippleActivity a = Robolectric.buildActivity(ShowsHowToUseTwippleActivity.class).setup().get();
        // The web view is held in a private field named webview, so reflection is the only way to
        // reach it; renaming that field breaks this test.
        Field f = ShowsHowToUseTwippleActivity.class.getDeclaredField("webview");
        f.setAccessible(true);
        WebView web = (WebView) f.get(a);
        String url = a.getString(R.string.twipple_wizard_url);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());

        WebViewClient client = shadowOf(web).getWebViewClient();
        // Robolectric's web view loads no real page, so the client callbacks are called directly,
        // in the order a real load would make them.
        client.onPageStarted(web, url, null);
        Dialog spinner = ShadowDialog.getLatestDialog();
        assertTrue(spinner.isShowing());
        client.onPageFinished(web, url);
        assertFalse(spinner.isShowing());
        AlertDialog guide = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(guide.isShowing());

        guide.findViewById(R.id.finish_button).performClick();
        assertTrue(a.isFinishing());
    }
}
