/*
 * Small helpers that queue a task on the main looper, start it on a fresh thread, or test whether
 * the caller is on the main thread.
 */
package jp.co.weltalin.android.ads.sharedlib.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class ThreadUtils {

    public static void runOnMainThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static void runOnNewThread(Runnable runnable) {
        new Thread(runnable).start();
    }

    public static boolean isOnMainThread(Context context) {
        return Thread.currentThread().equals(context.getMainLooper().getThread());
    }

}
