/*
 * Base for a native ad client, covering the request, the parsing and the hand-out of ads. loadAd()
 * checks the INTERNET permission and the ad unit ID, then calls AdRequestManager.fetch. The
 * response is handled on the main thread: the ad type is checked, the ads are parsed, install
 * checks are run, and the result is stored in adDataList and adDataIterator before the listener is
 * notified. Callers then pull ads with hasNext()/next(), and each next() sends an impression
 * beacon. bCookieData is static, so the tracking ID from the latest successful load is shared by
 * every instance and used by startAdSdkBrowserActivity.
 */
package jp.co.weltalin.android.ads.base;

import android.content.Context;
import android.text.TextUtils;

import java.util.Iterator;
import java.util.List;

import jp.co.weltalin.android.ads.YJAdRequestListener;
import jp.co.weltalin.android.ads.data.YJNativeAdData;
import jp.co.weltalin.android.ads.parser.NativeAdParser;
import jp.co.weltalin.android.ads.request.imps.ImpsBeaconSender;
import jp.co.weltalin.android.ads.request.installcheck.InstallCheckBeaconSender;
import jp.co.weltalin.android.ads.sharedlib.request.AagResponseListener;
import jp.co.weltalin.android.ads.sharedlib.request.AdRequestManager;
import jp.co.weltalin.android.ads.sharedlib.request.AdResponse;
import jp.co.weltalin.android.ads.sharedlib.data.SdkData;
import jp.co.weltalin.android.ads.sharedlib.data.ValueHolder;
import jp.co.weltalin.android.ads.sharedlib.data.YJAdSdkErrorInfo;
import jp.co.weltalin.android.ads.sharedlib.util.BrowserLauncher;
import jp.co.weltalin.android.ads.sharedlib.util.PermissionUtil;
import jp.co.weltalin.android.ads.sharedlib.util.ThreadUtils;
import jp.co.weltalin.android.ads.sharedlib.util.YJAdLogger;
import jp.co.weltalin.android.ads.util.AdPackageUtil;
import jp.co.weltalin.android.ads.util.InstalledAppChecker;

/**
 * YJNativeAdClient クライアントの処理をまとめたクラス。 <br />
 * <br />
 * このクラスが提供する機能 <br />
 * ・HTTPリクエストの生成および送信 <br />
 * ・Parsingを行ったAdResponseにするメソッドを提供 <br />
 * ・広告データやエラー情報を通知するメソッドを提供<br />
 * <br />
 */
public abstract class NativeClientBase {
    /** サポートする広告種類 */
    private static final String[] supportedAdTypes = new String[] {
            "native_infeed"
    };
    // --- Member ---
    /** 広告枠 ID */
	protected String adUnitId = null;

    /** リクエストリスナ (非同期) */
	protected YJAdRequestListener listener = null;

    /** Context */
	protected Context context = null;

    /** 広告データリスト */
		protected List<YJNativeAdData> adDataList = null;

    /** 広告データイテレータ */
		protected Iterator<YJNativeAdData> adDataIterator = null;

    /** アクセストークン */
	protected String accessToken = null;

    /** ユーザデータ */
    protected SdkData userData = null;

    /** DEBUG用リクエストを行う場合 true */
	protected boolean debug = false;

    /** エントリーポイント(CREATE用) */
	protected String targetEntryPoint = null;

    /** ステータス */
	protected String status = null;

    /** 広告種類 */
	protected String adType;
    /** bcookie取得用ValueHolder */
	protected static ValueHolder bCookieData = null;

    /**
     * インスタンスを構築する。 <br />
     * @param context Application Context
     * @param adUnitId 広告枠 ID
     */
	protected NativeClientBase(Context context, String adUnitId) {
        // Only stores the values; no request is made until loadAd() is called.
        this.context = context;
		this.adUnitId = adUnitId;
    }

