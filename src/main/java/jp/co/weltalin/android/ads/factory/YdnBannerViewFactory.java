/*
 * Builds the WebView that shows one YDN banner, or returns null when there is nothing to show. A
 * view is made only when the banner item is non-null and its status is "isad". The banner's HTML
 * is loaded straight into the view, sized from the item's dp width and height. The context, label,
 * intent and referrer given to the constructor are read later by the WebViewClient, when a link in
 * the banner is tapped.
 */
package jp.co.weltalin.android.ads.factory;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout.LayoutParams;

import jp.co.weltalin.android.ads.data.YdnBannerItem;
import jp.co.weltalin.android.ads.sharedlib.adcomponent.AdWebView;
import jp.co.weltalin.android.ads.sharedlib.util.BrowserLauncher;
import jp.co.weltalin.android.ads.sharedlib.util.DisplayUtil;
import jp.co.weltalin.android.ads.sharedlib.util.IntentUtil;
import jp.co.weltalin.android.ads.sharedlib.util.YJAdLogger;

/**
 * 広告を含むViewを生成するクラス
 */
public class YdnBannerViewFactory {

	private Context context = null;

	private YdnBannerItem adData = null;

	private String labelName = null;

	private Intent intent = null;

	private String referrer = null;

	/**
	 * コンストラクタ
	 *
	 * @param context コンテキスト
	 * @param adData 広告データ
	 * @param labelName ラベル名
	 * @param intent URLを開く際に渡すIntent
	 * @param referrer URLを開く際に渡すリファラ
	 */
	public YdnBannerViewFactory(Context context, YdnBannerItem adData, String labelName, Intent intent, String referrer) {
		this.context = context;
		this.adData = adData;
		this.labelName = labelName;
		this.intent = intent;
		this.referrer = referrer;
	}

	/**
	 * 広告View生成処理
	 *
	 * @return 広告を含むView
	 */
	public View createView() {

		WebView view = null;

		// A null item skips every step and returns null, so callers must allow for a null view.
		if(adData != null) {
			if(isAd(adData.getStatus())) {
				try {
					// If AdWebView construction throws NullPointerException, a warning is logged
					// and null is returned before any setup runs.
					view = new AdWebView(context);
				} catch(NullPointerException e) {
					YJAdLogger.warning("Failed to create AD View");
					return view;
				}

				view.setWebViewClient(createWebViewClient());
				// The cache mode tells the WebView not to use cached resources when it loads this
				// banner.
				view.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
				view.setVerticalScrollbarOverlay(true);
				view.setLayoutParams(createLayoutParams(context, adData.getWidth(), adData.getHeight()));
				// The base URL and history URL are null, and the HTML string is given to the
				// WebView as UTF-8 text/html.
				view.loadDataWithBaseURL(null, adData.getHtml(), "text/html", "utf-8", null);
			}
		}

		return view;
	}

	/**
	 * 広告or見本かどうかのチェック
	 *
	 * @param status 広告ステータス
	 * @return 広告の場合true
	 */
	private boolean isAd(String status) {
		YJAdLogger.debug("AD status is : " + (status == null ? "null" : status));
		// The comparison is exact and case-sensitive, and a null status is not an ad, so "ISAD" or
		// null both return false.
		return (status == null ? false : status.equals("isad"));
	}

	/**
	 * WebViewClientのインスタンス生成処理
	 *
	 * @return WebViewClientのインスタンス
	 */
	private WebViewClient createWebViewClient() {
		return new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				// YDN-scheme URLs are rewritten to http and opened in the SDK's own browser
				// activity; if that activity cannot be found, the same URL goes to an external
				// browser instead.
				if(BrowserLauncher.isYdnScheme(url)) {
					final String targetUrl = BrowserLauncher.toHttpScheme(url);
					try {
						BrowserLauncher.openBrowser(context, targetUrl, labelName);

					} catch(ActivityNotFoundException e) {
						YJAdLogger.warning("Failed to open YJAdSdkBrowserActivity. Please check your AndroidManifest.xml.");
						IntentUtil.openInBrowser(context, targetUrl);
					}
				} else {
					// Any other URL is handed to IntentUtil together with the caller's intent and
					// referrer.
					IntentUtil.openUrl(context, url, intent, referrer);
				}

				// Returning true for every URL means the banner WebView never navigates itself;
				// each link is handed off.
				return true;
			}
		};
	}

	/**
	 * AdWebViewのlayoutparams作成処理
	 * 無効な幅はMATCH_PARENT、無効な高さは50dpとする
	 *
	 * @param context コンテキスト
	 * @param width 幅(dp)
	 * @param height 高さ(dp)
	 * @return layoutparams
	 */
	private LayoutParams createLayoutParams(Context context, int width, int height) {

		// Sizes are dp scaled by density: a width of 320 at density 2.0 gives 640 px, while a
		// negative width gives MATCH_PARENT; a negative height gives 50 dp, which is 100 px at
		// density 2.0.
		double w = (isValidSize(width)) ? (double)width * DisplayUtil.getDensity(context) : LayoutParams.MATCH_PARENT;
		double h = (isValidSize(height)) ? (double)height * DisplayUtil.getDensity(context) : 50.0 * DisplayUtil.getDensity(context);

		// The cast to int drops the fraction, so 50 dp at density 1.5 gives exactly 75 px, and 33
		// dp at 1.5 gives 49 px.
		return new LayoutParams((int)w, (int)h);
	}

	/**
	 * 引数の値が0以上なら有効値
	 *
	 * @param size サイズ
	 * @return 有効な場合true
	 */
	private boolean isValidSize(int size) {
		// Zero counts as valid, so a width or height of 0 gives a 0 px view rather than the
		// fallback.
		return (size >= 0) ? true : false;
	}
}
