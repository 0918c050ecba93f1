package jp.co.weltalin.android.ads.base;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.FrameLayout;

import java.util.Map;

import jp.co.weltalin.android.ads.YJAdRequestListener;
import jp.co.weltalin.android.ads.factory.AdViewFactory2;
import jp.co.weltalin.android.ads.sharedlib.request.AagResponseListener;
import jp.co.weltalin.android.ads.sharedlib.request.AdRequestManager;
import jp.co.weltalin.android.ads.sharedlib.request.AdResponse;
import jp.co.weltalin.android.ads.sharedlib.data.SdkData;
import jp.co.weltalin.android.ads.sharedlib.data.YJAdSdkErrorInfo;
import jp.co.weltalin.android.ads.sharedlib.util.PermissionUtil;
import jp.co.weltalin.android.ads.sharedlib.util.WebViewTimers;
import jp.co.weltalin.android.ads.sharedlib.util.ThreadUtils;
import jp.co.weltalin.android.ads.sharedlib.util.YJAdLogger;

/**
 * EMGクライアントの処理をまとめたクラス。
 */
public abstract class EmgClientBase {
	/** サポートする広告種類 */
	private static final String[] supportedAdTypes = new String[] {
		"emg"
	};
	
	/** アプリ */
	protected Context		context = null;
	
	/** 広告枠 ID */
	protected String		adUnitId = null;
	
	/** Requestリスナ (非同期) */
	protected YJAdRequestListener	listener = null;
	
	/** データ Map */
	protected Map<String, FrameLayout>	memViews = null;
	
	// ----
	
	/** アクセストークン */
	protected String					accessToken = null;
	
	/** ユーザデータ */
	protected SdkData							userData = null;
	
	/** DEBUG用リクエストを行う場合 true */
	protected boolean					debug = false;
	
	/** エントリーポイント(CREATE用) */
	protected String 					targetEntryPoint = null;
	
	/** アプリ内ブラウザ用Intent */
	protected Intent					inAppBrowserIntent = null;
	
	/** アプリ内ブラウザ用Extra名 */
	protected String					inAppBrowserExtraName = null;
	
	/**
	 * インスタンスを構築する。
	 * @param context	Application Context
	 * @param adUnitId	広告枠 ID
	 */
	protected EmgClientBase(Context context, String adUnitId) {
		this.context  = context;
		this.adUnitId = adUnitId;
	}
	
	// ----
	
	/**
	 * 非同期。
	 */
	protected synchronized void loadAd() {
		// Checks run in this order: INTERNET permission, then ad unit ID. Either failure goes
		// through failedCallback and no request is sent.
		YJAdLogger.debug("[ START AD REQUEST ]");
		
		// Context
		Context context = this.context;
		// Permission
		if (!PermissionUtil.hasInternetPermission(context)) {
			String errMsg = "Missing permission: INTERNET";
			YJAdLogger.warning(errMsg);
			failedCallback(new YJAdSdkErrorInfo(-1, errMsg));
			return;
		}
		
		// Ad Unit ID
		String adUnitId = this.getAdUnitId();
		// Only null is rejected here; an empty ad unit ID still goes out in the request.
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
					// Handling moves to the main thread because it builds FrameLayout views, and
					// Android views belong to that thread.
					ThreadUtils.runOnMainThread(new Runnable() {
						@Override
						public void run() {
							String adType = response.getAdType();
							// Only "emg" passes. A null or empty type, or any other value, ends in
							// onFailed and leaves memViews unchanged.
							if (false == EmgClientBase.isSupportAdType(adType)) {
								String errorMessage = "YJEmgClient does not support this AdType : "
										+ (adType == null ? "null" : adType);
								YJAdLogger.warning(errorMessage);
								failedCallback(new YJAdSdkErrorInfo(-1, errorMessage));
								return;
							}
							// 生成 → インスタンス変数
							AdViewFactory2 factory = new AdViewFactory2(context, response, inAppBrowserIntent, inAppBrowserExtraName);
							// Any earlier map is replaced without destroyMemView being called on
							// its views.
							memViews = factory.create();
							
							// 成功コールバック
							loadedCallback();
						}
					});
				}

