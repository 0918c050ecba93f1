/*
 * Shows the followers of the screen name passed in the launching intent, page by page, and lets
 * the user switch between all followers and only those the account does not follow back. onCreate
 * starts a thread that pages the account's friend IDs into friendIds. getUsers spins until that
 * thread finishes, then splits each follower page into a full list and a one-way list, both kept
 * in MyApplication. The edit menu opens Pro_EditFollowerListActivity. Its result starts
 * FollowAllTask, which follows the chosen IDs and removes the successful ones from the one-way
 * list.
 */
package jp.ne.calmebex.twipple.profile;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import jp.ne.calmebex.twipple.ColorBaseUtil;
import jp.ne.calmebex.twipple.MyApplication;
import jp.ne.calmebex.twipple.PageableUserListActivity;
import jp.ne.calmebex.twipple.R;
import jp.ne.calmebex.twipple.TitlebarCreatorSimple;
import jp.ne.calmebex.twipple.common.MyLog;
import jp.ne.calmebex.twipple.twitter.TwitterHelper;

import twitter4j.IDs;
import twitter4j.TwitterException;
import twitter4j.User;

public class Pro_FollowerListActivity extends PageableUserListActivity{
	/**
	 * Request code that onActivityResult checks to recognise the edit screen's result.
	 */
	protected static final int REQ_FOLLOW_ALL = 8001;
	
	protected String screenName;
	private MyApplication myApp;
	/**
	 * IDs the signed-in account follows. The loader thread fills this list; the one-way filters
	 * and the adapter's row marker read it. Each check is a linear contains on the list.
	 */
	private List<Long> friendIds = new ArrayList<Long>();
	private UserListType currentType = UserListType.LIST;
	
	private List<Integer> selectedUserList = new ArrayList<Integer>();
	
	/**
	 * Written by the loader thread and polled by getUsers on another thread; volatile makes those
	 * writes visible to the polling loop.
	 */
	private volatile boolean finishedLoadingFriendsList = false;
	private volatile boolean failedLoadingFriendsList = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Friend IDs load on their own thread so the paged API calls do not block onCreate.
		new Thread(){
			@Override
			public void run(){
				finishedLoadingFriendsList = false;
				getFriendUserIDs();
				// Reached even when the load fails, because getFriendUserIDs() catches the
				// exception and sets the failure flag, which getUsers() checks after the wait.
				finishedLoadingFriendsList = true;
			}
		}.start();
		titlebarCreator = new TitlebarCreatorSimple(this, R.layout.title_bar_follower);		
		titlebarCreator.setTitleText(getString(R.string.show_follower_title));
		
		// Disables the button for the list now shown (all followers at start) so it cannot be
		// chosen again.
		setButtonEnable();

