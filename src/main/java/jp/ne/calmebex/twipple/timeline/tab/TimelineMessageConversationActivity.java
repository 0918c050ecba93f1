/*
 * Shows one direct-message conversation with a single addressee as a list, and refreshes it from
 * Twitter on demand. onStart builds a fresh TimelineMessageConversationAdapter, loads it through
 * updateCursor, cancels this screen's notification and marks visible messages as read a second
 * later. Tapping the header row calls getNewTweet, which runs GetTimelineTask: it raises the busy
 * flag and progress indicator, fetches sent and received messages in the background, then stamps
 * lastUpdateDate, reloads the list and clears the flag. onStop closes the adapter's data, so
 * onStart must always rebuild it before the list is used again.
 */
package jp.ne.calmebex.twipple.timeline.tab;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import jp.ne.calmebex.twipple.MyApplication;
import jp.ne.calmebex.twipple.R;
import jp.ne.calmebex.twipple.ReadTweetManager;
import jp.ne.calmebex.twipple.TweetBean;
import jp.ne.calmebex.twipple.common.MyLog;
import jp.ne.calmebex.twipple.common.TwippleUtils;
import jp.ne.calmebex.twipple.timeline.ActionItemCreator;
import jp.ne.calmebex.twipple.timeline.TimelineActivityCommonBase;
import jp.ne.calmebex.twipple.timeline.TimelineAdapterBase;
import jp.ne.calmebex.twipple.timeline.TimelineInterface;
import jp.ne.calmebex.twipple.timeline.TimelineMessageConversationAdapter;
import jp.ne.calmebex.twipple.timeline.TimelineUpdateHeader;
import jp.ne.calmebex.twipple.timeline.TimelineUtil;
import jp.ne.calmebex.twipple.timeline.TwitterTimelineUtil;
import jp.ne.calmebex.twipple.tweet.detail.TweetDetailActivity;
import jp.ne.calmebex.twipple.twitter.TwitterHelper;

import twitter4j.RateLimitStatus;
import twitter4j.TwitterException;

/**
 * DMの会話一覧画面のクラス
 */
