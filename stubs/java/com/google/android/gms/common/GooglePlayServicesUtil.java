// Stand-in for Google Play services common (com.google.android.gms.common.GooglePlayServicesUtil),
// which no registry serves as a plain jar. The library's own stand-ins (ads, gcm) are present,
// so it answers SUCCESS; those stand-ins then fail as their services are absent.
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {
    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
