/*
 * Sends SDK messages to Android's log under one fixed tag and drops those below the level returned
 * by YJAdSdkLogLevel.getLogLevel(). Each public method passes its level with no throwable. It
 * returns the Log call's result, or -1 when the message was filtered out.
 */
package jp.co.weltalin.android.ads.sharedlib.util;

import android.util.Log;

public class YJAdLogger {

    public static int debug(String message) {
        return log(Log.DEBUG, message, null);
    }

    public static int warning(String message) {
        return log(Log.WARN, message, null);
    }

    public static int error(String message) {
        return log(Log.ERROR, message, null);
    }

    /**
     * ログの内容を出力する。
     * 出力レベルは引数logKindに依存する。
     * @param logKind DEBUG, WARNING, ERROR のいずれかの値
     * @param message 出力文字列
     * @param th Throwable
     */
    private static int log(int logKind, String message, Throwable th) {
        return logWithTag(logKind, "YJAdSDK", message, th);
    }

    /**
     * タグを指定してログの内容を出力する。
     * 出力レベルは引数logKindに依存する。
     * @param logKind DEBUG, WARNING, ERROR のいずれかの値
     * @param tag タグ
     * @param message 出力文字列
     * @param th Throwable
     */
    private static int logWithTag(int logKind, String tag,
                           String message, Throwable th) {
        int num = -1;
        // Android levels rise from VERBOSE (2) to ERROR (6). With the threshold at WARN (5), debug
        // messages return -1 while warnings and errors are printed.
        if (YJAdSdkLogLevel.getLogLevel() <= logKind) {
            switch (logKind) {
            case Log.DEBUG:
                num = Log.d(tag, message, th);
                break;
            case Log.INFO:
                num = Log.i(tag, message, th);
                break;
            case Log.WARN:
                num = Log.w(tag, message, th);
                break;
            case Log.ERROR:
                num = Log.e(tag, message, th);
                break;
            case Log.VERBOSE:
                num = Log.v(tag, message, th);
                break;
            // An unknown kind writes an error line but still returns -1.
            default:
                Log.e(tag, "Not valid parameter kind : " + logKind);
                break;
            }
        }
        return num;
    }

}
