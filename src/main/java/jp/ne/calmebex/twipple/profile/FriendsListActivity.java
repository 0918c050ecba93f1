/*
 * Lists the accounts followed by the user named in the EXTRA_SELECTED_SCREEN_NAME intent extra,
 * using PageableUserListActivity for paging and display. getUsers() stores that name and fetches
 * the first page; getUsers(long) fetches later pages for the stored name, so it depends on
 * getUsers() having run first. Both queue the fetched users and report a TwitterException through
 * sendMessageError. A row tap opens ProfileActivity for the tapped user.
 */
package jp.ne.calmebex.twipple.profile;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import java.util.List;

import jp.ne.calmebex.twipple.PageableUserListActivity;
import jp.ne.calmebex.twipple.R;
import jp.ne.calmebex.twipple.UserBean;
import jp.ne.calmebex.twipple.UserListAdapter;
import jp.ne.calmebex.twipple.common.MyLog;
import jp.ne.calmebex.twipple.twitter.TwitterHelper;

import twitter4j.TwitterException;
import twitter4j.User;

public class FriendsListActivity extends PageableUserListActivity {

	// ScreenName //
	protected String screenName;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		titlebarCreator.setTitleText(getString(R.string.show_friends_title));
	}

	@Override
	protected void getUsers() {
		MyLog.d("Twipple", "FriendsListActivity.getUsers ScreenName=" + screenName);
		Intent intent = getIntent();
		screenName = intent.getStringExtra("EXTRA_SELECTED_SCREEN_NAME");

		try {
			// Cursor -1 asks Twitter for the first page of the friends list.
			pageableUsers = TwitterHelper.getInstance().getTwitter(this)
					.getFriendsList(screenName, -1);
			MyLog.d("Twipple", "FriendsListActivity.getUsers FriendsStatus="
					+ pageableUsers.size());
			sendMessageInitItem(pageableUsers);
			addUserQueue(pageableUsers);
		} catch (TwitterException e) {
			sendMessageError(R.string.list_menu_get_following_fail);
			e.printStackTrace();
		}
	}

	@Override
	protected void getUsers(long cursor) {
		MyLog.d("Twipple", "FriendsListActivity.getUsers cursor=" + cursor);
		try {
			// The request uses the inherited currentCursor; the cursor argument is only logged.
			pageableUsers = TwitterHelper.getInstance().getTwitter(this)
					.getFriendsList(screenName, currentCursor);
			MyLog.d("Twipple",
					"FriendsActivity.getUsers FriendsStatus=" + pageableUsers.size());
			sendMessageAddItem(pageableUsers);
			addUserQueue(pageableUsers);
		} catch (TwitterException e) {
			sendMessageError(R.string.list_menu_get_following_fail);
			e.printStackTrace();
		}
	}

	// 継承用メソッド //
	@Override
	protected List<User> getInsertUsers(List<User> users) {
		// Returns the page unchanged, so no friends are filtered out.
		return users;
	}

	// 行クリック時にプロフィールを表示する
	@Override
	protected void onUserClick(ListView l, View v, int position, long id) {
		UserListAdapter adapter = (UserListAdapter) getListAdapter();
		// Header rows count in position, so they are subtracted: with one header, tapping position
		// 1 gives item 0.
		User user = adapter.getItem(position - l.getHeaderViewsCount());

		Intent i = new Intent(this, ProfileActivity.class);
		i.putExtra("UserBean", new UserBean(user));

		// ログインユーザーのFriendsListから呼んだ場合のみ結果を受け取る
		String selectUserName = getIntent().getStringExtra(
				"EXTRA_SELECTED_SCREEN_NAME");
		String loginUserName = TwitterHelper.getInstance().getScreenName(getApplicationContext());
		// Screen names are compared ignoring case; only when the list belongs to the logged-in
		// user is request code 110 used, so this activity gets a result back.
		if (selectUserName.equalsIgnoreCase(loginUserName)) {
			startActivityForResult(i, 110);
		} else {
			startActivity(i);
		}
	}

	/**
	 * 言語によって広告のキーを切り替える
	 */
	@Override
	public String getMedietionID() {
		String mediaKey;
		// A Japanese locale selects the jp ad key; any other language selects the en key.
		if (getResources().getConfiguration().locale.getLanguage().equals("ja")) {
			mediaKey = getString(R.string.adwhirl_frame1_jp_key);
		} else {
			mediaKey = getString(R.string.adwhirl_frame1_en_key);
		}
		return mediaKey;
	}
}
