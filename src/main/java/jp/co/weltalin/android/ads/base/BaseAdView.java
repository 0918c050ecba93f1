/*
 * A FrameLayout that requests one banner ad and shows it as its only child. loadAd first clears
 * any old view and checks for INTERNET permission and a unit id. It then fetches through
 * AdRequestManager. On success, on the main thread, it checks the ad type, parses the JSON and
 * picks one item. It sends install-check and impression beacons, builds the view with
 * AdViewFactory and sizes the container to it. The item's status then picks which listener
 * callback fires. Setters store request, browser and dialog settings in fields that are read when
 * the fetch starts or when the response is handled. Failures after the fetch collapse the
 * container to 0×0.
 */
package jp.co.weltalin.android.ads.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import jp.co.weltalin.android.ads.YJAdRequestListener;
import jp.co.weltalin.android.ads.data.AdItem;
import jp.co.weltalin.android.ads.data.AppAdItem;
import jp.co.weltalin.android.ads.data.AppMarketDialogData;
import jp.co.weltalin.android.ads.factory.AdViewFactory;
import jp.co.weltalin.android.ads.parser.AdDataParser;
import jp.co.weltalin.android.ads.request.imps.ImpsBeaconSender;
import jp.co.weltalin.android.ads.request.imps.ImpsCookieBuilder;
import jp.co.weltalin.android.ads.request.installcheck.InstallCheckBeaconSender;
import jp.co.weltalin.android.ads.sharedlib.request.AagResponseListener;
import jp.co.weltalin.android.ads.sharedlib.request.AdRequestManager;
import jp.co.weltalin.android.ads.sharedlib.request.AdResponse;
import jp.co.weltalin.android.ads.sharedlib.data.SdkData;
import jp.co.weltalin.android.ads.sharedlib.data.YJAdSdkErrorInfo;
import jp.co.weltalin.android.ads.sharedlib.util.PermissionUtil;
import jp.co.weltalin.android.ads.sharedlib.util.WebViewTimers;
import jp.co.weltalin.android.ads.sharedlib.util.ThreadUtils;
import jp.co.weltalin.android.ads.sharedlib.util.YJAdLogger;
import jp.co.weltalin.android.ads.util.AdPackageUtil;
import jp.co.weltalin.android.ads.util.InstalledAppChecker;

import org.json.JSONException;

/**
 * This class displays banner ad.
 *
 */
public abstract class BaseAdView extends FrameLayout {

    /**
     * Only these four types reach AdViewFactory; isSupportAdType rejects anything else before
     * parsing.
     */
    private static final String[] SUPPORTED_AD_TYPES = {
        "premium_banner", "ydn_banner", "appli_banner", "appli_list_banner"};

    protected Context context = null;

    /**
     * Read through getAdUnitId() on each loadAd; a null value fails the request before any network
     * call.
     */
    protected String adUnitId = null; // YDN広告ユニットID
    protected String accessToken = null;
    /**
     * Created lazily by the first setUserAge, setUserGender or setUserArea call; if none is
     * called, it is passed to the fetch as null.
     */
    protected SdkData userData = null;
    protected boolean debug = false;

    protected YJAdRequestListener adRequestListener = null;
    
    protected String targetEntryPoint = null;

    /**
     * Forwarded to AdViewFactory when the response arrives, so the view built for that response
     * uses the values set by then.
     */
    protected Intent inAppBrowserIntent = null;
    protected String inAppBrowserExtraName = null;

    /**
     * Null until a setNeedAppMarketDialog overload runs; each call replaces the whole object, so
     * the last call wins.
     */
    protected AppMarketDialogData appMarketDialogData = null;

    /** Ad表示用のView */
    protected View adView = null;

