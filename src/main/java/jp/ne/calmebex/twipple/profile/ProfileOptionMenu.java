/*
 * Builds the options menu shown on a user's profile and carries out whichever item is chosen.
 * createOptionsMenu fills the menu for another user and adds a block or unblock item based on the
 * given block state. createOptionMenuForLoginUser adds only the edit item. Both share the MENU_ID
 * constants with onOptionsItemSelected, which dispatches on the selected id. Reply and direct
 * message open the tweet composer, block and spam report ask for confirmation before starting an
 * AsyncTask, and filtering a user either syncs the mute online or stores it locally with an
 * offline record.
 */
package jp.ne.calmebex.twipple.profile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import jp.ne.calmebex.twipple.Dao;
import jp.ne.calmebex.twipple.R;
import jp.ne.calmebex.twipple.TitlebarCreatorSimple;
import jp.ne.calmebex.twipple.UserInfoManager;
import jp.ne.calmebex.twipple.common.OfflineDataBean;
import jp.ne.calmebex.twipple.common.SynchronizationUtil;
import jp.ne.calmebex.twipple.common.TwippleUtils;
import jp.ne.calmebex.twipple.setting.FilterBean;
import jp.ne.calmebex.twipple.timeline.TimelineActivityBase;
import jp.ne.calmebex.twipple.tweet.TweetPostActivity;
import jp.ne.calmebex.twipple.twitter.TwitterHelper;

public class ProfileOptionMenu {

	/**
	 * Item ids shared by both menu builders and onOptionsItemSelected, so each value must stay
	 * unique within this menu.
	 */
	public static final int MENU_ID_EDIT_PROFILE = 102;
	public static final int MENU_ID_DIRECT_MESSAGE = 103;
	public static final int MENU_ID_REPLY = 104;// 自分以外
	public static final int MENU_ID_BLOCK = 105;// 自分以外
	public static final int MENU_ID_BLOCK_CANCEL = 106;// 自分以外
	public static final int MENU_ID_FILTER_USER = 107;// 自分以外
	public static final int MENU_ID_SPAM = 108;// 自分以外



	/**
	 * Clears the menu first so that repeated calls don't stack duplicate items. Every item uses
	 * group 0 and order 0, so the items appear in the order they are added.
	 */
	public void createOptionsMenu(final Activity activity, Menu menu, ProfileActivity.BlockState block) {
		menu.clear();

		// Menu item 1
		(menu.add(0, MENU_ID_REPLY, 0, R.string.profile_menu_reply))
			.setIcon(R.drawable.ic_menu_reply);

		// Menu item 2
		(menu.add(0, MENU_ID_DIRECT_MESSAGE, 0, R.string.profile_menu_direct_message))
			.setIcon(R.drawable.ic_menu_dm);

		// Menu item 3 《スパムとして報告》
		(menu.add(0, MENU_ID_SPAM, 0, R.string.profile_menu_report_spam))
		.setIcon(R.drawable.ic_menu_block);



		// Menu item 4 & 5
		switch (block) {
		case BLOCK:
			(menu.add(0, MENU_ID_BLOCK_CANCEL, 0, R.string.profile_menu_block_cancel))
			.setIcon(R.drawable.ic_menu_block_cancel);
			break;
		case NONBLOCK:
			(menu.add(0, MENU_ID_BLOCK, 0, R.string.profile_menu_block))
			.setIcon(R.drawable.ic_menu_block);
			break;
		default:
			break;
		}

		// Menu item 6
		(menu.add(0, MENU_ID_FILTER_USER, 0, R.string.filter_profile_user))
		.setIcon(R.drawable.ic_menu_block);

	}


	/**
	 * Unlike createOptionsMenu, this does not clear the menu, so the edit item is appended to
	 * whatever the menu already holds.
	 */
	public void createOptionMenuForLoginUser(Menu menu) {
		// Menu item 1
		(menu.add(0, MENU_ID_EDIT_PROFILE, 0, R.string.profile_menu_edit_porofile))
			.setIcon(R.drawable.ic_menu_edit_twipple);
	}