				@Override
				public void onFailure() {
					// This runs on whatever thread delivers the failure; failedCallback itself
					// moves the listener call to the main thread.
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
		// Views
		if (memViews != null) {
			// Views
			destroyMemView("MEM");
			// Only these three keys have their children removed; any other entries are just
			// dropped by clear below.
			destroyMemView("MEM2");
			destroyMemView("MEM3");
			
			// Clear map
			memViews.clear();
			// After this the getters return null and hasMem* return false until the next
			// successful load.
			memViews = null;
		}
	}
	
	/**
	 * Destroy for MEM View
	 */
	protected void destroyMemView(String key) {
		if (memViews != null) {
			FrameLayout view = memViews.get(key);
			if (view != null) {
				view.getChildAt(0);
				// The FrameLayout stays in the map after this; only its children go.
				view.removeAllViews();
			}
		}
	}

// ---- Interface ----
	
	protected void loadedCallback() {
		// The listener is checked here so nothing is posted when none is set. It is checked again
		// in run because it may be replaced or nulled before the Runnable executes; a null at that
		// point drops the callback.
		if (listener != null) {
			// 注意：リスナは UI Thread で呼び出すこと。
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
	
	protected void failedCallback(final YJAdSdkErrorInfo errorInfo) {
		// Same double check as loadedCallback: a listener cleared after posting means onFailed is
		// never delivered.
		if (listener != null) {
			// 注意：リスナは UI Thread で呼び出すこと。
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
	 * Mem View を返す。
	 * @return Mem View
	 */
	protected FrameLayout getMem() {
		return getViewFromEmgMap("MEM");
	}

	/**
	 * Mem2 View を返す。
	 * @return Mem2 View
	 */
	protected FrameLayout getMem2() {
		return getViewFromEmgMap("MEM2");
	}
	
	/**
	 * Mem3 View を返す。
	 * @return Mem3 View
	 */
	protected FrameLayout getMem3() {
		return getViewFromEmgMap("MEM3");
	}
	
	// ----
	
	/**
	 * Earth View を返す。
	 * @return Earth View
	 */
	protected FrameLayout getEarth() {
		// Earth, Tsunami and Emergency are aliases for the MEM, MEM2 and MEM3 keys.
		return getMem();
	}
	
	/**
	 * 津波View を返す。
	 * @return Tsunami View
	 */
	protected FrameLayout getTsunami() {
		return getMem2();
	}
	
	/**
	 * Emergency View を返す。
	 * @return Emergency View
	 */
	protected FrameLayout getEmergency() {
		return getMem3();
	}
	
	// ----
	
	/**
	 * データマップから指定キーの View を返す。
	 * @return FrameLayout View (データマップが無い場合は null)
	 */
	protected FrameLayout getViewFromEmgMap(String _key) {
		// Null both when no load has succeeded, or destroy ran, and when the key is absent from
		// the map.
		return memViews == null ? null : memViews.get(_key);
	}

	/**
	 * Mem View が存在する場合、 true を返す。
	 * @return		true in case MEM view, <br />
	 * 				false in case otherwise
	 */
	protected boolean hasMem() {
		return getMem() != null;
	}
	
	/**
	 * Mem2 View が存在する場合、 true を返す。
	 * @return		true in case MEM2 view, <br />
	 * 				false in case otherwise
	 */
	protected boolean hasMem2() {
		return getMem2() != null;
	}
	
	/**
	 * Mem3 View が存在する場合、 true を返す。
	 * @return		true in case MEM3 view, <br />
	 * 				false in case otherwise
	 */
	protected boolean hasMem3() {
		return getMem3() != null;
	}

	// ----
	
	/**
	 * 広告枠 IDを返す。
	 * @return 広告枠 ID
	 */
	protected String getAdUnitId() {
		return this.adUnitId;
	}

	/**
	 * 広告枠 IDを設定する。
	 * @param adUnitId 広告枠 ID
	 */
	protected void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
		
		// The ad unit ID is logged in plain text, unlike the access token.
		YJAdLogger.debug("Set AdUnitID : " + adUnitId);
	}

	/**
	 * アクセストークンを返す。
	 * @return アクセストークン
	 */
	protected String getAccessToken() {
		return this.accessToken;
	}

	/**
	 * アクセストークンを設定する。
	 * @param accessToken アクセストークン
	 */
	protected void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
		
		// トークンの値そのものはログに出さない
		YJAdLogger.debug("Set AccessToken : " + (accessToken == null ? "null" : "****"));
	}

	/**
	 * アクセストークンを削除する。
	 */
	protected void clearAccessToken() {
		setAccessToken(null);
	}
	
	/**
	 * ユーザの年齢層を設定する。
	 * @param age ユーザの年齢層
	 */
	protected void setUserAge(String age) {
		// userData stays null until one of the user setters runs, so a client that sets none
		// passes null to fetch.
		if (null == this.userData) {
			this.userData = new SdkData();
		}
		this.userData.setFirstValue(age);
		
		YJAdLogger.debug("Set User Age : " + age);
	}
			
	/**
	 * ユーザの生別を設定する。
	 * @param gender ユーザの性別
	 */
	protected void setUserGender(String gender) {
		if (null == this.userData) {
			this.userData = new SdkData();
		}
		this.userData.setSecondValue(gender);
		
		YJAdLogger.debug("Set User Gender : " + gender);
	}
			
	/**
	 * ユーザの居住地を設定する。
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
	 * デバッグモードの設定を返す。
	 * @return デバッグモードの設定
	 */
	protected boolean isDebug() {
		return this.debug;
	}
	
	/**
	 * デバッグモードを設定する。
	 * @param debug デバッグモードの設定
	 */
	protected void setDebug(boolean debug) {
		this.debug = debug;
		
		YJAdLogger.debug("Set Debug : " + debug);
	}	
	
	/**
	 * リクエストリスナを返す。
	 * @return リクエストリスナ
	 */
	protected YJAdRequestListener getYJAdRequestListener() {
		return this.listener;
	}
	
	/**
	 * リクエストリスナを設定する。
	 * @param listener リクエストリスナ
	 */
	protected void setYJAdRequestListener(YJAdRequestListener listener) {
		this.listener = listener;
	}

	/**
	 * エントリーポイントを返す (for CREATE)。
	 * @return エントリーポイント
	 */
	protected String getTargetEntryPoint() {
		return this.targetEntryPoint;
	}

	/**
	 * エントリーポイントを設定する (for CREATE)。
	 * @param targetEntryPoint エントリーポイント
	 */
	protected void setTargetEntryPoint(String targetEntryPoint) {
		this.targetEntryPoint = targetEntryPoint;
	}

    /**
     * WebView ResumeTimers 設定を返す。
     * @return	設定
     */
	protected synchronized boolean getNeedWebViewResumeTimers() {
		// The flag lives in WebViewTimers rather than in this instance. Changing it through one
		// client changes it for all, and this instance lock does not serialise callers on other
		// clients.
		return WebViewTimers.isTimersEnabled();
	}

    /**
     * WebView ResumeTimers 設定を格納する。
     * @param tf	設定
     */
	protected synchronized void setNeedWebViewResumeTimers(boolean tf) {
    	WebViewTimers.setTimersEnabled(tf);
		
		YJAdLogger.debug("Set ResumeTimers Flag : " + tf);
	}
	
	// ----
	
	/**
	 * 広告枠のIntentを返す。
	 * @return 広告枠ごとのIntent
	 */
	protected Intent getInAppBrowserIntent() {
		return inAppBrowserIntent;
	}
	
	/**
	 * 広告枠のIntentを設定する。
	 * @param intent
	 */
	protected void setInAppBrowserIntent(Intent intent) {
		this.inAppBrowserIntent = intent;
	}
	
	/**
	 * 広告枠のIntentの補足情報を返す。
	 * @return 広告枠ごとのIntentの補足情報
	 */
	protected String getInAppBrowserExtraName() {
		return inAppBrowserExtraName;
	}
	
	/**
	 * IntentをIntentの補足情報設定する。
	 * @param extraName
	 */
	protected void setInAppBrowserExtraName(String extraName) {
		this.inAppBrowserExtraName = extraName;
	}
	
	/**
	 * 広告をタップしたときの遷移先のinAppBrowserの設定
	 * @param intent
	 */
	protected void setInAppBrowser(Intent intent){
		// The extra name set earlier is kept; only the intent is replaced.
		setInAppBrowserIntent(intent);
	}
	
	/**
	 * 広告をタップしたときの遷移先のinAppBrowserと補足情報extraNameの設定
	 * @param intent
	 * @param extraName
	 */
	protected void setInAppBrowser(Intent intent,String extraName){
		setInAppBrowserIntent(intent);
		setInAppBrowserExtraName(extraName);
	}
	
	/**
	 * Exact, case-sensitive match against supportedAdTypes. Null or empty input returns false
	 * without entering the loop.
	 */
	protected static boolean isSupportAdType( String adType ) {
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
}
