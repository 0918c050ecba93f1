// Stand-in for a missing class of the in-tree weltalin ad SDK (no registry serves the SDK);
// builds the Cookie header sent with a premium banner's impression beacon.
package jp.co.weltalin.android.ads.request.imps;

import android.text.TextUtils;

import java.util.HashMap;

/**
 * プレミアムバナーのインプレッション用 Cookie ヘッダを作る。
 */
public class ImpsCookieBuilder {
    private final String trackingId;
    private final String userId;
    private final String locale;

    public ImpsCookieBuilder(String trackingId, String userId, String locale) {
        this.trackingId = trackingId;
        this.userId = userId;
        this.locale = locale;
    }

    /** 値のある項目だけを Cookie にする。項目がなければ空の Map。 */
    public HashMap<String, String> getHeaders() {
        StringBuilder cookie = new StringBuilder();
        append(cookie, "B", trackingId);
        append(cookie, "U", userId);
        append(cookie, "L", locale);
        HashMap<String, String> headers = new HashMap<String, String>();
        if (cookie.length() > 0) {
            headers.put("Cookie", cookie.toString());
        }
        return headers;
    }

    private static void append(StringBuilder cookie, String name, String value) {
        if (TextUtils.isEmpty(value)) {
            return;
        }
        if (cookie.length() > 0) {
            cookie.append("; ");
        }
        cookie.append(name).append('=').append(value);
    }
}
