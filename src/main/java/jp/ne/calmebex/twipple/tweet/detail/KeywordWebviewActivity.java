package jp.ne.calmebex.twipple.tweet.detail;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import jp.ne.calmebex.twipple.R;
import jp.ne.calmebex.twipple.common.MyLog;
import jp.ne.calmebex.twipple.common.TwippleUtils;
import jp.ne.calmebex.twipple.util.LinkMaker;

public class KeywordWebviewActivity extends Activity {

    public static final String EXTRA_KEY_QUERY = "content://net.twipple.provider/keyword/";
    private String uri;
    private String browser;
    public static final String pattern = "market://";
    /** 
     * 呼び出し元のURIからパラメータ取得を行う。
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TwippleUtils.setRotation(this);
        Intent intent = getIntent();
        // Example: EXTRA_KEY_QUERY followed by "5,URL,0" leaves "5,URL,0", giving params ["5",
        // "URL", "0"]; the first field is not used here.
        String param = intent.getDataString().replace(EXTRA_KEY_QUERY, "");
        String[] params = param.split(",");
        // With fewer than three fields there is no URL or mode to read, so it returns before any
        // layout is set.
        if(params != null && params.length <3) {
            MyLog.e("Twipple", "キーワードリンクのパラメータを取得できない");
            return;
        }
        uri = params[1];
        browser = params[2];
        if(browser.equals("1")){
        	int startIndex = uri.indexOf(pattern);
            if(uri.indexOf(pattern) > 0 )
            	uri = uri.substring(startIndex);
            // finish() only schedules the close, so the LinkMaker call below still runs with this
            // activity as context.
            finish();
        	LinkMaker.setActionViewForAu(this, uri);
        	return;
        }
        setContentView(R.layout.tweet_detail_keyword);

        WebView body = (WebView)findViewById(R.id.Body);
        // The cache is bypassed and JavaScript is on; the plain WebViewClient keeps link
        // navigation inside this WebView instead of handing it to another app.
        body.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        body.getSettings().setJavaScriptEnabled(true);
        body.setWebViewClient(new WebViewClient());
        // Non-web schemes are rejected after the layout is shown, leaving an empty WebView.
        if (!isWebUrl(uri)) {
            MyLog.e("Twipple", "キーワードリンクのURLがhttp/httpsではない");
            return;
        }
        body.loadUrl(uri);
    }

    /**
     * True only for a non-null URL whose parsed scheme is http or https, in any letter case.
     */
    private static boolean isWebUrl(String url) {
        if (url == null) {
            return false;
        }
        String scheme = Uri.parse(url).getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }
}
