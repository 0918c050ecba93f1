/*
 * Loads all follower ids of the logged-in account, then pages through the list of accounts
 * screenName follows. It keeps two lists in MyApplication: everyone followed, and those who do not
 * follow back. followerIds must be filled before any one-way filtering, since getOnewayUsers and
 * the row marker both read it. Later pages arrive as messages and are appended to both shared
 * lists on the UI thread. The edit screen returns ids that UnfollowAllTask unfollows; the task
 * then removes them from both lists and rebuilds the view.
 */
package jp.ne.calmebex.twipple.profile;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

import jp.ne.calmebex.twipple.ColorBaseUtil;
import jp.ne.calmebex.twipple.Dao;
import jp.ne.calmebex.twipple.MyApplication;
import jp.ne.calmebex.twipple.PageableUserListActivity;
import jp.ne.calmebex.twipple.R;
import jp.ne.calmebex.twipple.TitlebarCreatorSimple;
import jp.ne.calmebex.twipple.UserListAdapter;
import jp.ne.calmebex.twipple.common.MyLog;
import jp.ne.calmebex.twipple.twitter.TwitterHelper;

import twitter4j.IDs;
import twitter4j.PagableResponseList;
import twitter4j.TwitterException;
import twitter4j.User;

/**
 * 自分のフォローリスト。全員表示と片思い(フォローを返していない相手)表示を切り替える。
 * 
 * 両リストはMyApplicationに保持し、編集画面(Pro_EditFriendsListActivity)と共有する。
 */
public class Pro_FriendsListActivity extends PageableUserListActivity {
	/**
	 * Request code for the edit screen; a RESULT_OK result carries the ids to unfollow.
	 */
	protected static final int REQ_UNFOLLOW_ALL = 8002;

	/**
	 * Read from the intent in getUsers() and reused by getUsers(long) for later pages.
	 */
	protected String screenName;
	/**
	 * Assigned only in getUsers(); userListHandleMessage and changeUserListAdapter dereference it,
	 * so they rely on getUsers() having run first.
	 */
	private MyApplication myApp;
	/**
	 * Replaced as a whole once all follower pages have loaded, so readers never see a half-filled
	 * set. While it is empty, every user counts as one-way.
	 */
	private Set<Long> followerIds = new HashSet<Long>();
	/**
	 * Decides which shared list the adapter shows and which list the edit screen is told to edit.
	 */
	private UserListType currentType = UserListType.LIST;

	/**
	 * リストの表示タイプ。*_EDITは編集画面が使う。
	 */
	enum UserListType {
		LIST, ONE_WAY, LIST_EDIT, ONE_WAY_EDIT
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		titlebarCreator = new TitlebarCreatorSimple(this, R.layout.title_bar_friends);
		titlebarCreator.setTitleText(getString(R.string.show_friends_title));

		// Sets the buttons for the initial LIST state: the list button disabled and the one-way
		// button enabled.
		setButtonEnable();

