// Stand-in for the legacy AdMob SDK (com.google.ads.mediation.customevent.CustomEventBannerListener),
// which no registry serves.
package com.google.ads.mediation.customevent;

import android.view.View;

public interface CustomEventBannerListener extends CustomEventListener {
    void onReceivedAd(View view);
}