    /**
     * 非同期。
     */
    protected synchronized void loadAd() {
        // The instance lock covers only the checks and the call to fetch. The response arrives
        // later through the listener and runs on the main thread outside this lock.
        YJAdLogger.debug("[ START AD REQUEST ]");

		// Context
        Context context = this.context;

        // Permission
        if (!PermissionUtil.hasInternetPermission(context)) {
            // A missing permission is reported through failedCallback with code -1, and the method
            // returns before any request is made.
            String errMsg = "Missing permission: INTERNET";
            YJAdLogger.warning(errMsg);
			failedCallback(new YJAdSdkErrorInfo(-1, errMsg));
            return;
        }

        // Ad Unit ID
        String adUnitId = this.getAdUnitId();
        // Only null is rejected here; an empty string is still passed on to fetch.
        if (adUnitId == null) {
            String errorMessage = "Ad unit ID is null";
            YJAdLogger.warning(errorMessage);
			failedCallback(new YJAdSdkErrorInfo(-1, errorMessage));
            return;
        }

        // Listener
		AagResponseListener responseListener = new AagResponseListener() {
            @Override
            public void onSuccess(final AdResponse response) {
                // Parsing, the field updates and the listener callbacks all happen on the main
                // thread, which keeps adDataList and adDataIterator from being written on the
                // network callback's thread.
                ThreadUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        String adType = response.getAdType();
						// isSupportAdType accepts only "native_infeed". A null type, an empty type
						// or any other type ends the load with onFailed and leaves the previous ad
						// list untouched.
						if (false == NativeClientBase.isSupportAdType(adType)) {
                            String errorMessage = "YJNativeAdClient does not support this AdType : "
                                    + (adType == null ? "null" : adType);
                            YJAdLogger.warning(errorMessage);
							failedCallback(new YJAdSdkErrorInfo(-1, errorMessage));
                            return;
                        }
                        List<YJNativeAdData> tmpAdDataList = NativeAdParser.parseNativeAds(response);
                        // A null result from the parser is the failure signal. An empty list is
                        // not a failure and continues to the steps below.
                        if (tmpAdDataList == null) {
                            YJAdLogger.warning("Failed to parse AD JSON");
							failedCallback(new YJAdSdkErrorInfo(-1, "Failed to parse AD JSON"));
                            return;
                        }
						// The ad type and the static bCookie are recorded only after the type
						// check and the parse succeed. A failed load therefore keeps the bCookie
						// from the previous success.
						setAdType(response.getAdType());
						setBCookie(response.getTrackingId());
                        // Runs before both InstalledAppChecker lookups below, so they do not work
                        // from results cached during an earlier load.
                        InstalledAppChecker.clearCache();
                        String url = response.getInstallCheckUrl();
                        // The install-check beacon is skipped when the URL is null or empty. It is
                        // sent only when at least one package from the parsed ads is reported by
                        // filterInstalledPackages.
                        if (!TextUtils.isEmpty(url)) {
                            List<String> pkgNameList = AdPackageUtil.extractPackageNames(tmpAdDataList);
                            List<String> installedPkgList = InstalledAppChecker.filterInstalledPackages(context, pkgNameList);
                            if (installedPkgList.size() > 0) {
                                InstallCheckBeaconSender.send(context, url, installedPkgList);
                            } else {
                                YJAdLogger.debug("All apps are not installed");
                            }
                        }
                        // adDataList is replaced by the filtered list, so ads from a previous load
                        // are dropped here.
                        adDataList = InstalledAppChecker.filterInstalledAds(context, tmpAdDataList);
			// Worked case: 3 parsed ads filtered down to 0 gives onNotExistAvailableAd and no
			// iterator. If 0 ads were parsed, the condition is false, so onLoaded is called with
			// an empty iterator and hasNext() returns false.
			if (adDataList.size() == 0 && tmpAdDataList.size() > 0) { // アプリインストール済みにより広告なし
							notExistAvailableAdCallback();
                return;
                        }
			// A fresh iterator restarts the hand-out from the first ad of the new list, even if
			// earlier ads were not yet taken.
			adDataIterator = adDataList.iterator();
							loadedCallback();
            }
        });
            }

            @Override
            public void onFailure() {
				// Any request failure reported by AdRequestManager is passed on with code -1 and a
				// fixed message.
				failedCallback(new YJAdSdkErrorInfo(-1, "AAG Request Error"));
            }
        };

        // Request
		AdRequestManager.fetch(context, adUnitId, accessToken, userData, "4.2.0", debug, responseListener, targetEntryPoint);
    }

    /**
     * Lifecycle#destroy
     */
    protected synchronized void destroy() {
        // After destroy(), hasNext() returns false and next() returns null until loadAd() succeeds
        // again.
        if (adDataIterator != null) {
            adDataIterator = null;
        }
        if (adDataList != null) {
            adDataList.clear();
            adDataList = null;
        }
    }

