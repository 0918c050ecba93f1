/*
 * Blocks or unblocks a user on a background thread, then reports the outcome and refreshes the
 * screen that started it. The constructor shows the title-bar progress indicator. doInBackground
 * calls createBlock or destroyBlock depending on the block state and returns true unless a
 * TwitterException is thrown. onPostExecute shows a toast for that state and result and hides the
 * indicator. It then either reloads the profile's follow and block state on a new thread or, after
 * a success, removes the user from the blocking list.
 */
package jp.ne.calmebex.twipple.profile;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Toast;

import jp.ne.calmebex.twipple.R;
import jp.ne.calmebex.twipple.TitlebarCreatorSimple;
import jp.ne.calmebex.twipple.common.MyLog;
import jp.ne.calmebex.twipple.twitter.TwitterHelper;

import twitter4j.TwitterException;

class SetBlockTask extends AsyncTask<Void, Void, Boolean> {

	private Activity activity;
	private ProfileActivity.BlockState block;
	private String userScreenName;
	private TitlebarCreatorSimple titlebarCreator;

	public SetBlockTask(Activity activity, TitlebarCreatorSimple titlebarCreator, ProfileActivity.BlockState block, String userScreenName) {
		this.block = block;
		this.userScreenName = userScreenName;
		this.activity = activity;
		this.titlebarCreator = titlebarCreator;
		titlebarCreator.setProgressDialogVisible(View.VISIBLE);
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		boolean isSuccess = false;
		try {
			if (block.equals(ProfileActivity.BlockState.BLOCK))
				TwitterHelper.getInstance().getTwitter(activity).createBlock(userScreenName);
			else if (block.equals(ProfileActivity.BlockState.NONBLOCK)) {
				TwitterHelper.getInstance().getTwitter(activity).destroyBlock(userScreenName);
			}

			// A state other than BLOCK or NONBLOCK makes no call but still returns true.
			isSuccess = true;
		} catch (TwitterException e) {
			MyLog.e("Twipple", e.getMessage());
		}

		return isSuccess;
	}

	@Override
	protected void onPostExecute(Boolean isSuccess) {
		Context context = activity.getApplicationContext();
		switch (block) {
		case BLOCK:
			if (isSuccess) {
				Toast.makeText(context, R.string.profile_create_block_success, Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(context, R.string.profile_create_block_failure, Toast.LENGTH_LONG).show();
			}
			break;
		case NONBLOCK:
			if (isSuccess) {
				Toast.makeText(context, R.string.profile_destroy_block_success, Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(context, R.string.profile_destroy_block_failure, Toast.LENGTH_LONG).show();
			}
			break;
		default:
			break;
		}
		titlebarCreator.setProgressDialogVisible(View.GONE);

		// The profile refresh runs whatever the result was; in the blocking list, the user is
		// removed only after a success.
		if (activity instanceof ProfileActivity) {
			// setFollowAndBlockState can throw TwitterException, so it runs on a separate thread
			// off the UI thread, and any failure is passed to the fragment's
			// sendMessageExceptionOccered.
			new Thread() {
				public void run() {
					try {
						((ProfileActivity)activity).getContentFragment().setFollowAndBlockState();

						// Only an unblock sets RESULT_OK, which the activity that launched this
						// profile receives when it finishes.
						if (block == ProfileActivity.BlockState.NONBLOCK) {
							activity.setResult(Activity.RESULT_OK);
						}
					} catch (TwitterException e) {
						((ProfileActivity)activity).getContentFragment().sendMessageExceptionOccered(e);
					}
				}
			}.start();
		} else if (activity instanceof BlockingUserListActivity) {
			// ブロック中ユーザの場合
			if (isSuccess) {
				((BlockingUserListActivity) activity).deleteUser(userScreenName);
			}

		}

	}
}
