// Stand-in for the legacy AdMob SDK (com.google.ads.mediation.customevent.CustomEventListener), which no registry serves.
package com.google.ads.mediation.customevent;

public interface CustomEventListener {
    void onFailedToReceiveAd();
}
