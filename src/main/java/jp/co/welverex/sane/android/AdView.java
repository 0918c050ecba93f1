package jp.co.welverex.sane.android;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

@SuppressLint("ParserError")
public class AdView extends LinearLayout {

	// 広告の文字列を表示するためのWebView
	private WebView webView;

	// sdkイベントのハンドリングイベントを処理するためのWebView
	WebView handlingWebView;

	/**
	 * Both constructors cast the context straight to Activity. This one uses AdManager's
	 * two-argument form and sets setFromXML to false, so visibility changes never restart loading
	 * for it.
	 */
	public AdView(Context context) throws Exception {
		super(context);
		this.activity = (Activity) context;
		this.setFromXML = false;
		this.adManager = new AdManager(this.activity, this);
		this.layoutViews();
	}

	public AdView(Context context, AttributeSet attrs) throws Exception {
		super(context, attrs);
		this.activity = (Activity) context;
		this.setFromXML = true;
		// initAttribute must run before AdManager is built, because it fills the idStr and
		// templateUrl passed in. Field initializers have already run, so a valid XML color
		// replaces the transparent default.
		this.initAttribute(attrs);
		this.adManager = new AdManager(this.activity, this, idStr, templateUrl);
		this.layoutViews();
	}

	WebView getWebView() {
		return this.webView;
	}

	private final DisplayMetrics displayMetrics = new DisplayMetrics();
	private boolean setFromXML = false;
	/**
	 * Fully transparent by default; it is applied when the WebView is created and on each later
	 * setBackgroundColor.
	 */
	private int backgroundColor = Color.parseColor("#00000000");

	public int getBackgroundColor() {
		return this.backgroundColor;
	}

	/**
	 * Does not call the superclass, so the layout's own background stays unchanged and only the
	 * WebView, once it exists, is recolored.
	 */
	@Override
	public void setBackgroundColor(int backgroundColor) {
		this.backgroundColor = backgroundColor;
		if (this.webView != null) {
			this.webView.setBackgroundColor(backgroundColor);
		}
	}

	private String idStr;

	private String templateUrl;

	private void initAttribute(AttributeSet attrs) {

		idStr = null;
		templateUrl = null;

		// Attributes are read with no namespace; a value Color.parseColor rejects is ignored and
		// the default is kept.
		String backgroundColorAttr = attrs.getAttributeValue(null,
				"backgroundColor");
		if (backgroundColorAttr != null) {
			try {
				this.backgroundColor = Color.parseColor(backgroundColorAttr);
			} catch (IllegalArgumentException e) {
			}
		}

		// A missing attribute leaves idStr or templateUrl null.
		idStr = attrs.getAttributeValue(null, "CWADID");

		templateUrl = attrs.getAttributeValue(null, "templateUrl");
	}

	private AdManager adManager;

	public AdManager getAdManager() {
		return this.adManager;
	}

	private Activity activity;

	protected void layoutViews() {
		// Without an activity no WebView is built, and loadHtml then only logs an error.
		if (activity == null) {
			return;
		}

		this.activity.getWindowManager().getDefaultDisplay()
				.getMetrics(this.displayMetrics);
		// Clears any earlier child, so calling this again swaps in a fresh WebView instead of
		// stacking a second one.
		this.removeAllViews();
		this.setGravity(Gravity.CENTER_HORIZONTAL);
		this.webView = this.createWebView();

		// dp are converted with truncation: at density 1.5, 320x50 dp becomes 480x75 px.
		int adw = getPixelFromDp(activity, Resources.defs.AD_WIDTH);
		int adh = getPixelFromDp(activity, Resources.defs.AD_HEIGHT);

		// Initial zoom, in percent, scales the page's 320-unit width to the pixel width: 480 px
		// gives round(480/320*100) = 150.
		this.webView.setInitialScale(Math.round((adw / (float) Resources.defs.AD_WIDTH) * 100));
		LinearLayout.LayoutParams webLP = new LinearLayout.LayoutParams(adw, adh);
		this.addView(this.webView, webLP);
	}

