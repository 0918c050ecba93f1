// Stand-in for Google Analytics v2 (com.google.analytics.tracking.android.EasyTracker), which no
// registry serves: a tracking service; nothing is sent anywhere.
package com.google.analytics.tracking.android;

import android.content.Context;

public class EasyTracker {
    private static final EasyTracker INSTANCE = new EasyTracker();
    private static final Tracker TRACKER = new Tracker();
    private Context context;

    private EasyTracker() {
    }

    public static EasyTracker getInstance() {
        return INSTANCE;
    }

    public static Tracker getTracker() {
        return TRACKER;
    }

    public void setContext(Context context) {
        this.context = context == null ? null : context.getApplicationContext();
    }
}
