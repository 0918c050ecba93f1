/*
 * Decides which one-time or recurring popup should appear, builds the JSON address to fetch for
 * it, and turns the fetched text into a dialog. The six kinds are welcome, announcement,
 * version-up, reward item, ad-block reward and how-to. A caller first asks isShowDialog, then
 * fetches the address from getAccessUrl, then passes the response text to the matching show
 * method. Most show methods write a SharedPreferences flag or value (files "updatemessage", "tmp"
 * and "how_to_use") that isShowDialog or getAccessUrl reads next time. The announcement, reward
 * and ad-block methods set their access flag even when nothing is displayed, so on their normal
 * paths isShowDialog stops selecting that kind.
 */
package jp.ne.calmebex.twipple;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.ne.calmebex.twipple.checkin.CheckinWebViewClient;
import jp.ne.calmebex.twipple.common.MyLog;
import jp.ne.calmebex.twipple.common.TwippleUtils;
import jp.ne.calmebex.twipple.setting.DesignSelectUtil;
import jp.ne.calmebex.twipple.setting.SettingUtil;
import jp.ne.calmebex.twipple.setting.SetupActivity;
import jp.ne.calmebex.twipple.timeline.tab.TwippleMainActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateMessageUtils {

    /**
     * Holds the R.string.update_version value seen when the last version-up message was processed;
     * isShowDialog(VERSIONUP) compares it with the current resource value.
     */
    public static final String SP_UPDATE_MESSAGE_CURRENT_VERSION = "update_message_current_version";
    /**
     * Highest announcement id already handled; showInfoDialog only displays a message whose "id"
     * is greater than this value (default 0).
     */
    private static final String SP_UPDATE_MESSAGE_LAST_MESSAGE_ID = "update_message_last_message_id";
    // ウェルカムメッセージ用
    private static final String SP_UPDATE_MESSAGE_WELCOME_FLAG = "update_message_welcome_flag";
     // JSONが置いてあるURL
    private static final String WELCOME_URL_JSON_ANDROID =
        "http://cdn.example/announce/new/message_android.json";
    private static final String WELCOME_URL_JSON_ANDROID_PRO =
        "http://cdn.example/announce/new/message_android_pro.json";
    // お知らせメッセージ用
    // JSONが置いてあるURL
    private static final String ANNOUNCE_JSON_ANDROID =
        "http://cdn.example/announce/anytime/announce_android.json";
    private static final String ANNOUNCE_JSON_ANDROID_PRO =
        "http://cdn.example/announce/anytime/announce_android_pro.json";
    // バージョンアップメッセージ用
    private static final String UPDATE_URL_FORMAT_JSON_ANDROID =
        "http://cdn.example/announce/vu/versionup_android%s.json";
    /**
     * The %s in both version-up formats is replaced with R.string.update_version by getAccessUrl,
     * so each version gets its own file.
     */
    private static final String UPDATE_URL_FORMAT_JSON_ANDROID_PRO =
        "http://cdn.example/announce/vu/versionup_android_pro%s.json";

    /**
     * Each constant selects one branch in isShowDialog and getAccessUrl; HOW_TO has no case in
     * getAccessUrl, so that method returns null for it.
     */
    public enum UPDATE_MESSAGE_TYPE {
        WELCOME,
        UPDATE,
        VERSIONUP,
        REWARD,
        REWARD_AD_BLOCK,
        HOW_TO
    };

    /**
     * 指定した種類のメッセージを表示する必要があるかを確認する
     */
    public static boolean isShowDialog(Activity activity, UPDATE_MESSAGE_TYPE type) {
        // Stays false unless the branch for the given type finds its "not yet seen" condition, so
        // an unmatched locale or platform yields false.
        boolean ret = false;
        Context context = activity.getApplicationContext();

        switch (type) {
        // Locale.getDefault() must equal JAPANESE (language only) or JAPAN (language plus country)
        // exactly; any other Japanese variant fails both tests.
        case WELCOME:
            // 日本語のロケールのときのみ表示する
            if (Locale.getDefault().equals(Locale.JAPANESE) || Locale.getDefault().equals(Locale.JAPAN)) {
                SharedPreferences spUpdateMessage = context.getSharedPreferences("updatemessage", Context.MODE_PRIVATE);
                String welcomeFlag = spUpdateMessage.getString(SP_UPDATE_MESSAGE_WELCOME_FLAG, "");
                // SPが保持しているフラグが空の場合は初アクセスとみなす
                if (welcomeFlag.length() == 0) {
                    ret = true;
                }
            }
            break;
        case UPDATE:
            // アクセス済みフラグのチェック
            SharedPreferences sp = activity.getSharedPreferences("tmp", Context.MODE_PRIVATE);
            boolean isLaunched = sp.getBoolean("info_access", false);
            if (!isLaunched) {
                ret = true;
            }
            break;
        case VERSIONUP:
            // バージョンアップメッセージ
            // アプリバージョンが異なる場合に表示する
            SharedPreferences spVersion = context.getSharedPreferences("updatemessage", Context.MODE_PRIVATE);
            // An empty default never equals the resource string, assuming that string is not
            // empty, so a fresh install also gets the version-up message.
            String currnetVersion = spVersion.getString(SP_UPDATE_MESSAGE_CURRENT_VERSION, "");
            String versionString = context.getResources().getString(R.string.update_version);
            if (!currnetVersion.equals(versionString)) {
                ret = true;
            }
            break;
        case REWARD:
            // Amazon以外の日本語圏でアクセス済みフラグをチェックする
            if (TwippleUtils.isAmazon(activity)) {
                break;
            }
            if (Locale.getDefault().equals(Locale.JAPANESE) || Locale.getDefault().equals(Locale.JAPAN)) {
                SharedPreferences sp2 = activity.getSharedPreferences("tmp", Context.MODE_PRIVATE);
                boolean isLaunched2 = sp2.getBoolean("info_reward_access", false);
                if (!isLaunched2) {
                    ret = true;
                }
            }
            break;
        case REWARD_AD_BLOCK:
            // 広告ブロック
            // 0.アクセス済みフラグのチェック
            // 1.日本語圏
            // 2.プロ版でない
            // 3.AMAZONでない
            // もし既にプロ版だったら無条件にfalse
            if (!TwippleUtils.isPro(activity)) {
            	if (Locale.getDefault().equals(Locale.JAPANESE) || Locale.getDefault().equals(Locale.JAPAN)) {
            		if (!TwippleUtils.isAmazon(activity)) {
                        SharedPreferences sp3 = activity.getSharedPreferences("tmp", Context.MODE_PRIVATE);
                        boolean isLaunched3 = sp3.getBoolean("info_reward_ad_block_access", false);
                        if (!isLaunched3) {
                            ret = true;
                        }
            		}
            	}
            }
            break;
        case HOW_TO:
            // HowToを表示する
            // 一回だけのアクセスチェック
            SharedPreferences spHowTo = activity.getSharedPreferences("how_to_use", Context.MODE_PRIVATE);
            // Set to true by showHowToDialog when it prepares the how-to dialog.
            boolean isLaunched4 = spHowTo.getBoolean("Launched", false);
            if (!isLaunched4) {
                ret = true;
            }
            break;
        }

        MyLog.d("Twipple", "isShowDialog type:" + type + " ret:" + ret);
        return ret;
    }
    
    /**
     * Returns the address for the given type, choosing the pro or standard variant via
     * TwippleUtils.isPro; reward types build a query URL instead of using a constant.
     */
    public static String getAccessUrl(Activity activity, UPDATE_MESSAGE_TYPE type) {
        Context context = activity.getApplicationContext();
        String retUrl = null;
        boolean isPro = TwippleUtils.isPro(context);
        switch (type) {
        case WELCOME:
            if (isPro) {
                retUrl = WELCOME_URL_JSON_ANDROID_PRO;
            } else {
                retUrl = WELCOME_URL_JSON_ANDROID;
            }
            break;
        case UPDATE:
            if (isPro) {
                retUrl = ANNOUNCE_JSON_ANDROID_PRO;
            } else {
                retUrl = ANNOUNCE_JSON_ANDROID;
            }
            break;
        case VERSIONUP:
            if (isPro) {
                retUrl = UPDATE_URL_FORMAT_JSON_ANDROID_PRO;
            } else {
                retUrl = UPDATE_URL_FORMAT_JSON_ANDROID;
            }
            String versionString = context.getResources().getString(R.string.update_version);
            // For example, if update_version were "250", the standard result ends in
            // "versionup_android250.json".
            retUrl = String.format(retUrl, versionString);
            break;
        case REWARD: {
            // Formats the current local time as a 14-digit year-first timestamp with a 24-hour
            // clock, which is sent as the inclusion time.
            final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
            final String includeTime = sdf.format(new Date());
            // This is the timestamp stored by showRewardDialog after its last successful run; it
            // is empty before the first one.
            final String excludeTime = activity.getSharedPreferences("updatemessage", Context.MODE_PRIVATE).getString("info_reward_latest_id", "");
            retUrl = DesignSelectUtil.makeGetRewardItemUrl(activity, includeTime, excludeTime);
            break;
        }
        case REWARD_AD_BLOCK: {
            // 広告ブロック期限確認
            final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
            final String includeTime = sdf.format(new Date());
            // Uses this class's private makeGetRewardItemUrl, which takes only the inclusion time,
            // not the DesignSelectUtil version.
            retUrl = makeGetRewardItemUrl(activity, includeTime);
            break;
        }
        }
        MyLog.d("Twipple", "getAccessUrl type:" + type + " url:" + retUrl);
        return retUrl;
    }

    /**
     * デフォルトメッセージ表示ダイアログを表示
     */
    public static void showDialog(Activity activity, String message) {
        // The dialog cannot be dismissed with the back button; only the OK button, which cancels
        // it, closes it.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(message)
            .setCancelable(false)
            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
           }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * バージョンアップメッセージ表示ダイアログ
     */
    public static void showUpdateMessageDialog(Activity activity, String jsonStr) {
        try {
            // jsonStr must be non-null: a null here throws a NullPointerException, which the
            // JSONException catch does not handle.
            JSONObject json = new JSONObject(jsonStr.toString());
            // An empty object means no message for this version; nothing is shown, but the version
            // is still recorded below.
            if (!json.toString().equals("{}")){
                JSONObject jsonMessage = json.getJSONObject("message");

                new AlertDialog.Builder(activity)
                .setTitle(jsonMessage.getString("title"))
                .setMessage(jsonMessage.getString("text"))
                .setPositiveButton("OK", null)
                .show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // SPに最新バージョンを登録する
        SharedPreferences spUpdate = activity.getSharedPreferences("updatemessage", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = spUpdate.edit();
        String currnetVersion = activity.getResources().getString(R.string.update_version);
        edit.putString(SP_UPDATE_MESSAGE_CURRENT_VERSION, currnetVersion);
        edit.commit();
    }

    /**
     * お知らせメッセージ表示ダイアログ
     * @param jsonStr json
     * @return true: 表示する false: 表示しない
     */
    public static boolean showInfoDialog(Activity activity, String jsonStr) {
        // Shows the announcement only when its id is newer than the stored one, then records the
        // id and the access flag; returns whether a dialog was shown.
        boolean isShow = false;
        // Remains 0 when the JSON is the empty object, and that value is what gets stored below.
        int currentInfoId = 0;

        try {
            JSONObject json = new JSONObject(jsonStr.toString());
            if (!json.toString().equals("{}")){
                JSONObject jsonMessage = json.getJSONObject("message");
                // すでに表示済かを確認する
                SharedPreferences spUpdate = activity.getSharedPreferences("updatemessage", Context.MODE_PRIVATE);
                int infoLatestId = spUpdate.getInt(SP_UPDATE_MESSAGE_LAST_MESSAGE_ID, 0);
                currentInfoId = jsonMessage.getInt("id");
                // For example, with stored id 5, a message with id 6 is shown, while id 5 or lower
                // is skipped.
                if (currentInfoId > infoLatestId) {
                    // アラートを表示を出す必要あり
                    isShow = true;
                    new AlertDialog.Builder(activity)
                    .setTitle(jsonMessage.getString("title"))
                    .setMessage(jsonMessage.getString("text"))
                    .setPositiveButton("OK", null)
                    .show();
                }
            }
        } catch (Exception e) {
            // 何かあった場合はアクセス済みとみなす
            SharedPreferences spTmp = activity.getSharedPreferences("tmp", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = spTmp.edit();
            edit.putBoolean("info_access", true);
            edit.commit();
            e.printStackTrace();
            return false;
        }

        SharedPreferences spUpdate = activity.getSharedPreferences("updatemessage", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = spUpdate.edit();
        // Saved after a successful parse whether or not the dialog was shown.
        edit.putInt(SP_UPDATE_MESSAGE_LAST_MESSAGE_ID, currentInfoId);
        edit.commit();

        // 全体で1度アクセスのフラグを立てる
        SharedPreferences spTmp = activity.getSharedPreferences("tmp", Context.MODE_PRIVATE);
        edit = spTmp.edit();
        edit.putBoolean("info_access", true);
        edit.commit();

        return isShow;
    }

    /**
     * ウェルカムメッセージ表示済みのフラグを立てる
     * @throws JSONException
     */
    public static void showWelcomeDialog(Activity activity, String jsonStr) throws JSONException {
        // Displays nothing; it only stores the non-empty flag that makes isShowDialog(WELCOME)
        // return false from then on.
        final SharedPreferences spUpdateMessage = activity.getSharedPreferences("updatemessage", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = spUpdateMessage.edit();
        edit.putString(SP_UPDATE_MESSAGE_WELCOME_FLAG, "true");
        edit.commit();
    }

    /**
     * リワードアイテムを取得し、アイテムがある場合はダイアログを出す
     */
    public static boolean showRewardDialog(final Activity activity, String jsonStr) {
        boolean isShow = false;

        // Collects the reward item strings joined by the single character "、".
        final StringBuffer itemsStr = new StringBuffer();
        try {
            final List<String> items = DesignSelectUtil.convertItemListToJsonString(activity, jsonStr, true);
            MyLog.d("Twipple", "rewardItems size:" + items.size());
            for (final String current: items) {
                itemsStr.append(current);
                itemsStr.append("、");
            }
            if (!items.isEmpty()) {
                // Removes the one trailing separator: items ["A","B"] give "A、B、" and then "A、B".
                itemsStr.delete(itemsStr.length() - 1, itemsStr.length());
            }
            // If the list held only an empty string, the text is empty after trimming and no
            // dialog is shown.
            if (itemsStr.length() != 0) {
                isShow = true;
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage(String.format(
                        activity.getString(R.string.reward_design_dialog_text), itemsStr.toString()));
                builder.setPositiveButton(R.string.reward_design_dialog_button
                        , new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog button opens SetupActivity with "extra_reward_design" set to
                        // true.
                        final Intent i = new Intent(activity, SetupActivity.class);
                        i.putExtra("extra_reward_design", true);
                        activity.startActivity(i);
                    }
                });
                AlertDialog ad = builder.create();
                ad.show();
            }
        } catch (Exception e) {
            // 何かあった場合はアクセス済みとみなす
            SharedPreferences spTmp = activity.getSharedPreferences("tmp", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = spTmp.edit();
            edit.putBoolean("info_reward_access", true);
            edit.commit();
            e.printStackTrace();
            return false;
        }

        // 直前の最終取得アイテムIDを更新する
        final SharedPreferences sp = activity.getSharedPreferences("updatemessage", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = sp.edit();
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        editor.putString("info_reward_latest_id", sdf.format(new Date()));
        editor.commit();

        // 全体で1度アクセスのフラグを立てる
        SharedPreferences sp2 = activity.getSharedPreferences("tmp", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit2 = sp2.edit();
        edit2.putBoolean("info_reward_access", true);
        edit2.commit();

        return isShow;
    }

    /**
     * Compares the latest future ad-block end date from the response with the stored one and shows
     * a dialog when the date is new or later. JSON or date parse errors propagate to the caller
     * before any preference is written.
     */
    public static boolean showRewardDialogAdBlock(final Activity activity, String jsonStr) throws JSONException, ParseException {
        boolean isShow = false;

        final SharedPreferences sp = activity.getSharedPreferences("updatemessage", Context.MODE_PRIVATE);
        final String spEndDateStr = sp.getString("info_reward_ad_block_enddate", "");
        final Date endDate = convertEndDateToJsonString(activity, jsonStr);
        MyLog.d("Twipple", "showRewardDialogAdBlock jsonUrl:" + jsonStr);
        if (endDate != null) {
            MyLog.d("Twipple", "showRewardDialogAdBlock endDate:" + endDate.toString() + " spEndDate:" + spEndDateStr);
            // Shows the dialog when nothing is stored or the stored date is earlier; for example,
            // a stored end at the 10th and a new end at the 20th show it, but the same end date
            // does not.
            if (spEndDateStr.length() == 0 ||
            new SimpleDateFormat("yyyyMMddHHmmss").parse(spEndDateStr).compareTo(endDate) < 0) {
                // SPに何もない、または、SPの内容が終了日時より古い場合
                final Calendar endCal = Calendar.getInstance();
                endCal.setTime(endDate);
                final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                // Calendar.MONTH is zero-based, so 1 is added: a month index of 2 is displayed as
                // 3, followed by the day of the month.
                builder.setMessage(String.format(activity.getString(R.string.ad_block_dialog_message),
                        (endCal.get(Calendar.MONTH) + 1), endCal.get(Calendar.DAY_OF_MONTH)));
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // メイン画面のタブを再生成する
                        refreshMainTab(activity);
                    }                    
                });
                // Not cancellable, so the OK handler, which rebuilds the main screen, is the only
                // way to close it.
                builder.setCancelable(false);
                builder.create().show();
                isShow = true;
            }
            // 新しい値をセットする
            final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
            final SharedPreferences.Editor editor = sp.edit();
            // Always overwrites with the new end date, even when no dialog was shown or the stored
            // value was later.
            editor.putString("info_reward_ad_block_enddate", sdf.format(endDate));
            editor.commit();
        } else {
            // 無効なのでinfo値を一度だけ削除
            if (spEndDateStr.length() != 0) {
                // 必要ならタブをリフレッシュ
                refreshMainTab(activity);
            }
            // SPがインフォを持っているので消す
            final SharedPreferences.Editor editor = sp.edit();
            // Clearing the stored date means the refresh above happens only on the first call
            // after the items stop being valid; later calls find an empty value.
            editor.putString("info_reward_ad_block_enddate", "");
            editor.commit();
        }

        // 全体で1度アクセスのフラグを立てる
        SharedPreferences spTmp = activity.getSharedPreferences("tmp", Context.MODE_PRIVATE);
        // Reached on both branches, but only when neither the JSON nor the date parsing threw.
        SharedPreferences.Editor editor = spTmp.edit();
        editor.putBoolean("info_reward_ad_block_access", true);
        editor.commit();

        return isShow;
    }

    /**
     * メイン画面を再表示する
     */
    private static void refreshMainTab(Activity activity) {
        // With FLAG_ACTIVITY_CLEAR_TOP, if the main activity is already in the task, the
        // activities above it are finished and it is brought to the front.
        final Intent intent = new Intent(activity, TwippleMainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
    }

    /**
     * 使い方を表示するダイアログを準備する
     */
    public static void showHowToDialog(Activity activity) {
        // WebViewを表示するカスタムダイアログを表示する
        LayoutInflater inflater = LayoutInflater.from(activity);
        View layout = inflater.inflate(R.layout.webview_twipple, (ViewGroup) activity.findViewById(R.id.layout_root));

        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity).setView(layout);
        WebView webview = (WebView) layout.findViewById(R.id.webView);

        // 説明サイトのレイアウトが横幅を超える可能性があるため縦横サイズを調整しておく
        WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // The web view gets the screen height minus 100 pixels and wraps its width, so a wide page
        // scrolls inside the dialog.
        webview.setLayoutParams(new FrameLayout.LayoutParams(
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT, display.getHeight() - 100));

        // JavaScript is enabled before the URL from R.string.twipple_wizard_url is loaded.
        webview.getSettings().setJavaScriptEnabled(true);
        final String wizardUrl = activity.getResources().getString(R.string.twipple_wizard_url);
        webview.loadUrl(wizardUrl);
        webview.setVerticalScrollbarOverlay(true);
        alertDialogBuilder.setCancelable(true);
        // The dialog is created and sized but not shown by this method; it is handed to
        // CheckinWebViewClient below.
        final AlertDialog alertDialog = alertDialogBuilder.create();
        // ダイアログのサイズを決定する
        alertDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        ImageView checkinHowToUse = (ImageView) layout.findViewById(R.id.finish_button);
        checkinHowToUse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses only when the dialog is actually showing, so tapping the finish image
                // before it appears does nothing.
                if (alertDialog != null && alertDialog.isShowing()) {
                    alertDialog.dismiss();
                }
            }
        });
        webview.setWebViewClient(new CheckinWebViewClient(activity, alertDialog));

        // 初回起動フラグを上げる
        final SharedPreferences spHowToMessage = activity.getSharedPreferences("how_to_use", Context.MODE_PRIVATE);
        final SharedPreferences.Editor edit = spHowToMessage.edit();
        edit.putBoolean("Launched", true);
        edit.commit();
    }

    /**
     * JSONをパースして、期限内の広告ブロックアイテムのうち最も遅い終了日時を返す
     * @throws JSONException
     * @throws ParseException
     */
    private static Date convertEndDateToJsonString(Context context, String jsonStr) throws JSONException, ParseException {
        // Stays null when the status is not "success", when no ad_block items exist, or when every
        // ad_block end time is already past.
        Date endDate = null;
        JSONObject json = new JSONObject(jsonStr.toString());
        // A missing "status", "user_items", "items", "item_type" or end-time key throws
        // JSONException to the caller.
        if (json.getString("status").equals("success")) {
            JSONArray userItemsArray = json.getJSONArray("user_items");
            for (int i = 0; i < userItemsArray.length(); i++) {
                // ユーザごとのアイテム
                JSONArray itemArray = userItemsArray.getJSONObject(i).getJSONArray("items");
                for (int j = 0; j < itemArray.length(); j++) {
                    JSONObject item = itemArray.getJSONObject(j);
                    if (item.getString("item_type").equals("ad_block")) {
                        // Response times use hyphens and a space, unlike the compact 14-digit
                        // format used for stored values.
                        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        final Date tmpDate = sdf.parse(item.getString("item_right_end_datetime"));
                        // 未来で...
                        if (new Date().compareTo(tmpDate) < 0) {
                            // 末尾を取る
                            if (endDate == null || endDate.compareTo(tmpDate) < 0) {
                                endDate = tmpDate;
                            }
                        }
                    }
                }
            }
        }
        return endDate;
    }

    /**
     * 登録アカウントのリワードアイテムを得るURLを生成する
     */
    private static String makeGetRewardItemUrl(Context context, String right_end_datetime_from) {
        // Builds the endpoint URL with comma-separated account ids, the terminal type and the
        // start time; for example, ids 11 and 22 give
        // "?twitter_ids=11,22&terminal_type=android&right_end_datetime_from=" followed by the
        // timestamp.
        StringBuffer sb = new StringBuffer();
        sb.append(context.getString(R.string.info_get_reward_item_endpoint) + "?twitter_ids=");
        try {
            List<UserBean> userList = SettingUtil.getAccounts(context);
            for (UserBean current: userList) {
                sb.append(current.getId() + ",");
            }
            // Removes the trailing comma left by the loop.
            sb.delete(sb.length() - 1, sb.length());
            sb.append("&terminal_type=android");
            sb.append("&right_end_datetime_from=" + right_end_datetime_from);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

}
