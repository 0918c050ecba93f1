/*
 * Lets the user add or remove accounts in one Twitter list by tapping rows in a list of a screen
 * name's friends. onCreate reads the list ID and starts CheckListMember, which loads existing
 * members in the background and copies their IDs into memberList on the UI thread. getUsers loads
 * the first page of friends with the named user put in front, and hands them to the MSG_INITITEM
 * case, which builds the adapter. A tap checks memberList and starts either DeleteListMemberTask
 * or AddListMemberTask; each updates memberList on success and then rebinds the rows. The adapter
 * reads memberList through getMemberList to choose each row's check icon.
 */
package jp.ne.calmebex.twipple.list;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jp.ne.calmebex.twipple.R;
import jp.ne.calmebex.twipple.common.MyLog;
import jp.ne.calmebex.twipple.common.TwippleUtils;
import jp.ne.calmebex.twipple.profile.FriendsListActivity;
import jp.ne.calmebex.twipple.twitter.TwitterHelper;

import twitter4j.PagableResponseList;
import twitter4j.TwitterException;
import twitter4j.User;

public class SelectFollowerListActivity extends FriendsListActivity {

	public static final int REQ_CODE_ADD_USER_TO_LIST = 111;

	/**
	 * Key shared by getIntent, which writes the list ID, and onCreate, which reads it back with a
	 * default of 0.
	 */
	private static final String EXTRA_SELECTED_LIST_ID = "EXTRA_SELECTED_LIST_ID";

	private long listID;
	/**
	 * IDs of users known to be in the list. It starts empty, so until CheckListMember finishes
	 * every row shows as a non-member and a tap starts an add.
	 */
	private Set<Long> memberList = new HashSet<Long>();
	/**
	 * Collects every batch passed to setUserListAdapter, while the adapter holds only the latest
	 * batch.
	 */
	private List<User> userInList = new ArrayList<User>();
	private SelectFollowerListAdapter adapter = null;

	public static final String EXTRA_LIST_MEMBER = "EXTRA_LIST_MEMBER";
	
	/**
	 * リストに追加するプロフィール画面用のインテントを生成する
	 * @param context コンテキスト
	 * @param list_id ユーザのリストID
	 * @param screenName ユーザのスクリーンネーム
	 * @return インテント
	 */
	public static Intent getIntent(Context context, long list_id, String screenName) {
		Intent i = new Intent(context, SelectFollowerListActivity.class);
		i.putExtra(EXTRA_SELECTED_LIST_ID, list_id);
		// The screen name goes under a literal key that getUsers reads back with the same string.
		i.putExtra("EXTRA_SELECTED_SCREEN_NAME", screenName);
		return i;
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		TwippleUtils.setTheme(this);
		super.onCreate(savedInstanceState);

		//リストIDの取得
		listID = getIntent().getLongExtra(EXTRA_SELECTED_LIST_ID, 0);

		//リストメンバー情報を非同期に取得
		Log.d("SelectFollowerListActivity","CheckListMember execute");
		// From API 11, plain execute() runs tasks one after another on a shared serial executor,
		// so the thread pool is chosen to keep this fetch from queueing behind other tasks.
		if (Build.VERSION.SDK_INT >= 11) {
			// API 11以上の場合　
			new CheckListMember(listID).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}else {
			// API 11未満の場合
			new CheckListMember(listID).execute();
		}
	}

	@Override
	protected void getUsers() {
		MyLog.d("Twipple", "FriendsListActivity.getUsers ScreenName="+screenName);
		screenName = getIntent().getStringExtra("EXTRA_SELECTED_SCREEN_NAME");

		try {

			//-1指定は最初のページを取得することを意味する
			pageableUsers = TwitterHelper.getInstance().getTwitter(this)
					.getFriendsList(screenName, -1 );

			// 自分の情報をフレンドリストに含める
			User loginUser = TwitterHelper.getInstance().getTwitter(this).showUser(screenName);
			// Index 0 puts the named user first, so that account can also be toggled into the list
			// like any friend.
			pageableUsers.add(0, loginUser);

			MyLog.d("Twipple", "FriendsListActivity.getUsers FriendsStatus="+pageableUsers.size());
			sendMessageInitItem(pageableUsers);
			// Only the first page (cursor -1) is loaded here, so friends beyond that page are not
			// listed.
			addUserQueue(pageableUsers);
		} catch (TwitterException e) {
			// On failure no list is posted, so the adapter is never built by this call.
			this.sendMessageError(R.string.list_menu_get_following_fail);
			e.printStackTrace();
		}
	}

