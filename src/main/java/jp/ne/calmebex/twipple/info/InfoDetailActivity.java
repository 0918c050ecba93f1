/*
 * Shows one announcement: its title, a web page loaded into a WebView, and up to two optional
 * buttons, and returns the shown id to the caller when Back is pressed. onCreate reads the
 * serialized Info from the "info_data" extra and passes it to init. init builds the page URL and
 * installs a WebViewClient that answers basic-auth challenges and sends special links to other
 * screens or apps. It also wires the buttons. The reward button opens the reward SDK's promotion
 * screen with the Info's item fields. The setting button starts GetRewardItemTask, which fetches
 * owned reward design ids off the main thread, then applies the design or shows a not-owned
 * dialog.
 */
package jp.ne.calmebex.twipple.info;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewDatabase;
import android.widget.Button;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.ne.calmebex.twipple.JSONReader;
import jp.ne.calmebex.twipple.R;
import jp.ne.calmebex.twipple.common.MyLog;
import jp.ne.calmebex.twipple.common.TwippleUtils;
import jp.ne.calmebex.twipple.setting.DesignSelectExecutor;
import jp.ne.calmebex.twipple.setting.DesignSelectUtil;
import jp.ne.calmebex.twipple.setting.GetFullFeaturedVersion;
import jp.ne.calmebex.twipple.tweet.TweetPostActivity;
import jp.ne.calmebex.twipple.twitter.TwitterHelper;
import jp.ne.calmebex.twipple.util.LinkMaker;

import net.talveren.reward.sdk.GreeRewardFactory;

import org.json.JSONException;

public class InfoDetailActivity extends Activity {

    /** 表示しているインフォメーションのID. */
    private int showId;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d("InfoDetailActivity", "onCreate");

        // 画面の向きを設定する
        TwippleUtils.setRotation(this);

        // レイアウトと紐づけ
        setContentView(R.layout.info_detail);

        // インテントから遷移元のデータを取得
        Info info = (Info) getIntent().getExtras().getSerializable("info_data");
        // Kept in a field so onBackPressed can report which announcement was open after init has
        // returned.
        showId = info.getId();

