/*
 * Pages through the members of one list, given with its owner's screen name in the intent, on top
 * of PageableUserListActivity's paging. The first page is fetched by screen name and slug, and
 * later pages by list id and cursor. Each page is posted for display and queued through
 * addUserQueue. On the user's own lists, a long press offers removal of a member through an
 * AsyncTask, and the options menu opens follower selection. When that returns RESULT_OK, the
 * cached list is cleared and members reload from the first cursor.
 */
package jp.ne.calmebex.twipple.list;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import jp.ne.calmebex.twipple.Dao;
import jp.ne.calmebex.twipple.PageableUserListActivity;
import jp.ne.calmebex.twipple.R;
import jp.ne.calmebex.twipple.common.MyLog;
import jp.ne.calmebex.twipple.common.TwippleUtils;
import jp.ne.calmebex.twipple.menu.TwippleMenuAdapter;
import jp.ne.calmebex.twipple.menu.TwippleMenuItem;
import jp.ne.calmebex.twipple.twitter.TwitterHelper;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.User;
import twitter4j.UserList;

public class EditListMemberActivity extends PageableUserListActivity implements AdapterView.OnItemLongClickListener {
	
	public static final String EXTRA_STRING_EDIT_LIST = "EXTRA_STRING_EDIT_LIST";
	public static final String EXTRA_STRING_EDIT_SCREEN_NAME = "EXTRA_STRING_EDIT_SCREEN_NAME";
	protected String screenName;
	/**
	 * Item id used for the add-member entry in the options menu.
	 */
	private static final int EDIT_USER_IN_LIST = 0;
	private UserList list;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		TwippleUtils.setTheme(this);
		
		Intent intent = this.getIntent();
        if(intent.getExtras() != null){
        	list = (UserList)intent.getExtras().get(EXTRA_STRING_EDIT_LIST);
        	screenName = intent.getStringExtra(EXTRA_STRING_EDIT_SCREEN_NAME);
        }
        
        // Logs currentCursor before it is reset below.
        MyLog.d("Twipple", "onCreate:" + screenName + "," + list + "," + currentCursor);
        
        // Set before super.onCreate so the superclass starts with -1, the Twitter API's cursor for
        // the first page.
        currentCursor = -1;
		super.onCreate(savedInstanceState);
		
		titlebarCreator.setTitleText(this.getString(R.string.title_edit_list_member));
		