    /**
     * コンストラクタ
     *
     * @param context    コンテキスト
     * @param attrs      AttributeSet
     * @param defStyle   Style
     * @param adUnitId   YDN広告ユニットID
     */
    protected BaseAdView(Context context, AttributeSet attrs, int defStyle, String adUnitId) {
        super(context, attrs, defStyle);
        // Kept because the permission check, the beacons, the installed-app checks and the factory
        // all need it after construction.
        this.context = context;
        this.adUnitId = adUnitId;
    }

    /**
     * コンストラクタ
     *
     * @param context    コンテキスト
     * @param attrs      AttributeSet
     * @param adUnitId   YDN広告ユニットID
     */
    protected BaseAdView(Context context, AttributeSet attrs, String adUnitId) {
        super(context, attrs);
        this.context = context;
        this.adUnitId = adUnitId;
    }

    /**
     * コンストラクタ
     *
     * @param context    コンテキスト
     * @param adUnitId   YDN広告ユニットID
     */
    protected BaseAdView(Context context, String adUnitId) {
        super(context);
        this.context = context;
        this.adUnitId = adUnitId;
    }

    /**
     * YDNサーバーに広告取得リクエストを送信する
     */
    protected synchronized void loadAd() {
        // Synchronized with destroy, so two loadAd or destroy calls on the same view do not
        // interleave while the old view is cleared and the fetch starts.
        YJAdLogger.debug("[ START AD REQUEST ]");
        // Both checks are made so that child views added from outside are removed too, and a new
        // request, even a failing one, never leaves an earlier ad on screen.
        if (this.getChildCount() > 0 || adView != null) {
            // 以前に生成されたViewが存在する場合は、AdViewを初期化する
            destroy();
        }

        // パーミッションをチェック（INTERNETが必要）
        if (!PermissionUtil.hasInternetPermission(context)) {
            // Every failure in this class uses code -1 and goes through failedCallback, so the
            // listener hears about it even before any request is sent.
            String errMsg = "Missing permission: INTERNET";
            YJAdLogger.warning(errMsg);
            failedCallback(new YJAdSdkErrorInfo(-1, errMsg));
            return;
        }

        final String localAdUnitId = getAdUnitId();
        if (localAdUnitId == null) {
            String errMsg = "Ad unit ID is null";
            YJAdLogger.warning(errMsg);
            failedCallback(new YJAdSdkErrorInfo(-1, errMsg));
            return;
        }

        // All work in onSuccess runs inside runOnMainThread, because it adds a child view and
        // changes layout params.
        AagResponseListener listener = new AagResponseListener() {
            @Override
            public void onSuccess(final AdResponse response) {

                ThreadUtils.runOnMainThread(new Runnable() {

                    @Override
                    public void run() {
                        String adType = response.getAdType();
                        // For example, "ydn_banner" passes, while null, an empty string or any
                        // unlisted string collapses the view to 0×0 and reports failure.
                        if (!isSupportAdType(adType)) {
                            clearYJAdViewLayoutParams();
                            String errMsg = "YJAdView does not support this AdType : " + ((adType == null) ? "null" : adType);
                            YJAdLogger.warning(errMsg);
                            failedCallback(new YJAdSdkErrorInfo(-1, errMsg));
                            return;
                        }

                        String adJson = response.getAds();
                        List<AdItem> ads = null;
                        try {
                            // Parsing depends on the type, so adType is passed with the JSON; a
                            // JSONException collapses the view and fails the request.
                            ads = AdDataParser.parseAds(
                                    adJson,
                                    adType
                                );
                        } catch (JSONException e) {
                            clearYJAdViewLayoutParams();
                            String errMsg = "Failed to parse AD JSON";
                            YJAdLogger.warning(errMsg);
                            failedCallback(new YJAdSdkErrorInfo(-1, errMsg));
                            return;
                        }

                        // Runs only for the two app types, before selectAdViewData and
                        // filterInstalledPackages use the installed-app checker for this response.
                        if (adType.equals("appli_banner") || adType.equals("appli_list_banner")) {
                            InstalledAppChecker.clearCache();
                        }

                        // For appli_banner, null means no candidate was picked and is handled
                        // after the install-check beacon. For the other types, null means the
                        // parsed list was null or empty.
                        AdItem adItem = selectAdViewData(ads, adType);

                        // appli_banner以外でadItemがnullの場合はエラー
                        if (adItem == null && !adType.equals("appli_banner")) {
                            clearYJAdViewLayoutParams();
                            String errMsg = "AD JSON has no AD";
                            YJAdLogger.warning(errMsg);
                            failedCallback(new YJAdSdkErrorInfo(-1, errMsg));
                            return;
                        }

                        // The beacon goes out before the appli_banner return below, so it is sent
                        // even when no ad will be shown.
                        String installCheckUrl = response.getInstallCheckUrl();
                        if (!TextUtils.isEmpty(installCheckUrl)) { // インストールチェックのURLがある場合のみ送信する
                            List<String> packageNames = null;
                            // appli_banner collects packages across every parsed item, while
                            // appli_list_banner uses only the chosen item's packages. Other types
                            // leave packageNames null and only log a warning.
                            if (adType.equals("appli_banner")) {
                                packageNames = AdPackageUtil.collectPackageNames(ads);
                            } else if (adType.equals("appli_list_banner")) {
                                packageNames = AdPackageUtil.getPackageNames(adItem);
                            }

                            if (packageNames == null) {
                                YJAdLogger.warning("Install check url exists but packageName does not exist");
                            } else {
                                List<String> uninstalledList = InstalledAppChecker.filterInstalledPackages(context, packageNames);
                                // The beacon is sent only when the filtered list is non-empty.
                                if (uninstalledList.size() > 0) {
                                    InstallCheckBeaconSender.send(context, installCheckUrl, uninstalledList);
                                } else {
                                    YJAdLogger.debug("All apps are not installed");
                                }
                            }
                        }

                        // appli_bannerだけはadItemがnullでも解析可能。それ以外でadItemがnullの場合は上記でエラーとしているのでnullチェックは不要
                        if (adItem == null && adType.equals("appli_banner")) {
                            clearYJAdViewLayoutParams();
                            String errMsg = "Not select AD JSON because All apps are installed";
                            YJAdLogger.warning(errMsg);
                            notExistCallback();
                            return;
                        }

                        // The factory gets the tracking id and the browser and market-dialog
                        // settings as they are when the response is handled, not when loadAd was
                        // called.
                        adView = AdViewFactory.create(
                                context,
                                adItem,
                                adType,
                                response.getTrackingId(),
                                inAppBrowserIntent,
                                inAppBrowserExtraName,
                                appMarketDialogData
                        );

                        if (adView != null) {
                            // Gravity is set on the ad view's params before those same params are
                            // applied to this container, which then takes the ad view's size.
                            setGravityCenterHorizontal();
                            ViewGroup.LayoutParams params = adView.getLayoutParams();
                            setYJAdViewLayoutParams(params);
                            addView(adView);
                        } else {
                            YJAdLogger.warning("AD View is null");
                            clearYJAdViewLayoutParams();
                        }

                        // IMP送信
                        String impsUrl = adItem.getImpsUrl();
                        if (impsUrl != null) {
                            HashMap<String, String> headers = null;
                            // Only premium_banner adds cookie headers, built from the response's
                            // tracking id, user id and user name; the other types send with null
                            // headers.
                            if (adType.equals("premium_banner")) {
                                String trackingId = response.getTrackingId();
                                String userId = response.getUserId();
                                String locale = response.getUserName();
                                headers = new ImpsCookieBuilder(trackingId, userId, locale).getHeaders();
                            }
                            ImpsBeaconSender.send(context, impsUrl, headers);
                        }

                        // The status picks the callback even after a view was added. "noad"
                        // reports no ad and "error" reports failure while the added view stays;
                        // "isad" with no view reports no ad.
                        String adStatus = adItem.getStatus();
                        if (adStatus == null) {
                            failedCallback(new YJAdSdkErrorInfo(-1, "AD status is null"));
                        } else if (adStatus.equals("isad")) {
                            if (adView != null) {
                                loadedCallback();
                            } else {
                                YJAdLogger.warning("Status is isad but AdView is null");
                                notExistCallback();
                            }
                        } else if (adStatus.equals("noad")) {
                            notExistCallback();
                        } else if (adStatus.equals("error")) {
                            failedCallback(new YJAdSdkErrorInfo(-1, "AD status is error"));
                        }
                    }

                });
            }

            @Override
            public void onFailure() {
                ThreadUtils.runOnMainThread(new Runnable() {

                    @Override
                    public void run() {
                        clearYJAdViewLayoutParams();
                    }

                });
                // Called outside the posted runnable, because failedCallback itself routes the
                // listener call through runOnMainThread.
                failedCallback(new YJAdSdkErrorInfo(-1, "AAG Request Error"));
            }
        };
        // accessToken, debug and targetEntryPoint are passed as they are at this call; later
        // changes affect only later requests.
        AdRequestManager.fetch(
                context,
                localAdUnitId,
                accessToken,
                userData,
                "4.2.0",
                debug,
                listener,
                targetEntryPoint
                );
    }

