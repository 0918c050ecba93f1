/*
 * Reports a user as spam on a background thread and shows the outcome in a toast. The constructor
 * shows the title-bar progress indicator. doInBackground calls reportSpam through the shared
 * Twitter instance and returns true only if no TwitterException is thrown. onPostExecute then
 * hides the indicator and shows the success message, formatted with the screen name, or the
 * failure message.
 */
package jp.ne.calmebex.twipple.profile;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Toast;

import jp.ne.calmebex.twipple.R;
import jp.ne.calmebex.twipple.TitlebarCreatorSimple;
import jp.ne.calmebex.twipple.twitter.TwitterHelper;

import twitter4j.TwitterException;

class ReportSpamTask extends AsyncTask<Void, Void, Boolean> {

	private Activity activity;
	private TitlebarCreatorSimple titlebarCreator;
	private String userScreenName;

	public ReportSpamTask(Activity activity, TitlebarCreatorSimple titlebarCreator, String userName) {
		this.activity = activity;
		this.titlebarCreator = titlebarCreator;
		this.userScreenName = userName;
		// Progress is shown at construction, so the task should be created on the UI thread just
		// before it is executed.
		titlebarCreator.setProgressDialogVisible(View.VISIBLE);
	}


	@Override
	protected Boolean doInBackground(Void... params) {
		boolean result = false;
		try {
			TwitterHelper.getInstance().getTwitter(activity).reportSpam(userScreenName);
			result = true;
		} catch (TwitterException e) {
			e.printStackTrace();
		}

		return result;
	}

	@Override
	protected void onPostExecute(Boolean isSuccess) {
		// プログレスダイアログの消去
		titlebarCreator.setProgressDialogVisible(View.GONE);

		if (isSuccess) {
			//成功
			Toast.makeText(activity, String.format(activity.getString(R.string.profile_report_spam_success), userScreenName), Toast.LENGTH_LONG).show();
		} else {
			//失敗
			Toast.makeText(activity, R.string.profile_report_spam_failure, Toast.LENGTH_LONG).show();
		}
	}
}
