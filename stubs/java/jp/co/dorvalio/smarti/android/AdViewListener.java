// Stand-in for a missing class of the in-tree dorvalio banner SDK (no registry serves the SDK);
// hears what happens to an AdView.
package jp.co.dorvalio.smarti.android;

/**
 * AdView のイベントを受け取るリスナ。
 */
public interface AdViewListener {
    /** 広告を表示した。 */
    void onAdLoaded();

    /** 広告がなかった。 */
    void onAdNothing();

    /** 広告の受信中に例外が起きた。 */
    void onException(Exception e);

    /** 拡大広告を表示した。 */
    void onInteractiveAdExpand();
}
