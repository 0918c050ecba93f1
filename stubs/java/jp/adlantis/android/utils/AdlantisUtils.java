// Stand-in for the AdLantis SDK (jp.adlantis.android.utils.AdlantisUtils), which no registry serves.
package jp.adlantis.android.utils;

import android.content.Context;

public final class AdlantisUtils {
    private static final int AD_HEIGHT_DP = 50;

    private AdlantisUtils() {
    }

    /** Height of an AdLantis banner (50 dp) in pixels of this device. */
    public static int adHeightPixels(Context context) {
        return (int) (AD_HEIGHT_DP * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
