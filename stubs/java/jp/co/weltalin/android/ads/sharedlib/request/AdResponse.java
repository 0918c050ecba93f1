// Stand-in for a missing class of the in-tree weltalin ad SDK (no registry serves the SDK);
// one ad response: its type, the ads as a JSON array text, and the values sent with them.
package jp.co.weltalin.android.ads.sharedlib.request;

/**
 * 広告レスポンス。
 */
public class AdResponse {
    private final String adType;
    private final String ads;
    private final String installCheckUrl;
    private final String trackingId;
    private final String userId;
    private final String userName;
    private final String adunitId;

    public AdResponse(String adunitId, String adType, String ads, String installCheckUrl, String trackingId,
            String userId, String userName) {
        this.adunitId = adunitId;
        this.adType = adType;
        this.ads = ads;
        this.installCheckUrl = installCheckUrl;
        this.trackingId = trackingId;
        this.userId = userId;
        this.userName = userName;
    }

    public String getAdType() {
        return adType;
    }

    /** 広告の JSON 配列（文字列）。 */
    public String getAds() {
        return ads;
    }

    public String getInstallCheckUrl() {
        return installCheckUrl;
    }

    public String getTrackingId() {
        return trackingId;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public String getAdunitId() {
        return adunitId;
    }
}
