// Stand-in for a missing class of the in-tree weltalin ad SDK (no registry serves the SDK);
// an emergency ad with the position it is keyed by.
package jp.co.weltalin.android.ads.data;

/**
 * 緊急広告1件分のデータ。
 */
public class EmgAdItem extends AdItem {
    private String position;

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }
}
