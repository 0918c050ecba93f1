/*
 * Base view for a reward-promotion screen. At construction it reads the site key, site ID, media
 * ID and mode flags from the app's manifest metadata, and the host can then override these and set
 * item and campaign values through setters. From those values it builds a request URL with sorted
 * parameters and either loads it into a WebView or hands it to an external viewer. Subclasses
 * supply the views through makeLayout, which runs right after the metadata is read. The back key
 * steps through WebView history first and, from the inquiry screen, returns to the promotion
 * screen by reloading the impression URL.
 */
package net.talveren.reward.compress;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.util.SortedMap;
import java.util.TreeMap;

public abstract class PromotionLayoutBase extends LinearLayout {

	/**
	 * prepare runs before makeLayout, so the metadata values are set before the subclass builds
	 * its views; any setter called afterwards overwrites them.
	 */
	public PromotionLayoutBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		prepare();
		this.makeLayout(this.context);
	}

	public PromotionLayoutBase(Context context) {
		super(context);
		this.context = context;
		prepare();
		this.makeLayout(this.context);
	}

	private String buildUrl(final String promotion_type) {

		// A TreeMap keeps the parameters in key order, so buildQuery receives them sorted by name
		// whatever order they are put in.
		SortedMap<String, String> queryParams = new TreeMap<String, String>();

        final TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		final String userUUID = PromotionUtils.getDeviceId(telephonyManager);

        // ユーザに応じたパラメータを作成
		queryParams.put("IDENTIFIER".toLowerCase(), this.identifier);
		queryParams.put("MEDIA_ID".toLowerCase(), String.valueOf(this.mediaId));
		queryParams.put("user", PromotionUtils.encodeUserId(userUUID));
		queryParams.put("model", Build.MODEL);
		queryParams.put("system", Build.VERSION.RELEASE);
		queryParams.put("sdk_ver", "1.7.1".toLowerCase());
		queryParams.put("lang", PromotionUtils.getLanguage());
		queryParams.put("country", PromotionUtils.getCountry());

		//アイテム情報（広告主がアイテムID（商品ID），アイテム価格を指定，不必要）
		if (!itemIdentifier.equals("") && this.itemPrice > 0) {
			queryParams.put("ITEM_IDENTIFIER".toLowerCase(), this.itemIdentifier);
			queryParams.put("ITEM_PRICE".toLowerCase(), String.valueOf(this.itemPrice));
			queryParams.put("ITEM_NAME".toLowerCase(), this.itemName);
			queryParams.put("ITEM_IMAGE".toLowerCase(), this.itemImage);
		}

		//キャンペーンID
        String type_str = promotion_type;
		// A campaign ID is added only when it is non-zero and only for types i and c, and an i
		// request then becomes r: campaignId 5 with type i gives campaign_id=5 and the type letter
		// r, while c keeps its letter.
		if (this.campaignId != 0 && (type_str.equals("i")
				|| type_str.equals("c")))
		{
			queryParams.put("CAMPAIGN_ID".toLowerCase(), String.valueOf(this.campaignId));
			type_str = type_str.equals("i") ?
					"r" :
					type_str;
		}

		// 特権アカウント用
		if (PromotionUtils.isPrivileged()) {
			queryParams.put("privileged", "1");
		}

		final String query = PromotionUtils.buildQuery(queryParams, this.siteKey);

		// The URL is the base URL, then 3.0., then the site ID and the type letter, then the
		// query; with site ID 12 and type i the path part reads 3.0.12i.
		final String url = PromotionUtils.getBaseUrl()
				+ "3.0" + "." + siteId + type_str + "?" + query;
		return url;
	}

	/**
	 * This only logs; a missing value does not stop the request from being built.
	 */
	private static void logEmptyValue(final String key, final String value) {
		if (value == null || value.equals("")) {
			PromotionUtils.logMessage("GreeRewardPromotionLayoutBase", key + " is null or empty.");
		}
	}

	private int mediaId = 0;
	private String identifier = "";
	private String siteKey;
	private String siteId;
	private int itemPrice = 0;
	private String itemIdentifier = "";
	private String itemName = "";
	private String itemImage = "";
	private int campaignId = 0;
	/**
	 * Chooses in showPromotionView between loading the promotion in this view's WebView and
	 * opening it in an external viewer.
	 */
	private boolean clickCampaign = false;

	protected RelativeLayout promotionLayout;
	protected WebView promotionWebView;
    protected ProgressBar loadpromotionProgress;

	protected RelativeLayout inquiryLayout;
	protected WebView inquiryWebView;
	protected View loadInquiryProgress;

	Context context;

	/**
	 * Subclasses build the layout here and assign the protected view fields that onKeyDown, the
	 * load callbacks and showPromotionView rely on.
	 */
	abstract void makeLayout(Context context);

	/**
	 * Offer Clickタイプ広告用リクエストかどうかを返します。
	 */
	public boolean getClickCampaign() {
		return this.clickCampaign;
	}

	/**
	 * 報酬広告非表示
	 */
	public void hidePromotionView() {
		super.setVisibility(View.GONE);
	}

	/**
	 * 報酬広告非表示
	 */
	public void hidePromotionView(Animation animation) {
		this.hidePromotionView();
		this.startAnimation(animation);
	}


	public void onInquiryPageLoadFinished(WebView webView, String url) {
		this.loadInquiryProgress.setVisibility(View.GONE);
	}

	/**
	 * 戻るキーでWebViewの履歴を戻る、またはお問い合わせ画面から広告画面に戻る。
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean consumed = false;

        switch(keyCode) {
        case KeyEvent.KEYCODE_BACK:
        	// Back-key order: step back in the promotion WebView if it is visible and has history,
        	// otherwise handle a visible inquiry WebView, otherwise fall back to default key
        	// handling.
        	if (promotionWebView != null &&
        			promotionWebView.getVisibility() == View.VISIBLE &&
        			promotionWebView.canGoBack()) {
        		//広告画面の戻るボタン処理
        		promotionWebView.goBack();
        		consumed = true;
        	} else if (inquiryWebView != null && inquiryWebView.getVisibility() == View.VISIBLE) {
        		if (inquiryWebView.canGoBack()) {
        			//お問い合わせ内の戻るボタン処理
                    inquiryWebView.goBack();
        		} else {
        			// お問い合わせ画面から広告画面に戻る
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    // Hide any soft keyboard still open on the inquiry screen before switching
                    // back to the promotion screen.
                    imm.hideSoftInputFromWindow(inquiryLayout.getWindowToken(), 0);
                    // 広告画面に移行する
                    inquiryWebView.setVisibility(View.GONE);
                    inquiryLayout.setVisibility(View.GONE);
                    promotionLayout.setVisibility(View.VISIBLE);
                    promotionWebView.setVisibility(View.VISIBLE);
            		// Returning to the promotion screen loads a freshly built impression URL
            		// instead of restoring the earlier page.
            		String url = buildUrl("i");
            		promotionWebView.loadUrl(url);
                    promotionWebView.setVisibility(View.VISIBLE);
        		}
				// The back key is consumed in both inquiry cases, so it never leaves this view
				// while the inquiry WebView is visible.
				consumed = true;
			} else {
				consumed = super.onKeyDown(keyCode, event);
			}
        	break;
        default:
			consumed = super.onKeyDown(keyCode, event);
			break;
		}

        return consumed;
	}

    protected void onPromotionPageLoadStarted(WebView webView, String url) {
	}

	public void onPromotionPageLoadFinished(WebView webView, String url) {
		loadpromotionProgress.setVisibility(View.GONE);
	}

	protected void prepare() {
		try {
			ApplicationInfo info =
					context.getPackageManager().getApplicationInfo(context.getPackageName(),
							PackageManager.GET_META_DATA);
			if (info.metaData == null) {
				// Missing metadata goes to the same catch as a missing package, so both cases only
				// log, leaving siteKey and siteId null and mediaId 0.
				throw new PackageManager.NameNotFoundException();
			}

			PromotionUtils.setDevelopMode(PromotionUtils.getMetaDataFlag(info, "DEVELOP_MODE"));

			PromotionUtils.setTestMode(PromotionUtils.getMetaDataFlag(info, "TEST_MODE"));

			this.siteKey = PromotionUtils.getMetaDataString(info, "SITE_KEY");
			this.siteId = PromotionUtils.getMetaDataString(info, "SITE_ID");

			// mediaId is read from metadata only while it is still 0, which holds during
			// construction because no setter can have run yet.
			if (this.mediaId == 0) {
				final String mediaId = PromotionUtils.getMetaDataString(info, "MEDIA_ID");
				if (mediaId != null) {
					// parseInt throws NumberFormatException on non-numeric text, and only
					// NameNotFoundException is caught here.
					this.mediaId = Integer.parseInt(mediaId);
				}
			}

		} catch (PackageManager.NameNotFoundException e) {
			PromotionUtils.logException("GreeRewardPromotionLayoutBase", "init", e);
		}
	}

	/**
	 * 対象の広告ID.
	 * @param campaignId 広告ID
	 */
	public void setCampaignId(int campaignId) {
		this.campaignId = campaignId;
	}

	/**
	 * Offer Clickタイプ広告用リクエストの場合：true、インプレッションタイプ
	 * 広告用リクエストの場合：false
	 * @param isClick true：Offer Clickタイプ広告用リクエスト、false：インプレッションタイプ広告用リクエスト
	 */

	public void setClickCampaign(boolean isClick) {
		this.clickCampaign = isClick;
	}

	/**
	 * メディアに付加させる固有のIDを設定します。
	 * 例）ユーザのユニークIDやゲーム毎のユニークID
	 * @param identifier 付加させるID
	 */
	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	/**
	 * ITEM IDを設定します（仕様不明）
	 * @param itemIdentifier ITEM ID
	 */
	public void setItemIdentifier(String itemIdentifier) {
		this.itemIdentifier = itemIdentifier;
	}

	/**
	 * イメージを設定します
	 * @param itemImage 設定イメージ
	 */
	public void setItemImage(String itemImage) {
		this.itemImage = itemImage;
	}

	/**
	 * アイテムの名称を設定します。（仕様不明）
	 * @param itemName アイテム名称
	 */
	public void setItemName(String itemName) {
		this.itemName = itemName;
	}

	/**
	 * アイテムの値段を設定します。（仕様不明）
	 * @param itemPrice アイテムの値段
	 */
	public void setItemPrice(int itemPrice) {
		this.itemPrice = itemPrice;
	}

	/**
	 * メディアをsetします。
	 * 複数メディアを扱う場合にその識別に使用します。
	 * @param mediaId メディアのID
	 */
	public void setMediaId(int mediaId) {
		this.mediaId = mediaId;
	}

	/**
	 * PromotionサーバへアクセスするためのSITE_IDを設定します<br>
	 * 通常はこのメソッドで設定する必要はありません。<br>
	 * このメソッドで設定した値が優先されるため、AndroidManifest.xmlへの記載は不要となります。<br>
	 * ※注意：意図しない値を設定すると報酬広告が表示されない場合がございます。<br>
	 * @param siteId SITE_IDの値を渡します。
	 */
	public void setSiteId(String siteId) {
		// Overrides the manifest value read in prepare, since prepare has already run in the
		// constructor.
		this.siteId = siteId;
	}

	/**
	 * PromotionサーバへアクセスするためのキーであるSITE_KEYを設定します<br>
	 * 通常はこのメソッドで設定する必要はありません。<br>
	 * このメソッドで設定した値が優先されるため、AndroidManifest.xmlへの記載は不要となります。<br>
	 * ※注意：意図しない値を設定すると報酬広告が表示されない場合がございます。<br>
	 * @param siteKey SITE_KEYの値を渡します。
	 */
	public void setSiteKey(String siteKey) {
		this.siteKey = siteKey;
	}

	/**
	 * 報酬広告の表示を開始する。
	 * 必要のあるタイミングで呼び出す。<br>
	 * Offer clickタイプ広告の場合は外部の画面で広告を開きます。<br>
	 */
	public void showPromotionView() {
		super.setVisibility(View.VISIBLE);

		logEmptyValue("SITE_KEY", this.siteKey);
		logEmptyValue("SITE_ID", this.siteId);
		// A mediaId of 0 counts as unset and is logged the same way as an empty string.
		logEmptyValue("MEDIA_ID", this.mediaId == 0 ? "" : String.valueOf(this.mediaId));
		logEmptyValue("IDENTIFIER", this.identifier);

		String url;

		// Click campaigns build a c URL and open it through an implicit ACTION_VIEW intent without
		// touching the WebView; all other requests load an i URL in place.
		if (this.clickCampaign) {
			// Offer Click広告
			url = this.buildUrl("c");

			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			final Uri uri = Uri.parse(url);
			intent.setData(uri);
			context.startActivity(intent);

		} else {
			// The web client and settings are applied on every call, before the URL is loaded, and
			// JavaScript is switched on for the promotion page.
			promotionWebView.setWebViewClient(new PromotionWebViewClient(this));

			promotionWebView.getSettings().setBuiltInZoomControls(true);
			promotionWebView.getSettings().setJavaScriptEnabled(true);
			url = this.buildUrl("i");
			promotionWebView.loadUrl(url);
			promotionWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_INSET);
		}
	}

	/**
	 * メディアIDと付加IDを設定して報酬広告の表示を開始する。
	 * @param mediaId メディアID
	 * @param identifier 付加させるID
	 */
	public void showPromotionView(int mediaId, String identifier) {
		// A mediaId set here replaces the manifest value, and 0 is still logged as missing by
		// showPromotionView.
		this.setMediaId(mediaId);
		this.setIdentifier(identifier);
		this.showPromotionView();
	}

	/**
	 * 報酬広告表示開始
	 */
	public void showPromotionView(Animation animation) {
		this.showPromotionView();
		this.startAnimation(animation);
	}
}
