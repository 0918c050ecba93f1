// Stand-in for a missing class of the in-tree weltalin ad SDK (no registry serves the SDK);
// the lowest android.util.Log level YJAdLogger writes (WARN).
package jp.co.weltalin.android.ads.sharedlib.util;

import android.util.Log;

/**
 * SDK のログ出力レベル。
 */
public class YJAdSdkLogLevel {
    private static int logLevel = Log.WARN;

    public static synchronized int getLogLevel() {
        return logLevel;
    }
}
