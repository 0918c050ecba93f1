/*
 * Shows one web page in a WebView created in code with JavaScript enabled. The plain WebViewClient
 * keeps link navigation inside the view, Back steps through the page history before leaving the
 * screen, and the view is stopped and destroyed when the activity ends.
 */
package jp.ne.calmebex.twipple;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import jp.ne.calmebex.twipple.common.MyLog;

/**
 * Intent の文字列エクストラ EXTRA_URL の URL を WebView で表示する(FAQ、不具合報告など)。
 */
public class SimpleWebViewActivity extends Activity {

    public static final String EXTRA_URL = "EXTRA_URL";

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String url = getIntent().getStringExtra(EXTRA_URL);
        MyLog.d("Twipple", getClass().getSimpleName() + ":" + url);

        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);

        // Without the extra, the activity shows a blank WebView instead of failing.
        if (url != null) {
            webView.loadUrl(url);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes back inside the page history first.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // Loading is stopped before destroy; after destroy the WebView must not be used again.
        webView.stopLoading();
        webView.destroy();
        super.onDestroy();
    }
}
