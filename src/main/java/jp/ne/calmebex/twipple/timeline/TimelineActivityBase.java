/*
 * Base activity for tweet timelines: it shows rows read from the local database through
 * TimelineAdapter and fetches more from Twitter in a background GetTimelineTask, which calls the
 * subclass's getTweetsTimeline. onStart sends a user with no saved login to the account list;
 * otherwise it rebuilds the adapter, reloads the cursor, and either starts a first fetch when the
 * list is empty or schedules marking visible tweets read. Taps on the header, the footer or a gap
 * row start NEW, MORE or GAP fetches, and footer and gap taps are ignored while the shared
 * threadExecuting flag is set. After a fetch the cursor is requeried and the change in row count
 * restores the scroll position; NEW fetches may also raise a toast, vibration and sound.
 */
package jp.ne.calmebex.twipple.timeline;

import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;

import java.util.Calendar;
import java.util.Date;

import jp.ne.calmebex.twipple.ColorBaseUtil;
import jp.ne.calmebex.twipple.Dao;
import jp.ne.calmebex.twipple.MyApplication;
import jp.ne.calmebex.twipple.R;
import jp.ne.calmebex.twipple.TweetBean;
import jp.ne.calmebex.twipple.UserInfoManager;
import jp.ne.calmebex.twipple.common.MyLog;
import jp.ne.calmebex.twipple.common.SynchronizationUtil;
import jp.ne.calmebex.twipple.setting.SettingReader;
import jp.ne.calmebex.twipple.timeline.tab.TimelineHomeActivity;
import jp.ne.calmebex.twipple.timeline.tab.TimelineMentionActivity;
import jp.ne.calmebex.twipple.tweet.detail.TweetDetailActivity;
import jp.ne.calmebex.twipple.twitter.TwitterHelper;

import twitter4j.TwitterException;

public abstract class TimelineActivityBase extends TimelineActivityCommonBase implements TimelineInterface {
	/**
	 * When true, a TwitterException thrown during a fetch is not passed to
	 * sendMessageExceptionOccurred.
	 */
	protected boolean isList;
    /**
     * Null until the first updateCursor sets it to the current time; each finished NEW fetch
     * resets it.
     */
    private Date lastUpdateDate = null;
	/**
	 * Runs on the background thread from doInBackground. NEW passes maxId 0; MORE passes the
	 * adapter's last id as maxId; GAP passes the gap row's id as maxId and the following row's id
	 * (or 0) as latestId.
	 */
	protected abstract void getTweetsTimeline(long accountId, long maxId, long sinceId, long latestId, int readStatus) throws TwitterException;
    /**
     * Read and written through getThreadExecutingStatus and setThreadExecutingStatus. It is set
     * when a task starts and cleared when it finishes.
     */
    private Boolean threadExecuting = false;

	/**
	 * Loaded in onResume only for some belong ids; while it is null, the toast, vibration and
	 * sound after a NEW fetch are all skipped.
	 */
	private Ringtone sound;
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        updateHeader = new TimelineUpdateHeader(this, this);
        updateHeader.init();

        final LayoutInflater inflater = getLayoutInflater();
        final View footer = inflater.inflate(R.layout.tweet_footer, null);
        // The footer is added as selectable, so a tap on it reaches onListItemClick with the
        // TweetFooter id.
        getListView().addFooterView(footer, null, true);
        // textColorをComftomColorで書き換え
        ColorBaseUtil.setColor(this, this.updateHeader.getHeaderUpdateLayout());
        ColorBaseUtil.setColor(this, footer);
        ColorBaseUtil.setSelector(this, footer);

