// Stand-in for a missing class of the in-tree weltalin ad SDK (no registry serves the SDK);
// sends the install-check beacon: a GET of the response's URL carrying the installed
// package names (comma separated, URL-encoded) on a worker thread.
package jp.co.weltalin.android.ads.request.installcheck;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import java.util.List;

import jp.co.weltalin.android.ads.sharedlib.util.ThreadUtils;
import jp.co.weltalin.android.ads.sharedlib.util.httprequest.HttpRequestHelper;

/**
 * インストールチェックビーコンの送信。
 */
public class InstallCheckBeaconSender {

    public static void send(final Context context, final String installCheckUrl, final List<String> packageNames) {
        final String url = Uri.parse(installCheckUrl).buildUpon()
                .appendQueryParameter("pkgs", TextUtils.join(",", packageNames)).build().toString();
        ThreadUtils.runOnNewThread(new Runnable() {
            @Override
            public void run() {
                HttpRequestHelper.request(context, 1, url, null);
            }
        });
    }
}
