/*
 * Wraps Google Analytics EasyTracker calls for view and event tracking, each gated by the
 * google_analytics_tracker_enable string resource. Every tracking method checks that the resource
 * equals "1", binds the tracker to the given context through prepare, then sends the hit and logs
 * it. Any other value makes the call a no-op.
 */
package jp.ne.calmebex.twipple.common;

import android.content.Context;

import com.google.analytics.tracking.android.EasyTracker;

import jp.ne.calmebex.twipple.R;

public class TrackingUtil {
    public static final String PAGE_TRANSLATION = "TRANSLATION";
    public static void prepare(Context context) {
        EasyTracker.getInstance().setContext(context);
    }

    public static void trackViewEvent(Context context) {
		// Google Analytics のトラッキング有効無効を判定
        if (context.getResources().getString(R.string.google_analytics_tracker_enable).equals("1")) {
            prepare(context);
            // The view name is the runtime class's simple name, so a context whose class is
            // MainActivity sends "MainActivity".
            EasyTracker.getTracker().sendView(context.getClass().getSimpleName());
            MyLog.d("Twipple", "trackViewEvent:" + context.getClass().getSimpleName());
        }
    }

    public static void trackViewEvent(Context context, String pageName) {
        // Google Analytics のトラッキング有効無効を判定
        if (context.getResources().getString(R.string.google_analytics_tracker_enable).equals("1")) {
            prepare(context);
            EasyTracker.getTracker().sendView(pageName);
            MyLog.d("Twipple", "trackViewEvent:" + pageName);

        }
    }

    public static void trackEvent(Context context, String category, String action, String label) {
        if (context.getResources().getString(R.string.google_analytics_tracker_enable).equals("1")) {
            prepare(context);
            // The value argument is fixed at 10 for every event, whatever the category, action or
            // label.
            EasyTracker.getTracker().sendEvent(category, action, label, Long.valueOf(10));
            MyLog.d("Twipple", "trackEvent:" + category + ":" + action + ":" + label);

        }
    }

}