	/**
	 * WebViewを生成し、設定する。
	 * 
	 * @return webview
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private WebView createWebView() {
		WebView webView = new WebView(this.activity);
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);

		// The storage setters are called by reflection and every failure is swallowed, so a
		// platform without them keeps its defaults.
		try {
			Class[] setDomStorageEnabledSignature = {Boolean.TYPE};
			Method setDomStorageEnabled = webSettings.getClass().getMethod(
					"setDomStorageEnabled",
					setDomStorageEnabledSignature);
			setDomStorageEnabled.invoke(webSettings, true);
		} catch (NoSuchMethodException e) {
		} catch (InvocationTargetException e) {
		} catch (IllegalAccessException e) {
		}
		try {
			Class[] setDatabaseEnabledSignature = {Boolean.TYPE};
			Method setDatabaseEnabled = webSettings.getClass().getMethod(
					"setDatabaseEnabled",
					setDatabaseEnabledSignature);
			setDatabaseEnabled.invoke(webSettings, true);
		} catch (NoSuchMethodException e) {
		} catch (InvocationTargetException e) {
		} catch (IllegalAccessException e) {
		}
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setSupportMultipleWindows(true);

		{
			webSettings.setCacheMode(WebSettings.LOAD_NORMAL);
		}

		webView.setVerticalScrollBarEnabled(false);
		webView.setVerticalFadingEdgeEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);
		webView.setHorizontalFadingEdgeEnabled(false);
		webView.setBackgroundColor(this.backgroundColor);

		// setLayerType is looked up by reflection; where it exists the WebView switches to
		// software rendering, otherwise nothing changes.
		Method mtdToSetSoftwareDraw = null;
		try {
			mtdToSetSoftwareDraw = webView.getClass().getMethod("setLayerType",
					new Class[]{
							int.class, Paint.class
					});
		} catch (SecurityException e) {
		} catch (NoSuchMethodException e) {
		}
		;
		if (mtdToSetSoftwareDraw != null) {
			try {
				mtdToSetSoftwareDraw.invoke(webView, View.LAYER_TYPE_SOFTWARE,
						null);
			} catch (IllegalArgumentException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			} ;
		}
		webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		webView.setHorizontalScrollbarOverlay(true);
		webView.setVerticalScrollbarOverlay(true);

		// Consumes only ACTION_MOVE, so drags never scroll the ad while taps still reach the page.
		webView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return MotionEvent.ACTION_MOVE == event.getAction() ? true
						: false;
			}
		});
		webView.setWebChromeClient(this.createWebChromeClient());
		webView.setWebViewClient(this.createWebViewClient());
		return webView;
	}

	/**
	 * When the WebView is null, as after destroy, this only logs.
	 */
	void loadHtml(String html) {
		if (this.webView == null) {
			Log.e("Wingit SDK", "Failure:loadHtml:webView is null");
			return;
		}

		// The fixed base URL gives the HTML an http origin, so relative references in the ad
		// markup resolve against it.
		this.webView.loadDataWithBaseURL(
				"http://www.welverex.co.jp",
				html,
				"text/html",
				"UTF-8",
				"http://www.welverex.co.jp");
	}

