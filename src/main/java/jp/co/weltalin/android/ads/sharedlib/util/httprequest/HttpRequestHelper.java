/*
 * Single-request entry point: checks that the app holds the INTERNET permission, then runs a
 * HttpUrlConnectionClient through HttpRequestExecutor.
 */
package jp.co.weltalin.android.ads.sharedlib.util.httprequest;

import android.content.Context;

import java.util.Map;

import jp.co.weltalin.android.ads.sharedlib.util.PermissionUtil;
import jp.co.weltalin.android.ads.sharedlib.util.YJAdLogger;

public class HttpRequestHelper {

    /**
     * HttpRequestを行う
     *
     * @param context     Context
     * @param method      Method
     * @param url         RequestURL
     * @param headers     RequestHeader
     * @return HTTPリクエストの結果、INTERNETパーミッションがない場合はnull
     */
     public static HttpResponse2 request(Context context, int method, String url,
                                        Map<String, String> headers) {

        // パーミッションの検証
        if (!PermissionUtil.hasInternetPermission(context)) {
            YJAdLogger.warning("Failed to request.");
            YJAdLogger.warning("Missing permission: INTERNET");
            // Null here, and null from the executor for a bad URL, both reach the caller, so a
            // null result alone does not tell which case occurred.
            return null;
        }

        HttpConnection connection;

        connection = new HttpUrlConnectionClient(method, url, headers);

        return new HttpRequestExecutor(connection).execute();
    }

}
