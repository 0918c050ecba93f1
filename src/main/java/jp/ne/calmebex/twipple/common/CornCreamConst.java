/*
 * Holds app-wide constants. They cover comparison result codes, SharedPreferences file and key
 * names, image media types, base request and result codes per screen, companion and paid-edition
 * package and component names, content provider URIs, and push-message field names with their
 * result strings. The file holds no logic; callers read these values directly, so changing a
 * string key makes values stored under the old key unreachable.
 */
package jp.ne.calmebex.twipple.common;

public class CornCreamConst {
    /**
     * The first three values follow the compareTo sign convention: 0 equal, 1 larger, -1 smaller.
     */
    public static final int EQUAL = 0;
    public static final int LARGER = 1;
    public static final int SMALLER = -1;
    /**
     * -2 lies outside the -1..1 comparison range, so a null source is never confused with a real
     * comparison result.
     */
    public static final int SRC_NULL = -2;

    /** SharedPreferences払い出しファイル名 */
    public static final String SP_TWIPPLE = "twipple";
    
    /** SharedPreferencesキー名(現在のユーザー) */
    public static final String SP_CURRENT_USER = "current";

    /** SharedPreferencesキー名(テーマ設定関連) */
    public static final String SP_DESIGN = "design";

    /** SharedPreferencesキー名(フィルタリング設定関連) */
    public static final String SP_FILTER = "filter";
    /**
     * Filtering option keys, grouped beside the SP_FILTER key name.
     */
    public static final String SP_FILTER_NO_ENGLISH_DM = "english_dm";
    public static final String SP_FILTER_NO_FRIENDS_MENTION = "no_friends_mention";
    public static final String SP_FILTER_DIFF_LANG = "diff_lang";

    /** SharedPreferencesキー名(使い方ボタンから起動の有無) */
    public static final String SP_HOW_TO_USE = "how_to_use";
    /**
     * Key under the how-to-use group recording whether the app was already launched from the
     * how-to-use button.
     */
    public static final String SP_HOW_TO_USE_LAUNCHED = "Launched";

    /** SharedPreferencesキー名(一時保存ファイル) */
    public static final String SP_TMP = "tmp";
    

    /** 返信ツイート関連 */
    public static final String SP_TWIPPLE_TWEET_REPLY_ID = "twipple_tweet_replyid";
    /**
     * Reply-tweet keys for the reply target ID, the reply text, and the tweet being replied to.
     */
    public static final String SP_TWIPPLE_TWEET_REPLY_TWEET = "twipple_tweet_tweet";
    public static final String SP_TWIPPLE_TWEET_REPLY_BASE_TWEET = "twipple_tweet_base_tweet";
    
    /** ツイート画像関連 */
    public static final String SP_TWIPPLE_TWEET = "twipple_tweet";
    /**
     * Key for the images attached to a tweet in progress, next to the SP_TWIPPLE_TWEET key.
     */
    public static final String SP_TWIPPLE_TWEET_IMAGES = "twipple_tweet_images";
    
    /** 有効なTwitterMediaソースタイプ. */
    public static final String MEDIA_TYPE_JPEG = "image/jpeg";
    /** 有効なTwitterMediaソースタイプ. */
    public static final String MEDIA_TYPE_PNG = "image/png";
    /** 有効なTwitterMediaソースタイプ. */
    public static final String MEDIA_TYPE_GIF = "image/gif";
    
    /** 写真投稿共有用 Intentキー. */
    public static final String EXTRA_PHOTO_SHARE = "android.intent.extra.STREAM";

    /**
     * 更新履歴を保持するファイル
     */
    public static final String SP_UPDATE_MESSAGE = "updatemessage";

    /**
     * Keys prefixed SP_UPDATE_MESSAGE_ belong with the update-history group declared just above.
     */
    public static final String SP_UPDATE_MESSAGE_INFO_NEW_INSTALL = "info_new_install";
    
    public static final String SP_UPDATE_MESSAGE_REWARD_LATEST_ID = "info_reward_latest_id";
    
    public static final String SP_UPDATE_MESSAGE_REWARD_AD_BLOCK_ENDDATE = "info_reward_ad_block_enddate";

    public static final String SP_UPDATE_MESSAGE_INFO_LATEST_ID = "info_latest_id";

    public static final String SP_UPDATE_MESSAGE_INFO_ALREADY_READ_ID = "info_already_read_id";
    
    public static final String SP_UPDATE_MESSAGE_LIST_RELOAD_ALERT = "info_list_reload_alert";
    
    public static final String SP_UPDATE_MESSAGE_PLATFORM_VERSION = "platform_version";
    
    public static final String SP_UPDATE_MESSAGE_DISPLAY_HOME_AD = "display_home_ad";
    
    /**
     * Keys prefixed SP_TMP_ belong with the temporary-storage group named by SP_TMP.
     */
    public static final String SP_TMP_INFO_ACCESS = "info_access";
    