public class TimelineMessageConversationActivity extends
        TimelineActivityCommonBase implements TimelineInterface {
    /**
     * Intent extra key holding the addressee's numeric ID; updateCursor and getAddressId read it
     * with a default of 0.
     */
    public static final String EXTRA_ADDRESSEE_STRING = "AddresseeID";
    /** ListViewの先頭の表示位置保存用SharedPreference ID */
    private static final String SP_TOPPOS = "TopPositionMessageConversation";

    /** ListViewの先頭アイテムのY座標保存用SharedPreference ID */
    private static final String SP_TOPPOSY = "TopPositionMessageConversationY";

    // リストの最終更新時刻
    private Date lastUpdateDate = null;
    /**
     * Screen name of the other party in the conversation; stays null until onResume finds at least
     * one message.
     */
    private String dmTo;

    // スレッド実行中はtrue
    private Boolean threadExecuting = false;

    /**
     * Created in onResume and released in onPause, so it exists only while the screen is in the
     * foreground.
     */
    private SoundPool soundPool = null;

    public void selectedTabChange() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Android only honours the theme and window features if they are applied before the
        // content view is set, so they come before the base onCreate.
        TwippleUtils.setTheme(this);
        TwippleUtils.requestWindowFeature(this);
        super.onCreate(savedInstanceState);
        clearPosition();
        updateHeader = new TimelineUpdateHeader(this, this);
        updateHeader.init();

        // 広告を表示する
        prepareAdvertisement();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A new adapter is built on every start because onStop closes the previous one's data.
        setListAdapter(new TimelineMessageConversationAdapter(
                (MyApplication) getApplication(), this));
        updateCursor();

        registerForContextMenu(getListView());

        // 通知を解除する
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // getBelongId returns 3, so notification ID 3 is the one cancelled here.
        nm.cancel((int) getBelongId());

        // An empty list right after loading is reported as a failure to get messages; read marking
        // is skipped in that case.
        if (getListAdapter().getCount() == 0) {
            Toast.makeText(getApplicationContext(),
                    R.string.tweet_get_message_failure, Toast.LENGTH_LONG)
                    .show();
        } else {
            // The one-second delay (1 * 1000 ms) lets the ListView lay out its rows before their
            // read state is recorded from what is on screen.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // 既読情報を登録する
                    updateHeader
                            .registReadTweetOnMemoryOnListViewState(getListView());
                    updateHeader.executeReadMarkTweet();
                }
            }, 1 * 1000);
        }
    }

    @Override
    protected void onResume() {
        // サウンドプールの生成
        soundPool = new SoundPool(1, AudioManager.STREAM_NOTIFICATION, 0);
        super.onResume();
        titlebarCreator.setTitleText(getString(R.string.title_message));

        if (this.getListAdapter() != null
                && this.getListAdapter().getCount() > 0) {
            // Only the first message is used to work out who the counterpart is.
            TweetBean dmTweet = (TweetBean) this.getListAdapter().getItem(0);
            // If our own account sent this message, the counterpart is its DM recipient; otherwise
            // the counterpart is the sender.
            if (dmTweet.getUserId() == TwitterHelper.getInstance().getId(
                    this.getApplicationContext())) {
                this.dmTo = dmTweet.getDmuserScreenName();
            } else {
                this.dmTo = dmTweet.getScreenName();
            }
            titlebarCreator.setDmRepleyButton(this.dmTo);
        }

        TwippleMainActivity mainTab = TimelineUtil.getMainTabActivity(this);
        if (mainTab != null) {
            mainTab.refreshMenu(this);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // The menu is rebuilt from scratch each time it is about to be shown, so items never pile
        // up.
        menu.clear();

        // Action-bar items are only created on Honeycomb or newer; older devices get only the base
        // options menu.
        if (TwippleUtils.isNewerHoneycomb())
        {
            actionItemCreator = new ActionItemCreator();
            actionItemCreator.createActionItem(this, menu);
        }

        createOptionMenu(menu);

        return true;
    }

    public void createOptionMenu(Menu menu)
    {
    	super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
    	// On Honeycomb or newer the action-item handler runs first, and the base class then
    	// handles the same item as well.
    	if (TwippleUtils.isNewerHoneycomb())
        {
    		actionItemCreator = new ActionItemCreator();
            actionItemCreator.optionsItemSelected(this, item);
        }

        return super.onOptionsItemSelected(item);
    }    

    public String getDmTo() {
        return dmTo;
    }

    @Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
	}
    
    @Override
    protected void onPause() {
        // Guarded because onPause can run without a matching onResume having created the pool.
        if (soundPool != null) {
            // サウンドプールの解放
            soundPool.release();
            soundPool = null;
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Closes the adapter's data; onStart creates a new adapter.
        closeCursor();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        TwitterHelper twitHelper = TwitterHelper.getInstance();
        // Coming back while logged out is treated the same as closing the screen.
        if (!twitHelper.isLogin()) {
            // ログインしていない場合は、終了と同等の扱いとする
            this.finish();
        }

    }

    @Override
    protected void onDestroy()
    {
    	super.onDestroy();
    }
    
    
    /**
     * メイン画面のリストアイテム押下時のイベントハンドラ
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id)
    {
        super.onListItemClick(l, v, position, id);

        TimelineAdapterBase adapter = (TimelineAdapterBase) getListAdapter();

        // ヘッダ分を除いたインデックスを求める
        ListView lv = this.getListView();
        // List positions count header views; for example, with one header a tap at position 3 maps
        // to adapter index 2.
        int listIndex = position;
        if (lv.getHeaderViewsCount() > 0) {
            listIndex = position - lv.getHeaderViewsCount();
        }

        // 先頭行のタップの場合
        if (v.getId() == R.id.HeaderUpdate) {
            getNewTweet();
        } else {
            TweetBean tweetDetail = (TweetBean) adapter.getItem(listIndex);

            // Our own messages get our current icon URL before being handed to the detail screen.
            if (tweetDetail.getUserId() == TwitterHelper.getInstance().getId(
                    this.getApplicationContext())) {
                tweetDetail.setProfileImageURL(TwitterHelper.getInstance()
                        .getUserIconUrl(this.getApplicationContext()));
            }

            Intent intent = new Intent(TimelineMessageConversationActivity.this,
                    TweetDetailActivity.class);
            intent.putExtra("TweetDetail",
                    tweetDetail);
            intent.addFlags(100);
            startActivity(intent);
        }
    }

    @Override
    public void updateTimeline() {
        updateCursor();
    }

    @Override
    public void getNewTweet() {
        // 受信通知を解除する
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel((int) getBelongId());

        Log.d("TimelineMessageConversationActivity", "GetTimelineTask execute");
        // From API 11 a plain execute() runs tasks one after another, so the thread pool executor
        // is chosen to let this fetch run alongside other tasks.
        if (Build.VERSION.SDK_INT >= 11) {
            new GetTimelineTask(TwitterHelper.getInstance().getId(this))
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            new GetTimelineTask(TwitterHelper.getInstance().getId(this))
                    .execute();
        }
    }

    /** 
     *  DM取得処理
     */
    class GetTimelineTask extends AsyncTask<Void, Void, Void> {
        /** アカウントID */
        private long accountId;

        /**
         * コンストラクタ
         * @param accountId アカウントID
         */
        public GetTimelineTask(long accountId) {
            // Account whose messages are fetched; set when the task is created in getNewTweet.
            this.accountId = accountId;
        }

        @Override
        protected void onPreExecute() {
            setThreadExecutingStatus(true);
            titlebarCreator
                    .setProgressDialogVisible(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Fetches both sent and received messages for the account; the rate limit
                // afterwards is that of the received-messages request.
                TwitterTimelineUtil.getSentReceiveMessageTimeline(
                        getApplicationContext(), accountId);
                rateLimitStatus = TwitterTimelineUtil
                        .getReceivedMessageRateLimitStatus();
            } catch (TwitterException e) {
                // A Twitter failure is reported and the task still finishes, so onPostExecute
                // always clears the busy flag and progress indicator.
                sendMessageExceptionOccurred(e);
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Void result) {
            // Stamped even if the fetch failed, because doInBackground swallows the exception.
            lastUpdateDate = Calendar.getInstance().getTime();

            updateCursor();

            ListView lv = getListView();
            // Registered again after reloading so the context menu stays attached to the list.
            registerForContextMenu(lv);

            titlebarCreator
                    .setProgressDialogVisible(View.GONE);

            setThreadExecutingStatus(false);
        }
    }

    /**
     * データ更新
     */
    @Override
    public void updateCursor() {
        // Reloads the conversation between our account and the addressee from the intent, then
        // notifies the list.
        TimelineMessageConversationAdapter adapter = (TimelineMessageConversationAdapter) getListAdapter();
        if (adapter != null) {
            adapter.close();
        }
        adapter.select(
                TwitterHelper.getInstance().getId(getApplicationContext()),
                getIntent().getLongExtra(EXTRA_ADDRESSEE_STRING, 0));

        adapter.notifyDataSetChanged();

        // 未読情報クリア
        ReadTweetManager mng = ReadTweetManager.getInsrance();
        // Pending unread state is dropped after each reload.
        mng.clear();
    }

    /**
     * カーソル・ハンドルをクローズする。
     */
    protected void closeCursor() {
        MyLog.d("Twipple", "closeCursor");
        TimelineMessageConversationAdapter adapter = (TimelineMessageConversationAdapter) getListAdapter();
        if (adapter != null) {
            adapter.close();
        }
    }

    /**
     * スレッド実行状態を取得する
     * @return スレッド実行中の場合は true
     */
    @Override
    public boolean getThreadExecutingStatus() {
        // Guards the flag shared between the UI-thread callbacks of GetTimelineTask and outside
        // callers.
        synchronized (threadExecuting) {
            return threadExecuting;
        }
    }

    /**
     * スレッド実行状態を設定する
     * @param bState スレッド実行中の場合は true
     */
    @Override
    public void setThreadExecutingStatus(boolean bState) {
        synchronized (threadExecuting) {
            threadExecuting = bState;
        }
    }

    @Override
    public Date getLastUpdateDate() {
        return lastUpdateDate;
    }

    @Override
    public RateLimitStatus getRateLimitStatus() {
        return rateLimitStatus;
    }

    @Override
    public void setLastUpdateDate(Date lastUpdateDate) {
        this.lastUpdateDate = lastUpdateDate;
    }

    @Override
    protected long getBelongId() {
        // This screen's fixed ID; it is also used as the notification ID to cancel.
        return 3L;
    }

    @Override
    protected String getListViewTopPositionSpId() {
        return SP_TOPPOS;
    }

    @Override
    protected String getListItemTopPositionSpId() {
        return SP_TOPPOSY;
    }

    public long getAddressId() {
        // Same addressee lookup that updateCursor uses; returns 0 when the extra is missing.
        return getIntent().getLongExtra(
                TimelineMessageConversationActivity.EXTRA_ADDRESSEE_STRING, 0);
    }

    @Override
    protected boolean isUpdate() {
        return false;
    }

    @Override
    protected boolean isReadMng() {
        return true;
    }

    @Override
    public String getMedietionID() {
        Locale locale = this.getResources().getConfiguration().locale;
        // A Japanese locale selects the Japanese ad key; every other language gets the English
        // one.
        if (locale.getLanguage().equals("ja"))
            return getString(R.string.adwhirl_frame1_jp_key);
        else
            return getString(R.string.adwhirl_frame1_en_key);

    }

	@Override
	protected String getKey() {
		
		return null;
	}	    
}
