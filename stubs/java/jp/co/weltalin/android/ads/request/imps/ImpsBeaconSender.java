// Stand-in for a missing class of the in-tree weltalin ad SDK (no registry serves the SDK);
// sends an impression beacon: a GET of the ad's imps_url on a worker thread.
package jp.co.weltalin.android.ads.request.imps;

import android.content.Context;

import java.util.HashMap;

import jp.co.weltalin.android.ads.sharedlib.util.ThreadUtils;
import jp.co.weltalin.android.ads.sharedlib.util.httprequest.HttpRequestHelper;

/**
 * インプレッションビーコンの送信。
 */
public class ImpsBeaconSender {

    /**
     * @param headers 追加のリクエストヘッダ。null 可
     */
    public static void send(final Context context, final String impsUrl, final HashMap<String, String> headers) {
        ThreadUtils.runOnNewThread(new Runnable() {
            @Override
            public void run() {
                HttpRequestHelper.request(context, 1, impsUrl, headers);
            }
        });
    }
}
