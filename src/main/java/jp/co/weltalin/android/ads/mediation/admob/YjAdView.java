package jp.co.weltalin.android.ads.mediation.admob;

import android.app.Activity;

import com.google.ads.AdSize;
import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.customevent.CustomEventBanner;
import com.google.ads.mediation.customevent.CustomEventBannerListener;

import jp.co.weltalin.android.ads.YJAdRequestListener;
import jp.co.weltalin.android.ads.YJAdView;
import jp.co.weltalin.android.ads.sharedlib.data.YJAdSdkErrorInfo;
import jp.co.weltalin.android.ads.sharedlib.util.YJAdLogger;

/**
 * Class  : YjAdView.java<br>
 * Summary: Yjのバナー広告を表示する為のMediationクラス<br>
 * Description: <br>
 *
 */
public class YjAdView implements CustomEventBanner{

	//YjのSDK用クラス
	private YJAdView mYjAdView = null ;

	/**
	 * Method   : requestBannerAd()<br>
	 * Summary  : AdMobからの広告リクエスト<br>
	 * Description: <br>
	 * @param listener :AdMobリスナ
	 * @param activity :Activity
	 * @param label :AdMob用Label
	 * @param serviceId : AdMob用サービスID
	 * @param size  : 広告サイズ
	 * @param request ： AdMob広告リクエスト用
	 * @param customEventExtra : 利用しない
	 * @return : void
	 */
	@Override
	public void requestBannerAd(final CustomEventBannerListener listener, Activity activity,
			String label, String serviceId, AdSize size, MediationAdRequest request,
			Object customEventExtra) {

		// Each request builds a new YJAdView in mYjAdView, and destroy() acts on whichever one is
		// held last.
		YJAdLogger.debug("==============================================");
		YJAdLogger.debug("YjAdView AdMob Mediation REQUEST START");
		YJAdLogger.debug("==============================================");
		YJAdLogger.debug("YjAdView AdMob Mediation LabelName: " + label);
		YJAdLogger.debug("YjAdView AdMob Mediation AdUnitId: " + serviceId);

		// YjのSDK用のViewをNewする。
		// activityとad_unit_idを渡す
		mYjAdView = new YJAdView(activity,serviceId);

		// デバッグ設定 YjAdViewのテストを行う場合は、setDebug(true)とする
		mYjAdView.setDebug(false);
		// setDebug(false) is fixed just above, so this always logs "release".
		YJAdLogger.debug("YjAdView AdMob Mediation BuildType: release");

		//アクセストークンは設定しない
		mYjAdView.setAccessToken(null);

		// リスナーの設定
		mYjAdView.setYJAdRequestListener(new YJAdRequestListener() {

			// 広告のロード後に呼ばれる
			@Override
			public void onLoaded() {
				// AdMob receives the same instance held in mYjAdView, so destroy() later tears
				// down the view AdMob is showing.
				YJAdLogger.debug("YjAdView AdMob Mediation Listener State: Onload");
				// AdMobのリスナーに広告Viewを渡す。
				listener.onReceivedAd(mYjAdView);
			}

			//利用可能な有効な広告は存在しません
			@Override
			public void onNotExistAvailableAd() {
				// "No ad available" and "failed" both report onFailedToReceiveAd, so AdMob cannot
				// tell them apart.
				YJAdLogger.warning("YjAdView AdMob Mediation Listener State: OnNoExistAvailableAd");
				//AdMobのリスナーに広告ロード失敗を伝える。
				listener.onFailedToReceiveAd();
			}

			// 広告の取得に失敗した時に呼ばれる
			@Override
			public void onFailed(YJAdSdkErrorInfo e) {
				// The error info e is logged only by state name and is not forwarded to AdMob.
				YJAdLogger.warning("YjAdView AdMob Mediation Listener State: OnFailed");
				//AdMobのリスナーに広告ロード失敗を伝える。
				listener.onFailedToReceiveAd();
			}
		});

		//広告のロード
		mYjAdView.loadAd();
	}

	/**
	 * Method   : destroy()<br>
	 * Summary  : Mediationの破棄<br>
	 * Description: <br>
	 * @return : void
	 */
	@Override
	public void destroy() {
		// The null check covers destroy() being called before any requestBannerAd.
		if(mYjAdView != null) mYjAdView.destroy();
		YJAdLogger.debug("YjAdView AdMob Mediation Destroy");
	}
}
