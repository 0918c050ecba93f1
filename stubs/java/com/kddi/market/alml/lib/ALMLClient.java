// Stand-in for au Market's licence library (com.kddi.market.alml.lib.ALMLClient), a licence service
// which no registry serves. It always refuses: bind() answers -1 (no au Market app), and a licence
// request answers a non-zero result code with no licence.
package com.kddi.market.alml.lib;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class ALMLClient {
    public static final int RESULT_NOT_BOUND = -1;

    public interface IALMLClientCallback {
        void onAuthorizeLicenseResult(int resultCode, String license, String createTime, Map<String, Object> resultInfo);
    }

    public int bind(Context context) {
        return RESULT_NOT_BOUND;
    }

    public void unbind() {
    }

    public int authorizeLicense(String packageName, IALMLClientCallback callback, long validityTime, String seed) {
        if (callback != null) {
            callback.onAuthorizeLicenseResult(RESULT_NOT_BOUND, null, null, new HashMap<String, Object>());
        }
        return RESULT_NOT_BOUND;
    }
}
