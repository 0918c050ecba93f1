// Stand-in for a missing class of the in-tree weltalin ad SDK (no registry serves the SDK);
// the WebView an ad's HTML is shown in: JavaScript on, transparent, no scroll bars;
// resumes WebView timers when attached if WebViewTimers says so.
package jp.co.weltalin.android.ads.sharedlib.adcomponent;

import android.content.Context;
import android.graphics.Color;
import android.webkit.WebView;

import jp.co.weltalin.android.ads.sharedlib.util.WebViewTimers;

/**
 * 広告表示用の WebView。
 */
public class AdWebView extends WebView {

    public AdWebView(Context context) {
        super(context);
        getSettings().setJavaScriptEnabled(true);
        setBackgroundColor(Color.TRANSPARENT);
        setHorizontalScrollBarEnabled(false);
        setVerticalScrollBarEnabled(false);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (WebViewTimers.isTimersEnabled()) {
            resumeTimers();
        }
    }
}
