/*
 * Shows users matching a query passed in the launching intent, using the paged user list of its
 * superclass. Both loading methods re-read the query from the intent, search for a page, hand the
 * result to the superclass as either the initial or an appended item message and queue the users.
 * A TwitterException posts a search error message instead.
 */
package jp.ne.calmebex.twipple.search;

import android.content.Intent;
import android.os.Bundle;

import java.util.List;

import jp.ne.calmebex.twipple.R;
import jp.ne.calmebex.twipple.ResponseUserListActivity;
import jp.ne.calmebex.twipple.twitter.TwitterHelper;

import twitter4j.TwitterException;
import twitter4j.User;

public class SearchUserActivity extends ResponseUserListActivity {
	
	public static final String EXTRA_KEY_USER_QUERY = "EXTRA_KEY_USER_QUERY";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		// The intent must carry extras; getExtras returns null when there are none, and this call
		// would then throw.
		query = intent.getExtras().getString(EXTRA_KEY_USER_QUERY);
		titlebarCreator.setTitleText(query);
		footer = getLayoutInflater().inflate(R.layout.tweet_footer, null);
		getListView().addFooterView(footer,null,true);
	}

	@Override
	protected void onStart() {
		setTitle(query);
		super.onStart();
	}

	@Override
	protected void getUsers() {
		Intent intent = this.getIntent();
		query = intent.getExtras().getString(EXTRA_KEY_USER_QUERY);
		try {
			// Uses the page field from the superclass, so the first load requests whatever page
			// that field holds.
			List<User> res = TwitterHelper.getInstance().searchUser(this, query, page);
			sendMessageInitItem(res);
			addUserQueue(res);
		} catch (TwitterException e) {
			e.printStackTrace();
			sendMessageError(R.string.search_error);
		}
	}

	@Override
	protected void getUsers(int page) {
		Intent intent = this.getIntent();
		query = intent.getExtras().getString(EXTRA_KEY_USER_QUERY);
		try {
			// Here page is the parameter, which shadows the inherited field.
			List<User> res = TwitterHelper.getInstance().searchUser(this, query, page);
			sendMessageAddItem(res);
			addUserQueue(res);
		} catch (TwitterException e) {
			e.printStackTrace();
			sendMessageError(R.string.search_error);
		}
	}


	@Override
	public String getMedietionID() {
		return null;
	}

}
