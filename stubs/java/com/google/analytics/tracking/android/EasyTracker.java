// Stand-in for Google Analytics v2 (com.google.analytics.tracking.android.EasyTracker), which no
// registry serves: a tracking service; nothing is sent anywhere.
package com.google.analytics.tracking.android;

import android.content.Context;

public class EasyTracker {
    private static final EasyTracker INSTANCE = new EasyTracker();
    private static final Tracker TRACKER = new Tracker();

    private EasyTracker() {
    }

    public static EasyTracker getInstance() {
        return INSTANCE;
    }

    public static Tracker getTracker() {
        return TRACKER;
    }

    /** Nothing is sent, so the context is not kept. */
    public void setContext(Context context) {
    }
}
