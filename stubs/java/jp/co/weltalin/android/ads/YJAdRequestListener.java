// Stand-in for a missing class of the in-tree weltalin ad SDK (no registry serves the SDK);
// written from its callers.
package jp.co.weltalin.android.ads;

import jp.co.weltalin.android.ads.sharedlib.data.YJAdSdkErrorInfo;

/**
 * 広告リクエストの結果を受け取るリスナ。
 */
public interface YJAdRequestListener {
    /** 広告を取得して表示できた。 */
    void onLoaded();

    /** リクエストは成功したが表示できる広告がない。 */
    void onNotExistAvailableAd();

    /** リクエストが失敗した。 */
    void onFailed(YJAdSdkErrorInfo errorInfo);
}
