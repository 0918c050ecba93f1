// Stand-in for the legacy AdMob SDK (com.google.ads.mediation.customevent.CustomEvent), which no registry serves.
package com.google.ads.mediation.customevent;

public interface CustomEvent {
    void destroy();
}
