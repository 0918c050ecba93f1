// Stand-in for a missing class of the in-tree weltalin ad SDK (no registry serves the SDK);
// the display density.
package jp.co.weltalin.android.ads.sharedlib.util;

import android.content.Context;

/**
 * 画面情報。
 */
public class DisplayUtil {

    public static float getDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }
}
