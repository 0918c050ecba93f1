// Stand-in for a missing class of the in-tree talveren reward SDK (no registry serves the SDK):
// reports the offer page's loading to its PromotionLayoutBase and opens non-web links (market
// and the like) outside.
package net.talveren.reward.compress;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * 報酬広告画面の WebViewClient。
 */
public class PromotionWebViewClient extends WebViewClient {
	private final PromotionLayoutBase layout;

	public PromotionWebViewClient(PromotionLayoutBase layout) {
		this.layout = layout;
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
		layout.onPromotionPageLoadStarted(view, url);
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		layout.onPromotionPageLoadFinished(view, url);
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		if (url.startsWith("http://") || url.startsWith("https://")) {
			return false;
		}
		try {
			view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} catch (ActivityNotFoundException e) {
			PromotionUtils.logException("PromotionWebViewClient", "shouldOverrideUrlLoading", e);
		}
		return true;
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		PromotionUtils.logMessage("PromotionWebViewClient", errorCode + ":" + description + " " + failingUrl);
		layout.onPromotionPageLoadFinished(view, failingUrl);
	}
}
