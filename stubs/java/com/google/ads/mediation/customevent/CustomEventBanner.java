// Stand-in for the legacy AdMob SDK (com.google.ads.mediation.customevent.CustomEventBanner), which
// no registry serves: the interface AdMob mediation calls on a custom-event banner class.
package com.google.ads.mediation.customevent;

import android.app.Activity;

import com.google.ads.AdSize;
import com.google.ads.mediation.MediationAdRequest;

public interface CustomEventBanner extends CustomEvent {
    void requestBannerAd(CustomEventBannerListener listener, Activity activity, String label, String serverParameter,
            AdSize adSize, MediationAdRequest mediationAdRequest, Object customEventExtra);
}
