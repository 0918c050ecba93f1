/*
 * Shows the timeline of one user, chosen by a screen name from the intent extra, or the signed-in
 * account's screen name when the extra is absent. It fills the TimelineActivityBase hooks with
 * 20-tweet user timeline fetches, belong id 7, its own preference keys, the update header turned
 * on and read management turned off. The title and ad id are chosen on resume and by locale, and
 * on destroy the user's stored tweets are deleted.
 */
package jp.ne.calmebex.twipple.timeline;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import jp.ne.calmebex.twipple.Dao;
import jp.ne.calmebex.twipple.R;
import jp.ne.calmebex.twipple.common.TwippleUtils;
import jp.ne.calmebex.twipple.twitter.TwitterHelper;

import twitter4j.RateLimitStatus;
import twitter4j.TwitterException;

/**
 * ユーザ指定画面
 */
public class TimelineUserActivity extends TimelineActivityBase {

    /** 開始前にインテントにセットするキー 指定するユーザのスクリーンネームをつける */
    public static final String EXTRA_SCREEN_NAME_QUERY = "EXTRA_SCREEN_NAME_QUERY";

    // TOPポジション用のSPIDを変えてやる
    private static final String SP_TOPPOS = "TopPositionUser";
    /**
     * Separate keys keep this screen's saved scroll position apart from the other timeline
     * screens.
     */
    private static final String SP_TOPPOSY = "TopPositionUserY";

    /**
     * Null when the intent carries no extra; getKey then falls back to the signed-in account.
     */
    private String screenName;

    /**
     * Recreated each time the menu is prepared or an item is selected, and used only when
     * isNewerHoneycomb() is true.
     */
    private ActionItemCreator actionItemCreator;

    /**
     * 初期化
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Theme and window features are applied before super.onCreate, which Android requires
        // before any content is set.
        TwippleUtils.setTheme(this);
        TwippleUtils.requestWindowFeature(this);

        super.onCreate(savedInstanceState);

        Intent preIntent = getIntent();
        // Read after super.onCreate, so any code the base class runs during creation sees a null
        // screenName.
        screenName = preIntent.getStringExtra(EXTRA_SCREEN_NAME_QUERY);

    }

    /**
     * オプションメニュー準備完了時: <br>オプションメニューを作り、メニューをセットしてやります。
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // The menu is cleared and rebuilt on every prepare, so the items do not pile up.
        menu.clear();
        if (TwippleUtils.isNewerHoneycomb()) {

            actionItemCreator = new ActionItemCreator();
            actionItemCreator.createActionItem(this, menu);

        }
        // Returns the base class's onCreateOptionsMenu result, which adds its own items to the
        // rebuilt menu.
        return super.onCreateOptionsMenu(menu);

    }

    /**
     * オプションメニュー選択時: <br>選択したメニューに応じた処理をします。
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        if (TwippleUtils.isNewerHoneycomb()) {

            actionItemCreator = new ActionItemCreator();
            actionItemCreator.optionsItemSelected(this, item);

        }
        return super.onOptionsItemSelected(item);

    }

    @Override
    protected void getTweetsTimeline(long accountId, long maxId, long sinceId, long latestId,
            int readStatus) throws TwitterException {

        // Requests 20 tweets of the user named by getKey(), bounded by maxId and sinceId, and then
        // refreshes the stored rate-limit status.
        TwitterTimelineUtil.getUserTimeline(getApplicationContext(), accountId,
                20, maxId, sinceId, getKey(), null);

        // RateLimitStatusを取得
        getRateLimitStatus();

    }

    /**
     * DBへのユニークID用（本アクティビティのユニークなID）
     */
    @Override
    protected long getBelongId() {

        // Fixed id that separates this screen's tweets in the database.
        return 7L;

    }

    @Override
    protected String getListViewTopPositionSpId() {

        return SP_TOPPOS;

    }

    /**
     * (前回閉じた時)表示項目のTopポジション用SharedPreferencesキー.
     */
    @Override
    protected String getListItemTopPositionSpId() {

        return SP_TOPPOSY;

    }

    @Override
    protected boolean isUpdate() {

        // true makes TimelineUpdateHeader add its pull-to-refresh header row.
        return true;

    }

    @Override
    protected boolean isReadMng() {

        // false means scrolling never marks this screen's tweets as read.
        return false;

    }

    @Override
    protected void onResume() {

        super.onResume();

        // タイトル設定
        String titleText = getResources().getString(R.string.tweet_user_title);
        // Example: the key "alice" is put into the title format as "@alice".
        titlebarCreator.setTitleText(String.format(titleText, "@" + getKey()));

    }

    /**
     * ユーザ画面用の広告ブロックIDを取得します。
     */
    @Override
    public String getMedietionID() {

        // A language code of "ja" selects the Japanese ad key; every other language gets the
        // English key.
        String mediationId = getResources().getConfiguration().locale.getLanguage().equals("ja") ? getString(R.string.adwhirl_frame1_jp_key)
                : getString(R.string.adwhirl_frame1_en_key); // 広告ＩＤ

        return mediationId;

    }

    /**
     * onDestroyにて、DB内該当ユーザのツイートを削除します。
     */
    @Override
    protected void onDestroy() {

        super.onDestroy();
        // Deletes the tweets stored for this screen name under the current account, so the next
        // visit starts from an empty list.
        Dao.getInstance(getApplicationContext()).deleteUserTweet(
                TwitterHelper.getInstance().getId(getApplicationContext()), getKey());

    }

    /**
     * ユーザスクリーンネーム（指定ユーザ（なければ自分)
     */
    @Override
    protected String getKey() {

        String key = screenName;
        if (screenName == null) {

            // Falls back to the signed-in account's own screen name.
            key = TwitterHelper.getInstance().getScreenName(getApplicationContext());

        }
        return key;

    }

    @Override
    public RateLimitStatus getRateLimitStatus() {

        // Refreshes the inherited field from TwitterTimelineUtil on every call, so the header
        // always reads the latest value.
        rateLimitStatus = TwitterTimelineUtil.getUserRateLimitStatus();
        return rateLimitStatus;

    }

}
