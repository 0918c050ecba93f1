// Stand-in for Google Play services GCM (com.google.android.gms.gcm.GoogleCloudMessaging), a push
// service which no registry serves: register throws SERVICE_NOT_AVAILABLE, so registration ends
// with no id.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;

public class GoogleCloudMessaging {
    public static final String ERROR_SERVICE_NOT_AVAILABLE = "SERVICE_NOT_AVAILABLE";

    private GoogleCloudMessaging() {
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging();
    }

    /** Never returns: no registration id is ever handed out here. */
    public String register(String... senderIds) throws IOException {
        throw new IOException(ERROR_SERVICE_NOT_AVAILABLE);
    }

    public void close() {
    }
}
