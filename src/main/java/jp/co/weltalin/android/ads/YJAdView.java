package jp.co.weltalin.android.ads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;

import jp.co.weltalin.android.ads.base.BaseAdView;

/**
 * This class displays banner ad.
 *
 */
public class YJAdView extends BaseAdView {

    /**
     * コンストラクタ
     *
     * @param context    コンテキスト
     * @param adUnitId   YDN広告ユニットID
     */
    public YJAdView(Context context, String adUnitId) {
        // The unit ID is only stored here. loadAd reports a failure if it is still null when the
        // request is made.
        super(context, adUnitId);
    }

    /**
     * コンストラクタ
     *
     * @param context    コンテキスト
     * @param attrs      AttributeSet
     * @param adUnitId   YDN広告ユニットID
     */
    public YJAdView(Context context, AttributeSet attrs, String adUnitId) {
        super(context, attrs, adUnitId);
    }

    /**
     * コンストラクタ
     *
     * @param context    コンテキスト
     * @param attrs      AttributeSet
     * @param defStyle   Style
     * @param adUnitId   YDN広告ユニットID
     */
    public YJAdView(Context context, AttributeSet attrs, int defStyle, String adUnitId) {
        super(context, attrs, defStyle, adUnitId);
    }

    /**
     * YDNサーバーに広告取得リクエストを送信する
     */
    @Override
    public void loadAd() {
        // This override only makes BaseAdView's protected method public. Any ad view already shown
        // is removed before the new request is sent.
        super.loadAd();
    }

    /**
     * 表示中の広告Viewを破棄する。
     */
    @Override
    public void destroy() {
        super.destroy();
    }

    /**
     * YDN広告ユニットIDを取得する
     * @return YDN広告ユニットID
     */
    @Override
    public String getAdUnitId() {
        return super.getAdUnitId();
    }

    /**
    * YDN広告ユニットIDを設定する。
    * @param adUnitId YDN広告ユニットID
    */
    @Override
    public void setAdUnitId(String adUnitId) {
        super.setAdUnitId(adUnitId);
    }

    /**
     * アクセストークンを取得する。
     * @return アクセストークン
     */
    @Override
    public String getAccessToken() {
        return super.getAccessToken();
    }

    /**
     * アクセストークンを設定する。<br />
     * このメソッドを利用する際は、必ず非ログインユーザーであるかログインユーザーであるかをご判断の上、ご利用ください。情報を誤って送信する可能性があります。
     * @param accessToken YDNアクセストークン
     */
    @Override
    public void setAccessToken(String accessToken) {
        super.setAccessToken(accessToken);
    }

    /**
     * アクセストークンを削除する。<br />
     * 非ログインユーザーに切り替わるときに、必ずこのメソッドを実行してください。情報を誤って送信する可能性があります。
     */
    @Override
    public void clearAccessToken() {
        // This stores null as the token, so later requests are sent without one.
        super.clearAccessToken();
    }

    /**
     * デバッグフラグを取得する。
     * @return  デバッグフラグ
     */
    @Override
    public boolean isDebug() {
        return super.isDebug();
    }

    /**
     * デバッグフラグを設定する。
     * @param debug デバッグフラグを設定する。
     */
    @Override
    public void setDebug(boolean debug) {
        super.setDebug(debug);
    }

    /**
     * YJAdRequestListener を取得する。
     * @return  YJAdRequestListener
     */
    @Override
    public YJAdRequestListener getYJAdRequestListener() {
        return super.getYJAdRequestListener();
    }

    /**
     * YJAdRequestListener を設定する。
     * @param listener リスナー
     */
    @Override
    public void setYJAdRequestListener(YJAdRequestListener listener) {
        super.setYJAdRequestListener(listener);
    }

    /**
     * ターゲットとなるエントリーポイントを取得する。
     * @return  ターゲットとなるエントリーポイント
     */
    @Override
    public String getTargetEntryPoint() {
        return super.getTargetEntryPoint();
    }

    /**
     * ターゲットとなるエントリーポイントを設定する。
     * @param targetEntryPoint ターゲットとなるエントリーポイント
     */
    @Override
    public void setTargetEntryPoint(String targetEntryPoint) {
        super.setTargetEntryPoint(targetEntryPoint);
    }

    /**
     * ResumeTimers 用フラグを取得する。本フラグの詳細については setNeedWebViewResumeTimers を参照すること。
     * @see setNeedWebViewResumeTimers(boolean)
     * @return ResumeTimers 用フラグ
     */
    @Override
    public boolean getNeedWebViewResumeTimers() {
        return super.getNeedWebViewResumeTimers();
    }

    /**
     * WebView の resumeTimers 制御用フラグを設定する。
     * @param needResumeTimers ResumeTimers 用フラグ
     */
    @Override
    public void setNeedWebViewResumeTimers(boolean needResumeTimers) {
        // The flag is kept by WebViewTimers, not by this view. The getter returns whatever was
        // last set through that class.
        super.setNeedWebViewResumeTimers(needResumeTimers);
    }

    /**
     * アプリケーションマーケットで起動する際のダイアログ表示を行う設定
     * @param activity アクティビティ
     * @param isNeedDialog ダイアログ表示が必要かのフラグ
     */
    public void setNeedAppMarketDialog(FragmentActivity activity, boolean isNeedDialog) {
        // The cast is needed to pick the Activity overload. Without it, the call would resolve
        // back to this method and recurse without end.
        setNeedAppMarketDialog((Activity)activity, isNeedDialog);
    }

    /**
     * アプリケーションマーケットで起動する際のダイアログ表示を行う設定
     * @param activity アクティビティ
     * @param isNeedDialog ダイアログ表示が必要かのフラグ
     */
    @Override
    public void setNeedAppMarketDialog(Activity activity, boolean isNeedDialog) {
        super.setNeedAppMarketDialog(activity, isNeedDialog);
    }

    /**
     * アプリ内ブラウザ用の Intent を設定する。
     * @param intent ブラウザ用の Intent
     */
    @Override
    public void setInAppBrowser(Intent intent) {
        super.setInAppBrowser(intent);
    }

    /**
     * アプリ内ブラウザ用の Intent と extra の key 値を設定する。
     * @param intent ブラウザ用の Intent
     * @param extraName Intent に設定する場合に利用する key 値
     */
    @Override
    public void setInAppBrowser(Intent intent, String extraName) {
        // This sets both the Intent and the extra key. The one-argument form changes only the
        // Intent and leaves any earlier key in place.
        super.setInAppBrowser(intent, extraName);
    }
}
