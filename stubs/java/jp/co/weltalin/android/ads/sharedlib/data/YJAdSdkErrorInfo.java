// Stand-in for a missing class of the in-tree weltalin ad SDK (no registry serves the SDK);
// an error code and message handed to YJAdRequestListener.onFailed.
package jp.co.weltalin.android.ads.sharedlib.data;

/**
 * エラー情報。
 */
public class YJAdSdkErrorInfo {
    private final int code;
    private final String message;

    public YJAdSdkErrorInfo(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return code + ":" + message;
    }
}