		ListView listView = getListView();
		listView.setOnItemLongClickListener(this);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 111 is the request code used in onOptionsItemSelected; the cache is cleared and the
		// cursor reset so the reload shows the new members from the start.
		if (requestCode == 111 && resultCode == RESULT_OK) {
			Dao.getInstance(this.getApplicationContext()).clearCacheList(list.getId());
			currentCursor = -1;
			updateUser();
		}
	}
	@Override
	protected void getUsers() {
		MyLog.d("Twipple", "getUsers:" + screenName + "," + list + "," + currentCursor);
		
		try {
			Twitter twitter = TwitterHelper.getInstance().getTwitter(this);
			// Cleared first, so a failed fetch leaves pageableUsers null rather than the previous
			// page.
			pageableUsers = null;
			pageableUsers = twitter.getUserListMembers(screenName, list.getSlug(), currentCursor);
			// The first page goes out as an init message, while later pages are appended through
			// sendMessageAddItem.
			sendMessageInitItem(pageableUsers);
			addUserQueue(pageableUsers);
		} catch (TwitterException e) {
			e.printStackTrace();
			sendMessageError(R.string.list_menu_get_list_member_fail);
		}
	}
	@Override
	protected void getUsers(long cursor) {
		try {
			Twitter twitter = TwitterHelper.getInstance().getTwitter(this);
			pageableUsers = twitter.getUserListMembers(list.getId(), cursor);
			
		} catch (TwitterException e) {
			sendMessageError(R.string.list_menu_get_list_member_fail);
			return;
		}
		sendMessageAddItem(pageableUsers);
		
		addUserQueue(pageableUsers);
	}
	
	@Override
	protected List<User> getInsertUsers(List<User> users) {
		// Every fetched user is inserted unchanged.
		return users;
	}

	@Override
	public String getMedietionID() {
		// not use
		return null;
	}

	
	/**
	 * リストユーザの登録解除
	 */
	public boolean onItemLongClick(AdapterView<?> adaptorView, View v, int position, long id) {
		// Removal is offered only for the user's own lists; for other lists the long press does
		// nothing but still returns true, consuming the event.
		boolean isMylist = TwippleUtils.isMyList(this, list.getId());
		if(isMylist) {
			final User user = (User) getListAdapter().getItem(position);
			
			MyLog.d("Twipple", "position:" + position + " id:" + id);
			List<TwippleMenuItem> menus = new ArrayList<TwippleMenuItem>();
			// The dialog holds this single item, so any selection starts the deletion.
			menus.add(new TwippleMenuItem(433
												,R.string.list_menu_delete_list_member
												,R.drawable.ic_menu_del_twipple
												,id));
			final TwippleMenuAdapter adapter = new TwippleMenuAdapter(this,menus);
	
			new AlertDialog.Builder(this)
			.setTitle(R.string.list_menu_edit_list_member)
			.setAdapter(adapter, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialoginterface, int i) {
					MyLog.d("Twipple", "listID:" + list);
					if(list != null){
						Log.d("EditListMemberActivity", "DeleteListMemberTask execute");
						if(Build.VERSION.SDK_INT >= 11) {
							new DeleteListMemberTask(list.getId(), user.getId(), user)
							.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						} else {
							new DeleteListMemberTask(list.getId(), user.getId(), user)
							.execute();
						}
					}
				}
			})
			.show();
		}
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// For lists the user does not own, no item is added and true is returned without calling
		// super.
		boolean isMylist = TwippleUtils.isMyList(this, list.getId());
		if(isMylist) {
			MenuItem addItem =
				menu.add(0, EDIT_USER_IN_LIST, 0, R.string.list_menu_add_list_member);
			addItem.setIcon(R.drawable.ic_menu_add_twipple);
			return super.onCreateOptionsMenu(menu);
		} else {
			return true;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every options item opens follower selection for this list; the item id is not checked.
		Intent intent = SelectFollowerListActivity.getIntent(this, list.getId(), list.getUser().getScreenName());
		startActivityForResult(intent, 111);
		return super.onOptionsItemSelected(item);
	}

	class DeleteListMemberTask extends AsyncTask<Void, Void, Boolean> {
	
		private long delListId;
		private long delUserId;
		private User delUser;
		
		public DeleteListMemberTask(long delListId, long delUserId, User delUser) {
			this.delListId = delListId;
			this.delUserId = delUserId;
			this.delUser = delUser;
			// The constructor runs on the caller's UI thread, so the progress indicator shows
			// before the task starts.
			titlebarCreator.setProgressDialogVisible(View.VISIBLE);
		}

		@Override
		protected Boolean doInBackground(Void... arg0) {
			Boolean success = false;
			try {
				TwitterHelper.getInstance().getTwitter(getApplicationContext()).destroyUserListMember(delListId, delUserId);
				success = true;
				
			} catch (TwitterException e) {
				// Failure is only logged here; onPostExecute shows the toast.
				MyLog.e("Twipple", e.getLocalizedMessage());
			}
			return success;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if(result) {
				// Only after a successful removal are the cached list cleared and the user removed
				// from the adapter.
				Dao.getInstance(getApplicationContext()).clearCacheList(delListId);
				((ArrayAdapter<User>) getListAdapter()).remove(delUser);
				getListView().invalidate();
			} else {
				Toast.makeText(getApplicationContext(), R.string.list_menu_del_list_member_fail, Toast.LENGTH_LONG).show();
			}
			titlebarCreator.setProgressDialogVisible(View.GONE);
		}
		
	}

}
