/*
 * Refreshes one cached timeline on a worker thread and then updates the screen on the main thread.
 * doInBackground picks the timeline by belongId (1 home, 2 mention, 3 messages), fetches only when
 * the matching notification setting is on, and then trims old cached rows for that belongId.
 * Twitter errors are turned into a message and shown as a toast through a handler on the main
 * looper. onPostExecute gets the new-tweet count, and only when it is positive does it either
 * reload the foreground list while keeping the reader's place, or flag the other timeline and
 * shift its saved top position.
 */
package jp.ne.calmebex.twipple.timeline;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Toast;

import jp.ne.calmebex.twipple.Dao;
import jp.ne.calmebex.twipple.R;
import jp.ne.calmebex.twipple.setting.SettingReader;
import jp.ne.calmebex.twipple.twitter.TwitterHelper;

import twitter4j.TwitterException;

public class UpdateTimelineTask extends AsyncTask<Void, Void, Integer> {

	private Context context;
	private Intent intent;
	private int belongId;
	/**
	 * Chooses the auto or manual reload type when building the error message; the three-argument
	 * constructor leaves it false.
	 */
	private boolean isAutoUpdate = false;

	public UpdateTimelineTask(Context context, Intent intent, int belongId)
	{
		this.context = context;
		this.intent = intent;
		this.belongId = belongId;
	}

	public UpdateTimelineTask(Context context, Intent intent, int belongId, boolean isAutoUpdate)
	{
		this.context = context;
		this.intent = intent;
		this.belongId = belongId;
		this.isAutoUpdate = isAutoUpdate;
	}

	@Override
	protected Integer doInBackground(Void... params) {
		long uid = TwitterHelper.getInstance().getId(context);

		SettingReader sr = SettingReader.getInstance(context);

		int newTweetCnt = 0;
		try {
			// Any other belongId fetches nothing and returns 0, but the trim below still runs for
			// it.
			switch (belongId) {
				case 1: // ホーム
					if (sr.notifyTimelineUpdateEnable() == true) {
						newTweetCnt = TimelineService.getTweetsHomeTimeline(context, uid);
					}
					break;
				case 2: // メンション
					if (sr.notifyMentionUpdateEnable() == true) {
						newTweetCnt = TimelineService.getTweetsMentionTimeline(context, uid);
					}
					break;
				case 3: // メッセージ
					if (sr.notifyDirectMessageUpdateEnable() == true) {
						// Only the received count is returned; the sent fetch runs just for its
						// side effects, and its result is ignored.
						newTweetCnt = TimelineService.getTweetsReceiveMessageTimeline(context, uid);
						TimelineService.getTweetsSentMessageTimeline(context, uid);
					}
					break;
			}

			// The resource must hold a decimal integer for Integer.valueOf. The trim is skipped
			// whenever a fetch throws, because it sits after the fetch in the same try block.
			String numberOfTweetStr = context.getResources().getString(R.string.timeline_to_keep_the_number);
			Dao.getInstance(context).deleteOldTimelineByBelongID(TwitterHelper.getInstance().getId(context),
																 belongId,
																 Integer.valueOf(numberOfTweetStr));
		} catch (TwitterException e) {
			// When the check is false, the error is dropped. If the received fetch succeeded and
			// the sent fetch then threw, newTweetCnt keeps the received count.
			if (TimelineUtil.isActiviteTask(context)) {
				String errorMessage;
				if (this.isAutoUpdate) {
					errorMessage = TwitterHelper.getInstance().getTwitterErrorMessage(context, e, TwitterHelper.ReloadType.ReloadTypeAutoReload);
				}
				else {
					errorMessage = TwitterHelper.getInstance().getTwitterErrorMessage(context, e, TwitterHelper.ReloadType.ReloadTypeManualReload);
				}
				if (errorMessage != null && errorMessage.length() > 0) {
					Message msg = new Message();
					msg.obj = errorMessage;
					// doInBackground runs off the main thread, so the toast is handed to
					// errorHandler instead of being shown here.
					this.errorHandler.sendMessage(msg);
				}
			}
		}

		return newTweetCnt;
	}

