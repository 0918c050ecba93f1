// Stand-in for Google Play services common (com.google.android.gms.common.ConnectionResult), which no registry serves as a plain jar.
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;

    private ConnectionResult() {
    }
}
