/*
 * Shows the direct-message tab: on start it attaches a TimelineMessageAdapter, loads the stored
 * rows for belong id 3 and, if the list is empty and the account has OAuth, fetches messages.
 * getNewTweet starts two GetTimelineTask instances, one for sent and one for received messages.
 * Each task's onPostExecute rebuilds the adapter when it found new rows and, for received messages
 * only, updates the unread count and raises a toast, vibration or sound. The tasks share
 * runningTaskCount and the threadExecuting flag, so the flag is cleared only when the count of
 * running tasks reaches zero.
 */
package jp.ne.calmebex.twipple.timeline.tab;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import jp.ne.calmebex.twipple.ColorBaseUtil;
import jp.ne.calmebex.twipple.Dao;
import jp.ne.calmebex.twipple.MyApplication;
import jp.ne.calmebex.twipple.R;
import jp.ne.calmebex.twipple.ReadTweetManager;
import jp.ne.calmebex.twipple.TweetBean;
import jp.ne.calmebex.twipple.UserInfoManager;
import jp.ne.calmebex.twipple.common.TrackingUtil;
import jp.ne.calmebex.twipple.common.TwippleUtils;
import jp.ne.calmebex.twipple.setting.AccountBean;
import jp.ne.calmebex.twipple.setting.AccountListActivity;
import jp.ne.calmebex.twipple.setting.SettingReader;
import jp.ne.calmebex.twipple.timeline.TimelineActivityCommonBase;
import jp.ne.calmebex.twipple.timeline.TimelineAdapterBase;
import jp.ne.calmebex.twipple.timeline.TimelineInterface;
import jp.ne.calmebex.twipple.timeline.TimelineMessageAdapter;
import jp.ne.calmebex.twipple.timeline.TimelineService;
import jp.ne.calmebex.twipple.timeline.TimelineUpdateHeader;
import jp.ne.calmebex.twipple.timeline.TimelineUtil;
import jp.ne.calmebex.twipple.timeline.TwitterTimelineUtil;
import jp.ne.calmebex.twipple.twitter.TwitterHelper;

import twitter4j.RateLimitStatus;
import twitter4j.TwitterException;

public class TimelineMessageActivity extends TimelineActivityCommonBase implements TimelineInterface, TwippleMainTabInterface{
	/**
	 * Looked up in onResume from the notification sound configured for getBelongId(); played in
	 * onPostExecute only for received messages and only when sound notification is enabled.
	 */
	private Ringtone sound;
	
	/**
	 * Set by the first updateCursor call only while still null, and overwritten by every finished
	 * GetTimelineTask; also readable and writable through the TimelineInterface getter and setter.
	 */
	private Date lastUpdateDate = null;
	
	// スレッド実行中フラグ
	private Boolean threadExecuting = false;
	
	// 実行中の取得タスク数
	private int runningTaskCount = 0;
	
	/**
	 * Keys handed to the base class through getListViewTopPositionSpId and
	 * getListItemTopPositionSpId.
	 */
	public static final String SP_TOPPOS = "TopPositionMessage";
	public static final String SP_TOPPOSY = "TopPositionMessageY";
	
	/**
	 * メニュー
	 */
	public static final int MENU_ID_DM_READ_ALL = 22;
	
	/**
	 * Selects the fetch call and belong id a GetTimelineTask uses: RECEIVE queries belong id 3,
	 * SEND queries belong id 4.
	 */
	public enum MessageType{SEND, RECEIVE};
	
	/**
	 * Builds the update header, colours it and prepares the ad. If the current account is not
	 * OAuth-authorized, a dialog offers re-authorization: OK opens AccountListActivity and leaves
	 * this activity open, while Cancel or backing out of the dialog finishes it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		updateHeader = new TimelineUpdateHeader(this, this);
		updateHeader.init();
		
		// 背景色設定
		ColorBaseUtil.setColor(this, updateHeader.getHeaderUpdateLayout());
		
		// 広告準備
		prepareAdvertisement();
		
		// ユーザがOAuth認証されているかチェック
		UserInfoManager userInfoManager = UserInfoManager.getInsrance();
		AccountBean userInfo = userInfoManager.getCurrentUserInfo(getApplicationContext());
		if(userInfo.isOAuth() == false){
			// OAuth認証されていない場合は、再認証を促がす
			AlertDialog dialog = new AlertDialog.Builder(TimelineUtil.getPopupActivity(this))
				.setTitle(getResources().getString(R.string.oauth_reauth))
				.setMessage(getResources().getString(R.string.oauth_reauth_message))
				.setPositiveButton(getResources().getString(R.string.oauth_reauth_ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent accountList = new Intent(getApplicationContext(), AccountListActivity.class);
						startActivity(accountList);	
					}
				})
				.setNegativeButton(getResources().getString(R.string.oauth_reauth_cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						finish();
					}
				})
				.create();
			dialog.show();
		}
	}
	
	/**
	 * Intentionally empty; the title-bar tweet button is wired in onResume instead.
	 */
	public void setTweetButtonListener(View.OnClickListener listener) {
		// 処理なし
	}
	