	@Override
	protected void userListHandleMessage(Message msg) {
		// The base handler runs first; this override only adds the adapter rebuild for
		// MSG_INITITEM.
		super.userListHandleMessage(msg);
		switch (msg.arg1) {
		case MSG_INITITEM:
			List<User> users = (List<User>)msg.obj;
			// A null payload becomes an empty list, so the adapter is still created and later taps
			// have a non-null adapter.
			if (users == null) users = new ArrayList<User>();
			setUserListAdapter(users);
			// アダプター変更に伴い、一括して再計算を行う
			getListView().invalidateViews();
			break;
		}
	}

	@Override
	protected void setUserListAdapter(List<User> users) {
		userInList.addAll(users);
		MyLog.d("Twipple", "usersSize="+users.size());
		adapter = new SelectFollowerListAdapter(this, R.layout.user_list_select_row, users);
		setListAdapter(adapter);
	}

	@Override
	protected void onUserClick(ListView l, View v, int position, long id) {
		// Positions map straight into the list given to the adapter, where position 0 is the named
		// user.
		User selectedUser = adapter.getItem(position);
		
		// The choice rests on local memberList, not the server, so it is only as current as the
		// last load or toggle.
		boolean isListMember = isListMember(selectedUser.getId());

		//リストメンバーを登録・解除
		if (isListMember == true) {
			//リストからはずす
			Log.d("SelectFollowerListActivity","DeleteListMemberTask execute ");
			if (Build.VERSION.SDK_INT >= 11) {
				// API 11以上の場合　
				new DeleteListMemberTask(listID, selectedUser.getId()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}else {
				// API 11未満の場合
				new DeleteListMemberTask(listID, selectedUser.getId()).execute();
			}

		}else {
			Log.d("SelectFollowerListActivity","AddListMemberTask execute");
			if (Build.VERSION.SDK_INT >= 11) {
				// API 11以上の場合　
				new AddListMemberTask(listID, selectedUser.getId()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}else {
				// API 11未満の場合
				new AddListMemberTask(listID, selectedUser.getId()).execute();
			}
		}
	}
	
	/**
	 * Unboxes each stored Long and compares it numerically; a linear scan with the same result as
	 * a contains lookup.
	 */
	private boolean isListMember(long userId) {
		boolean result = false;
		for (long memID : memberList) {
			if (memID == userId) {
				result = true;
				break;
			}
		}
		return result;
	}
	
	/**
	 * The tasks pass in the same set they just changed, so this keeps the reference unchanged; the
	 * adapter reads it again through getMemberList on each bind.
	 */
	public void setMemberList(Set<Long> list) {
		this.memberList = list;
	}
	
	public Set<Long> getMemberList() {
		return memberList;
	}
	
	/**
	 * The constructor shows the loading dialog, so the task must be built on the UI thread;
	 * onPostExecute hides it whether or not the call worked.
	 */
	class DeleteListMemberTask extends AsyncTask<Void, Void, Boolean> {

		private long delListId = 0L;
		private long delUserId = 0L;

		public DeleteListMemberTask(long delListId, long delUserId) {
			this.delListId = delListId;
			this.delUserId = delUserId;

			showLoadingDialog(getResources().getString(R.string.loading_delete_list_member));
		}

		@Override
		protected  Boolean doInBackground(Void... params) {
			// Stays false unless destroyUserListMember returns without throwing; the exception is
			// only logged.
			Boolean result = false;
			try {
				TwitterHelper.getInstance().getTwitter(getApplicationContext()).destroyUserListMember(delListId, delUserId);
				result = true;
			} catch (TwitterException e) {
				MyLog.e("Twipple", e.getLocalizedMessage());
			}
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if(result){
				// delUserId is boxed to Long, so this removes the matching set element.
				memberList.remove(delUserId);
				setMemberList(memberList);
				// Tells the caller that membership changed; a later failed toggle does not undo
				// it.
				setResult(RESULT_OK);
			}else {
				Toast.makeText(getApplicationContext() 
						, R.string.list_menu_del_list_member_fail, Toast.LENGTH_LONG).show();
			}
			
			// Invalidating the data makes the list rebind its rows, so each check icon reads
			// memberList again.
			adapter.notifyDataSetInvalidated();
			getListView().invalidate();
			hideLoadingDialog();
		}
	}

	/**
	 * Mirror of DeleteListMemberTask that adds the user through createUserListMember and puts the
	 * ID into memberList on success.
	 */
	class AddListMemberTask extends AsyncTask<Void, Void, Boolean> {

		private long mListId = 0L;
		private long addUserId = 0L;

		public AddListMemberTask(long listId, long addUserId) {
			mListId = listId;
			this.addUserId = addUserId;
			
			showLoadingDialog(getResources().getString(R.string.loading_add_list_member));
		}

		@Override
		protected  Boolean doInBackground(Void... params) {
			Boolean result = false;
			try {
				TwitterHelper.getInstance().getTwitter(getApplicationContext()).createUserListMember(mListId, addUserId);
				result = true;
			} catch (TwitterException e) {
				MyLog.e("Twipple", e.getLocalizedMessage());
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if(result){
				// A duplicate ID leaves the set unchanged, so a repeated add does no harm to local
				// state.
				memberList.add(addUserId);
				setMemberList(memberList);
				setResult(RESULT_OK);
			}else {
				Toast.makeText(getApplicationContext() 
						, R.string.list_menu_add_list_member_fail, Toast.LENGTH_LONG).show();
			}
			
			adapter.notifyDataSetInvalidated();
			getListView().invalidate();
			hideLoadingDialog();
		}
	}

    /**
     * Loads at most two pages of list members, the first with cursor -1 and then one next page if
     * present; members past the second page never reach memberList and show as non-members.
     */
    class CheckListMember extends AsyncTask<Void, Void, Void>
    {
    	
		private long listId = -1;
		// 現在の位置を保持
		private long cursor = -1L;
    	
    	private List<User> listMemberAll = new ArrayList<User>();
    	/**
    	 * Set when either request throws; any members from a page that already loaded are still
    	 * applied.
    	 */
    	private boolean failed = false;

    	public CheckListMember(long listId) {
    		this.listId = listId;
    	}
    	

        //doInBackgroundは、非同期スレッドで実行される
        @Override
        protected Void doInBackground(Void... param)
        {
    		try {
    			PagableResponseList<User> listMember = TwitterHelper.getInstance().getTwitter(
    					getApplicationContext()).getUserListMembers(listId, cursor);
    			listMemberAll.addAll(listMember);

    			// 次のページは1回だけ取得する
    			if(listMember.hasNext() == true)
    			{
    				listMember = TwitterHelper.getInstance().getTwitter(
    						getApplicationContext()).getUserListMembers(listId, listMember.getNextCursor());
    				// If this second request throws, the first page is already in listMemberAll
    				// and is kept.
    				listMemberAll.addAll(listMember);
    			}
    		} catch (TwitterException e) {
    			failed = true;
    			MyLog.e("Twipple", e.getLocalizedMessage());
    		e.printStackTrace();
    	}
			return null;
        }


        @Override
        protected void onProgressUpdate(Void... values)
        {
			// Called directly from onPostExecute instead of through publishProgress, so this merge
			// runs on the UI thread.
			for (User u : listMemberAll) {
				memberList.add(u.getId());
			}
			setMemberList(memberList);
        }

        @Override
        protected void onPostExecute(Void param)
        {
        	onProgressUpdate();
        	if (failed) {
        		Toast.makeText(getApplicationContext()
        				, R.string.list_menu_get_list_member_fail, Toast.LENGTH_LONG).show();
        	}
        	// Redraws the rows so their check icons reflect the merged member IDs.
        	getListView().invalidateViews();
        }

    }

	@Override
	public String getMedietionID() {
		return null;
	}

}
