/*
 * An AdMob mediation custom-event banner that picks an ad network by the label it is passed. For
 * "AtLantis" it builds an AdlantisView that spans the full width at the library's ad height,
 * starts its connection and reports it through onReceivedAd. Any other label, "Yahoo" included,
 * gives no view, and the listener is told the request failed. A null label throws inside
 * getAdvertiseView; the exception is caught, so the listener gets no callback. destroy does
 * nothing, because no created view is kept by this class.
 */
package jp.ne.calmebex.twipple.advertisement;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.google.ads.AdSize;
import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.customevent.CustomEventBanner;
import com.google.ads.mediation.customevent.CustomEventBannerListener;

import jp.adlantis.android.AdlantisView;
import jp.adlantis.android.utils.AdlantisUtils;
import jp.ne.calmebex.twipple.common.MyLog;

public class CustomAd implements CustomEventBanner {

    private static final String ATLANTIS_LABEL = "AtLantis";

    private static final String YAHOO_LABEL = "Yahoo";

    @Override
    public void requestBannerAd(final CustomEventBannerListener customEventBannerListener, final Activity activity,
            final String label, final String serverParameter, final AdSize adSize, final MediationAdRequest mediationAdRequest,
            final Object customEventExtra) {
        Log.d("Banner_Ad", "requestBannerAd start. label:" + label + " serverParameter:" + serverParameter);
        // Exceptions are printed and swallowed. In that case the listener gets no callback;
        // when no view is built, the listener is told the request failed.
        try {
            View adView = getAdvertiseView(activity, label, serverParameter, customEventBannerListener);
            if (adView != null) {
                customEventBannerListener.onReceivedAd(adView);
            } else {
                customEventBannerListener.onFailedToReceiveAd();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private View getAdvertiseView(final Activity activity, final String label, final String serverParameter,
            final CustomEventBannerListener customEventBannerListener) throws Exception {
        MyLog.d("Twipple", "AdMob getAdvertiseView" + " label:" + label);
        View adView = null;
        // The constant is compared against label, so a null label throws a NullPointerException
        // here.
        if (label.equals(ATLANTIS_LABEL)) {
            // AtLantisの処理

            AdlantisView advertiseAdLantis = new AdlantisView(activity);
            // The width matches the parent and the height comes from AdlantisUtils in pixels, so
            // the banner fills the mediation slot horizontally.
            advertiseAdLantis.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    AdlantisUtils.adHeightPixels(activity)));
            // Connects before the view is handed to the listener, so loading has started by the
            // time AdMob receives it.
            advertiseAdLantis.connect();
            adView = advertiseAdLantis;
        } else if (label.equals(YAHOO_LABEL)) {
            // This path, like any unknown label, returns null and leads to onFailedToReceiveAd.
            adView = null;
        }

        return adView;
    }

    @Override
    public void destroy() {

    }
}