	/**
	 * The Handler binds to the main Looper, so the task may be constructed on any thread.
	 */
	private Handler errorHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			Toast.makeText(context, (String)msg.obj, Toast.LENGTH_LONG).show();
		}
	};

	@Override
	protected void onPostExecute(Integer newTweetCnt) {
		// A zero count covers no news, a disabled setting and most failures; none of these touch
		// the UI.
		if (newTweetCnt > 0) {
			updateTimelinePostProcess(context, intent, belongId, newTweetCnt);
		}
	}

	/**
	 * 現在表示中のタイムラインの更新と位置の保存を行う
	 * @param context 現在のContext
	 * @param intent 現在のIntent
	 * @param updateBelongId 新規ツイートがあったタイムラインID
	 * @param updateTweetCount 新規ツイートの件数
	 */
	private void updateTimelinePostProcess(Context context,
											Intent intent,
											int updateBelongId,
											int updateTweetCount) {
		final TimelineActivityCommonBase listActivity = TimelineUtil.getForegroundTimelineActivity();
		// タイムライン更新処理
		long foregroundBelongId = TimelineUtil.getForegroundTimeline();
		if (updateBelongId == foregroundBelongId) { // フォアグランドで更新情報があれば更新を行う
			// トースト表示を行う
			TimelineUtil.showTimelineToast(listActivity, TimelineService.getToastMessage(listActivity, updateTweetCount, updateBelongId));
			// 更新情報があるタイムラインがフォアグランドになっている場合はTLの更新を行う
			final ListView lv;
			BaseAdapter adapter = (BaseAdapter) listActivity.getListAdapter();
			if (adapter == null) {
				savePosition(context, updateBelongId, updateTweetCount);
				return;
			}
			int beforeCnt = adapter.getCount();
			// -1 when the list was empty, so every reloaded item counts as new in the loop below.
			long latestId = -1;
			if (adapter.getCount() != 0) {
				latestId = adapter.getItemId(0);
			}

			listActivity.updateTimeline();

			// 表示位置調整(更新ツイート分の数を加えて前と同じタイムライン位置に調整)
			int incCnt = 0;
			// Counts the rows whose id is above the old top id. For example, an old top id of 500
			// and reloaded ids 520, 510, 500 give incCnt 2.
			for (int i = 0; i < adapter.getCount(); i++) {
				if (adapter.getItemId(i) > latestId) {
					incCnt++;
				}
			}
			lv = listActivity.getListView();
			if (lv != null && lv.getChildAt(0) != null) {
				if (beforeCnt == 0) { // 表示されていたTLが空の場合はTOPから
					// Selects the first row after the update header if that tag is set, else row
					// 0. It is posted again with zero delay so the selection still holds after the
					// list lays out its new data.
					final int pos = (lv.getTag(R.string.tagkey_added_header_update) != null) ? 1 : 0;
					lv.setSelection(pos);
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() { /* 強制的にセット */
						@Override
						public void run() {
							lv.setSelection(pos);
						}
					}, 0);
				} else {
					int headerCnt = lv.getHeaderViewsCount();
					int firstVisiblePos = lv.getFirstVisiblePosition();
					// Headers shift the target too. With incCnt 2, one header and firstVisiblePos
					// 0, incCnt becomes 3, so the selection is row 3, kept at the old top row's
					// pixel offset.
					if (firstVisiblePos < headerCnt) {
						incCnt += headerCnt - firstVisiblePos;
					}
					int selectionPoint = firstVisiblePos + incCnt;
					lv.setSelectionFromTop(selectionPoint, lv.getChildAt(0).getTop());
				}

				// 画面に見えてる分を既読化する
				Handler handler = new Handler();
				// Marks the tweets on screen as read once two seconds have passed.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						listActivity.updateHeader.executeReadTweetInVisible();
					}
				}, 2000);
			}
		} else { // 違うTLの更新の場合は、更新フラグON
			// For a timeline that isn't on screen, its saved top index is pushed down by the
			// number of new rows.
			TimelineUtil.setUpdateTimelineFlag(context, updateBelongId, true);
			savePosition(context, updateBelongId, updateTweetCount);
		}

		// 各タイムライン更新件数通知
		if (listActivity != null) {
			long myId = TwitterHelper.getInstance().getId(context);
			TimelineUtil.updateAllTLUnreadTweetNum(listActivity, myId);
		}
	}

	/**
	 * タイムライン位置保存
	 * @param belongId タイムラインID
	 * @param newTweetCount 受信ツイート数
	 */
	@SuppressWarnings({ "static-access" })
	private void savePosition(Context context, int belongId, int newTweetCount) {
		// Keys are per account, such as uid_TopPositionHome. A stored 4 plus 3 new tweets becomes
		// 7. Only belongIds 1 and 2 store anything, so the message timeline keeps no position
		// here.
		SharedPreferences sp = context.getSharedPreferences("timeline", context.MODE_PRIVATE);
		SharedPreferences.Editor e = sp.edit();
		long uid = TwitterHelper.getInstance().getId(context);
		int current;
		switch (belongId) { // 各TLの表示位置を保存しておく
			case 1:
				current = sp.getInt(uid + "_" + "TopPositionHome", 0);
				e.putInt(uid + "_" + "TopPositionHome", current + newTweetCount);
				e.commit();
				break;
			case 2:
				current = sp.getInt(uid + "_" + "TopPositionMention", 0);
				e.putInt(uid + "_" + "TopPositionMention", current + newTweetCount);
				e.commit();
				break;
		}
	}

}
