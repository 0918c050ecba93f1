/*
 * Calls CustomYahooAd.requestBannerAd directly, with a listener that captures the view it is
 * given, as the mediation layer would. It then polls until the YJAdView's layout params drop to 0
 * by 0, the collapsed state checked after its ad request fails. Finally it checks that the view
 * holds no children and carries the ad unit id from the app's resources.
 */
package jp.ne.calmebex.twipple.advertisement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.google.ads.AdSize;
import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.customevent.CustomEventBannerListener;

import java.util.concurrent.Callable;

import jp.co.weltalin.android.ads.YJAdView;
import jp.ne.calmebex.twipple.R;
import jp.ne.calmebex.twipple.twitter.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's ad views asked for an ad: no ad server is rebuilt, so each ends in its "no ad" path.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomYahooAdTest {

    /** CustomYahooAd hands AdMob a loading YJAdView, which collapses empty when its request fails. */
    @Test
    public void yahooBannerCollapsesWhenNoAdComes() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A one-element array lets the anonymous listener store into a final local.
        final View[] received = new View[1];
        new CustomYahooAd().requestBannerAd(new CustomEventBannerListener() {
            public void onReceivedAd(View view) {
                received[0] = view;
            }

            public void onFailedToReceiveAd() {
            }
        }, activity, "Yahoo", "", AdSize.BANNER, new MediationAdRequest(), null);

        final YJAdView view = (YJAdView) received[0];
        // The view is read right after the call, so onReceivedAd must run before requestBannerAd
        // returns.
        assertNotNull(view);
        assertTrue(StandIn.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                ViewGroup.LayoutParams lp = view.getLayoutParams();
                // Params that are still null, before the view is laid out, count as not yet
                // collapsed.
                return lp != null && lp.width == 0 && lp.height == 0;
            }
        }));
        assertEquals(0, view.getChildCount());
        // The ad unit id must equal the string resource adwhirl_frame1_jp_key.
        assertEquals(activity.getString(R.string.adwhirl_frame1_jp_key), view.getAdUnitId());
    }
}