	public void onOptionsItemSelected(
			final Activity activity, final TitlebarCreatorSimple titlebarCreator,
			MenuItem item, final String userScreenName) {

		switch (item.getItemId()) {
		case MENU_ID_EDIT_PROFILE:
			Intent intent = new Intent(activity, EditProfileActivity.class);
			// The editor receives the logged-in account's screen name, not the screen name of the
			// profile being viewed.
			intent.putExtra("ScreenName", TwitterHelper.getInstance().getScreenName(activity));
			((ProfileActivity)activity).startActivityForResult(intent, 112);
			break;
		case MENU_ID_DIRECT_MESSAGE:
			Intent intent2 = new Intent(activity, TweetPostActivity.class);
			intent2.putExtra("EXTRA_DIRECT_MESSAGE", userScreenName);
			activity.startActivity(intent2);
			break;
		case MENU_ID_REPLY:
			Intent intent3 = new Intent(activity, TweetPostActivity.class);
			intent3.putExtra("EXTRA_REPLY_TO_USER", userScreenName);
			activity.startActivity(intent3);
			break;
		case MENU_ID_BLOCK:
			final String msgStr = activity.getString(R.string.profile_menu_block_confirm);
			// The confirmation string is a format pattern whose placeholder is filled with the
			// screen name.
			String msg = String.format(msgStr, userScreenName);

			new AlertDialog.Builder(activity)
			.setTitle(R.string.profile_menu_block)
			.setMessage(msg)
			.setPositiveButton(R.string.option_button_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Log.d("BlockingUserListActivity", "SetBlockTask execute");
					// executeOnExecutor exists from API 11 on, and the thread pool lets this task
					// run alongside other AsyncTasks; older versions fall back to plain execute.
					if (Build.VERSION.SDK_INT >= 11) {
						new SetBlockTask(activity, titlebarCreator, ProfileActivity.BlockState.BLOCK, userScreenName).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					} else {
						new SetBlockTask(activity, titlebarCreator, ProfileActivity.BlockState.BLOCK, userScreenName).execute();
					}
				}
			})
			.setNegativeButton(R.string.option_button_cansel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

				}
			})
			.show();

			break;
		case MENU_ID_BLOCK_CANCEL:
			// Unblocking starts at once, with no confirmation dialog, unlike blocking.
			Log.d("BlockingUserListActivity", "SetBlockTask execute");
			if (Build.VERSION.SDK_INT >= 11) {
				new SetBlockTask(activity, titlebarCreator, ProfileActivity.BlockState.NONBLOCK, userScreenName).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				new SetBlockTask(activity, titlebarCreator, ProfileActivity.BlockState.NONBLOCK, userScreenName).execute();
			}
			break;
		case MENU_ID_FILTER_USER:
			// Builds a user-category filter keyed by the screen name; the boolean flags are passed
			// to FilterBean as given.
			FilterBean filterBean = new FilterBean(FilterBean.HideCategory.USER, userScreenName, true, false, true, true, true);
			// The filter is only saved from a ProfileActivity; from any other activity this item
			// does nothing.
			if (activity instanceof ProfileActivity) {
				// The id is looked up in the local database; if the user isn't stored there,
				// nothing is saved and the failure toast is shown.
				String userId = Dao.getInstance(activity).getUserIdFromScreenName(userScreenName);

				if (userId != null) {
					if (TwippleUtils.isNetworkConnected(activity)) {
						SynchronizationUtil.getInstance(activity).addMuteUsers(activity, userScreenName, userId, filterBean);
					} else {
						Toast.makeText(activity, R.string.failed_to_save_user_list, Toast.LENGTH_SHORT).show();
						filterBean.setHiddenUserId(Long.valueOf(userId));
						Dao.getInstance(activity).insertFilter(filterBean);
						OfflineDataBean offlineMutedUser = new OfflineDataBean(
								0,
								Long.valueOf(UserInfoManager.getInsrance().getCurrentUserInfo(activity).getId()),
								OfflineDataBean.OfflineDataType.OFFLINE_MUTE_USER,
								userScreenName,
								OfflineDataBean.OfflineAction.ADD,
								String.valueOf(userId));
						Dao.getInstance(activity).insertOrUpdateOfflineMutedUser(offlineMutedUser);
						// The cursor is refreshed only if the activity is also a
						// TimelineActivityBase.
						if (activity instanceof TimelineActivityBase) {
							((TimelineActivityBase)activity).updateCursor();
						}
					}
				} else {
					Toast.makeText(activity, R.string.failed_to_save_user_list, Toast.LENGTH_SHORT).show();
				}
			}
			break;
		case MENU_ID_SPAM :
			// Reporting spam asks for confirmation, then runs ReportSpamTask with the same
			// API-level executor choice as blocking.
			new AlertDialog.Builder(activity)
			.setTitle(R.string.profile_menu_report_spam)
			.setMessage(R.string.profile_menu_report_spam_confirm)
			.setPositiveButton(R.string.option_button_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Log.d("ProfileOptionMenu", "ReportSpamTask execute");
					if (Build.VERSION.SDK_INT >= 11) {
						new ReportSpamTask(activity, titlebarCreator, userScreenName).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					} else {
						new ReportSpamTask(activity, titlebarCreator, userScreenName).execute();
					}
				}
			})
			.setNegativeButton(R.string.option_button_cansel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			})
			.show();
			break;
		default:
			break;
		}
	}

}