// ---- Interface ----

    /**
     * Native 広告データが存在するか返す。 <br />
     * @return true in case native ad data, <br />
     *         false in case does not exist native ad data. <br />
     */
    protected boolean hasNext() {
        // Returns false both before any load and after destroy(), because the iterator is null
        // then.
        return adDataIterator != null && adDataIterator.hasNext();
    }

// ----

    /**
     * Native 広告データを返す。 <br />
     * @return 広告データ. No exist data, return null.
     */
    protected YJNativeAdData next() {
        // Returns null only when no iterator exists. Once an iterator exists, callers must check
        // hasNext() first, because Iterator.next throws NoSuchElementException when the iterator
        // is exhausted.
        if (adDataIterator == null) {
            return null;
        }
		YJNativeAdData nativeAdData = adDataIterator.next();
        String impUrl = nativeAdData.getImpsUrl();
        // Each ad handed out sends its impression beacon once, at the moment next() returns it.
        // Only a null URL is skipped; an empty string is still sent.
        if (impUrl != null) {
            ImpsBeaconSender.send(context, impUrl, null);
        } else {
            YJAdLogger.debug("imps_url does not exist");
        }
		return nativeAdData;
    }

// ----

    protected void loadedCallback() {
		// The listener field is read again inside the posted Runnable, so a listener set to null
		// after posting is not called.
		if (listener != null) {
            ThreadUtils.runOnMainThread(new Runnable() {
                @Override
                public void run() {
					YJAdRequestListener rl = listener;
                    if (rl != null) {
                        rl.onLoaded();
                    }
                }
            });
        }
    }

    /**
     * Used when parsing produced ads but none survived the install filter. It lets the app tell
     * that case apart from a request or parse failure.
     */
    protected void notExistAvailableAdCallback() {
		if (listener != null) {
            ThreadUtils.runOnMainThread(new Runnable() {
                @Override
                public void run() {
					YJAdRequestListener rl = listener;
                    if (rl != null) {
                        rl.onNotExistAvailableAd();
                    }
                }
            });
        }
    }

	/**
	 * Every error path in loadAd() reports through here with code -1. Nothing is delivered when no
	 * listener is set at the time of the call.
	 */
	protected void failedCallback(final YJAdSdkErrorInfo errorInfo) {
		if (listener != null) {
            ThreadUtils.runOnMainThread(new Runnable() {
                @Override
                public void run() {
					YJAdRequestListener rl = listener;
					if (rl != null) {
                        rl.onFailed(errorInfo);
                    }
                }
            });
        }
    }