    public static final String SP_TMP_REWARD_ACCESS = "info_reward_access";
    
    public static final String SP_TMP_REWARD_AD_BLOCK_ACCESS = "info_reward_ad_block_access";
    
    public static final String SP_TMP_VERSIONUP = "info_versionup";
    
    public static final String SP_TIMELINE = "timeline";
    
    /** IDカウンタ初期値 */
    public static final int BASE_REQUEST_CODE_SETTING = 100;
    /**
     * Request-code bases are spaced 100 apart, so each screen has room for 100 codes before its
     * range reaches the next screen's base; home, for example, uses 200 to 299.
     */
    public static final int BASE_REQUEST_CODE_HOME = 200;
    public static final int BASE_REQUEST_CODE_MENTION = 300;
    public static final int BASE_REQUEST_CODE_DM = 400;
    public static final int BASE_REQUEST_CODE_LIST = 500;
    public static final int BASE_REQUEST_CODE_TWEET = 600;
    public static final int BASE_REQUEST_CODE_SEARCH = 700;
    
    /**
     * Result-code bases repeat the request-code numbers screen for screen, so setting is 100 for
     * both.
     */
    public static final int BASE_RESULT_CODE_SETTING = 100;
    public static final int BASE_RESULT_CODE_HOME = 200;
    public static final int BASE_RESULT_CODE_MENTION = 300;
    public static final int BASE_RESULT_CODE_DM = 400;
    public static final int BASE_RESULT_CODE_LIST = 500;
    public static final int BASE_RESULT_CODE_TWEET = 600;
    public static final int BASE_RESULT_CODE_SEARCH = 700;
    
    /** ネットアップルに関する定数 */
    public static final String NETAPPLE_PACKAGE = "jp.ne.calmebex.netappuru";
    /**
     * Package name of a companion app, used alongside NETAPPLE_PACKAGE.
     */
    public static final String TREND_PACKAGE = "jp.ne.calmebex.trend";
    
    /**
     * Fully qualified activity class names inside the companion packages, usable as explicit
     * launch targets.
     */
    public static final String TREND_TOP = "jp.ne.calmebex.trend.TopPageActivity";
    public static final String NETAPPLE_TOP = "jp.ne.calmebex.netappuru.ListActivity";
    
    public static final String TREND_DOWNLOAD_PAGE = "market://details?id=jp.ne.calmebex.trend";
    public static final String NETAPPLE_DOWNLOAD_PAGE = "market://details?id=jp.ne.calmebex.netappuru&hl=ja";
    
    public static final String CAMPAIGN_URL = "http://app.example/vote_sp";
    public static final String CAMPAIGN_CHECK_URL = "http://resource.app.example/news/campaign.txt";
    
    /**
     * Package name of the paid edition; the provider URIs and app IDs below come in pairs, one per
     * edition.
     */
    public static final String PRO_PACKAGE = "jp.ne.calmebex.twipple_pro";
    public static final String WEB_VIEW_CONTENT_URL = "content://net.twipple.provider";
    public static final String WEB_VIEW_CONTENT_URL_PRO = "content://net.twipple_pro.provider";
    public static final String FACEBOOK_APP_ID = "YOUR_FACEBOOK_APP_ID";
    public static final String FACEBOOK_APP_ID_PRO = "YOUR_FACEBOOK_APP_ID_PRO";
    
    
    // GCM用
    public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
    /**
     * Intent action string for broadcasting a push message for display.
     */
    public static final String DISPLAY_MESSAGE_ACTION =
            "display_message_action";
    
    public static final String REG_ID_MESSAGE = "gcm_reg_id_message";
    
    /**
     * MESSAGE_FIELD and MESSAGE_TEXT_FIELD hold the same string, so both read the same entry in a
     * message.
     */
    public static final String MESSAGE_FIELD = "message";
    public static final String MESSAGE_DATE_FIELD = "DATE";
    public static final String MESSAGE_TEXT_FIELD = "message";
    public static final String MESSAGE_TEST_PUSH_FLAG_FIELD = "TEST_PUSH_FLG";
    public static final String MESSAGE_APPID_FIELD = "APPID";
    public static final String MESSAGE_LANG_TYPE_FIELD = "LANG_TYPE";
    public static final String RESULT_FIELD = "result";
    
    /**
     * Result strings compared against the value stored under RESULT_FIELD.
     */
    public static final String OK_RESULT = "OK";
    public static final String NEGATIVE_RESULT = "NG";
    public static final String REGISTERED_RESULT = "REGISTERED";
    public static final String NOREGISTERED_RESULT = "NOREGISTERED";
    
    public static final int CONFIRM_PERIOD = 5000;
    
    /** # */
    public static final String HASH_TAG = "#";
    
    /**
     * Log tag passed to MyLog.d by CooperationServiceUtil.
     */
    public static final String LOGCAT = "Twipple";

}