        prepareAdvertisement();
	}

	public void setProgressBarVisibility(int visible) {
	    this.titlebarCreator.setProgressDialogVisible(visible);
	}

	/**
	 * 最終更新日時を取得します。
	 * @return 最終更新日時
	 */
	@Override
	public Date getLastUpdateDate() {
	    return lastUpdateDate;
	}

	/**
	 * 最終更新日時を設定します。
	 * @param lastUpdateDate 最終更新日時
	 */
	@Override
	public void setLastUpdateDate(Date lastUpdateDate) {
	    this.lastUpdateDate = lastUpdateDate;
	}

	@Override
	protected void onStart() {
		super.onStart();
        Log.d("TimelineActivityBase", "onStart");
	    // An empty "twipple" preference file or no current user counts as not logged in.
	    SharedPreferences sp = getSharedPreferences("twipple", 0);

	    // ログインしているかチェック
	    if (null == sp || sp.getAll().size() == 0 || !UserInfoManager.getInsrance().currentUserExists(this)) {
	        TimelineOptionsMenu.startActivityForResultAccountListActivity(this);
	    } else {

    		// A belong id of -1 skips all loading here, but the read-mark scheduling below this
    		// block still runs.
    		if (this.getBelongId() == -1) return;

    		// A new adapter is made on every start, because onStop closes the cursor of the old
    		// one.
    		setListAdapter(new TimelineAdapter((MyApplication) getApplication(), this));

    		// カーソルの更新
    		updateCursor();

    		//get MuteUsers
            SynchronizationUtil.getInstance(this).getMuteUsers(this);

    		Handler handler = new Handler();
            // Registers offline mute users five seconds after getMuteUsers is called.
            handler.postDelayed(new Runnable() {
                public void run() {
                	MyLog.d("thanh2018", "timeline.handler start delay");
                    //register MuteUsers
                    SynchronizationUtil.getInstance(TimelineActivityBase.this).registerOfflineMuteUser(TimelineActivityBase.this);
                }
            }, 5*1000);


    		// With no rows, the header shows the updating state and a fetch starts, unless
    		// TimelineService is already fetching for this belong id.
    		if (0 == getListAdapter().getCount()) {
    	        updateHeader.showUpdating();
                if (!TimelineService.isProcessingGetTimeline(getBelongId())) {
                    getNewTweet();
                }

    		} else {
                registerForContextMenu(this.getListView());

                Handler handler2 = new Handler();
                handler2.postDelayed(new Runnable() {
                    public void run() {
                        TimelineActivityBase.this.updateHeader.executeReadTweetInVisible();
                    }
                }, 1000L);

    		}

    		NotificationManager nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
    		// The notification id is the belong id cast to int; getNewTweet cancels the same id.
    		nm.cancel((int)getBelongId());

    	}

        // Runs whether or not the login check passed.
        if (this.isReadMng()) {
            Handler handler3 = new Handler();
            handler3.postDelayed(new Runnable() {
                public void run() {
                     updateHeader.registReadTweetOnMemoryOnListViewState(getListView());
                     updateHeader.executeReadMarkTweet();
                }
            }, 1000L);
        }

	}

    public int getListViewScrollState() {
        return updateHeader.getListViewScrollState();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = true;

        // Only the home and mention tabs rebuild the menu on each preparation; other timelines
        // return true and leave the menu as it is.
        if (this instanceof TimelineHomeActivity ||
            this instanceof TimelineMentionActivity
            ) {
            menu.clear();
            result = super.onCreateOptionsMenu(menu);
        }

        return result;
    }

	@Override
    protected void onResume() {

		long belongId = this.getBelongId();
		// A ringtone is loaded only for belong ids 1, 2, 3 or above 20; for example, id 5 leaves
		// sound unassigned.
		if( (20<belongId) || (belongId==1) || (belongId==2) || (belongId==3) ){
		    sound = RingtoneManager.getRingtone(
		    		getApplicationContext(),
		    		Uri.parse(TimelineService.getNotifySound(getApplicationContext(), this.getBelongId())));
		}
		super.onResume();
	}

	@Override
    public void onWindowFocusChanged(boolean hasFocus) {
    	super.onWindowFocusChanged(hasFocus);
    	// Each time the window regains focus, the rate limit is requested again and the header is
    	// reset from the list view state.
    	if(hasFocus){
	    	getRateLimitStatus();
	        updateHeader.initByListiViewState();
    	}
	}

	@Override
    protected void onPause() {
        super.onPause();
	}

	@Override
	protected void onStop() {
	    super.onStop();
	    // The cursor is closed while the activity is not visible; onStart makes a new adapter and
	    // requeries.
	    closeCursor();
	}

	@Override
	protected void onRestart() {
	    super.onRestart();
	    // Closes the activity if the user logged out while it was stopped.
	    if (! TwitterHelper.getInstance().isLogin()) {
	        finish();
	    }
	}

	@Override
    protected void onDestroy() {
        super.onDestroy();
    }

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		TwitterHelper twHelper = TwitterHelper.getInstance();
		TimelineAdapterBase adapter = (TimelineAdapterBase) getListAdapter();
		ListView lv = getListView();
		int adapterCnt = adapter.getCount();
		// ListView positions count header rows, so subtracting the header count gives the adapter
		// index; with 2 headers, position 2 becomes index 0.
		int listIndex = position;
		if (lv.getHeaderViewsCount() > 0) {
			listIndex -= lv.getHeaderViewsCount();

		}

		// Header and footer are recognised by view id before the index is used.
		if (v.getId() == R.id.HeaderUpdate) {
			updateHeader.showUpdating();
			getNewTweet();
		} else if (v.getId() == R.id.TweetFooter) {
			// 次へ
	        if (!getThreadExecutingStatus() ) {
	            // From SDK 11, tasks run on the thread pool so that they are not queued behind
	            // other AsyncTasks; older versions use execute().
	            if ( Build.VERSION.SDK_INT >= 11 ) {
	                new GetTimelineTask(GetTimelineType.MORE, twHelper.getId(this), adapter.getLastId(), 0, 0, listIndex)
	                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	            } else {
	                new GetTimelineTask(GetTimelineType.MORE, twHelper.getId(this), adapter.getLastId(), 0, 0, listIndex)
	                    .execute();
	            }
	        }
		} else if (listIndex >= 0) {
			// Other header rows (such as the hot-word row) give a negative index and are ignored.
			TweetBean bean = (TweetBean) adapter.getItem(listIndex);
			// GAPの場合は～
			if (bean.getKind() == 0) {
				// ～していたら GAPを取得しない
			    if (!getThreadExecutingStatus()) {
			        // Reached only for gap rows (kind 0) while no fetch is running.
			        long latestId = 0l;

			        // latestId is 0 when the gap is the last row; otherwise it is the id of the
			        // row right after the gap. With 10 rows, a gap at index 9 gives 0 and a gap at
			        // index 4 gives the id of row 4+1.
			        if (adapterCnt - 1 <= listIndex) {
			            // 最後のツイートがGAPの場合はLatestID=0
			            latestId = 0l;
			        } else if (adapterCnt - 1 > listIndex + 1) {
			            latestId = ((TweetBean) adapter.getItem((listIndex + 1))).getId();
			            // GAPの後ろのツイートがリツイートの場合はリツイート検索。
			            for (int i = listIndex+2; i < adapter.getCount(); ++i) {
			                TweetBean b = (TweetBean) adapter.getItem(i);
			                if (b.getRetweetId() == 0) {
			                    break;
			                }
			            }
			        } else {
			            latestId = ((TweetBean) adapter.getItem(listIndex + 1)).getId();
			        }

			        if ( Build.VERSION.SDK_INT >= 11 ) {
			            // GAP fetches use the gap row's own id as maxId, with sinceId 0.
			            new GetTimelineTask(GetTimelineType.GAP, twHelper.getId(this), bean.getId(), 0, latestId, listIndex)
			                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			        } else {
			            new GetTimelineTask(GetTimelineType.GAP, twHelper.getId(this), bean.getId(), 0, latestId, listIndex)
			                .execute();
			        }
				}
			} else {
			    // Any row that is not a gap opens the tweet detail screen.
			    startActivity(TweetDetailActivity.call(bean, this, false));
			}
		}
	}

    @Override
	public void updateTimeline() {
		// タイムラインの更新(DBから)
		updateCursor();
	 }

    /**
     * Twitter APIからツイートを取得します。
     */
    @Override
	public void getNewTweet() {

        NotificationManager nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        nm.cancel((int)getBelongId());
        // latestId and sinceId are the stored tweet ids at positions 0 and 1 for this account,
        // belong id and key.
        long latestId = Dao.getInstance(this).getTweetIdByPosition(0, this.getBelongId(), TwitterHelper.getInstance().getId(this),this.getKey());
        long sinceId = Dao.getInstance(this).getTweetIdByPosition(1, this.getBelongId(), TwitterHelper.getInstance().getId(this),this.getKey());
        MyLog.d("Twipple", "GAP getNewTweet=" + sinceId);
        Log.d("TimelineActivity", "getNewTweet call GetTimelineTask");
        if ( Build.VERSION.SDK_INT >= 11 ) {
            // Position -1 makes doInBackground skip reading a neighbouring row's read status.
            new GetTimelineTask(GetTimelineType.NEW
                    , TwitterHelper.getInstance().getId(this)
                    , 0, sinceId, latestId, -1)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            new GetTimelineTask(GetTimelineType.NEW
                    , TwitterHelper.getInstance().getId(this)
                    , 0, sinceId, latestId, -1)
                .execute();
        }
    }

    /**
     * DBから取得するカーソルを更新します。
     */
	@Override
	public void updateCursor() {
	    TimelineAdapter adapter = (TimelineAdapter) getListAdapter();
		// The old cursor is closed before select opens a new one for the current account, belong
		// id and key.
		if (adapter != null) adapter.close();
		TwitterHelper twHelper = TwitterHelper.getInstance();
		adapter.select(twHelper.getId(getApplicationContext()), this.getBelongId(), this.getKey());
		adapter.notifyDataSetChanged();

		// 起動時の値を設定
		if (lastUpdateDate == null) 
			lastUpdateDate = Calendar.getInstance().getTime();
	}

    /**
     * DBから取得したカーソルを閉じます。
     */
	protected void closeCursor() {
		TimelineAdapter adapter = (TimelineAdapter) getListAdapter();

	    if (adapter != null) adapter.close();
	}

	/**
	 * 最新ツイートへの移動のトーストを表示します。
	 * @param cnt ツイートの件数
	 */
	private void showUpdateToast(int cnt, long belongId) {
		// The toast text comes from TimelineService for the given count and belong id.
		TimelineUtil.showTimelineToast(this, TimelineService.getToastMessage(this, cnt, belongId));
	}

	/**
	 * ステータス管理
	 */
	protected enum GetTimelineType {
		NEW,
		GAP,
		MORE,
	};

	/**
	 * 通信中フラグを取得します
	 *
	 * @return true:通信中 false:通信中以外
	 */
	@Override
    public boolean getThreadExecutingStatus() {
        // Called from both the UI thread and task callbacks, so reads and writes go through a
        // synchronized block.
        synchronized (threadExecuting) {
            return threadExecuting;
        }
    }

	/**
	 * 通信中フラグを設定します
	 *
	 * @param bState true:通信中 false:通信中以外
	 */
	@Override
    public void setThreadExecutingStatus(boolean bState) {
        synchronized (threadExecuting) {
            threadExecuting = bState;
        }
    }

	/**
	 * 最終ツイートを取得する非同期処理
	 */
	class GetTimelineTask extends AsyncTask<Void, Void, Void> {

		private GetTimelineType type;
		private long accountId;
		private long maxId;
		private long sinceId;
		private long latestId;
		/**
		 * Row count taken in onPreExecute; onPostExecute subtracts it from the new count to get
		 * the number of added rows (incCnt).
		 */
		private int currentTweetsCount;
		/**
		 * Adapter index of the tapped row for GAP and MORE, and -1 for NEW.
		 */
		private int position;

		/**
		 * コンストラクタ
		 */
		public GetTimelineTask(GetTimelineType type,
				long accountId, long maxId, long sinceId, long latestId, int position) {
		    Log.d("TimelineActivity", "GetTimelineTask constructor");
			this.type = type;
            this.accountId = accountId;
            this.maxId = maxId;
            this.sinceId = sinceId;
            this.latestId = latestId;
            this.position = position;
		}

        @Override
        protected void onPreExecute() {
            Log.d("TimelineActivity", "GetTimelineTask onPreExecute");
            // Set on the UI thread before the background work starts, so a second tap during the
            // fetch is ignored.
            setThreadExecutingStatus(true);
            titlebarCreator.setProgressDialogVisible(View.VISIBLE);

            currentTweetsCount = getListAdapter().getCount();
        }

        @Override
        protected Void doInBackground(Void... params) {
            Log.d("TimelineActivity", "GetTimelineTask doInBackground");

        	// 最新を取得
            int readStatus = 0;
            // For a positive position, the read status of the row just above is passed to
            // getTweetsTimeline; otherwise 0 is passed.
            if (position > 0) {
                readStatus = ((TweetBean)getListAdapter().getItem(position - 1)).getReadStatus();
            }

            try {
                getTweetsTimeline(accountId, maxId, sinceId, latestId, readStatus);
            } catch (TwitterException e) {
                // List timelines hide fetch errors; other timelines report them.
                if (!isList) {
                    sendMessageExceptionOccurred(e);
                }
            }

        	return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Void result) {
            Log.d("TimelineActivity", "GetTimelineTask onPostExecute");
            // The cursor is requeried first, so the count below already includes the fetched rows.
            TimelineActivityBase.this.updateCursor();



            int totalTweetsCount = getListAdapter().getCount();

            int incCnt = totalTweetsCount - currentTweetsCount;

            ListView lv = getListView();
            int headerCnt = lv.getHeaderViewsCount();
            if (type == GetTimelineType.NEW) {
            	// 更新時間を更新
            	lastUpdateDate = Calendar.getInstance().getTime();
                // For a NEW fetch into a non-empty list, the selection moves down by incCnt so the
                // same tweets stay on screen. With first visible position 5 and 3 new rows, it
                // moves to 8 with the same top offset. If the top is still among the headers, it
                // goes to 1 when nothing was added, otherwise to headerCnt+incCnt (1+3=4) with top
                // 0.
                if (maxId == 0 && currentTweetsCount > 0) {
                    // スクロール位置を解除の数と同数分移動します
                    int newPos = 0;
                    int newTop = 0;
                    int oldPos = lv.getFirstVisiblePosition();
                    if (oldPos < headerCnt) {
                        if (incCnt == 0) {
                            newPos = 1;
                        } else {
                            newPos = headerCnt + incCnt;
                        }
                    } else {
                        newPos = oldPos + incCnt;
                        newTop = lv.getChildAt(0).getTop();
                    }

                    lv.setSelectionFromTop(newPos, newTop);
                    savePosition(newPos, newTop);

                    getRateLimitStatus();

                    // Updateの表示
                    updateHeader.showInit();
                } else if (maxId == 0 && currentTweetsCount == 0) {
                    // RateLimitの取得
                    getRateLimitStatus();
                    updateHeader.showInit();

                    // 一番上に移動
                    final ListView lv2 = lv;
                    // On a first load it selects row 0, or row 1 when the update-header tag is
                    // set. The selection is posted again so it also applies after the current UI
                    // pass.
                    int i = 0;
                    if (lv.getTag(R.string.tagkey_added_header_update) != null) {
                        i = 1;
                    }
                    lv.setSelection(i);
                    int pos = i;
                    final int pos2 = pos;
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            lv2.setSelection(pos2);
                        }
                    }, 0L);

                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            updateHeader.executeReadTweetInVisible();
                        }
                    }, 1000L);

                }

            } else if (type == GetTimelineType.GAP) {
            	if (SettingReader.getInstance(TimelineActivityBase.this).getGapReadDirection()
                        == SettingReader.GapReadDirection.ABOBE) {
            	    // GAPのスクロールポジション計算
            	    int firstPos = lv.getFirstVisiblePosition();
                    // posDeff is the child index of the row right after the gap, clamped to 0
                    // through childCount-1. With position 6, headerCnt 1 and firstPos 3 it is 5,
                    // or 3 if only 4 children are visible. With incCnt 10, movePos is 3+10+3=16,
                    // placed at that child's current top.
                    int posDeff = position+headerCnt - firstPos + 1;
                    if (!(posDeff>=0)) posDeff = 0;
                    int visibleViewCount = lv.getChildCount();
                    if (!(visibleViewCount>posDeff)) posDeff = visibleViewCount - 1;
            	    int movePos = firstPos + incCnt + posDeff;
                    int positionY = lv.getChildAt(posDeff).getTop();
                    savePosition(movePos, positionY);
                    lv.setSelectionFromTop(movePos, positionY);
            	} else {
                    // For the other read direction, the first visible row is kept and shifted by
                    // incCnt only when the gap lay above it.
                    int firstPos = lv.getFirstVisiblePosition();
                    if (position < lv.getFirstVisiblePosition()) {
                        firstPos = firstPos + incCnt;
                    }
                    savePosition(firstPos, lv.getChildAt(0).getTop());
                    lv.setSelectionFromTop(firstPos, lv.getChildAt(0).getTop());
            	}
            } else if (type == GetTimelineType.MORE) {
            	// A MORE fetch only marks tweets read up to the maxId it used; the scroll position
            	// is left as is.
            	updateHeader.executeReadTweet(maxId);
            }

            // The unread count is updated after NEW and GAP fetches but not after MORE.
            if (type != GetTimelineType.MORE) {
                TimelineUtil.updateUnreadTweetNum(TimelineActivityBase.this
                                                , accountId
                                                , TimelineActivityBase.this.getBelongId());
            }

            registerForContextMenu(getListView());

            titlebarCreator.setProgressDialogVisible(View.GONE);
        	// The flag is cleared only after the list and the progress indicator are updated.
        	setThreadExecutingStatus(false);

        	// 帰ってきたTweetの件数で初めて通知音をならしたり、トーストを出す
        	//リストに追加されたときのみサウンドを鳴らすようにします
            if (type == GetTimelineType.NEW) {
				// Notifies only when a ringtone was loaded in onResume and the NEW fetch added
				// rows.
				if (null != sound && incCnt > 0) {
					// 当該アカウントの当該タイムラインが前面の場合のみTOAST表示を行う
					if ( TimelineUtil.getForegroundTimeline() == TimelineActivityBase.this.getBelongId() ) {
			            MyLog.d("Twipple", "hand update! belongId:"+ TimelineActivityBase.this.getBelongId());
						showUpdateToast(incCnt, TimelineActivityBase.this.getBelongId());
					}
                    SettingReader sr = SettingReader.getInstance(TimelineActivityBase.this);

                    if (sr.viberationNotifyEnable()) {
                    	Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                        // Vibrates for 1000 ms.
                        vibrator.vibrate(1000);
                    }

                    if (sr.soundNotifyEnable()) {
                    	// Plays on the notification stream.
                    	sound.setStreamType(AudioManager.STREAM_NOTIFICATION);
                    	sound.play();
                    }
				}
            }
        }
	}

}
