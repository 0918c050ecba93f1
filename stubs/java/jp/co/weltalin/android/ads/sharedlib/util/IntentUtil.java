// Stand-in for a missing class of the in-tree weltalin ad SDK (no registry serves the SDK);
// opens a URL: in the app's in-app browser Intent (the URL put under the given extra
// name, or as its data when no name is given), else in an external browser.
package jp.co.weltalin.android.ads.sharedlib.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * URL を開く。
 */
public class IntentUtil {

    public static void openUrl(Context context, String url, Intent inAppBrowserIntent, String extraName) {
        if (inAppBrowserIntent == null) {
            openInBrowser(context, url);
            return;
        }
        Intent intent = new Intent(inAppBrowserIntent);
        if (extraName != null) {
            intent.putExtra(extraName, url);
        } else {
            intent.setData(Uri.parse(url));
        }
        start(context, intent);
    }

    public static void openInBrowser(Context context, String url) {
        start(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    private static void start(Context context, Intent intent) {
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            YJAdLogger.warning("No activity to open : " + intent);
        }
    }
}
