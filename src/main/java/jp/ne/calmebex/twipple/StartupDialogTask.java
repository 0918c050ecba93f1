/*
 * Fetches startup-dialog JSON in the background and then, on the UI thread, hands it to the
 * UpdateMessageUtils dialog method that matches the message type given at construction.
 * doInBackground reads the URL passed as the first execute argument through JSONReader, and
 * onPostExecute does nothing when that read returns null. When the UPDATE or a REWARD variant
 * reports that it showed no dialog, showStartupDialog is called on the activity, which is then
 * cast to TimelineHomeActivity.
 */
package jp.ne.calmebex.twipple;

import android.app.Activity;
import android.os.AsyncTask;

import jp.ne.calmebex.twipple.common.MyLog;
import jp.ne.calmebex.twipple.timeline.tab.TimelineHomeActivity;

/**
 * 起動時ダイアログ用データの取得およびダイアログ表示
 */
public class StartupDialogTask extends
		AsyncTask<String, Void, String> {

	private Activity activity;
	private UpdateMessageUtils.UPDATE_MESSAGE_TYPE type;

	/**
	 * コンストラクタ
	 */
	public StartupDialogTask(Activity activity, UpdateMessageUtils.UPDATE_MESSAGE_TYPE type) {
		this.activity = activity;
		this.type = type;
	}

	/**
	 * APIアクセス処理
	 */
	@Override
	protected String doInBackground(String... url) {

		// Only url[0] is used, and it must be present: calling execute with no arguments throws
		// here.
		MyLog.d("Twipple", getClass().getSimpleName() + " start. type:" + type.toString() + " url:" + url[0]);

		JSONReader json = new JSONReader();
		String jsonStr = json.read(activity, url[0]);

		return jsonStr;
	}

	/**
	 * 各ダイアログへ値を反映
	 */
	@Override
	protected void onPostExecute(String result) {
		if (result != null) {

			try {
				// Starts as true, so WELCOME, VERSIONUP and any unmatched type never trigger the
				// fallback below.
				boolean isShow = true;

				switch (type) {
				case WELCOME:
					UpdateMessageUtils.showWelcomeDialog(activity, result);
					break;
				case UPDATE:
					isShow = UpdateMessageUtils.showInfoDialog(activity, result);
					break;
				case VERSIONUP:
					UpdateMessageUtils.showUpdateMessageDialog(activity, result);
					break;
				case REWARD:
					isShow = UpdateMessageUtils.showRewardDialog(activity, result);
					break;
				case REWARD_AD_BLOCK:
					isShow = UpdateMessageUtils.showRewardDialogAdBlock(activity, result);
					break;

				default:
					break;

				}

				// If the activity is not a TimelineHomeActivity, the cast throws and the catch
				// below just prints the stack trace.
				if (!isShow) {
					((TimelineHomeActivity) activity).showStartupDialog();
				}

			} catch (Exception e) {
				e.printStackTrace();

			}
		}
	}

}
