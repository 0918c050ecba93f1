// Stand-in for the missing concrete reward-offer view of the in-tree talveren reward SDK (no
// registry serves the SDK): builds the offer page and the inquiry page PromotionLayoutBase uses.
package net.talveren.reward.compress;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

/**
 * 報酬広告画面。
 */
public class PromotionLayout extends PromotionLayoutBase {

	public PromotionLayout(Context context) {
		super(context);
	}

	@Override
	void makeLayout(Context context) {
		setOrientation(VERTICAL);
		promotionLayout = new RelativeLayout(context);
		promotionWebView = new WebView(context);
		loadpromotionProgress = new ProgressBar(context);
		fill(promotionLayout, promotionWebView, loadpromotionProgress);

		inquiryLayout = new RelativeLayout(context);
		inquiryWebView = new WebView(context);
		loadInquiryProgress = new ProgressBar(context);
		fill(inquiryLayout, inquiryWebView, loadInquiryProgress);
		inquiryLayout.setVisibility(View.GONE);
		inquiryWebView.setVisibility(View.GONE);

		LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		addView(promotionLayout, lp);
		addView(inquiryLayout, new LayoutParams(lp));
	}

	private static void fill(RelativeLayout layout, WebView web, View progress) {
		layout.addView(web, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		p.addRule(RelativeLayout.CENTER_IN_PARENT);
		layout.addView(progress, p);
	}
}
