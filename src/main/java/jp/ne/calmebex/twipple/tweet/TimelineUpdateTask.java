/*
 * Runs after a successful post to fetch fresh timeline data in the background and then close out
 * the post screen. doInBackground picks the home timeline for tweets, or the sent messages and
 * optionally the received ones for DMs. onPostExecute runs on the UI thread afterwards, whether or
 * not fetching succeeded. It closes the progress dialog, releases the orientation lock and
 * finishes the activity only when asked.
 */
package jp.ne.calmebex.twipple.tweet;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import jp.ne.calmebex.twipple.common.MyLog;
import jp.ne.calmebex.twipple.timeline.TimelineService;
import jp.ne.calmebex.twipple.twitter.TwitterHelper;

import twitter4j.TwitterException;

/**
 * 投稿成功後にタイムラインを更新し、投稿画面を閉じるタスク。
 * ツイートならホーム、DMなら送信済みメッセージ(receivedMessagesがtrueなら受信も)を取得する。
 * 取得の成否にかかわらず、終了時に進捗ダイアログを閉じて画面の向きの固定を解除する。
 */
public class TimelineUpdateTask extends AsyncTask<Void, Void, Void> {

	public enum UpdateType {
		TWEET,
		DM
	}

	private final TweetPostActivity activity;
	private final Context context;
	private final ProgressDialog progressDialog;
	private final boolean receivedMessages;
	private final UpdateType updateType;
	private final boolean finishActivity;

	public TimelineUpdateTask(TweetPostActivity activity, ProgressDialog progressDialog, boolean receivedMessages,
			UpdateType updateType, boolean finishActivity) {
		this.activity = activity;
		// Fetching uses the application context rather than the activity.
		this.context = activity.getApplicationContext();
		this.progressDialog = progressDialog;
		this.receivedMessages = receivedMessages;
		this.updateType = updateType;
		this.finishActivity = finishActivity;
	}

	@Override
	protected Void doInBackground(Void... params) {
		long accountId = TwitterHelper.getInstance().getId(context);
		try {
			if (updateType == UpdateType.DM) {
				TimelineService.getTweetsSentMessageTimeline(context, accountId);
				if (receivedMessages) {
					TimelineService.getTweetsReceiveMessageTimeline(context, accountId);
				}
			} else {
				TimelineService.getTweetsHomeTimeline(context, accountId);
			}
		} catch (TwitterException e) {
			MyLog.e("Twipple", "TimelineUpdateTask:" + e.getMessage());
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		// The orientation lock is always released, even when finishActivity is false and the post
		// screen stays open.
		activity.cancelLockDisplayOrientation();
		if (finishActivity) {
			activity.finish();
		}
	}
}
