package jp.ne.calmebex.twipple.advertisement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.ads.AdSize;
import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.customevent.CustomEventBannerListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.time.Duration;
import java.util.concurrent.Callable;

import jp.co.weltalin.android.ads.YJAdView;
import jp.ne.calmebex.twipple.R;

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
        final View[] received = new View[1];
        new CustomYahooAd().requestBannerAd(new CustomEventBannerListener() {
            public void onReceivedAd(View view) {
                received[0] = view;
            }

            public void onFailedToReceiveAd() {
            }
        }, activity, "Yahoo", "", AdSize.BANNER, new MediationAdRequest(), null);

        final YJAdView view = (YJAdView) received[0];
        assertNotNull(view);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                ViewGroup.LayoutParams lp = view.getLayoutParams();
                return lp != null && lp.width == 0 && lp.height == 0;
            }
        });
        assertEquals(0, view.getChildCount());
        assertEquals(activity.getString(R.string.adwhirl_frame1_jp_key), view.getAdUnitId());
    }

    /** A screen on AdActivity: its layout holds the R.id.adwhirl frame, its unit id the EN tweet detail key. */
    public static class BannerScreen extends AdActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            LinearLayout frame = new LinearLayout(this);
            frame.setId(R.id.adwhirl);
            setContentView(frame);
            prepareAdvertisement();
        }

        @Override
        public String getMedietionID() {
            return getString(R.string.adwhirl_tweet_detail_en_key);
        }
    }

    /** The AdActivity banner is asked for an ad and hears "no fill"; it stays empty. */
    @Test
    public void adActivityBannerHearsNoFill() throws Exception {
        BannerScreen activity = Robolectric.buildActivity(BannerScreen.class).setup().get();

        ViewGroup frame = (ViewGroup) activity.findViewById(R.id.adwhirl);
        AdView banner = (AdView) frame.getChildAt(0);
        assertEquals(activity.getString(R.string.adwhirl_tweet_detail_en_key), banner.getAdUnitId());
        final int[] error = {-1};
        banner.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                error[0] = errorCode;
            }
        });
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals(AdRequest.ERROR_CODE_NO_FILL, error[0]);
        assertEquals(0, banner.getChildCount());
    }

    private static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 100 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("timed out", done.call());
    }
}
