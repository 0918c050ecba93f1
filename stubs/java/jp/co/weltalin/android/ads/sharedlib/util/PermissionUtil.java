// Stand-in for a missing class of the in-tree weltalin ad SDK (no registry serves the SDK);
// checks that the app holds the INTERNET permission.
package jp.co.weltalin.android.ads.sharedlib.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * パーミッションの確認。
 */
public class PermissionUtil {

    public static boolean hasInternetPermission(Context context) {
        return context != null && context.getPackageManager().checkPermission(Manifest.permission.INTERNET,
                context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
    }
}
