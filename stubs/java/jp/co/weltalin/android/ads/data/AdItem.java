// Stand-in for a missing class of the in-tree weltalin ad SDK (no registry serves the SDK);
// the values the banner parsers read are kept as they are set.
package jp.co.weltalin.android.ads.data;

/**
 * バナー広告1件分のデータ。サイズは dp、未指定は -1。
 */
public class AdItem {
    private String html;
    private int width = -1;
    private int height = -1;
    private int order = -1;
    private String status;
    private String impsUrl;

    public String getHtml() {
        return html;
    }

    public void setHtml(String html) {
        this.html = html;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getImpsUrl() {
        return impsUrl;
    }

    public void setImpsUrl(String impsUrl) {
        this.impsUrl = impsUrl;
    }
}
