// Stand-in for Google Analytics v2 (com.google.analytics.tracking.android.Tracker), which no
// registry serves: hits are dropped, nothing is sent.
package com.google.analytics.tracking.android;

public class Tracker {
    Tracker() {
    }

    public void sendView(String appScreen) {
    }

    public void sendEvent(String category, String action, String label, Long value) {
    }
}
