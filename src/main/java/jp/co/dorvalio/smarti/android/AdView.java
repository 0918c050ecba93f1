/*
 * Shows server-supplied ad banners inside a WebView and routes clicks on them to the device
 * browser or to a second, expandable WebView. The constructors build one Properties config by
 * layering AdViewUtil defaults, XML attributes and optional Properties overrides. loadAd starts an
 * AsyncTask that fetches the banner list off the UI thread. The task hands each banner to the UI
 * thread through a shared Handler, rotating through them in CPC mode. Shared flags (isCancelled,
 * isException, isAdLoaded, isAdNothing) carry state between the task, the WebViewClient callbacks
 * and the public query methods. Listener callbacks are always posted rather than called directly.
 */
package jp.co.dorvalio.smarti.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.Properties;

import jp.co.dorvalio.smarti.android.util.AdBanner;
import jp.co.dorvalio.smarti.android.util.AdViewUtil;

/**
 * 広告表示を行います。
 * 各種の表示属性は、XML上からも原則的に動的に指定可能です
 * イベントは AdViewListener#onAdLoaded などを通じて取得することが出来ます。
 */
public class AdView extends WebView {

    /**
     * 通常の広告を表す広告タイプ。
     */
    public static final int AD_TYPE_NORMAL = 0;

    /**
     * 拡大表示する広告を表す広告タイプ。
     */
    public static final int AD_TYPE_EXPAND = 1;
    /**
     * アイコン・テキスト広告を表す広告タイプ。
     */
    public static final int AD_TYPE_ICON_TEXT = 2;
    /**
     * リンク広告を表す広告タイプ。
     */
    public static final int AD_TYPE_LINK = 3;

    /**
     * Log TAG
     */
    private static final String TAG = "AdView";

    /**
     * ブランク
     */
    private static final String URL_BLANK = "about:blank";

    /**
     * コンテンツの mimeType 、 loadData で設定します
     */
    private static final String AD_HTML_MIME_TYPE = "text/html";

    /**
     * コンテンツの encoding 、 loadData で設定します
     */
    private static final String AD_HTML_CHARSET = "UTF-8";

    /**
     * javascript のインタフェース名
     */
    private static final String JAVASCRIPT_INTERFACE = "expand";

    /**
     * 拡大広告の表示に使う WebView
     */
    private InteractiveAdView interactiveAdView = null;

    /**
     * 広告表示時などの処理をラッピングするリスナ
     */
    private AdViewListener listener = null;

    /**
     * バックグラウンドで広告を取得するタスク
     */
    private AdViewTask task = null;

    /**
     * ウィンドウから外れたためにタスクを止めたか否かのフラグ
     */
    private boolean isDetachStopped = false;

    /**
     * UI スレッドで処理を行うためのハンドラ。
     */
    private Handler handler = null;

    /**
     * 動的に指定された Config (Properties)
     */
    private Properties config = null;

    /**
     * 読み込まれた広告の html 。
     */
    private ArrayList<AdBanner> adHtml = null;

    /**
     * 現在表示中の広告のループ内位置
     */
    private int adPos = 0;

    /**
     * 広告タイプ ( normal / expand など ) 。詳細は各 AdBanner
     */
    private int adType = 0;

    /**
     * 広告を読み込み済みか否かのフラグ
     */
    private boolean isAdLoaded = false;

    /**
     * 広告が無かったか否かのフラグ
     */
    private boolean isAdNothing = true;

    /**
     * 広告受信時の例外発生フラグ
     */
    private boolean isException = false;

    /**
     * 広告受信がキャンセルされたか否かのフラグ
     */
    private boolean isCancelled = false;

    /**
     * エキスパンダブル広告の表示管理用フラグ
     */
    private boolean isExpandDisplayed = false;


    /**
     * 広告をCPCで読み込むか否かのフラグ。
     */
    private boolean isCpc = false;
    /**
     * Per-instance overrides read only by the Properties constructor. In init each non-empty one
     * replaces the matching config entry; with the XML-only constructor they all stay null and
     * change nothing.
     */
    private String adServer;
    private String site;
    private String area;
    private String aamsz;
    private String cpc;
    private String rotationNum;
    private String rotationInterval;
    private String addedparams;
    private String fontcolor;
    private String bgcolor1;
    private String bgcolor2;
    private String footer;
    private String border;
    private String bordercolor;
    private String offlinemessage;