// ---- interface ----

    /**
     * 広告枠 IDを返す。 <br />
     * @return 広告枠 ID
     */
    protected String getAdUnitId() {
        return this.adUnitId;
    }

    /**
     * 広告枠 IDを設定する。 <br />
     * @param adUnitId 広告枠 ID
     */
    protected void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;

        YJAdLogger.debug("Set AdUnitID : " + adUnitId);
    }

    /**
     * アクセストークンを返す。 <br />
     * @return アクセストークン
     */
    protected String getAccessToken() {
        return this.accessToken;
    }

    /**
     * アクセストークンを設定する。 <br />
     * @param accessToken アクセストークン
     */
    protected void setAccessToken(String accessToken) {
        this.accessToken = accessToken;

        // トークンの値そのものはログに出さない
        YJAdLogger.debug("Set AccessToken : " + (accessToken == null ? "null" : "****"));
    }

    /**
     * アクセストークンを削除する。 <br />
     */
    protected void clearAccessToken() {
        setAccessToken(null);
    }

    /**
     * ユーザの年齢層を設定する。 <br />
     * @param age ユーザの年齢層
     */
    protected void setUserAge(String age) {
        if (null == this.userData) {
            this.userData = new SdkData();
        }
        this.userData.setFirstValue(age);

        YJAdLogger.debug("Set User Age : " + age);
    }

    /**
     * ユーザの生別を設定する。 <br />
     * @param gender ユーザの生別
     */
    protected void setUserGender(String gender) {
        if (null == this.userData) {
            this.userData = new SdkData();
        }
        this.userData.setSecondValue(gender);

        YJAdLogger.debug("Set User Gender : " + gender);
    }

    /**
     * ユーザの居住地を設定する。 <br />
     * @param area ユーザの居住地
     */
    protected void setUserArea(String area) {
        if (null == this.userData) {
            this.userData = new SdkData();
        }
        this.userData.setThirdValue(area);

        YJAdLogger.debug("Set User Area : " + area);
    }

    /**
     * デバッグモードの設定を返す。 <br />
     * @return デバッグモードの設定
     */
    protected boolean isDebug() {
        return this.debug;
    }

    /**
     * デバッグモードを設定する。 <br />
     * @param debug デバッグモードの設定
     */
    protected void setDebug(boolean debug) {
        this.debug = debug;

        YJAdLogger.debug("Set Debug : " + debug);
    }

	protected String getStatus() {
		return status;
	}

	protected void setStatus(String status) {
		this.status = status;
	}

	protected String getAdType() {
		return adType;
	}

	protected void setAdType(String adType) {
		this.adType = adType;
	}

	/**
	 * Static synchronized, so it shares the class lock with setBCookie. Returns null until some
	 * instance has completed a successful load.
	 */
	protected static synchronized String getBCookie() {
		return bCookieData == null ? null : bCookieData.getValue();
	}

	// SYNCHRONIZED (bCookieData)
	protected static synchronized void setBCookie(String tracingId) {
		// Replaces the holder for all instances. The latest successful load from any client wins.
		bCookieData = new ValueHolder(tracingId);
	}

    /**
     * リクエストリスナを返す。 <br />
     * @return リクエストリスナ
     */
    protected YJAdRequestListener getYJAdRequestListener() {
        return this.listener;
    }

    /**
     * リクエストリスナを設定する。 <br />
     * @param listener リクエストリスナ
     */
    protected void setYJAdRequestListener(YJAdRequestListener listener) {
        this.listener = listener;
    }

    /**
     * エントリーポイントを返す (for CREATE)。 <br />
     * @return エントリーポイント
     */
    protected String getTargetEntryPoint() {
        return this.targetEntryPoint;
    }

    /**
     * エントリーポイントを設定する (for CREATE)。 <br />
     * @param targetEntryPoint エントリーポイント
     */
    protected void setTargetEntryPoint(String targetEntryPoint) {
        this.targetEntryPoint = targetEntryPoint;
    }

    /**
     * Returns false for null or empty input without looping. Otherwise it requires an exact,
     * case-sensitive match against supportedAdTypes.
     */
    protected static boolean isSupportAdType(String adType) {
        boolean isSupport = false;
        if (!TextUtils.isEmpty(adType)) {
            for (String supportedAct : supportedAdTypes) {
                if (adType.equals(supportedAct)) {
                    isSupport = true;
                    break;
                }
            }
        }
        return isSupport;
    }

	// --STATIC METHOD--
	protected static void startAdSdkBrowserActivity(Context context, String url) {
		// Passes the current shared bCookie, which is null if no instance has loaded ads yet.
		BrowserLauncher.openBrowser(context, url, getBCookie());
	}
}
