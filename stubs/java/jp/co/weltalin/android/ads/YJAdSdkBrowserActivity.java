// Stand-in for a missing class of the in-tree weltalin ad SDK (no registry serves the SDK);
// the SDK's browser screen: a WebView showing the tapped ad's landing page.
package jp.co.weltalin.android.ads;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * 広告のリンク先を表示する SDK 内ブラウザ。
 */
public class YJAdSdkBrowserActivity extends Activity {
    public static final String EXTRA_URL = "YJAdSdkBrowserActivity.url";
    public static final String EXTRA_TRACKING_ID = "YJAdSdkBrowserActivity.trackingId";

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        setContentView(webView);
        String url = getIntent().getStringExtra(EXTRA_URL);
        if (url != null) {
            webView.loadUrl(url);
        }
    }

    @Override
    public void onBackPressed() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }
}
