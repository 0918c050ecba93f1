// Stand-in for the AppDriver SDK (net.adways.appdriver.sdk.AppDriverTracker), a tracking service
// which no registry serves: nothing is sent.
package net.adways.appdriver.sdk;

import android.content.Context;

public final class AppDriverTracker {
    private AppDriverTracker() {
    }

    public static void requestAppDriver(Context context, int siteId, String siteKey) {
    }
}