    /**
     * 表示中の広告Viewを破棄する。
     */
    protected synchronized void destroy() {
        // Only the view tree and the adView reference are cleared. The unit id, token, listener
        // and other settings stay for the next loadAd.
        if (getChildCount() > 0) {
            removeAllViews();
        }
        if (adView != null) {
            adView = null;
        }
    }

    /**
     * Callback<br>AAG request succeeded.<br> 
     */
    protected void loadedCallback() {
        // The listener is checked here and again inside the runnable, because it can be replaced
        // or set to null between posting and running.
        if (adRequestListener != null) {
            ThreadUtils.runOnMainThread(new Runnable() {
                
                @Override
                public void run() {
                    if (adRequestListener != null) {
                        adRequestListener.onLoaded();
                    }
                }
            });
        }
    }

    /**
     * Callback<br>AAG request succeeded but cant not find available ad<br>
     */
    protected void notExistCallback() {
        // Uses the same two-step null check as loadedCallback and reports that the request worked
        // but no usable ad was found.
        if (adRequestListener != null) {
            ThreadUtils.runOnMainThread(new Runnable() {
                
                @Override
                public void run() {
                    if (adRequestListener != null) {
                        adRequestListener.onNotExistAvailableAd();
                    }
                }
            });
        }
    }

    /**
     * callback<br>AAG request failed<br>
     * @param errorInfo error information
     */
    protected void failedCallback(final YJAdSdkErrorInfo errorInfo) {
        // Called from both the response path and the main thread; the listener call always goes
        // through runOnMainThread.
        if (adRequestListener != null) {
            ThreadUtils.runOnMainThread(new Runnable() {
                
                @Override
                public void run() {
                    if (adRequestListener != null) {
                        adRequestListener.onFailed(errorInfo);
                    }
                }
            });
        }
    }