	/**
	 * A new adapter is created on every start because onStop closes the previous one's cursor.
	 * When the initial fetch runs, context-menu registration is left to
	 * GetTimelineTask.onPostExecute. The pending notification whose id is getBelongId() cast to
	 * int is cancelled.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		setListAdapter(new TimelineMessageAdapter((MyApplication) getApplication(), this));
		updateCursor();
		// ツイートの取得
		if(getListAdapter().getCount() == 0 && UserInfoManager.getInsrance().getCurrentUserInfo(getApplicationContext()).isOAuth() == true ){
			// 初回更新
			updateHeader.showUpdating();
			getNewTweet();
		}else{
			registerForContextMenu(getListView());
		}
		
		// 通知の削除
		NotificationManager nMng= (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		nMng.cancel((int)getBelongId());
		
	}

	/**
	 * The ringtone is resolved before super.onResume, so it is ready before any task started later
	 * can finish.
	 */
	@Override
	protected void onResume() {
		sound = RingtoneManager.getRingtone(getApplicationContext(), Uri.parse(
				  TimelineService.getNotifySound(getApplicationContext(), getBelongId())));
		
		super.onResume();
		
		titlebarCreator.setTitleText(getString(R.string.title_message));
		
		// タイトルバー
		titlebarCreator.setTweetButtonListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// ツイート投稿ダイアログ表示
				TwippleUtils.writeDmOrTweet(TimelineMessageActivity.this);
			}
		});
		
		// タイトルバー アクションメニュー
		titlebarCreator.setActionMenuButtonClick(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				menuButtonClick();
			}
		});
		
		TwippleMainActivity mainTab = TimelineUtil.getMainTabActivity(this);
		if(mainTab != null){
			mainTab.refreshMenu(this);			
		}

	}
	
	/**
	 * The read-all item is left out while the action menu is showing.
	 */
	@Override
	public void createOptionMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		if (mActionMenu != null && mActionMenu.isShowing() == true)
			return;
		
		menu.add(0, MENU_ID_DM_READ_ALL, 11, R.string.option_dm_read_all).setIcon(R.drawable.ic_menu_read_all);
	}
	
	@Override
	public void optionMenuSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Item id 4 cancels this tab's notification and then calls moveToUnreadPosition.
		case 4:
			
			// 通知の削除
			NotificationManager nMng= (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			nMng.cancel((int)getBelongId());
			moveToUnreadPosition();
			break;
		case MENU_ID_DM_READ_ALL :
			//  全て既読にする
			updateHeader.executeReadAllTweet();
			break;
		default : 	
			super.onOptionsItemSelected(item);
			break;
		}
	}
	
	/**
	 * Clearing and rebuilding on every prepare keeps the read-all item in step with whether the
	 * action menu is currently showing.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.clear();
		
		createOptionMenu(menu);

		return true;
	}
	
	// オプションメニューアイテム選択
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Always reports the item as handled, whichever branch optionMenuSelected takes.
		optionMenuSelected(item);
		
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		closeCursor();
	}
	


	@Override
	protected void onRestart() {
		super.onRestart();
		
		// ログイン確認
		if (TwitterHelper.getInstance().isLogin() == false) {
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}
	
	@Override
	protected void onListItemClick(ListView listView, View v, int position, long id) {
		super.onListItemClick(listView, v, position, id);		
		
		TimelineAdapterBase adapter = (TimelineAdapterBase)getListAdapter();
		TweetBean item;
		long myId;
		
		// クリックされたリストビューのポジションを計算する
		ListView lv= getListView();
		int listIndex = position;
		// ヘッダーが存在する場合、ヘッダー分のポジション計算を行う（クリックされたアイテムのポジション取得のため）
		if(lv.getHeaderViewsCount() > 0){
			listIndex = listIndex - lv.getHeaderViewsCount();
		}
		
		// 未読件数のリンクがタップされたかチェックする
		if(v.getId() == R.id.HeaderUpdate){
			updateHeader.showUpdating();
			getNewTweet();
		}else{
			item = (TweetBean)adapter.getItem(listIndex);
			
			myId = TwitterHelper.getInstance().getId(getApplicationContext());
			
			Intent intent = new Intent(this, TimelineMessageConversationActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			
			// 自分が送信したもののライン（送信メッセージ）からクリックされた場合は、SendFromIDではなくて宛先が欲しい。
			if(item.getUserId() == myId){
				intent.putExtra("AddresseeID", item.getDmuserId());
			}else{
				intent.putExtra("AddresseeID", item.getUserId());
			}
			
			startActivity(intent);
		}

	}
	
	@Override
	public void updateTimeline() {
		updateCursor();
	}

	@Override
	public void getNewTweet() {
		// 通知の削除
		NotificationManager nMng= (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		nMng.cancel((int)getBelongId());
		
		if(Build.VERSION.SDK_INT >= 11){
			Log.d("TimelineMessageActivity", "GetTimelineTask execute");
			new GetTimelineTask(TwitterHelper.getInstance().getId(this), MessageType.SEND).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			Log.d("TimelineMessageActivity", "GetTimelineTask execute");
			new GetTimelineTask(TwitterHelper.getInstance().getId(this), MessageType.RECEIVE).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}else{
			Log.d("TimelineMessageActivity", "GetTimelineTask execute");
			new GetTimelineTask(TwitterHelper.getInstance().getId(this), MessageType.SEND).execute();
			Log.d("TimelineMessageActivity", "GetTimelineTask execute");
			new GetTimelineTask(TwitterHelper.getInstance().getId(this), MessageType.RECEIVE).execute();
		}
	}

	@Override
	public void updateCursor() {
		TimelineMessageAdapter adapter = (TimelineMessageAdapter)getListAdapter();
		if(adapter != null) {
			adapter.close();
		}

		adapter.select(TwitterHelper.getInstance().getId(getApplicationContext()), getBelongId());
		
		adapter.notifyDataSetChanged();
		
		// 既読・未読管理クリア
		ReadTweetManager mng = ReadTweetManager.getInsrance();
		mng.clear();
		
		// 最終更新時刻の更新
		if(this.lastUpdateDate == null){
			this.lastUpdateDate = Calendar.getInstance().getTime();
		}
	}

	protected void closeCursor() {
		TimelineMessageAdapter adapter = (TimelineMessageAdapter)getListAdapter();
		if(adapter != null) {
			adapter.close();
		}
	}
	
	/**
	 * Reads and writes of the executing flag both go through these two synchronized accessors.
	 */
	@Override
	public boolean getThreadExecutingStatus() {
		synchronized (this.threadExecuting) {
			return this.threadExecuting;
		}
	}
	
	@Override
	public void setThreadExecutingStatus(boolean bState) {
		synchronized (this.threadExecuting) {
			this.threadExecuting = bState;			
		}
	}
	
	@Override
	public Date getLastUpdateDate() {
		return this.lastUpdateDate;
	}
	
	/**
	 * Reports the received-message rate limit and also caches it in the inherited rateLimitStatus
	 * field.
	 */
	@Override
	public RateLimitStatus getRateLimitStatus() {
		this.rateLimitStatus = TwitterTimelineUtil.getReceivedMessageRateLimitStatus();
		return this.rateLimitStatus;
	}
	
	@Override
	public void setLastUpdateDate(Date lastUpdate) {
		this.lastUpdateDate = lastUpdate;
	}

	@Override
	protected long getBelongId() {
		return 3L;
	}
	@Override
	protected String getListViewTopPositionSpId() {return SP_TOPPOS;}
	@Override
	protected String getListItemTopPositionSpId() {return SP_TOPPOSY;}

	private void showUpdateToast(int cnt) {
		TimelineUtil.showTimelineToast(this, TimelineService.getToastMessage(this, cnt, getBelongId()));
	}

	@Override
	protected boolean isUpdate() {
		return true;
	}

	@Override
	protected boolean isReadMng() {		
		return false;
	}

	/**
	 * Chooses the Japanese ad key when the locale language is "ja", and the English key otherwise.
	 */
	@Override
	public String getMedietionID() {
		return getResources().getConfiguration().locale.getLanguage() .equals("ja") ? getString(R.string.adwhirl_frame1_jp_key): getString(R.string.adwhirl_frame1_en_key);
	}

	/**
	 * Called when this tab becomes selected; it records a view event and refreshes the API
	 * rate-limit display in the header.
	 */
	@Override
	public void selectedTabChange() {
		// トラッキング
		TrackingUtil.trackViewEvent(this);
		
		// API残り回数更新
		updateHeader.updateRateLimit();
	}

	@Override
	protected String getKey() {
		return null;
	}
	
	@Override
	public void selectedTabTap() {
		if(mActionMenu != null && mActionMenu.isShowing()){
			mActionMenu.hide();
		}	
	}
	
	/**
	 * Fetches one direction of direct messages, chosen by type, and counts in the DAO how many
	 * rows are new so onPostExecute can decide whether to refresh.
	 */
	class GetTimelineTask extends AsyncTask<Void, Void, Void> {
	    private long accountId;
	    private int newTweetsCount;
	    private MessageType type;

	    public GetTimelineTask(long accountId, MessageType type) {
	      this.accountId = accountId;
	      this.type = type;
	    }

	    @Override
	    protected void onPreExecute() {
	    	// The progress indicator is shown for every task started.
	    	runningTaskCount++;
	    	setThreadExecutingStatus(true);
	    	titlebarCreator.setProgressDialogVisible(View.VISIBLE);
	    }

	    @Override
	    protected Void doInBackground(Void... params) {
	    	Dao dao = Dao.getInstance(getApplicationContext());
	    	// Upper bound on messages requested per fetch; also the initial list capacity.
	    	int numberOfTweets = 200;
	    	List<TweetBean> tweets = new ArrayList<TweetBean>(numberOfTweets);
	    	try {
					long latestId, sinceId;
					int belongId;
					if (type == MessageType.RECEIVE) {
						// The ids stored at positions 0 and 1 are read before fetching. The
						// position-1 id is passed as sinceId, and the position-0 id is later used
						// as the reference for getTweetCount.
						latestId = dao.getTweetIdByPosition(0, 3L, accountId, getKey());
						sinceId = dao.getTweetIdByPosition(1, 3L, accountId, getKey());
						TwitterTimelineUtil.getReceiveMessageTimeline(getApplicationContext(), accountId, numberOfTweets, sinceId, tweets);
						// Only the receive path refreshes the shared rateLimitStatus.
						rateLimitStatus = TwitterTimelineUtil.getReceivedMessageRateLimitStatus();
						belongId = 3;
					} else {
						latestId = dao.getTweetIdByPosition(0, 4L, accountId, getKey());
						sinceId = dao.getTweetIdByPosition(1, 4L, accountId, getKey());
						TwitterTimelineUtil.getSentMessageTimeline(getApplicationContext(), accountId, numberOfTweets, sinceId, tweets);
						belongId = 4;
					}
					// When the fetch returned nothing, newTweetsCount stays 0, and onPostExecute
					// skips rebuilding the list and notifying.
					if (tweets.size() != 0) {
						newTweetsCount = dao.getTweetCount(getApplicationContext(), belongId, accountId, latestId);
					}
	    	} catch (IllegalStateException e) {
				// After an exception, newTweetsCount stays 0 and onPostExecute still runs, so
				// progress is hidden and the running-task count is still decremented.
				sendMessageExceptionOccurred(e);
			} catch (TwitterException e) {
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
	    	// 最終更新時刻の更新
			TimelineMessageActivity.this.lastUpdateDate = Calendar.getInstance().getTime();
	      // The list is rebuilt only when rows were counted, by closing the cursor, creating a new
	      // adapter and re-selecting.
	      if (newTweetsCount != 0) {
	    	  closeCursor();
	    	  setListAdapter(new TimelineMessageAdapter((MyApplication) getApplication(), TimelineMessageActivity.this));
	    	  updateCursor();
	    	  
	    	  // Only received messages update the unread count and notify. The toast appears only
	    	  // while this belong id is the foreground timeline, and vibration lasts 1000 ms when
	    	  // enabled.
	    	  if(type == MessageType.RECEIVE){
		    	  // 未読件数更新
					TimelineUtil.updateUnreadTweetNum(TimelineMessageActivity.this, accountId, 3L);			
					
					// 通知
					if(TimelineUtil.getForegroundTimeline() == getBelongId()){
						// タイムライン表示中の場合
						showUpdateToast(newTweetsCount);
					}
					SettingReader sr = SettingReader.getInstance(TimelineMessageActivity.this);
					if (sr.viberationNotifyEnable()){
						Vibrator vib = (Vibrator)getSystemService(VIBRATOR_SERVICE);
						vib.vibrate(1000);
					}
					if(sound != null){
						if (sr.soundNotifyEnable()){
							sound.setStreamType(AudioManager.STREAM_NOTIFICATION);
							sound.play();
						}
					}
	    	  }
	      }
	      // These steps run after every task, including ones that found nothing or failed: the
	      // list jumps to position 1 with offset 0, the header is reset, and the progress
	      // indicator is hidden.
	      ListView lv= getListView();
	      lv.setSelectionFromTop(1, 0);
	      updateHeader.showInit();
	      registerForContextMenu(lv);
	      titlebarCreator.setProgressDialogVisible(View.GONE);
	      // The flag is cleared once both tasks have completed.
	      runningTaskCount--;
	      // Clamping to 0 keeps the count from going negative.
	      if (runningTaskCount <= 0) {
	    	  runningTaskCount = 0;
	    	  setThreadExecutingStatus(false);
	      }
	    }
	  }
}
