// Stand-in for a missing class of the in-tree weltalin ad SDK (no registry serves the SDK);
// builds the emergency ad views of a response, one FrameLayout per position key
// (MEM, MEM2, MEM3) holding the ad's HTML; items not "isad" get no view.
package jp.co.weltalin.android.ads.factory;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.util.HashMap;
import java.util.Map;

import jp.co.weltalin.android.ads.data.EmgAdItem;
import jp.co.weltalin.android.ads.parser.EmgDataParser;
import jp.co.weltalin.android.ads.request.imps.ImpsBeaconSender;
import jp.co.weltalin.android.ads.sharedlib.adcomponent.AdWebView;
import jp.co.weltalin.android.ads.sharedlib.request.AdResponse;
import jp.co.weltalin.android.ads.sharedlib.util.IntentUtil;
import jp.co.weltalin.android.ads.sharedlib.util.YJAdLogger;

import org.json.JSONException;

/**
 * 緊急広告の View を生成する。
 */
public class AdViewFactory2 {
    private final Context context;
    private final AdResponse response;
    private final Intent intent;
    private final String extraName;

    public AdViewFactory2(Context context, AdResponse response, Intent intent, String extraName) {
        this.context = context;
        this.response = response;
        this.intent = intent;
        this.extraName = extraName;
    }

    /** @return ポジションをキーとした View の Map。解析に失敗した場合は空の Map */
    public Map<String, FrameLayout> create() {
        Map<String, FrameLayout> views = new HashMap<String, FrameLayout>();
        Map<String, EmgAdItem> items;
        try {
            items = EmgDataParser.parseEmgData(response);
        } catch (JSONException e) {
            YJAdLogger.warning("Failed to parse AD JSON");
            return views;
        }
        if (items == null) {
            return views;
        }
        for (Map.Entry<String, EmgAdItem> entry : items.entrySet()) {
            EmgAdItem item = entry.getValue();
            if (entry.getKey() == null || !"isad".equals(item.getStatus())) {
                continue;
            }
            WebView web = new AdWebView(context);
            web.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView v, String url) {
                    IntentUtil.openUrl(context, url, intent, extraName);
                    return true;
                }
            });
            web.loadDataWithBaseURL(null, item.getHtml(), "text/html", "utf-8", null);
            FrameLayout frame = new FrameLayout(context);
            frame.addView(web, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT));
            views.put(entry.getKey(), frame);
            if (item.getImpsUrl() != null) {
                ImpsBeaconSender.send(context, item.getImpsUrl(), null);
            }
        }
        return views;
    }
}
