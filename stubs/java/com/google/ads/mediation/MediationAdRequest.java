// Stand-in for the legacy AdMob SDK (com.google.ads.mediation.MediationAdRequest), which no registry serves.
package com.google.ads.mediation;

public class MediationAdRequest {
    public MediationAdRequest() {
    }
}