        // 初期化
        init(info);

    }

    /**
     * 初期化
     * @param info		遷移元画面からのデータ
     */
    private void init(final Info info) {

        // インフォメーションのタイトルを設定
        final TextView titleView = (TextView) findViewById(R.id.Title);
        titleView.setText(info.getTitle());

        // BASIC認証のログイン情報をクリア
        final WebViewDatabase webViewDatabase = WebViewDatabase.getInstance(this);
        // Clears saved basic-auth credentials first, so each time this screen is created it starts
        // with none stored; the auth handler below stores its own again.
        webViewDatabase.clearHttpAuthUsernamePassword();

        final WebView body = (WebView) findViewById(R.id.Body);
        body.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        // javascriptを有効にする
        body.getSettings().setJavaScriptEnabled(true);

        // bodyの内容を取得
        final String bodyStr = info.getBody();

        String bodyUrl;
        // A body that is already an absolute http or https URL is loaded as is. Anything else is
        // treated as a relative path: "news/1.html" becomes the info_body_prefix string followed
        // by "news/1.html".
        if (bodyStr.startsWith("http://") || bodyStr.startsWith("https://")) {
            // URLが決め打ちの場合
            bodyUrl = bodyStr;

        } else {
            // それ以外の場合
            bodyUrl = new StringBuilder().append(getString(R.string.info_body_prefix)).append(bodyStr).toString();

        }

        body.setWebViewClient(new WebViewClient() {

            // Stores the fixed account under the realm "members only" for this host, then reads
            // back credentials for the realm the server actually sent. It proceeds only when a
            // two-element pair is found, so a challenge for another realm with nothing saved is
            // only logged.
            @Override
            public void onReceivedHttpAuthRequest(final WebView view,
                    final HttpAuthHandler handler, final String host,
                    final String realm) {
                // タイトル
                final String title = "members only";
                // アカウント情報
                final String username = "YOUR_USERNAME";
                final String password = "YOUR_PASSWORD";
                // BASIC認証のログイン情報を設定
                body.setHttpAuthUsernamePassword(host, title, username, password);
                final String[] userpass = view.getHttpAuthUsernamePassword(host, realm);
                if (userpass != null && userpass.length == 2) {
                    handler.proceed(userpass[0], userpass[1]);
                } else {
                    MyLog.d("Twipple", "Could not find username/password for domain: " + host + "with realm = " + realm);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final String url) {

                boolean result = true;
                // The locale must equal Locale.JAPANESE ("ja") or Locale.JAPAN ("ja_JP") exactly.
                // Any other locale, including another Japanese variant, goes to the store page
                // instead.
                if (url.contains("twipple://twipple_reward")) {
                    // 報酬対象アプリへの遷移指示

                    if (Locale.getDefault().equals(Locale.JAPANESE) || Locale.getDefault().equals(Locale.JAPAN)) {

                        // Proへのインストール案内画面に遷移
                        startActivity(new Intent(InfoDetailActivity.this, GetFullFeaturedVersion.class));

                    } else {
                        // ストアのPro版ページを開く
                        LinkMaker.setActionViewForAu(InfoDetailActivity.this, "market://details?id=jp.ne.calmebex.twipple_pro");

                    }

                } else if (url.startsWith("market://")) {
                    // ストアへの遷移指示

                    // 指定したURIに移動する
                    LinkMaker.setActionViewForAu(InfoDetailActivity.this, url);

                } else if (url.startsWith("browser:")) {
                    // ブラウザでの表示指示の場合

                    // 指定したURIに移動する
                    final String s = url.replaceFirst("browser:", "");
                    LinkMaker.setActionViewForAu(InfoDetailActivity.this, s);

                } else if (url.contains("mobile.twitter.com") || url.contains("twitter.com")) {
                    // Twitterのツイート入力画面に遷移指示の場合

                    // ?以降のデータを取得
                    String data = "";
                    // Everything after "?text=" (6 characters, hence the +6) is URL-decoded as the
                    // message, including any later "&" parameters. For example,
                    // "...share?text=Hi%20there" gives "Hi there". If the marker is absent, the
                    // tweet screen opens with an empty string.
                    if (url.contains("?text=")) {
                        int index = url.indexOf("?text=");
                        int start = index + 6;
                        try {
                            data = URLDecoder.decode(url.substring(start, url.length()), "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }

                    // ツイート画面を遷移する
                    Intent intent = new Intent(InfoDetailActivity.this, TweetPostActivity.class);
                    intent.putExtra("EXTRA_STRING_MESSAGE", data);
                    startActivity(intent);

                } else {
                    // WebView内で読み込む
                    result = false;
                }
                return result;
            }

        });

        // For non-Pro users, appends the ad token to the user agent once. The contains check keeps
        // it from being added again when init runs on the same WebView settings.
        if (TwippleUtils.isPro(getApplicationContext()) == false) {
            String myUA = body.getSettings().getUserAgentString();
            if (myUA.contains("YJAd-ANDROID/") == false) {
                myUA = myUA + " YJAd-ANDROID/";
            }
            body.getSettings().setUserAgentString(myUA);
        }

        // Loaded only after the client and user agent are set, so the first request already uses
        // both and its links are routed.
        body.loadUrl(bodyUrl);

        // A null button text hides the reward button. Any non-null text, even an empty one, shows
        // it.
        final String buttonText = info.getButtonText();

        // ボタンを設定
        Button button = (Button) findViewById(R.id.Button);

        // ボタンテキストが未設定の場合は、ボタンを非表示に設定
        if (buttonText != null) {
            button.setText(buttonText);
            button.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // The identifier wraps the signed-in account's id between a fixed prefix and
                    // suffix. mediaId is parsed from a string resource, and Integer.valueOf throws
                    // NumberFormatException if that resource is not numeric.
                    long userId = TwitterHelper.getInstance().getId(InfoDetailActivity.this);
                    int mediaId = Integer.valueOf(getString(R.string.gree_reward_mediaid));
                    String appId = "GREE_" + userId + "_android";
                    String itemId = info.getItemId();
                    int itemPrice = info.getItemPrice();
                    String itemName = info.getItemName();
                    String itemImageUrl = info.getItemImageUrl();

                    // GREE報酬ポイント告知画面へ遷移
                    Intent intent = new Intent(InfoDetailActivity.this,
                            GreeRewardFactory.getPromotionClass(InfoDetailActivity.this));
                    intent.putExtra("MEDIA_ID", mediaId);
                    intent.putExtra("IDENTIFIER", appId);
                    intent.putExtra("ITEM_IDENTIFIER", itemId);
                    intent.putExtra("ITEM_PRICE", itemPrice);
                    // The name and image extras are left out when the Info fields are empty
                    // strings, so the promotion screen receives only the keys that have values.
                    if (itemName.equals("") == false) {
                        intent.putExtra("ITEM_NAME", itemName);
                    }
                    if (itemImageUrl.equals("") == false) {
                        intent.putExtra("ITEM_IMAGE", itemImageUrl);
                    }
                    startActivity(intent);

                    MyLog.d("Twipple", "media_id> " + mediaId + " identifier> " + appId + " item_id> "
                            + itemId + " item_price> " + itemPrice + " item_name> " + itemName + " item_image> " + itemImageUrl);

                }

            });
        } else {
            button.setVisibility(View.GONE);
        }

        // Works like the reward button: a null text hides the button, otherwise it starts the
        // ownership check.
        final String settingButtonText = info.getSettingButtonText();

        // デザイン適用の設定ボタンを設定
        Button settingbutton = (Button) findViewById(R.id.SettingButton);

        // ボタンテキストが未設定の場合は、設定ボタンを非表示に設定
        if (settingButtonText != null) {
            settingbutton.setText(settingButtonText);
            settingbutton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    Log.d("InfoDetailActivity", "GetRewardItemTask execute");
                    // 報酬デザインのチェックとこのデザインの所持チェック処理
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        // On API 11 and later, plain execute() runs tasks one at a time on a
                        // shared serial executor. The thread pool lets this check run without
                        // waiting behind other queued tasks.
                        new GetRewardItemTask(info).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        new GetRewardItemTask(info).execute();
                    }

                }

            });
        } else {
            settingbutton.setVisibility(View.GONE);
        }

    }

    /**
     * Shows the request code, result code and returned intent in a dialog. data.toString()
     * requires a non-null result intent.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        AlertDialog.Builder ad = new AlertDialog.Builder(this);
        ad.setMessage("requestCode:" + requestCode + " resultCode:" + resultCode + " data:" + data.toString());
        ad.create().show();
    }

    /**
     * バックキーが押下された時
     */
    @Override
    public void onBackPressed() {

        // 表示していたお知らせのIDを返して終了
        setResult(Activity.RESULT_OK, new Intent().putExtra("info_id", showId));

        // setResult must come before super.onBackPressed, because the super call finishes the
        // activity and a later result would not reach the caller.
        super.onBackPressed();

    }

    /**
     * 報酬デザインをもらえるかのチェックタスク
     */
    class GetRewardItemTask extends AsyncTask<Void, Void, List<String>> {

        /**
         * Created in onPreExecute and dismissed in onPostExecute. Both run on the main thread, so
         * the field needs no synchronization.
         */
        private ProgressDialog pg;
        private Info info = null;

        /**
         * コンストラクタ
         */
        public GetRewardItemTask(final Info info) {
            // 選択されたデザイン情報
            this.info = info;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // プログレスダイアログ表示
            showProgressDialog(getString(R.string.loading));
        }

        @Override
        protected List<String> doInBackground(Void... params) {

            // Stays null if JSON parsing throws, and onPostExecute treats null the same as a list
            // without this design.
            List<String> designIds = null;

            try {
                // The current local time, formatted as a 14-digit yyyyMMddHHmmss string, is passed
                // into the reward-item URL builder.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
                String includeTime = sdf.format(new Date());
                // 報酬デザイン取得用URL
                String getRewardItemUrl = DesignSelectUtil.makeGetRewardItemUrl(InfoDetailActivity.this, includeTime, "");
                // Jsonデータを取得
                String json = new JSONReader().read(InfoDetailActivity.this, getRewardItemUrl);
                // JsonデータをList<String>に変換
                designIds = DesignSelectUtil.convertItemListToJsonString(InfoDetailActivity.this, json, false);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // 取得した報酬デザインのID群を渡す
            return designIds;

        }

        @Override
        protected void onPostExecute(List<String> result) {
            // このデザインの報酬ゲットチェック
            boolean isGet = false;
            // Looks for the announcement's design id among the returned ids with equals, stopping
            // at the first match. A null or empty result leaves isGet false.
            if (result != null) {
                for (String d : result) {
                    // お知らせのデザインIDとAPIから取得した設定ID群で
                    // 一致するものがあれば設定
                    if (info.getDesignId().equals(d)) {
                        isGet = true;
                        break;
                    }
                }
            }

            // The dialog is dismissed before either branch, so it never stays up while the design
            // is applied or the not-owned message is shown.
            dismissProgressDialog();

            if (isGet) {
                // 取得済みの場合はデザイン設定を実行
                Log.d("InfoDetailActivity", "DesignSelectExecutor execute");
                // Uses the same API-level executor choice as the setting button, so applying the
                // design also runs on the thread pool.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    new DesignSelectExecutor(InfoDetailActivity.this, info.getDesignId(),
                            DesignSelectExecutor.DesignDataType.OTHER).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    new DesignSelectExecutor(InfoDetailActivity.this, info.getDesignId(),
                            DesignSelectExecutor.DesignDataType.OTHER).execute();
                }
            } else {
                // 報酬未取得メッセージ
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(InfoDetailActivity.this);
                alertDialog.setMessage(R.string.reward_design_not_get_dialog_text);
                alertDialog.setPositiveButton(android.R.string.ok, null);
                alertDialog.create().show();
            }
        }

        /**
         * プログレスダイアログ表示メソッド
         */
        private void showProgressDialog(final String message) {
            pg = new ProgressDialog(InfoDetailActivity.this);
            pg.setMessage(message);
            // Not cancelable, so the user cannot leave this dialog open-ended or close it while
            // the background fetch is still running.
            pg.setCancelable(false);
            pg.show();
        }

        /**
         * プログレスダイアログを消すメソッド
         */
        private void dismissProgressDialog() {
            // Guards against a dialog that was never created or is already closed, so calling
            // dismiss twice does no harm.
            if (pg != null && pg.isShowing()) {
                pg.dismiss();
            }
        }

    }

}
