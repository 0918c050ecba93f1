// Stand-in for a missing class of the in-tree weltalin ad SDK (no registry serves the SDK);
// a premium banner with its PR flag and link.
package jp.co.weltalin.android.ads.data;

/**
 * プレミアムバナー1件分のデータ。
 */
public class PremiumBannerItem extends AdItem {
    private boolean pr;
    private String linkUrl;

    public boolean isPr() {
        return pr;
    }

    public void setPr(boolean pr) {
        this.pr = pr;
    }

    public String getLinkUrl() {
        return linkUrl;
    }

    public void setLinkUrl(String linkUrl) {
        this.linkUrl = linkUrl;
    }
}
