// Stand-in for a missing class of the in-tree weltalin ad SDK (no registry serves the SDK);
// the SDK's own link scheme (ydnhttp:// / ydnhttps://) and its browser screen,
// YJAdSdkBrowserActivity, which the host's manifest must declare.
package jp.co.weltalin.android.ads.sharedlib.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import jp.co.weltalin.android.ads.YJAdSdkBrowserActivity;

/**
 * SDK 内ブラウザの起動。
 */
public class BrowserLauncher {
    private static final String YDN_SCHEME_PREFIX = "ydn";

    /** SDK 独自スキーム（ydnhttp / ydnhttps）の URL なら true。 */
    public static boolean isYdnScheme(String url) {
        return url != null && (url.startsWith(YDN_SCHEME_PREFIX + "http://") || url.startsWith(YDN_SCHEME_PREFIX + "https://"));
    }

    /** SDK 独自スキームを http / https に戻す。 */
    public static String toHttpScheme(String url) {
        return isYdnScheme(url) ? url.substring(YDN_SCHEME_PREFIX.length()) : url;
    }

    /**
     * SDK 内ブラウザで URL を開く。宣言がない場合は ActivityNotFoundException。
     * @param trackingId トラッキングID（bcookie）
     */
    public static void openBrowser(Context context, String url, String trackingId) {
        Intent intent = new Intent(context, YJAdSdkBrowserActivity.class);
        intent.putExtra(YJAdSdkBrowserActivity.EXTRA_URL, url);
        intent.putExtra(YJAdSdkBrowserActivity.EXTRA_TRACKING_ID, trackingId);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
