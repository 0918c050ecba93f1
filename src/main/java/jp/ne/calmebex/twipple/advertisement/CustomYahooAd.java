/*
 * An AdMob mediation custom-event banner that ignores its label and server parameter and always
 * serves a YJAdView. The view is built from the Japanese frame1 key resource, told to load, and
 * passed straight to onReceivedAd. If anything throws, the stack trace is printed and the listener
 * gets no callback, neither success nor failure. destroy does nothing, because no created view is
 * kept by this class.
 */
package jp.ne.calmebex.twipple.advertisement;

import android.app.Activity;
import android.util.Log;
import android.view.View;

import com.google.ads.AdSize;
import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.customevent.CustomEventBanner;
import com.google.ads.mediation.customevent.CustomEventBannerListener;

import jp.co.weltalin.android.ads.YJAdView;
import jp.ne.calmebex.twipple.R;
import jp.ne.calmebex.twipple.common.MyLog;

public class CustomYahooAd implements CustomEventBanner {

    private static final String ATLANTIS_LABEL = "AtLantis";

    private static final String YAHOO_LABEL = "Yahoo";

    @Override
    public void requestBannerAd(final CustomEventBannerListener customEventBannerListener, final Activity activity,
            final String label, final String serverParameter, final AdSize adSize, final MediationAdRequest mediationAdRequest,
            final Object customEventExtra) {
        Log.d("Banner_Ad", "requestBannerAd start. label:" + label + " serverParameter:" + serverParameter);
        try {
            View adView = getAdvertiseView(activity, label, serverParameter, customEventBannerListener);
            // getAdvertiseView either returns a view or throws, so in practice this branch always
            // reports success.
            if (adView != null) {
                customEventBannerListener.onReceivedAd(adView);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private View getAdvertiseView(final Activity activity, final String label, final String serverParameter,
            final CustomEventBannerListener customEventBannerListener) throws Exception {
        MyLog.d("Twipple", "AdMob getAdvertiseView" + " label:" + label);
        View adView = null;
        // The Japanese key is used whatever the device locale, unlike the activities, which choose
        // by locale.
        final String apid = activity.getString(R.string.adwhirl_frame1_jp_key);
        final YJAdView advertiseView = new YJAdView(activity, apid);
        // Loading starts before the view is handed to the listener.
        advertiseView.loadAd();
        adView = advertiseView;

        return adView;
    }

    @Override
    public void destroy() {

    }
}
