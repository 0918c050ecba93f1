/*
 * Reuses the friends list as a picker. Tapping a user returns that user's screen name under
 * FilterDetailActivity.EXTRA_SELECTED_USER with RESULT_OK and closes the screen.
 */
package jp.ne.calmebex.twipple.setting;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import jp.ne.calmebex.twipple.UserListAdapter;
import jp.ne.calmebex.twipple.profile.FriendsListActivity;

import twitter4j.User;

public class FilterUserSelectActivity extends FriendsListActivity {
	@Override
	protected void onUserClick(ListView l, View v, int position, long id) {
		UserListAdapter adapter = (UserListAdapter)getListAdapter();
		User user = adapter.getItem(position);
		Intent i = new Intent();
		i.putExtra(FilterDetailActivity.EXTRA_SELECTED_USER, user.getScreenName());
		setResult(RESULT_OK, i);
		finish();
	}
}
