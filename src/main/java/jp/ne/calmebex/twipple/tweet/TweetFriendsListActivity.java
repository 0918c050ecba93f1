/*
 * Reuses the friends list to pick a user from the logged-in account's follows. onCreate writes the
 * account's screen name into the intent before the base class reads it. A tap then either returns
 * "@name" as the result or opens a DM to that user, and in both cases the screen ends.
 */
package jp.ne.calmebex.twipple.tweet;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import jp.ne.calmebex.twipple.UserListAdapter;
import jp.ne.calmebex.twipple.common.TwippleUtils;
import jp.ne.calmebex.twipple.profile.FriendsListActivity;
import jp.ne.calmebex.twipple.twitter.TwitterHelper;

import twitter4j.User;

/**
 * ログインユーザーのフォロー一覧からユーザーを選ぶ画面。
 * "EXTRA_USER_TYPE"が1なら"@screen_name"をEXTRA_SELECTED_IDで返し、2なら選んだユーザー宛のDM投稿画面を開く。
 */
public class TweetFriendsListActivity extends FriendsListActivity {

	public static final String EXTRA_USER_TYPE = "EXTRA_USER_TYPE";
	public static final int USER_TYPE_MENTION = 1;
	public static final int USER_TYPE_DIRECT_MESSAGE = 2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// FriendsListActivity reads the listed account from this extra.
		getIntent().putExtra("EXTRA_SELECTED_SCREEN_NAME",
				TwitterHelper.getInstance().getScreenName(getApplicationContext()));
		// The extra must be written before this call, or the base class would read no account.
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onUserClick(ListView l, View v, int position, long id) {
		UserListAdapter adapter = (UserListAdapter) getListAdapter();
		// ListView positions count header rows, so they are subtracted. For example, with one
		// header, position 1 is adapter item 0.
		User user = adapter.getItem(position - l.getHeaderViewsCount());
		// A missing type falls back to mention, so only an explicit 2 opens the DM screen.
		if (getIntent().getIntExtra(EXTRA_USER_TYPE, USER_TYPE_MENTION) == USER_TYPE_DIRECT_MESSAGE) {
			TwippleUtils.writeDm(this, user.getScreenName());
		} else {
			Intent data = new Intent();
			data.putExtra(EXTRA_SELECTED_ID, "@" + user.getScreenName());
			setResult(RESULT_OK, data);
		}
		finish();
	}
}
