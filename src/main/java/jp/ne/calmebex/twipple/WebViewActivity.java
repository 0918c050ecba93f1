/*
 * Shows a web page in an embedded WebView, taking the address from the last path segment of the
 * launching intent's data URI after URL-decoding it. The WebViewClient keeps link navigation
 * inside the view and drives the title-bar spinner and title around each load. The options menu
 * passes the current address to LinkMaker, InstapaperUtil or ReadItLaterUtil. For those two
 * helpers the decoded start address is the fallback when the WebView reports none. The back key
 * walks the WebView history before the activity's own handling. onDestroy detaches and destroys
 * the WebView.
 */
package jp.ne.calmebex.twipple;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.net.URLDecoder;

import jp.ne.calmebex.twipple.common.InstapaperUtil;
import jp.ne.calmebex.twipple.common.MyLog;
import jp.ne.calmebex.twipple.common.ReadItLaterUtil;
import jp.ne.calmebex.twipple.util.LinkMaker;

public class WebViewActivity extends Activity {
    /**
     * The anonymous WebViewClient uses this for its Toast, because inside that class `this` refers
     * to the client, not the activity.
     */
    private final Context context = this;
    private WebView webView;
    /**
     * The decoded start address. It is loaded once in onCreate and used again as the fallback when
     * webView.getUrl() returns null.
     */
    private String url;

    private static final int MENU_ID_BROWSER = 0;
    private static final int MENU_ID_INSTAPAPER = 1;
    private static final int MENU_ID_READ_IT_LATER = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or Android throws. Without this
        // feature the setProgressBarIndeterminateVisibility calls in the client would show
        // nothing.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        Intent intent = getIntent();
        // Requires the intent to carry a data URI, since getData() is dereferenced directly. The
        // address is embedded as the final path segment, so escapes inside it are decoded here.
        url = URLDecoder.decode(intent.getData().getLastPathSegment());
        MyLog.d("Twipple", getClass().toString() + ":" + url);

        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading the URL here and returning true keeps every clicked link inside this
                // WebView instead of handing it to another app.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Load errors only show a long toast with the WebView's description. The activity
                // stays open.
                Toast.makeText(context, description, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // The spinner runs from page start to page finish. While the page loads, the title
                // shows the raw URL, and onPageFinished replaces it with the page's own title.
                setProgressBarIndeterminateVisibility(true);
                setTitle(url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                setProgressBarIndeterminateVisibility(false);
                setTitle(view.getTitle());
            }
        });

        webView.loadUrl(url);

        setContentView(webView);

        setTitle(webView.getTitle());
    }

    @Override
    protected void onDestroy() {
        // Loading is stopped and the clients are detached before destroy, so no callback can reach
        // this activity once it is going away.
        webView.stopLoading();
        webView.setWebChromeClient(null);
        webView.setWebViewClient(null);
        unregisterForContextMenu(webView);
        webView.destroy();
        webView = null;

        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The item ids are the MENU_ID_* constants that onOptionsItemSelected switches on.
        menu.add(Menu.NONE, MENU_ID_BROWSER, Menu.NONE, R.string.tweet_menu_browser)
                .setIcon(R.drawable.ic_menu_browser);
        menu.add(Menu.NONE, MENU_ID_INSTAPAPER, Menu.NONE, R.string.tweet_menu_instapeper)
                .setIcon(R.drawable.ic_menu_add_twipple);
        menu.add(Menu.NONE, MENU_ID_READ_IT_LATER, Menu.NONE, R.string.tweet_menu_read_it_later)
                .setIcon(R.drawable.ic_menu_add_twipple);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        MyLog.d("Twipple", getClass().toString() + ":" + "onOptionsItemSelected");

        switch (item.getItemId()) {
            case MENU_ID_BROWSER:
                // Uses the WebView's current page, so a page reached by links is opened rather
                // than the start address.
                LinkMaker.setActionViewForAu(WebViewActivity.this, webView.getUrl());
                break;

            case MENU_ID_INSTAPAPER:
                MyLog.d("Twipple", getClass().toString() + ":" + "requestInstapaper");
                requestInstapaper();
                break;
            case MENU_ID_READ_IT_LATER:
                MyLog.d("Twipple", getClass().toString() + ":" + "requestReadItLater");
                requestReadItLater();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // While the WebView has history, back steps through it. super is not called for that
            // press, so the activity's own back handling does not run.
            if (webView.canGoBack()) {
                webView.goBack();
                result = false;
            } else {
                result = super.onKeyDown(keyCode, event);
            }
        } else {
            result = super.onKeyDown(keyCode, event);
        }

        return result;
    }

    private void requestInstapaper() {
        InstapaperUtil instapaperUtil = new InstapaperUtil();
        // getUrl() can be null, for example before the first load has committed. In that case the
        // start address from the intent is sent instead.
        instapaperUtil.exec(this.getApplicationContext(), webView.getUrl() != null ? webView.getUrl() : this.url);
    }

    private void requestReadItLater() {
        ReadItLaterUtil readItLaterUtil = new ReadItLaterUtil();
        readItLaterUtil.exec(this.getApplicationContext(), webView.getUrl() != null ? webView.getUrl() : this.url);
    }
}
