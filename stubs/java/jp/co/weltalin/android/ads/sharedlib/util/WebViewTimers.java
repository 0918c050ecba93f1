// Stand-in for a missing class of the in-tree weltalin ad SDK (no registry serves the SDK);
// a process-wide flag: whether the SDK's ad WebViews call WebView.resumeTimers().
package jp.co.weltalin.android.ads.sharedlib.util;

/**
 * WebView の resumeTimers 制御用フラグ（プロセス共通）。
 */
public class WebViewTimers {
    private static boolean timersEnabled = false;

    public static synchronized boolean isTimersEnabled() {
        return timersEnabled;
    }

    public static synchronized void setTimersEnabled(boolean enabled) {
        timersEnabled = enabled;
    }
}