    /**
     * YDN広告ユニットIDを取得する
     * @return YDN広告ユニットID
     */
    protected String getAdUnitId() {
        return adUnitId;
    }

    /**
    * YDN広告ユニットIDを設定する。
    * @param adUnitId YDN広告ユニットID
    */
    protected void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
        YJAdLogger.debug("Set AdUnitID : " + adUnitId);
    }

    /**
     * アクセストークンを取得する。
     * @return アクセストークン
     */
    protected String getAccessToken() {
        return accessToken;
    }

    /**
     * アクセストークンを設定する。<br />
     * このメソッドを利用する際は、必ず非ログインユーザーであるかログインユーザーであるかをご判断の上、ご利用ください。情報を誤って送信する可能性があります。
     * @param accessToken YDNアクセストークン
     */
    protected void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
        YJAdLogger.debug("Set AccessToken");
    }

    /**
     * アクセストークンを削除する。<br />
     * 非ログインユーザーに切り替わるときに、必ずこのメソッドを実行してください。情報を誤って送信する可能性があります。
     */
    protected void clearAccessToken() {
        // Clearing just sets null, so the next loadAd sends no token.
        setAccessToken(null);
    }

    /**
     * Set age of the user.
     * @param age User Age
     */
    protected void setUserAge(String age) {
        // Each of the three user setters creates the shared SdkData on first use and fills one
        // slot, so they can be called in any order and combined.
        if (userData == null) {
            userData = new SdkData();
        }
        userData.setFirstValue(age);
        YJAdLogger.debug("Set User Age : " + age);
    }

    /**
     * Set gender of the user.
     * @param gender User Gender
     */
    protected void setUserGender(String gender) {
        if (userData == null) {
            userData = new SdkData();
        }
        userData.setSecondValue(gender);
        YJAdLogger.debug("Set User Gender : " + gender);
    }

    /**
     * Set area of the user.
     * @param area User Area
     */
    protected void setUserArea(String area) {
        if (userData == null) {
            userData = new SdkData();
        }
        userData.setThirdValue(area);
        YJAdLogger.debug("Set User Area : " + area);
    }

    /**
     * デバッグフラグを取得する。
     * @return  デバッグフラグ
     */
    protected boolean isDebug() {
        return debug;
    }

    /**
     * デバッグフラグを設定する。
     * @param debug デバッグフラグを設定する。
     */
    protected void setDebug(boolean debug) {
        this.debug = debug;
        YJAdLogger.debug("Set Debug : " + debug);
    }

    /**
     * YJAdRequestListener を取得する。
     * @return  YJAdRequestListener
     */
    protected YJAdRequestListener getYJAdRequestListener() {
        return adRequestListener;
    }

    /**
     * YJAdRequestListener を設定する。
     * @param listener リスナー
     */
    protected void setYJAdRequestListener(YJAdRequestListener listener) {
        adRequestListener = listener;
    }

    /**
     * ターゲットとなるエントリーポイントを取得する。
     * @return  ターゲットとなるエントリーポイント
     */
    protected String getTargetEntryPoint() {
        return this.targetEntryPoint;
    }

    /**
     * ターゲットとなるエントリーポイントを設定する。
     * @param targetEntryPoint ターゲットとなるエントリーポイント
     */
    protected void setTargetEntryPoint(String targetEntryPoint) {
        this.targetEntryPoint = targetEntryPoint;
    }

    protected void setNeedAppMarketDialog(Fragment parent, boolean isNeedDialog) {
        this.appMarketDialogData = new AppMarketDialogData(parent, isNeedDialog);
    }

    protected void setNeedAppMarketDialog(Activity activity, boolean isNeedDialog) {
        this.appMarketDialogData = new AppMarketDialogData(activity, isNeedDialog);
    }
    /**
     * ResumeTimers 用フラグを取得する。本フラグの詳細については setNeedWebViewResumeTimers を参照すること。
     * @see setNeedWebViewResumeTimers(boolean)
     * @return ResumeTimers 用フラグ
     */
    synchronized protected boolean getNeedWebViewResumeTimers() {
        // Not stored on this view; every instance reads and writes the flag through the same
        // static WebViewTimers calls.
        return WebViewTimers.isTimersEnabled();
    }

    /**
     * WebView の resumeTimers 制御用フラグを設定する。
     * @param needResumeTimers ResumeTimers 用フラグ
     */
    synchronized protected void setNeedWebViewResumeTimers(boolean needResumeTimers) {
        WebViewTimers.setTimersEnabled(needResumeTimers);
        YJAdLogger.debug("Set ResumeTimers Flag: " + needResumeTimers);
    }

    protected Intent getInAppBrowserIntent() {
        return inAppBrowserIntent;
    }

    protected void setInAppBrowserIntent(Intent inAppBrowserIntent) {
        this.inAppBrowserIntent = inAppBrowserIntent;
    }

    protected String getInAppBrowserExtraName() {
        return inAppBrowserExtraName;
    }

    protected void setInAppBrowserExtraName(String extraName) {
        this.inAppBrowserExtraName = extraName;
    }

    /**
     * アプリ内ブラウザ用の Intent を設定する。
     * @param intent ブラウザ用の Intent
     */
    protected void setInAppBrowser(Intent intent) {
        // Sets only the Intent; any extra name set earlier is kept.
        setInAppBrowserIntent(intent);
    }

    /**
     * アプリ内ブラウザ用の Intent と extra の key 値を設定する。
     * @param intent ブラウザ用の Intent
     * @param extraName Intent に設定する場合に利用する key 値
     */
    protected void setInAppBrowser(Intent intent, String extraName) {
        setInAppBrowserIntent(intent);
        setInAppBrowserExtraName(extraName);
    }

    /**
     * For example, "appli_banner" matches the third entry and returns true; null or "" returns
     * false without scanning.
     */
    protected static boolean isSupportAdType(String adType) {
        boolean isSupport = false;
        if (!TextUtils.isEmpty(adType)) {
            for (String adtype : SUPPORTED_AD_TYPES) {
                if (adType.equals(adtype)) {
                    isSupport = true;
                    break;
                }
            }
        }
        return isSupport;
    }

    protected void setGravityCenterHorizontal() {
        if (adView != null) {
            // Requires the ad view to carry FrameLayout.LayoutParams; the changed object is set
            // back so the new gravity takes effect.
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) adView.getLayoutParams();
            params.gravity = Gravity.CENTER_HORIZONTAL;
            adView.setLayoutParams(params);
        }
    }

    private void clearYJAdViewLayoutParams() {
        // The 0×0 size hides the container without removing it; it is used on each failure path
        // after the fetch starts.
        setYJAdViewLayoutParams(new FrameLayout.LayoutParams(0, 0));
    }

    private void setYJAdViewLayoutParams(ViewGroup.LayoutParams params) {
        // Null params are ignored, so an ad view without layout params leaves this container's
        // size unchanged.
        if (params != null) {
            this.setLayoutParams(params);
        }
    }

    private AdItem selectAdViewData(List<AdItem> ads, String adType) {
        AdItem target = null;
        // A null or empty list yields null, which loadAd treats as an error for every type except
        // appli_banner.
        if (ads != null && ads.size() != 0) {
            if (adType.equals("appli_banner")) {
                // Items that are not AppAdItem are dropped before sorting; for the other types,
                // the first parsed item is used as it is.
                List<AppAdItem> appliList = castListFromAdViewData2AppliBannerData(ads);
                sort(appliList);
                target = InstalledAppChecker.findNotInstalledItem(context, appliList);
            } else {
                target = ads.get(0);
            }
        }

        return target;
    }

    private List<AppAdItem> castListFromAdViewData2AppliBannerData(List<AdItem> list) {
        List<AppAdItem> appliList = new ArrayList<AppAdItem>();

        for (AdItem item : list) {
            if (item instanceof AppAdItem) {
                appliList.add((AppAdItem) item);
            }
        }

        return appliList;
    }

    private void sort(List<AppAdItem> ads) {
        Collections.sort(ads, new AppliBannerComparator());
    }

    /**
     * Sorts ascending by getOrder: orders 3, 1, 2 become 1, 2, 3. Equal orders return 0, and
     * Collections.sort keeps their parsed order.
     */
    class AppliBannerComparator implements Comparator {

        @Override
        public int compare(Object o1, Object o2) {
            return compareRank((AppAdItem) o1,(AppAdItem) o2);
        }
        
        public int compareRank(AppAdItem o1,AppAdItem o2) {
            int rank1 = o1.getOrder();
            int rank2 = o2.getOrder();
            return (rank1 > rank2) ? 1 : ((rank1 == rank2) ? 0 : -1);
        }
    };
}
