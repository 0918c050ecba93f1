// Stand-in for a missing class of the in-tree welverex banner SDK (no registry serves the SDK).
// It checks the ad id and works out the ad script's URL as the SDK does; the ad server is not
// rebuilt, so instead of the page that would load that script the AdView gets a page that
// reports NO_FILL through the SDK's own console event (sane://event?onFailedToReceiveAd&<n>).
package jp.co.welverex.sane.android;

import android.app.Activity;
import android.util.Log;
import android.webkit.WebView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AdManager {
	private final Activity activity;
	private final AdView adView;
	private final String cwAdId;
	private final String templateUrl;

	public AdManager(Activity activity, AdView adView) {
		this(activity, adView, null, null);
	}

	public AdManager(Activity activity, AdView adView, String cwAdId, String templateUrl) {
		this.activity = activity;
		this.adView = adView;
		this.cwAdId = cwAdId;
		this.templateUrl = templateUrl;
	}

	/**
	 * 広告スクリプトの URL。templateUrl が指定されていればそれを使います。
	 * @throws Exception 広告IDが不正な場合
	 */
	String getScriptUrl() throws Exception {
		if (this.templateUrl != null && this.templateUrl.length() > 0) {
			return this.templateUrl;
		}
		Matcher m = Pattern.compile(Resources.string.ad_id_regex).matcher(this.cwAdId == null ? "" : this.cwAdId);
		if (!m.matches()) {
			throw new Exception("Invalid " + Resources.string.ad_id_name + ": " + this.cwAdId);
		}
		return Resources.string.def_url_template
				.replaceAll(Resources.string.sub_domain_replace_regex, m.group(1))
				.replaceAll(Resources.string.ad_id_replace_regex, this.cwAdId);
	}

	public void startLoadAd() throws Exception {
		String scriptUrl = getScriptUrl();
		Log.w("Wingit SDK", "No ad server is available: " + scriptUrl);
		this.adView.loadHtml("<html><body><script type=\"text/javascript\">console.log('sane://event?onFailedToReceiveAd&"
				+ ErrorType.NO_FILL.ordinal() + "');</script></body></html>");
	}

	public void stopLoadAd() {
		WebView webView = this.adView.getWebView();
		if (webView != null) {
			webView.stopLoading();
		}
	}
}