    /**
     * WebView の User-Agent。UI スレッドで loadAd 時に取得します
     */
    private String userAgent;


    /**
     * Constructor
     *
     * @param context     コンテキスト
     * @param attributeSet AttributeSet
     */
    public AdView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        // Setup errors are passed to onException instead of being thrown, so inflating the view
        // does not fail; the view is instead left hidden and flagged as failed.
        try {
            init(context, attributeSet);
        } catch (Exception e) {
            onException(e);
        }
    }

    /**
     * Constructor
     *
     * @param context     コンテキスト
     * @param attributeSet AttributeSet
     * @param addition    addition
     */
    public AdView(Context context, AttributeSet attributeSet, Properties addition) {
        super(context, attributeSet);

        // These fields must be set before init runs, because init reads them to overlay the
        // config. A key missing from addition leaves its field null, so the XML or default value
        // is kept.
        this.adServer = addition.getProperty("ADSERVER");
        this.site = addition.getProperty("SITE");
        this.area = addition.getProperty("AREA");
        this.aamsz = addition.getProperty("AAMSZ");
        this.cpc = addition.getProperty("CPC");

        this.rotationNum = addition.getProperty("ROTATION_NUM");
        this.rotationInterval = addition.getProperty("ROTATION_INTERVAL");
        this.addedparams = addition.getProperty("ADDEDPARAMS");
        this.fontcolor = addition.getProperty("FONTCOLOR");
        this.bgcolor1 = addition.getProperty("BACKGROUNDCOLOR1");
        this.bgcolor2 = addition.getProperty("BACKGROUNDCOLOR2");
        this.footer = addition.getProperty("FOOTER");
        this.border = addition.getProperty("BORDER");
        this.bordercolor = addition.getProperty("BORDERCOLOR");
        this.offlinemessage = addition.getProperty("OFFLINE_MESSAGE");

        try {
            init(context, attributeSet);
        } catch (Exception e) {
            onException(e);
        }

    }

    /**
     * 広告の受信を開始します
     *
     * @return AdView
     */
    public AdView loadAd() {
        // Sets the page id on the shared config before each request, so every fetch, including
        // restarts from updateAd and re-attachment, goes through this step.
        AdViewUtil.setPageid(config);
        // The user agent is read here on the calling thread and kept in a field, so the background
        // task can build its HTTP client without touching WebSettings.
        userAgent = getSettings().getUserAgentString();

        // An AsyncTask instance can be executed only once, so every load needs a new task. This
        // method does not cancel an earlier task itself; updateAd calls cancel first.
        task = new AdViewTask();
        task.execute(config);
        return this;
    }

    /**
     * 広告を表示します
     *
     * @return AdView
     */
    public AdView showAd() {
        // A view that has recorded an exception stays hidden until updateAd clears isException.
        if (!isException) {
            this.setVisibility(VISIBLE);
        }
        return this;
    }

    /**
     * 広告を非表示にします
     *
     * @return AdView
     */
    public AdView hideAd() {

        // INVISIBLE keeps the view's layout space, so hiding an ad does not reflow the host
        // layout.
        this.setVisibility(INVISIBLE);
        if (interactiveAdView != null) {
            interactiveAdView.setVisibility(INVISIBLE);
        }
        return this;
    }

    /**
     * 広告の取得を cancel し、再度、広告のロードを開始します
     *
     * @return AdView
     */
    public AdView updateAd() {
        try {
            cancel();
            // The flags must be reset after cancel, because cancel sets isCancelled and the
            // rotation loop in the new task exits at once while isCancelled or isException is
            // true.
            isAdLoaded = false;
            isAdNothing = true;
            isException = false;
            isCancelled = false;
            isExpandDisplayed = false;
            loadAd();
        } catch (Exception e) {
            onException(e);
        }
        return this;
    }

    /**
     * 広告の取得を中止します
     *
     * @return AdView
     */
    public AdView cancel() {

        // The flag is set before the task is cancelled, so a rotation loop in progress sees it at
        // its next check even if the interrupt lands elsewhere.
        isCancelled = true;
        hideAd();
        if (task != null) {
            // Passing true interrupts the worker thread, which ends the Thread.sleep in the
            // rotation loop early.
            task.cancel(true);
        }
        return this;
    }

    /**
     * リスナを設定します
     *
     * @param adViewListener AdViewListener
     * @return AdView
     */
    public AdView setAdViewListener(AdViewListener adViewListener) {
        listener = adViewListener;
        return this;
    }

    /**
     * InteractiveAd に使う WebView を取得します
     *
     * @return InteractiveAdView
     */
    public InteractiveAdView getInteractiveAdView() {
        return interactiveAdView;
    }

    /**
     * interactiveAdView を非表示にします。
     *
     * @return InteractiveAdView
     */
    public InteractiveAdView hideInteractiveAdView() {

        if (interactiveAdView != null) {
            interactiveAdView.setVisibility(AdView.INVISIBLE);
            // Loading null data clears the expanded page, so a later expansion does not briefly
            // show the old content.
            interactiveAdView.loadDataWithBaseURL(null, null, AD_HTML_MIME_TYPE, AD_HTML_CHARSET, null);
            // Resetting the flag makes the next link inside the interactive view load in place
            // again rather than open in the browser.
            this.isExpandDisplayed = false;
        }
        return interactiveAdView;
    }

    /**
     * 広告を受信済みか否かを取得します
     *
     * @return boolean
     */
    public boolean isAdLoaded() {
        return isAdLoaded;
    }

    /**
     * 広告が無かったか否かを取得します
     *
     * @return boolean
     */
    public boolean isAdNothing() {
        return isAdNothing;
    }

    /**
     * isException 受信できる可能性があるが、なんらかの理由で受信できないなんらかの異常が発生した
     *
     * @return boolean
     */
    public boolean isException() {
        return isException;
    }

    /**
     * 広告の受信が中断されたか否かを取得します
     *
     * @return boolean
     */
    public boolean isCancelled() {
        return isCancelled;
    }

    /**
     * 指定された AttributeSet と Context 、INSTANCE の属性から、適切にインタフェースを初期化します
     *
     * @param context      コンテキスト
     * @param attributeSet AttributeSet
     * @throws Exception 例外全般
     */
    private void init(Context context, AttributeSet attributeSet) throws Exception {

        // Each call below writes into or reads from config, so config must be built before the
        // per-instance overrides are applied.
        AdViewUtil.initView(this);
        WebSettings webSettings = getSettings();
        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(false);

        // Layering order: library defaults first, then XML attributes, then the non-empty
        // Properties values below, so later sources overwrite earlier ones.
        config = AdViewUtil.getConfig();
        if (attributeSet != null) {
            config = AdViewUtil.getAttributeSettings(attributeSet, config);
        }

        if ((adServer != null) && (adServer.length() > 0)) {
            AdViewUtil.setAdserver(adServer, config);
        }

        if ((site != null) && (site.length() > 0)) {
            AdViewUtil.setSite(site, config);
        }

        if ((area != null) && (area.length() > 0)) {
            AdViewUtil.setArea(area, config);
        }

        // The single AAMSZ value feeds two config entries, both aamsz and cl.
        if ((aamsz != null) && (aamsz.length() > 0)) {
            AdViewUtil.setAamsz(aamsz, config);
            AdViewUtil.setCl(aamsz, config);
        }

        if ((cpc != null) && (cpc.length() > 0)) {
            AdViewUtil.setCpc(cpc, config);
        }

        if ((rotationNum != null) && (rotationNum.length() > 0)) {
            AdViewUtil.setRotationNum(rotationNum, config);
        }

        if ((rotationInterval != null) && (rotationInterval.length() > 0)) {
            AdViewUtil.setRotationInterval(rotationInterval, config);
        }

        if ((addedparams != null) && (addedparams.length() > 0)) {
            AdViewUtil.setAddedparams(addedparams, config);
        }

        if ((offlinemessage != null) && (offlinemessage.length() > 0)) {
            AdViewUtil.setOfflineMessage(offlinemessage, config);
        }

        if ((fontcolor != null) && (fontcolor.length() > 0)) {
            AdViewUtil.setFontColor(fontcolor, config);
        }

        if ((bgcolor1 != null) && (bgcolor1.length() > 0)) {
            AdViewUtil.setBackgroundColor1(bgcolor1, config);
        }

        if ((bgcolor2 != null) && (bgcolor2.length() > 0)) {
            AdViewUtil.setBackgroundColor2(bgcolor2, config);
        }

        if ((footer != null) && (footer.length() > 0)) {
            AdViewUtil.setFooter(footer, config);
        }

        if ((border != null) && (border.length() > 0)) {
            AdViewUtil.setBorder(border, config);
        }

        if ((bordercolor != null) && (bordercolor.length() > 0)) {
            AdViewUtil.setBorderColor(bordercolor, config);
        }

        AdViewUtil.setLang(this, config);

        AdViewUtil.setGms(context, config);
        
        AdViewUtil.setGUID(context, config);
        AdViewUtil.setUserAgent(webSettings);
        
        // This class creates the expandable view but does not attach it to any layout; hosts reach
        // it through getInteractiveAdView.
        interactiveAdView = new InteractiveAdView(getContext());
        // The Handler is bound to the thread that constructs the view, normally the UI thread, and
        // every runnable posted from the task and callbacks runs there.
        handler = new Handler();
        setWebViewClient(new AdViewClient());
        // Computed once from the final config. It decides whether a response with several banners
        // rotates or only the first banner is shown.
        isCpc = AdViewUtil.isCpc(config);
    }

    /**
     * dpi を取得します
     *
     * @return int
     */
    private int getDpi() {
        // The value passed as dpi is half the configured ad width, for example a width of 320
        // gives 160.
        int width = AdViewUtil.getAdWidth(config);
        return width / 2;
    }

    /**
     * 広告をロードしたことを通知します。
     */
    private void onAdLoaded() {

        // Runs on the UI thread from onPageFinished. Each rotated banner load ends in
        // onPageFinished, so listeners can receive onAdLoaded many times.
        isAdLoaded = true;
        isAdNothing = false;
        if (listener != null) {
            handler.post(new Runnable() {
                public void run() {
                    listener.onAdLoaded();
                }
            });
        }
    }

    /**
     * 広告が無かったことを通知します。
     */
    private void onAdNothing() {

        // Called on the background thread; only the flag is set here, and the listener is reached
        // through the Handler so that it runs on the UI thread.
        isAdNothing = true;
        if (listener != null) {
            handler.post(new Runnable() {
                public void run() {
                    listener.onAdNothing();
                }
            });
        }
    }

    /**
     * 例外を通知します
     *
     * @param e Exception
     */
    private void onException(final Exception e) {

        // Setting isCancelled and isException makes the rotation loop stop at its next check.
        Log.e(TAG, e.getMessage(), e);
        // All four flags are forced to a failed state, so isAdLoaded reads false and
        // onAttachedToWindow will not restart loading after this.
        isAdLoaded = false;
        isAdNothing = true;
        isException = true;
        isCancelled = true;
        hideAd();

        // The interactive view is hidden through the Handler because this method may run from a
        // constructor or WebView callback as well as from posted task code.
        if (interactiveAdView != null) {
            handler.post(new Runnable() {
                public void run() {
                    interactiveAdView.setVisibility(AdView.INVISIBLE);
                }
            });
        }

        if (task != null) {
            task.cancel(true);
        }

        if (listener != null) {
            handler.post(new Runnable() {
                public void run() {
                    listener.onException(e);
                }
            });
        }
    }

    @Override
    protected int computeHorizontalScrollRange() {
        // Reports no horizontal scroll range, so the banner presents no scrollable extent
        // horizontally.
        return 0;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Only a task that is still running and not already cancelled is stopped here.
        // isDetachStopped records that the detach caused the stop, so reattaching can resume it.
        if ((task != null) && (task.getStatus() != AsyncTask.Status.FINISHED) && !task.isCancelled()) {
            task.cancel(true);
            isDetachStopped = true;
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Loading restarts only if the detach stopped a task and nothing else has cancelled the
        // view since; cancel and onException both set isCancelled and block the restart.
        if (isDetachStopped) {
            isDetachStopped = false;
            if (!isCancelled) {
                loadAd();
            }
        }
    }

    @Override
    protected int computeVerticalScrollRange() {
        return 0;
    }

    /**
     * WebViewClient 広告クリック時などに連動して、端末の WebBrowser を呼び出す WebViewClient
     */
    public class AdViewClient extends WebViewClient {

        /**
         * onPageFinished
         *
         * @param view WebView
         * @param url  String
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            Log.d(TAG, "PageFinished");
            // Any finished page load, including each rotated banner, marks the ad as loaded.
            onAdLoaded();
        }

        /**
         * 受信に失敗しました
         * @param view        WebView
         * @param errorCode   int
         * @param description String
         * @param failingUrl  String
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Log.d(TAG, "ReceivedError");
            // WebView load errors are turned into an Exception so that they follow the same
            // hide-and-notify path as fetch errors.
            Exception e = new Exception(errorCode + ":" + description + " " + failingUrl);
            onException(e);
        }

        /**
         * すべての HREF 属性を処理します
         *
         * @param webView WebView
         * @param url     String
         * @return boolean
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            // When offline with the message enabled, the dialog has been shown and the click is
            // dropped. Otherwise the URL is opened.
            if (dispOfflineMessage(webView) == true) {

                // adType holds the type of the banner most recently loaded, so a click is routed
                // by whatever banner is currently on screen.
                if (adType == AD_TYPE_EXPAND) {
                    Log.d(TAG, "InteractiveAd: " + url);
                    interactiveAdView.loadUrl(url);
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    webView.getContext().startActivity(intent);
                }
            }
            // Always true, so the banner WebView never navigates away from the ad itself; every
            // link leaves through the browser or the interactive view.
            return true;
        }
    }

    /**
     * AsyncTask バックグラウンドで広告の受信を行うタスク
     */
    public class AdViewTask extends AsyncTask<Properties, Void, Void> {

        /**
         * Override doInBackground
         *
         * @param configs Properties(String)
         * @return Void
         */
        @Override
        protected Void doInBackground(Properties... configs) {
            try {
                // Inside this inner class, isCancelled() with parentheses resolves to AsyncTask's
                // own cancel state, not to AdView's isCancelled field.
                if (isCancelled() == false) {
                    // When no network is active the task ends without changing any flag or calling
                    // a listener.
                    if (isConnected(getContext()) == true) {
                        // adHtml is written on this background thread and later read by runnables
                        // on the UI thread.
                        adHtml = AdViewUtil.getAdHtml(
                                AdViewUtil.getHttpClient(userAgent, config),
                                AdViewUtil.getRequestUrl(config),
                                getDpi(),
                                config);

                        if (isCancelled() == false) {
                            // A null or empty banner list is reported as no ad.
                            if ((adHtml == null) || (adHtml.size() == 0)) {
                                onAdNothing();

                            } else if ((isCpc == true) && (adHtml.size() > 1)) {
                                // Rotation happens only in CPC mode and only with two or more
                                // banners. One banner, or several without CPC, takes the
                                // single-banner branch.
                                int interval = AdViewUtil.getRotationInterval(config);

                                // Without parentheses these are AdView's fields, so the loop stops
                                // on cancel(), updateAd's cancel step or onException, in addition
                                // to task cancellation checked below.
                                while ((isCancelled != true) && (isException != true)) {

                                    if (isCancelled() == true) {
                                        break;
                                    }
                                    // Each tick posts one banner load to the UI thread; adPos and
                                    // adType are touched only inside these runnables.
                                    handler.post(new Runnable() {
                                        public void run() {
                                            String html = null;
                                            // This guards against adPos pointing past the list.
                                            if (adPos < adHtml.size()) {
                                                html = adHtml.get(adPos).html;
                                                adType = adHtml.get(adPos).adType;
                                            }
                                            if (html != null) {
                                                AdViewUtil.setBackground(AdView.this, config, adType);
                                                loadDataWithBaseURL(URL_BLANK, html, AD_HTML_MIME_TYPE, AD_HTML_CHARSET, null);
                                                Log.d(TAG, "loadData(" + adPos + "): " + adType + " / " + html);
                                                // Advances and wraps the position. With 3 banners
                                                // the order is 0, 1, 2, 0, 1, and so on, one per
                                                // interval.
                                                adPos++;
                                                if (adPos >= adHtml.size()) {
                                                    adPos = 0;
                                                }
                                            } else {
                                                // If the current slot has no html, the position
                                                // steps back by one (never below 0), so the next
                                                // tick shows the previous slot instead.
                                                if (adPos > 0) {
                                                    adPos--;
                                                }
                                            }
                                        }
                                    });
                                    try {
                                        // cancel(true) interrupts the thread here, and the break
                                        // then ends rotation at once.
                                        Thread.sleep(interval);
                                    } catch (Exception e) {
                                        break;
                                    }
                                }

                            } else {
                                // The single-banner path loads without a base URL, while
                                // rotation uses about:blank as the base.
                                handler.post(new Runnable() {
                                    // Also used when CPC is on but only one banner came back, or
                                    // CPC is off and several did; only element 0 is ever shown.
                                    public void run() {
                                        adType = adHtml.get(0).adType;
                                        AdViewUtil.setBackground(AdView.this, config, adType);
                                        loadDataWithBaseURL(null, adHtml.get(0).html, AD_HTML_MIME_TYPE, AD_HTML_CHARSET, null);
                                        Log.d(TAG, "loadData: " + adHtml.get(0).html);
                                    }
                                });

                            }
                        }
                    }
                }
            } catch (final Exception e) {
                // Errors from the background thread are sent to onException on the UI thread,
                // because it changes visibility and notifies the listener.
                handler.post(new Runnable() {
                    public void run() {
                        onException(e);
                    }
                });
            }
            return null;
        }

        /**
         * キャンセル時の dummy callback
         */
        @Override
        protected void onCancelled() {
            // AsyncTask calls this on the UI thread instead of onPostExecute after cancellation;
            // it only logs.
            Log.w(TAG, "AdViewTask is cancelled");
        }
    }


    /**
     * 拡大広告を表示する WebView。
     * JavaScript から閉じるためのインタフェースを提供します。
     */
    public class InteractiveAdView extends WebView {

        /**
         * InteractiveAdView のコンストラクタ
         *
         * @param context  コンテキスト
         * @param attrs    AttributeSet
         * @param defStyle defStyle
         */
        public InteractiveAdView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
            init();
        }

        /**
         * InteractiveAdView のコンストラクタ
         *
         * @param context コンテキスト
         * @param attrs   AttributeSet
         */
        public InteractiveAdView(Context context, AttributeSet attrs) {
            super(context, attrs);
            init();
        }

        /**
         * InteractiveAdView のコンストラクタ
         *
         * @param context コンテキスト
         */
        public InteractiveAdView(Context context) {
            super(context);
            init();
        }

        /**
         * インタフェースを初期化します。
         *
         */
        private void init() {
            // Shares AdViewUtil's view setup with the banner, then installs the client that
            // handles expansion and link routing.
            AdViewUtil.initView(this);
            setWebViewClient(new InteractiveAdViewClient());
            Object gotitObject = new Object() {
                @android.webkit.JavascriptInterface
                public void close() {
                    // JavaScript interface methods are invoked off the UI thread, so closing is
                    // posted to the Handler before touching the view.
                    handler.post(new Runnable() {
                        public void run() {
                            hideInteractiveAdView();
                        }
                    });
                }
            };
            // Page script in the expanded ad reaches the object above under the name expand, so
            // calling expand.close() hides and clears this view.
            addJavascriptInterface(gotitObject, JAVASCRIPT_INTERFACE);
        }
    }


    /**
     * 拡大広告用の WebViewClient
     */
    public class InteractiveAdViewClient extends WebViewClient {

        /**
         * WebViewClient#onPageFinished
         *
         * @param view WebView
         * @param url  String
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            // A null URL or about:blank does not count as an expansion; only a real page load
            // shows the view and notifies the listener.
            if ((url != null) && (url.equals(URL_BLANK) != true)) {
                Log.d(TAG, "InteractivePageFinished");
                if (listener != null) {
                    listener.onInteractiveAdExpand();
                }
                view.setVisibility(AdView.VISIBLE);
            }
        }

        /**
         * 受信に失敗しました
         *
         * @param view        WebView
         * @param errorCode   int
         * @param description String
         * @param failingUrl  String
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Log.d(TAG, "ReceivedError");
            Exception e = new Exception(errorCode + ":" + description + " " + failingUrl);
            // A load error in the expanded view goes through the same failure path as the banner.
            onException(e);
        }

        /**
         * すべての HREF 属性を処理します
         * 拡大広告の表示後のリンクはブラウザで開き、1000ms 後に拡大広告を閉じます
         * @param webView WebView
         * @param url String
         * @return boolean
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            boolean ret = true;
            if (dispOfflineMessage(webView) == true) {

                // The first navigation this client is asked about stays inside the interactive
                // view and marks it as displayed. After that, every link goes to the browser.
                if (isExpandDisplayed == false) {
                    isExpandDisplayed = true;
                    // The default WebViewClient returns false, which lets this WebView load the
                    // URL itself.
                    ret = super.shouldOverrideUrlLoading(webView, url);
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    webView.getContext().startActivity(intent);

                    // The expanded view is closed one second after the browser is launched,
                    // clearing its content and resetting isExpandDisplayed.
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            hideInteractiveAdView();
                        }
                    }, 1000);
                }
            }
            return ret;
        }
    }

    /**
     * Connectivityチェック用
     */
    public boolean isConnected(Context context) {
        // Used both from the background task and from link handling on the UI thread.
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        // WiFi/3Gを有効化しているか
        boolean isConnected = false;
        // getActiveNetworkInfo returns null when there is no active network, which counts as
        // offline.
        if (networkInfo != null) {
            Log.d(TAG, "isConnected On");
            isConnected = connectivityManager.getActiveNetworkInfo().isConnected();
        } else {
            Log.d(TAG, "isConnected Off");
        }
        return isConnected;
    }

    /**
     * オフライン時のメッセージ表示処理
     * @param view WebView
     * @return 広告のリンクを処理してよい場合 true
     */
    public boolean dispOfflineMessage(WebView view){
    	// Returns false only when the device is offline and the config enables the offline
    	// message. Offline with the message disabled returns true, so the link is still opened.
    	boolean dispAd = true;
    	
    	// ネットワーク断の場合
        if( isConnected(getContext()) != true ){
        	
        	// オフラインメッセージ表示設定の取得
        	boolean dispMsg = AdViewUtil.getOfflineMessage(config);
        	if(dispMsg == true) {
            	
	            // 言語ごとのメッセージ呼び出し
	            Resources apr = getResources();
	            int stringId = 0;
	            String str_msg = "";
	            String str_title = "";
	
	            //エラーメッセージ
	            stringId = getResources().getIdentifier("alert_message", "string", getContext().getPackageName());
	            if (stringId != 0) {
	                str_msg = apr.getString(stringId);
	            } else {
	                str_msg = "インターネットに接続できる\n環境でお使いください。";
	            }
	
	            //エラータイトル
	            stringId = getResources().getIdentifier("alert_title", "string", getContext().getPackageName());
	            if (stringId != 0) {
	                str_title = apr.getString(stringId);
	            } else {
	                str_title = "ご注意";
	            }
	
	            // ダイアログ作成
	            AlertDialog.Builder alertDlg = new AlertDialog.Builder(view.getContext());
	            alertDlg.setMessage(str_msg);
	            alertDlg.setTitle(str_title);
	            alertDlg.setPositiveButton("OK",
	                    new DialogInterface.OnClickListener() {
	                        public void onClick(DialogInterface dialog, int which) {
	                            dialog.dismiss();
	                        }
	                    });
	            alertDlg.create();
	            alertDlg.show();
	            // Returning false tells both shouldOverrideUrlLoading methods to drop the click
	            // after the dialog is shown.
	            dispAd = false;
            }
        }
        // ネットワーク接続中の場合
        else{
        	dispAd = true;
        }
    	return dispAd;
    }
}
