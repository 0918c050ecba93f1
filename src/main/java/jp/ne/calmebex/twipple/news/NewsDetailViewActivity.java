/*
 * Browser screen for one news topic, which arrives as the "newsparcel" parcelable extra. onCreate
 * colors the header, loads the topic url in a JavaScript-enabled WebView, and wires the share,
 * back and forward buttons. The WebViewClient shows the progress bar while a page loads. When a
 * page finishes, it sets each history button to full alpha and enabled, or to alpha 100 and
 * disabled, depending on whether there is history in that direction. The share button opens a menu
 * dialog, and the chosen item goes to TwippleMenuExecutor together with the topic link.
 */
package jp.ne.calmebex.twipple.news;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import java.util.List;

import jp.ne.calmebex.twipple.ColorBaseUtil;
import jp.ne.calmebex.twipple.R;
import jp.ne.calmebex.twipple.menu.TwippleMenuAdapter;
import jp.ne.calmebex.twipple.menu.TwippleMenuExecutor;
import jp.ne.calmebex.twipple.menu.TwippleMenuItem;
import jp.ne.calmebex.twipple.tweet.detail.TweetDetailMenuCreator;

public class NewsDetailViewActivity extends Activity implements
		View.OnClickListener {

	WebView webView;
	public TopicItemModel mItemModel;
	String url;
	ProgressBar pgLoading;
	WebViewClient webViewClient;
	ImageView btnShare, btnBack, btnNext;
	TweetDetailMenuCreator menuCreator = new TweetDetailMenuCreator();
	LinearLayout header;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.news_detail_webview);
		header = (LinearLayout)findViewById(R.id.news_detail_header);
		int bgcolor = ColorBaseUtil.getBaseColorForTitle();
		// -1 means no title color is configured, so the default background drawable is used
		// instead.
		if(bgcolor != -1){
			//可変のタイトルバーに設定したカラーを保持
			header.setBackgroundColor(bgcolor);			
		}else {
			//デフォルトのBGイメージをセットする。
			Drawable bgdrawale = getResources().getDrawable(R.drawable.default_bg_color);
			header.setBackgroundDrawable(bgdrawale);
		}
		ColorBaseUtil.setColor(this, header);

		webView = (WebView) findViewById(R.id.new_webview);
		webView.getSettings().setJavaScriptEnabled(true);

		webViewClient = new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// These callbacks use pgLoading, btnBack and btnNext, which are looked up further
				// down in onCreate.
				pgLoading.setVisibility(View.GONE);
				if (view.canGoBack()) {
					btnBack.getBackground().setAlpha(255);
					btnBack.setEnabled(true);
				} else {
					btnBack.getBackground().setAlpha(100);
					btnBack.setEnabled(false);
				}
				if (view.canGoForward()) {
					btnNext.getBackground().setAlpha(255);
					btnNext.setEnabled(true);
				} else {
					btnNext.getBackground().setAlpha(100);
					btnNext.setEnabled(false);
				}
			}

			/*
			 * (non-Javadoc)
			 * @see android.webkit.WebViewClient#onPageStarted(android.webkit.WebView, java.lang.String, android.graphics.Bitmap)
			 */
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				pgLoading.setVisibility(View.VISIBLE);
			}
		};
		mItemModel = getIntent().getParcelableExtra("newsparcel");
		// Without the extra nothing is loaded and no client is attached, so both history buttons
		// stay disabled.
		if (mItemModel != null) {
			webView.loadUrl(mItemModel.url);
			webView.setWebViewClient(webViewClient);
		}
		
		btnShare = (ImageView) findViewById(R.id.btn_share_link);
		btnBack = (ImageView) findViewById(R.id.btn_back_history);
		btnNext = (ImageView) findViewById(R.id.btn_next_history);
		// Both buttons start at alpha 100 of 255 and disabled; only onPageFinished turns them on.
		btnBack.getBackground().setAlpha(100);
		btnBack.setEnabled(false);
		btnNext.getBackground().setAlpha(100);
		btnNext.setEnabled(false);

		pgLoading = (ProgressBar) findViewById(R.id.news_progressbar);

		btnShare.setOnClickListener(this);
		btnBack.setOnClickListener(this);
		btnNext.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btn_share_link) {
			List<TwippleMenuItem> menulist = menuCreator.createUrlActionMenu(this, url, "news menu");

			final TwippleMenuAdapter adapter = new TwippleMenuAdapter(this, menulist);
			AlertDialog.Builder ab = new AlertDialog.Builder(this);
			ab.setTitle(webView.getTitle()).setAdapter(adapter, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Items 439 and 442 receive only the topic link. Every other item receives
					// "/", the page title, a space, a newline and then the link, e.g. "/Title \n"
					// followed by link_url.
					TwippleMenuItem item = adapter.getItem(which);

					// 439, 442 のメニューはリンクのみを渡す
					if (item.getId() == 439 || item.getId() == 442) {

						TwippleMenuExecutor.getInstance().executeSubMenu(item.getId(), NewsDetailViewActivity.this, null, mItemModel.link_url);

					} else {
						TwippleMenuExecutor.getInstance().executeSubMenu(item.getId(), NewsDetailViewActivity.this, null, "/" + webView.getTitle() + " \n" + mItemModel.link_url);

					}
				}
			}).show();

		} else if (id == R.id.btn_back_history) {
			// Checked again on click because the button state is refreshed only when a page
			// finishes.
			if (webView.canGoBack()) {
				webView.goBack();
			}
		} else if (id == R.id.btn_next_history) {

			if (webView.canGoForward()) {
				webView.goForward();
			}
		}
	}
}