		findViewById(R.id.FollowerListButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				currentType = UserListType.LIST;
				changeUserListAdapter();
			}
		});

		findViewById(R.id.FollowerOneWayButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				currentType = UserListType.ONE_WAY;
				changeUserListAdapter();
			}
		});
	}

	@Override
	protected void getUsers(){
		MyLog.d("Twipple","FollowerListActivity.getUsers");
		myApp = (MyApplication)getApplication();
		// Both stored lists are cleared first, so a reload starts from an empty first page instead
		// of adding to old results.
		myApp.clearShowUserList();
		myApp.clearShowOnewayUserList();
		
		screenName = getIntent().getStringExtra("EXTRA_SELECTED_SCREEN_NAME");
		try {
			pageableUsers = TwitterHelper.getInstance().getTwitter(this).getFollowersList(screenName, currentCursor);
			myApp.setShowUserList(pageableUsers);

			// wait until the friend ID list has been loaded in onCreate's thread
			while(!finishedLoadingFriendsList){};
			// Without friend IDs the one-way list cannot be built, so the load is reported as an
			// error and nothing is shown.
			if (failedLoadingFriendsList) {
				sendMessageError(R.string.list_menu_get_follower_fail);
				return;
			}
			
			List<User> onewayList = new ArrayList<User>();
			// A follower is one-way when its ID is not in friendIds; for example, followers 1, 2,
			// 3 with friends {2} give the one-way list 1, 3.
			for (User current : pageableUsers) {
				if (!friendIds.contains(current.getId()))
					onewayList.add(current);
			}
			myApp.setShowOnewayUserList(onewayList);
			MyLog.d("Twipple","FollowerListActivity.getUsers FollowerStatus="+pageableUsers.size());
			sendMessageInitItem(pageableUsers);
			addUserQueue(pageableUsers);
		} catch (TwitterException e) {
			MyLog.e("Twipple","Failed to get followers.");
			sendMessageError(R.string.list_menu_get_follower_fail);
			e.printStackTrace();
		}
	}

	@Override
	protected void getUsers(long cursor){
		MyLog.d("Twipple","FollowersListActivity.getUsers cursor="+cursor);
		try {
			pageableUsers = TwitterHelper.getInstance().getTwitter(this).getFollowersList(screenName, currentCursor);
			myApp.getShowUserList().addAll(pageableUsers);
			
			List<User> onewayList = new ArrayList<User>();
			for (User current : pageableUsers) {
				if (!friendIds.contains(current.getId()))
					onewayList.add(current);
			}
			myApp.getShowOnewayUserList().addAll(onewayList);			
			MyLog.d("Twipple","FollowerListActivity.getUsers FollowersStatus="+pageableUsers.size());
			sendMessageAddItem(pageableUsers);
			addUserQueue(pageableUsers);
		} catch (TwitterException e) {
			sendMessageError(R.string.list_menu_get_follower_fail);
			e.printStackTrace();
		}
	}
	/**
	 * Paging starts at cursor -1, the first page, and follows getNextCursor until hasNext is
	 * false. On an exception, IDs already added stay in friendIds and only the failure flag is
	 * set.
	 */
	protected void getFriendUserIDs(){
		try {
			IDs ids = null;
			long cursor = -1L;
			do {
				ids = TwitterHelper.getInstance().getTwitter(getApplicationContext()).getFriendsIDs(cursor);
				for (long l : ids.getIDs())
					friendIds.add(l);
				cursor = ids.getNextCursor();
			} while (ids.hasNext());
		} catch (TwitterException e) {
			failedLoadingFriendsList = true;
			e.printStackTrace();
		}
	}
	
	/**
	 * Shows the stored list that matches currentType and refreshes the button states. On Honeycomb
	 * and later it also rebuilds the menu, so the edit item matches the new item count.
	 */
	protected void changeUserListAdapter(){
		List<User> users = new ArrayList<User>();
		
		switch (currentType) {
		case LIST:
			users = myApp.getShowUserList();
			break;
			
		case ONE_WAY:
			users = myApp.getShowOnewayUserList();
			break;
		}
		setButtonEnable();
		setUserListAdapter(users);
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB){
			invalidateOptionsMenu();
		}
	}
	
	@Override
	protected void setUserListAdapter(List<User> users){
		// Each switch resets the whole content view, so the footer, adapter and colours are
		// applied again here.
		setContentView(R.layout.user_list);
		if (pageableUsers != null) {
			updateFooter(pageableUsers);
		}
		setListAdapter(new Pro_FollowerListAdapter(this, R.layout.follower_user_list_row, users));
		ColorBaseUtil.setColor(this, ((ViewGroup) this.findViewById(android.R.id.content)).getChildAt(0));
	}
	
	@Override
	protected List<User> getInsertUsers(List<User> users){
		List<User> insertUsers = new ArrayList<User>();
		if (currentType == UserListType.LIST)
			insertUsers = users;
		else if (currentType == UserListType.ONE_WAY) {
			for (User current : users) {
				if (!friendIds.contains(current.getId()))
					insertUsers.add(current);
			}
		}
		return insertUsers;
	}
	
	public List<Long> getFriendUserIdList() {
		return friendIds;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu){
		// The menu is rebuilt on each call. The edit item appears only when the list has rows, and
		// returning false hides the menu.
		menu.clear();
		
		if(this.getListAdapter() != null && this.getListAdapter().getCount() > 0) {
			menu.add(Menu.NONE, 450, Menu.NONE, R.string.edit).setIcon(R.drawable.ic_menu_edit_twipple);
			return true;
		}else{
			return false;
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 450:
			Intent i = new Intent(this, Pro_EditFollowerListActivity.class);

			// The flag tells the edit screen which list is shown: true for all followers, false
			// for one-way.
			if(currentType == UserListType.LIST)
				i.putExtra("EXTRA_SELECTED_USER_LIST_TYPE", true);
			else
				i.putExtra("EXTRA_SELECTED_USER_LIST_TYPE", false);
			// The first visible position and the top offset of the topmost visible row are passed
			// on so the edit screen can open at the same scroll point.
			i.putExtra("EXTRA_LIST_VIEW_VIEW_POSITION", this.getListView().getFirstVisiblePosition());
			i.putExtra("EXTRA_LIST_VIEW_ITEM_POSITION", this.getListView().getChildAt(0).getTop());
			this.startActivityForResult(i, REQ_FOLLOW_ALL);
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	public boolean isSelectedUser(long id) {
		return selectedUserList.contains(id);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The first array holds the IDs to follow; the second holds the protected accounts among
		// them, whose follows become pending requests.
		if (requestCode == REQ_FOLLOW_ALL && resultCode == RESULT_OK) {
			Bundle extras = data.getExtras();
			long[] followUserIds = extras.getLongArray("EXTRA_UNFOLLOW_USER_LIST");
			long[] followPrivateUserIds = extras.getLongArray("EXTRA_FOLLOW_PRIVATE_USER_LIST");
			
			Log.d("Pro_FollowerListActivity", "FollowAllTask execute");
			
			// On Honeycomb and later, execute() runs tasks one at a time, so the thread pool
			// executor lets this task run beside others.
			if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB){
				new FollowAllTask(followUserIds, followPrivateUserIds).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}else{
				new FollowAllTask(followUserIds, followPrivateUserIds).execute();
			}
		}
	}
	
	private void setButtonEnable() {
		switch (currentType) {
		case LIST:
			findViewById(R.id.FollowerListButton).setEnabled(false);
			findViewById(R.id.FollowerOneWayButton).setEnabled(true);
			break;
			
		case ONE_WAY:
			findViewById(R.id.FollowerListButton).setEnabled(true);
			findViewById(R.id.FollowerOneWayButton).setEnabled(false);
			break;
		}
	}
	
	private enum UserListType {
		LIST, ONE_WAY, ONE_WAY_EDIT
	}
	
	/**
	 * Follows each chosen ID off the UI thread and sorts the results into followed, requested
	 * (protected accounts) and failed. It then reports the counts and updates the one-way list.
	 */
	class FollowAllTask extends AsyncTask<Void, Void, Void> {
		private long[] followUserIds;
		private long[] followPrivateUserIds;
		private List<Long> successUserList = new ArrayList<Long>();
		private List<Long> failureUerList = new ArrayList<Long>();
		private List<Long> requestUserList = new ArrayList<Long>();
		
		public FollowAllTask(long[] followUser, long[] followPrivateUsers) {
			followUserIds = followUser;
			followPrivateUserIds = followPrivateUsers;
			
			// Shows the progress indicator when the task is built on the UI thread; onPostExecute
			// hides it.
			titlebarCreator.setProgressDialogVisible(View.VISIBLE);
		}

		@Override
		protected Void doInBackground(Void... params) {
			for(long currentId : followUserIds) {
				try {
					TwitterHelper.getInstance().getTwitter(getApplicationContext()).createFriendship(currentId);
					
					if (isPrivateUser(currentId)) {
						requestUserList.add(currentId);
					} else
						successUserList.add(currentId);
				} catch (TwitterException e) {
					e.printStackTrace();
					failureUerList.add(currentId);
				}
			}
			return null;
		}
	
		@Override
		protected void onPostExecute(Void param) {
			titlebarCreator.setProgressDialogVisible(View.GONE);
			
			// Example: 5 IDs, 1 of them protected and 1 failing, give 3 followed, 1 requested and
			// 1 failed. The second message therefore gets 3, 2 and 1, and its middle figure adds
			// requests to failures.
			if (requestUserList.size() == 0)
				Toast.makeText(
					getApplicationContext(), 
					String.format(getString(R.string.follow_all_finish_message), String.valueOf(successUserList.size()), String.valueOf(failureUerList.size())), 
					Toast.LENGTH_LONG).show();
			else
				Toast.makeText(
					getApplicationContext(), 
					String.format(getString(R.string.follow_req_all_finish_message), String.valueOf(successUserList.size()), String.valueOf(failureUerList.size() + requestUserList.size()), String.valueOf(requestUserList.size())), 
					Toast.LENGTH_LONG).show();
			
			// Only plain follows leave the one-way list; requested and failed IDs stay because
			// they are still not followed. The comparison unboxes addUserId to a long.
			for (Long addUserId : successUserList) {
				ListIterator<User> showOnewayUserIterator = myApp.getShowOnewayUserList().listIterator();
				User currentUser;				
				while (showOnewayUserIterator.hasNext()) {
					currentUser = showOnewayUserIterator.next();
					if (currentUser.getId() == addUserId)					
						showOnewayUserIterator.remove();
				}
			}			
			changeUserListAdapter();
			successUserList.clear();
			failureUerList.clear();
			requestUserList.clear();
		}
		
		/**
		 * Linear scan of the protected-ID array; returns false when id is not in it.
		 */
		private boolean isPrivateUser(long id) {
			boolean result = false;
			for (long current : followPrivateUserIds) {
				if (current == id) {
					result = true;
					break;
				}
			}
			return result;
		}
	}
}
