// Stand-in for a missing class of the in-tree weltalin ad SDK (no registry serves the SDK):
// the native ad that NativeAdParser fills; values are kept as they are set.
package jp.co.weltalin.android.ads.data;

/**
 * ネイティブ広告1件分のデータ。サイズは未指定なら -1。
 */
public class YJNativeAdData {
    private String title;
    private String description;
    private String displayUrl;
    private String standardImageUrl;
    private int standardImageWidth = -1;
    private int standardImageHeight = -1;
    private String lowImageUrl;
    private int lowImageWidth = -1;
    private int lowImageHeight = -1;
    private String imarkText;
    private String imarkOptoutUrl;
    private String principal;
    private int rank = -1;
    private double appRating = -1;
    private String impsUrl;
    private String lpUrl;
    private String packageName;
    private String designCode;
    private String adUnitId;
    private String adType;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDisplayUrl() {
        return displayUrl;
    }

    public void setDisplayUrl(String displayUrl) {
        this.displayUrl = displayUrl;
    }

    public String getStandardImageUrl() {
        return standardImageUrl;
    }

    public void setStandardImageUrl(String standardImageUrl) {
        this.standardImageUrl = standardImageUrl;
    }

    public int getStandardImageWidth() {
        return standardImageWidth;
    }

    public void setStandardImageWidth(int standardImageWidth) {
        this.standardImageWidth = standardImageWidth;
    }

    public int getStandardImageHeight() {
        return standardImageHeight;
    }

    public void setStandardImageHeight(int standardImageHeight) {
        this.standardImageHeight = standardImageHeight;
    }

    public String getLowImageUrl() {
        return lowImageUrl;
    }

    public void setLowImageUrl(String lowImageUrl) {
        this.lowImageUrl = lowImageUrl;
    }

    public int getLowImageWidth() {
        return lowImageWidth;
    }

    public void setLowImageWidth(int lowImageWidth) {
        this.lowImageWidth = lowImageWidth;
    }

    public int getLowImageHeight() {
        return lowImageHeight;
    }

    public void setLowImageHeight(int lowImageHeight) {
        this.lowImageHeight = lowImageHeight;
    }

    public String getImarkText() {
        return imarkText;
    }

    public void setImarkText(String imarkText) {
        this.imarkText = imarkText;
    }

    public String getImarkOptoutUrl() {
        return imarkOptoutUrl;
    }

    public void setImarkOptoutUrl(String imarkOptoutUrl) {
        this.imarkOptoutUrl = imarkOptoutUrl;
    }

    public String getPrincipal() {
        return principal;
    }

    public void setPrincipal(String principal) {
        this.principal = principal;
    }

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public double getAppRating() {
        return appRating;
    }

    public void setAppRating(double appRating) {
        this.appRating = appRating;
    }

    public String getImpsUrl() {
        return impsUrl;
    }

    public void setImpsUrl(String impsUrl) {
        this.impsUrl = impsUrl;
    }

    public String getLpUrl() {
        return lpUrl;
    }

    public void setLpUrl(String lpUrl) {
        this.lpUrl = lpUrl;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getDesignCode() {
        return designCode;
    }

    public void setDesignCode(String designCode) {
        this.designCode = designCode;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAdType() {
        return adType;
    }

    public void setAdType(String adType) {
        this.adType = adType;
    }
}
