package jp.co.weltalin.android.ads;

import android.content.Context;

import jp.co.weltalin.android.ads.base.NativeClientBase;
import jp.co.weltalin.android.ads.data.YJNativeAdData;

/**
 * This class produces native ad object(YJNativeAdData)
 * Ad request is execute by Ad unit id and access token via {@link #loadAd}.
 * if loadAd() succeeded, created Ad data is passed to listener (see {@link #setYJAdRequestListener(YJAdRequestListener )}).
 * 
 */
public class YJNativeAdClient extends NativeClientBase{
    
    
    /**
     * Constructor
     * 
     * @param context  Context
     * @param adUnitId Ad unit id（registered on YDN. mandatory）
     */
    public YJNativeAdClient(Context context, String adUnitId) {
        // The unit ID must be non-null by the time loadAd runs. It can also be supplied later with
        // setAdUnitId.
        super(context, adUnitId);
    }

    /**
     * This method requests to YDN server .<br>
     */
    @Override
    public void loadAd() {
        // Results are not returned here. They arrive through the listener given to
        // setYJAdRequestListener.
        super.loadAd();
    }

    /**
     * destroy this ad client
     */
    @Override
    public void destroy() {
        super.destroy();
    }

    /**
     * Checks if next native ad object is held or not.<br>
     * @return TRUE if the next native ad object is held, FALSE is not held.
     */
    @Override
    public boolean hasNext() {
        return super.hasNext();
    }

    /**
     * Get the next ad object.
     * @return next ad data
     */
    @Override
    public synchronized YJNativeAdData next() {
        // This method is synchronized on the client, but hasNext is not. A hasNext then next pair
        // is atomic only if the caller holds the client's lock around both calls.
        return super.next();
    }

    /**
     * Get Ad unit id
     * @return Ad unit id
     */
    @Override
    public String getAdUnitId() {
        return super.getAdUnitId();
    }

    /**
     *  Set Ad unit id
     * @param adUnitId Ad unit id（registered on YDN. mandatory）
     */
    @Override
    public void setAdUnitId(String adUnitId) {
        super.setAdUnitId(adUnitId);
    }

    /**
     * Get access token.
     * @return access token
     */
    @Override
    public String getAccessToken() {
        return super.getAccessToken();
    }

    /**
     * Set access token for association between login user data and ads<br >
     * When use this method, please make sure user(login or non-login ) then use properly.<br>
     * @param accessToken access token for association
     */
    @Override
    public void setAccessToken(String accessToken) {
        // The token is sent with later requests until it is cleared or replaced.
        super.setAccessToken(accessToken);
    }

    /**
     * Reset access token.<br >
     * When user change to non-login, this method is required for reset access token.
     */
    @Override
    public void clearAccessToken() {
        super.clearAccessToken();
    }
    
    /**
     * (for test and development) check whether debug flag is set or not.
     * @return the flag of debug
     */
    @Override
    public boolean isDebug() {
        return super.isDebug();
    }

    /**
     * (for test and development) set debug flag.
     * @param debug the flag of debug
     */
    @Override
    public void setDebug(boolean debug) {
        super.setDebug(debug);
    }

    /**
     *  get YJAdRequestListener for callback of getting ad data.
     * @return YJAdRequestListener
     */
    @Override
    public YJAdRequestListener getYJAdRequestListener() {
        return super.getYJAdRequestListener();
    }

    /**
     * set YJAdRequestListener for callback of getting ad data. 
     * @param listener timing for callback
     */
    @Override
    public void setYJAdRequestListener(YJAdRequestListener listener) {
        super.setYJAdRequestListener(listener);
    }

    /**
     * get target entry point.
     * @return target entry point
     */
    @Override
    public String getTargetEntryPoint() {
        return super.getTargetEntryPoint();
    }

    /**
     * set target entry point.
     * @param targetEntryPoint: target entry point
     */
    @Override
    public void setTargetEntryPoint(String targetEntryPoint) {
        super.setTargetEntryPoint(targetEntryPoint);
    }
    
    /**
     * get ad type<br>
     * e.g. premium_banner or ydn_banner
     * 
     * @return adType
     */
    @Override
    public String getAdType() {
        return super.getAdType();
    }

    /**
     * get status of ad response
     * 
     * @return status of ad
     */
    @Override
    public String getStatus() {
        return super.getStatus();
    }
    
    /**
     * Start the Ad SDK Browser Activity
     * @param context context
     * @param url url
     */
    public static void startAdSdkBrowserActivity(Context context, String url){
        // This is static, so a browser can be opened for any URL without a client instance.
        NativeClientBase.startAdSdkBrowserActivity(context, url);
    }

    
}
