// Stand-in for a missing class of the in-tree dorvalio banner SDK (no registry serves the SDK);
// one banner of a response: its HTML and its type (AdView.AD_TYPE_*).
package jp.co.dorvalio.smarti.android.util;

/**
 * 受信した広告1件。
 */
public class AdBanner {
    public String html;
    public int adType;

    public AdBanner(String html, int adType) {
        this.html = html;
        this.adType = adType;
    }
}