	/**
	 * Sends one GET on a background AsyncTask and discards the response. A malformed URL sends
	 * nothing, I/O errors are dropped, and finally shuts down the connection manager whatever the
	 * outcome.
	 */
	private static void requestClickCountUrl(final String url) {
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
			protected Void doInBackground(Void... v) {
				URI uri = null;
				try {
					uri = new URI(url);
				} catch (URISyntaxException e) {
					return null;
				}

				HttpGet getMethod = new HttpGet(uri);
				DefaultHttpClient client = new DefaultHttpClient();
				try {
					client.execute(getMethod, new ResponseHandler<Void>() {
						@Override
						public Void handleResponse(HttpResponse response)
								throws ClientProtocolException, IOException {
							return null;
						}
					});
				} catch (ClientProtocolException e) {
					return null;
				} catch (IOException e) {
					return null;
				} finally {
					client.getConnectionManager().shutdown();
				}
				return null;
			}
		};
		task.execute();
	}

	private String clickCountUrl = null;

	/**
	 * Reports the stored click-count URL, if any, before opening url in whatever activity handles
	 * ACTION_VIEW. clickCountUrl is not cleared here, so each later open reports it again.
	 */
	private void loadUrl(String url) {
		if (this.clickCountUrl != null) {
			requestClickCountUrl(this.clickCountUrl);
		}

		Uri uri = Uri.parse(url);
		Intent i = new Intent(Intent.ACTION_VIEW, uri);
		this.activity.startActivity(i);
	}

	private AdListener listener = null;

	private class WingitWebChromeClient extends WebChromeClient {
		public static final String funcStrOnReceiveAd = "onReceiveAd";
		public static final String funcStrOnFailedToReceiveAd = "onFailedToReceiveAd";

		/**
		 * Handles window.open from the page. Any earlier popup WebView is destroyed and a new one
		 * is handed back through the transport, and sending resultMsg completes the window
		 * creation. The popup's first navigation is passed to loadUrl and blocked, so it never
		 * loads in the app.
		 */
		@Override
		public boolean onCreateWindow(WebView view, boolean dialog,
				boolean userGesture, Message resultMsg) {

			if (AdView.this.handlingWebView != null) {
				AdView.this.destroyHandlingWebView();
			}
			AdView.this.handlingWebView = new WebView(activity);
			AdView.this.handlingWebView
					.setWebViewClient(new WebViewClient() {
						@Override
						public boolean shouldOverrideUrlLoading(WebView view,
								String url) {
							AdView.this.loadUrl(url);
							return true;
						}
					});

			WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
			transport.setWebView(AdView.this.handlingWebView);
			resultMsg.sendToTarget();
			return true;
		}

		@Override
		@TargetApi(Build.VERSION_CODES.FROYO)
		public boolean onConsoleMessage(ConsoleMessage cm) {
			String message = cm.message();
			int lineNumber = cm.lineNumber();
			String sourceId = cm.sourceId();

			messageCommon(message, lineNumber, sourceId);

			// Returning true marks the message as handled.
			return true;
		}

		// android 2.1 用
		@Override
		@TargetApi(Build.VERSION_CODES.ECLAIR_MR1)
		public void onConsoleMessage(String message, int lineNumber,
				String sourceId) {

			messageCommon(message, lineNumber, sourceId);
		}

		public void messageCommon(String message, int lineNumber,
				String sourceId) {
			if (!message.startsWith("sane://")) {
				return;
			}

			// 広告のスキームより後ろの部分を切り出し
			int nextpos = "sane://".length();
			String request = message.substring(nextpos);
			// "?"で広告タイプと他の情報とに分ける
			String delims = "\\?";
			String[] tokens = request.split(delims);
			String kindStr = tokens[0];

			if (!"event".equals(kindStr)) {
				// 広告空間種別がイベントじゃないのでなにもしない
				return;
			}

			if (AdView.this.listener == null) {
				// リスナーが設定されていないのでなにもしない
				return;
			}

			String paramDetail = 1 < tokens.length ? tokens[1] : "";

			if (!(0 < paramDetail.length())) {
				// パラメータが空なのでなにもしない
				return;
			}
			delims = "&";
			tokens = paramDetail.split(delims);
			String eventStr = tokens[0];

			if (WingitWebChromeClient.funcStrOnReceiveAd.equals(eventStr)) {
				AdView.this.listener.onReceiveAd();
			} else if (WingitWebChromeClient.funcStrOnFailedToReceiveAd
					.equals(eventStr)) {
				// A failure event with no second &-token is dropped without notice.
				if (!(1 < tokens.length)) {
					return;
				}
				String errTypeStr = tokens[1];
				// The number is a position in ErrorType's declaration order.
				int index = Integer.valueOf(errTypeStr);
				ErrorType[] arr = ErrorType.values();
				AdView.this.listener.onFailedToReceiveAd(arr[index]);
			}
		}
	}

	private WebChromeClient createWebChromeClient() {
		return new WingitWebChromeClient();
	}

	private WebViewClient createWebViewClient() {
		return new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url.startsWith("sane://")) {
					int nextpos = "sane://".length();
					String request = url.substring(nextpos);

					// kindStrとexpressとに分ける
					String delims = "\\?";
					String[] tokens = request.split(delims, 2);
					String kindStr = tokens[0];
					String expressStr = null;
					if (2 == tokens.length) {
						expressStr = tokens[1];
					}

					if ("redirect".equals(kindStr)
							&& expressStr != null) {
						AdView.this.loadUrl(expressStr);
					} else if ("clickURL".equals(kindStr)) {
						AdView.this.clickCountUrl = expressStr;
					}
				} else {
					AdView.this.loadUrl(url);
				}
				// Always true, so the ad WebView itself never navigates away from the loaded HTML.
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
			}

			@Override
			public void onReceivedError(WebView view,
					int errorCode,
					String description,
					String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);

				// A load error starts a fresh ad load; any exception from AdManager is only
				// logged.
				try {
					AdView.this.adManager.startLoadAd();
				} catch (Exception e) {
					Log.e("Wingit SDK", "Failure:onReceivedError:adManager.startLoadAd()");
				}

			}
		};
	}

	/**
	 * Clients and the touch listener are detached before destroy so no callback reaches a
	 * destroyed view, and the field is nulled so the next popup starts fresh.
	 */
	private void destroyHandlingWebView() {
		if (this.handlingWebView != null) {
			this.handlingWebView.stopLoading();
			this.handlingWebView.setWebViewClient(null);
			this.handlingWebView.setWebChromeClient(null);
			this.handlingWebView.setOnTouchListener(null);
			this.handlingWebView.destroy();
			this.handlingWebView = null;
		}
	}

	/**
	 * A second call finds both fields null and does nothing. Afterwards loadHtml only logs and
	 * getWebView returns null.
	 */
	public void destroy() {
		this.destroyHandlingWebView();

		if (this.webView != null) {
			this.webView.stopLoading();
			this.webView.setWebViewClient(null);
			this.webView.setWebChromeClient(null);
			this.webView.setOnTouchListener(null);
			this.webView.destroy();
			this.webView = null;
		}
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);

		if (this.adManager == null) {
			return;
		}

		// GONE and INVISIBLE both stop loading, while VISIBLE restarts it only for views inflated
		// from XML.
		switch (visibility) {
		case GONE:
			this.adManager.stopLoadAd();
			break;

		case INVISIBLE:
			this.adManager.stopLoadAd();
			break;

		case VISIBLE:
			if (this.setFromXML) {
				try {
					this.adManager.startLoadAd();
				} catch (Exception e) {
					Log.e("Wingit SDK", "Failure:onWindowVisibilityChanged:adManager.startLoadAd()");
				}
			}
			break;

		default:
			// なにもしない。
			// ここに来ることはない。
			break;
		}
	}

	private int getPixelFromDp(Context con, int dps) {
		DisplayMetrics metrics = new DisplayMetrics();
		((WindowManager) con.getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay().getMetrics(metrics);
		// The cast truncates toward zero.
		int value = (int) (dps * metrics.density);
		return value;
	}

	/**
	 * A new listener replaces the old one, and null clears it.
	 */
	public void setListener(AdListener listener) {
		if (this.listener != null) {
			this.listener = null;
		}
		this.listener = listener;
	}
}
