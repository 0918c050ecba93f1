/*
 * Sends log calls to android.util.Log only when a static flag is set. The flag starts false and is
 * set only by init, which reads FLAG_DEBUGGABLE from the application info, so calls made before
 * init are dropped. Tags and messages pass through String.valueOf, so null is logged as the text
 * "null".
 */
package jp.ne.calmebex.twipple.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

/**
 * android.util.Log のラッパー。アプリがデバッグ可能なときだけ出力する。
 * メッセージが null でも例外を投げない。
 */
public class MyLog {

	/**
	 * Shared by d, e and i; written only by init.
	 */
	private static boolean debuggable = false;

	private MyLog() {
	}

	/**
	 * アプリの debuggable フラグを読み取り、ログ出力の可否を決める。
	 * @param context
	 */
	public static void init(Context context) {
		debuggable = isDebuggable(context);
	}

	/**
	 * @param context
	 * @return ApplicationInfo.FLAG_DEBUGGABLE が立っていれば true
	 */
	public static boolean isDebuggable(Context context) {
		// A null context or missing ApplicationInfo counts as not debuggable, so logging stays
		// off.
		if (context == null) {
			return false;
		}
		ApplicationInfo info = context.getApplicationInfo();
		return info != null && (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	public static void d(String tag, String msg) {
		if (debuggable) {
			Log.d(String.valueOf(tag), String.valueOf(msg));
		}
	}

	public static void e(String tag, String msg) {
		if (debuggable) {
			Log.e(String.valueOf(tag), String.valueOf(msg));
		}
	}

	public static void i(String tag, String msg) {
		if (debuggable) {
			Log.i(String.valueOf(tag), String.valueOf(msg));
		}
	}
}