		findViewById(R.id.FriendsListButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				currentType = UserListType.LIST;
				changeUserListAdapter();
			}
		});

		findViewById(R.id.FriendsOneWayButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				currentType = UserListType.ONE_WAY;
				changeUserListAdapter();
			}
		});
	}

	/**
	 * 最初のページを取得する。フォロワーIDを先に取得し、片思いリストを作る。
	 */
	@Override
	protected void getUsers() {
		MyLog.d("Twipple", "Pro_FriendsListActivity.getUsers");
		myApp = (MyApplication) getApplication();
		screenName = getIntent().getStringExtra(EXTRA_SELECTED_SCREEN_NAME);
		try {
			Set<Long> ids = new HashSet<Long>();
			// -1 requests the first page of ids; each response supplies the next cursor until
			// hasNext is false.
			long cursor = -1L;
			IDs followers;
			// A do-while, so the first page is requested before any cursor has come back.
			do {
				followers = TwitterHelper.getInstance().getTwitter(this).getFollowersIDs(cursor);
				for (long id : followers.getIDs()) {
					ids.add(id);
				}
				cursor = followers.getNextCursor();
			} while (followers.hasNext());
			followerIds = ids;

			// Fetched only after followerIds is complete, so the one-way filter two lines below
			// checks against the full set.
			pageableUsers = TwitterHelper.getInstance().getTwitter(this).getFriendsList(screenName, -1L);
			// The first page object itself becomes the shared full list; userListHandleMessage
			// later adds further pages to it with addAll.
			myApp.setShowUserList(pageableUsers);
			myApp.setShowOnewayUserList(getOnewayUsers(pageableUsers));
			sendMessageInitItem(pageableUsers);
			addUserQueue(pageableUsers);
		} catch (TwitterException e) {
			MyLog.e("Twipple", "Failed to get friends.");
			sendMessageError(R.string.list_menu_get_following_fail);
		}
	}

	/**
	 * 次のページを取得する。リストへの追加はUIスレッドのuserListHandleMessageで行う。
	 */
	@Override
	protected void getUsers(long cursor) {
		MyLog.d("Twipple", "Pro_FriendsListActivity.getUsers cursor=" + cursor);
		try {
			PagableResponseList<User> users = TwitterHelper.getInstance().getTwitter(this).getFriendsList(screenName, cursor);
			// Kept so the footer can be rebuilt from the latest page when the adapter is swapped.
			pageableUsers = users;
			// Only posts the page; the shared lists are updated when the message is handled on the
			// UI thread.
			sendMessageAddItem(users);
			addUserQueue(users);
		} catch (TwitterException e) {
			sendMessageError(R.string.list_menu_get_following_fail);
		}
	}

	@Override
	protected void userListHandleMessage(Message msg) {
		// Only add-item messages that carry a page update the shared lists; every message still
		// goes on to super below.
		if (msg.arg1 == MSG_ADDITEM && msg.obj instanceof PagableResponseList<?>) {
			@SuppressWarnings("unchecked")
			List<User> users = (List<User>) msg.obj;
			// Example: a page of 20 users with 5 non-followers adds 20 to the full list and 5 to
			// the one-way list.
			myApp.getShowUserList().addAll(users);
			myApp.getShowOnewayUserList().addAll(getOnewayUsers(users));
			((UserListAdapter) getListAdapter()).notifyDataSetChanged();
		}
		super.userListHandleMessage(msg);
	}

	/**
	 * フォローを返していないユーザを抜き出す
	 */
	private List<User> getOnewayUsers(List<User> users) {
		List<User> onewayList = new ArrayList<User>();
		for (User current : users) {
			// getId() returns a long that is boxed to Long, so contains matches the ids stored in
			// the set.
			if (!followerIds.contains(current.getId()))
				onewayList.add(current);
		}
		return onewayList;
	}

	@Override
	protected List<User> getInsertUsers(List<User> users) {
		// While the one-way view is shown, incoming users are filtered the same way before
		// insertion.
		if (currentType == UserListType.ONE_WAY) {
			return getOnewayUsers(users);
		}
		return users;
	}

	protected void changeUserListAdapter() {
		// Uses the shared list object itself, not a copy, so the adapter and MyApplication see the
		// same data.
		List<User> users = currentType == UserListType.ONE_WAY
				? myApp.getShowOnewayUserList() : myApp.getShowUserList();
		setButtonEnable();
		setUserListAdapter(users);
		// Re-runs onPrepareOptionsMenu so the edit item appears or disappears with the new list's
		// row count.
		invalidateOptionsMenu();
	}

	@Override
	protected void setUserListAdapter(List<User> users) {
		// 表示を切り替えるたびにレイアウトを作り直すので、フッターと配色もここで付け直す
		setContentView(R.layout.user_list);
		// フッターは前のリストビューに付いたままなので、新しいリストビュー用に作り直す
		if (footer != null) {
			// Rebuilt only when a footer already exists; the new one reflects the paging state of
			// the last page loaded.
			footer = getLayoutInflater().inflate(R.layout.tweet_footer, null);
			if (pageableUsers != null) {
				updateFooter(pageableUsers);
			}
		}
		// Inflates follower_user_list_row itself when there is no recycled row, then lets
		// UserListAdapter bind it before the marker is set.
		setListAdapter(new UserListAdapter(this, R.layout.follower_user_list_row, users) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = layoutInflater.inflate(R.layout.follower_user_list_row, null);
				}
				View view = super.getView(position, convertView, parent);
				// フォローを返していないユーザに印を付ける
				view.findViewById(R.id.OmowareImage).setVisibility(
						followerIds.contains(getItem(position).getId()) ? View.GONE : View.VISIBLE);
				return view;
			}
		});
		// Colors the root of the layout just set, because setContentView replaced the views
		// colored before.
		ColorBaseUtil.setColor(this, ((ViewGroup) this.findViewById(android.R.id.content)).getChildAt(0));
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Rebuilt on each call; the edit item (id 450) is offered only when the adapter has rows.
		menu.clear();
		if (this.getListAdapter() != null && this.getListAdapter().getCount() > 0) {
			menu.add(Menu.NONE, 450, Menu.NONE, R.string.edit).setIcon(R.drawable.ic_menu_edit_twipple);
			return true;
		}
		// Returning false shows no menu while the list is empty or no adapter is set yet.
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == 450) {
			Intent i = new Intent(this, Pro_EditFriendsListActivity.class);
			// trueは全員のリスト、falseは片思いリストの編集
			i.putExtra(Pro_EditFriendsListActivity.EXTRA_SELECTED_USER_LIST_TYPE, currentType == UserListType.LIST);
			// The first visible position and the top offset of the first child let the edit screen
			// open at the same scroll spot; with no child views the offset is 0.
			i.putExtra(Pro_EditFriendsListActivity.EXTRA_LIST_VIEW_VIEW_POSITION, getListView().getFirstVisiblePosition());
			View first = getListView().getChildAt(0);
			i.putExtra(Pro_EditFriendsListActivity.EXTRA_LIST_VIEW_ITEM_POSITION, first == null ? 0 : first.getTop());
			startActivityForResult(i, REQ_UNFOLLOW_ALL);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQ_UNFOLLOW_ALL && resultCode == RESULT_OK) {
			long[] unfollowUserIds = data.getLongArrayExtra(Pro_EditFriendsListActivity.EXTRA_UNFOLLOW_USER_LIST);
			// The thread pool executor lets the task start without waiting behind other AsyncTasks
			// on the default serial executor.
			new UnfollowAllTask(unfollowUserIds).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	private void setButtonEnable() {
		boolean isList = currentType == UserListType.LIST;
		findViewById(R.id.FriendsListButton).setEnabled(!isList);
		findViewById(R.id.FriendsOneWayButton).setEnabled(isList);
	}

	/**
	 * 選ばれたユーザを順にフォロー解除し、成功したユーザを両リストから外す。
	 */
	class UnfollowAllTask extends AsyncTask<Void, Void, Void> {
		private long[] unfollowUserIds;
		private List<Long> successUserList = new ArrayList<Long>();
		private int failureCount = 0;

		public UnfollowAllTask(long[] unfollowUserIds) {
			this.unfollowUserIds = unfollowUserIds;
			// Runs on the thread that creates the task, which is the UI thread in
			// onActivityResult, so showing the progress indicator here is allowed.
			titlebarCreator.setProgressDialogVisible(View.VISIBLE);
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Account id used to delete each unfollowed user from the local friends table.
			long accountId = TwitterHelper.getInstance().getId(getApplicationContext());
			for (long currentId : unfollowUserIds) {
				try {
					// Each id is tried on its own; a failure is counted and the loop moves on to
					// the next id.
					TwitterHelper.getInstance().getTwitter(getApplicationContext()).destroyFriendship(currentId);
					// The local row is deleted, and the id recorded as a success, only after the
					// server call succeeds.
					Dao.getInstance(getApplicationContext()).deleteFriendsId(accountId, currentId);
					successUserList.add(currentId);
				} catch (TwitterException e) {
					MyLog.e("Twipple", "Failed to unfollow " + currentId);
					failureCount++;
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void param) {
			titlebarCreator.setProgressDialogVisible(View.GONE);
			// Example: with 3 chosen ids and one failure, the message reports 2 succeeded and 1
			// failed.
			Toast.makeText(getApplicationContext(),
					getString(R.string.unfollow_all_finish_message,
							String.valueOf(successUserList.size()), String.valueOf(failureCount)),
					Toast.LENGTH_LONG).show();
			// Successes are removed from both shared lists before the adapter is rebuilt from
			// them.
			removeUsers(myApp.getShowUserList());
			removeUsers(myApp.getShowOnewayUserList());
			changeUserListAdapter();
		}

		private void removeUsers(List<User> users) {
			// Removing through the iterator lets the list shrink during the walk without a
			// ConcurrentModificationException.
			ListIterator<User> it = users.listIterator();
			while (it.hasNext()) {
				if (successUserList.contains(it.next().getId()))
					it.remove();
			}
		}
	}
}
