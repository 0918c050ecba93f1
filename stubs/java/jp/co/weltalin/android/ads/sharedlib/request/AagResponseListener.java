// Stand-in for a missing class of the in-tree weltalin ad SDK (no registry serves the SDK);
// hears the outcome of AdRequestManager.fetch.
package jp.co.weltalin.android.ads.sharedlib.request;

/**
 * 広告リクエストの応答を受け取るリスナ。
 */
public interface AagResponseListener {
    void onSuccess(AdResponse response);

    void onFailure();
}
