// Stand-in for a missing class of the in-tree weltalin ad SDK (no registry serves the SDK);
// the ad server is not rebuilt, so every request ends, on a worker thread, in
// AagResponseListener.onFailure (the SDK's own "AAG Request Error" path): no ad comes back.
package jp.co.weltalin.android.ads.sharedlib.request;

import android.content.Context;

import jp.co.weltalin.android.ads.sharedlib.data.SdkData;
import jp.co.weltalin.android.ads.sharedlib.util.ThreadUtils;
import jp.co.weltalin.android.ads.sharedlib.util.YJAdLogger;

/**
 * 広告リクエストを送信する。
 */
public class AdRequestManager {

    public static void fetch(final Context context, final String adUnitId, final String accessToken,
            final SdkData userData, final String sdkVersion, final boolean debug,
            final AagResponseListener listener, final String targetEntryPoint) {
        ThreadUtils.runOnNewThread(new Runnable() {
            @Override
            public void run() {
                YJAdLogger.warning("No ad server is available : " + adUnitId);
                if (listener != null) {
                    listener.onFailure();
                }
            }
        });
    }
}
