// Stand-in for a missing class of the in-tree weltalin ad SDK (no registry serves the SDK);
// builds the view of one banner ad by its type. ydn_banner goes to YdnBannerViewFactory
// (label = tracking id, referrer = the in-app browser's extra name); the other types show
// their HTML the same way, and app banners confirm through AppMarketDialogHelper before a
// link opens when the dialog is wanted.
package jp.co.weltalin.android.ads.factory;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import jp.co.weltalin.android.ads.data.AdItem;
import jp.co.weltalin.android.ads.data.AppMarketDialogData;
import jp.co.weltalin.android.ads.data.YdnBannerItem;
import jp.co.weltalin.android.ads.sharedlib.adcomponent.AdWebView;
import jp.co.weltalin.android.ads.sharedlib.util.DisplayUtil;
import jp.co.weltalin.android.ads.sharedlib.util.IntentUtil;
import jp.co.weltalin.android.ads.sharedlib.util.YJAdLogger;
import jp.co.weltalin.android.ads.util.AppMarketDialogHelper;

/**
 * 広告種別ごとに広告 View を生成する。
 */
public class AdViewFactory {

    /**
     * @return 広告 View（LayoutParams は FrameLayout.LayoutParams）。生成できない場合 null
     */
    public static View create(Context context, AdItem item, String adType, String trackingId,
            Intent inAppBrowserIntent, String inAppBrowserExtraName, AppMarketDialogData dialogData) {
        if (item == null || adType == null) {
            return null;
        }
        if (adType.equals("ydn_banner")) {
            if (!(item instanceof YdnBannerItem)) {
                return null;
            }
            return new YdnBannerViewFactory(context, (YdnBannerItem) item, trackingId, inAppBrowserIntent,
                    inAppBrowserExtraName).createView();
        }
        boolean appli = adType.equals("appli_banner") || adType.equals("appli_list_banner");
        if (!appli && !adType.equals("premium_banner")) {
            YJAdLogger.warning("Invalid AdType : " + adType);
            return null;
        }
        if (!"isad".equals(item.getStatus())) {
            return null;
        }
        return createHtmlView(context, item, inAppBrowserIntent, inAppBrowserExtraName, appli ? dialogData : null);
    }

    private static View createHtmlView(final Context context, AdItem item, final Intent intent, final String extraName,
            final AppMarketDialogData dialogData) {
        WebView view = new AdWebView(context);
        view.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        view.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView v, String url) {
                if (AppMarketDialogHelper.isValid(dialogData)) {
                    AppMarketDialogHelper.showDialog(dialogData, url, intent, extraName);
                } else {
                    IntentUtil.openUrl(context, url, intent, extraName);
                }
                return true;
            }
        });
        float density = DisplayUtil.getDensity(context);
        int w = item.getWidth() >= 0 ? (int) (item.getWidth() * density) : FrameLayout.LayoutParams.MATCH_PARENT;
        int h = (int) ((item.getHeight() >= 0 ? item.getHeight() : 50) * density);
        view.setLayoutParams(new FrameLayout.LayoutParams(w, h));
        view.loadDataWithBaseURL(null, item.getHtml(), "text/html", "utf-8", null);
        return view;
    }
}
