/*
 * Base screen for lists of Twitter users. A subclass supplies getUsers, which runs on a background
 * thread started by updateUser and reports back through the sendMessage methods. Those methods
 * post Messages to a Handler, and userListHandleMessage applies them on the thread that built the
 * activity: the first result replaces the adapter, icon updates redraw the list, and errors show a
 * toast. Profile icons are loaded by three GetUserIconTask objects that receive the adapter's
 * users, split among them, on each resume; they are stopped and dropped on pause. Tapping a row
 * opens ProfileActivity with a UserBean copy of the user.
 */
package jp.ne.calmebex.twipple;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import jp.ne.calmebex.twipple.common.MyLog;
import jp.ne.calmebex.twipple.common.TrackingUtil;
import jp.ne.calmebex.twipple.common.TwippleUtils;
import jp.ne.calmebex.twipple.profile.Pro_EditFollowerListActivity;
import jp.ne.calmebex.twipple.profile.Pro_EditFriendsListActivity;
import jp.ne.calmebex.twipple.profile.Pro_FollowerListActivity;
import jp.ne.calmebex.twipple.profile.Pro_FriendsListActivity;
import jp.ne.calmebex.twipple.profile.ProfileActivity;

import twitter4j.PagableResponseList;
import twitter4j.User;

public abstract class UserListActivity extends ColorBaseListActivity {
	//選択されたユーザーのID
	public static final String EXTRA_SELECTED_ID = "EXTRA_SELECTED_ID";
	public static final String EXTRA_SELECTED_SCREEN_NAME = "EXTRA_SELECTED_SCREEN_NAME";
	
	/**
	 * Message codes travel in arg1. obj carries the user list, or for errors a string resource id.
	 */
	protected static final int MSG_INITITEM = 10000;	// アイテム初期化メッセージ
	protected static final int MSG_ADDITEM = 30000;		// アイテム追加メッセージ
	protected static final int MSG_SETIMAGE = 20000;	// 画像取得メッセージ
	protected static final int MSG_ERROR = 40000;		// エラーメッセージ
	
	/**
	 * Counts icon reports since the last redraw; it is read and reset only under iconCountLock.
	 */
	private int getIconCount = 0;						//画像取得タイミングカウンター
	private final Object iconCountLock = new Object();
	private static final int LIST_REPAINT_ICON_NUM = 5;	//ユーザ画像取得後、画面を再描画するタイミング
	private static final int GET_ICON_TASK_NUM = 3;		//画像取得スレッド数

	protected List<GetUserIconTask> getIconTaskList;
	protected ProgressDialog progressDialog;
	
	//Taskのハンドラー
	protected Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			userListHandleMessage(msg);			
		}
	};
	
	/**
	 * タスクからのMessageをハンドルする処理
	 * @param msg
	 */
	@SuppressWarnings("unchecked")
	protected void userListHandleMessage(Message msg){
		List<User> users;
		// Anything other than a list, such as the Integer sent with MSG_ERROR, yields an empty
		// list.
		if(msg.obj instanceof List<?>){
			users = (List<User>) msg.obj;
		}else if(msg.obj instanceof PagableResponseList<?>){
			users = (PagableResponseList<User>) msg.obj;
		}else{
			users = new ArrayList<User>();
		}
		switch (msg.arg1) {
		case MSG_INITITEM: // 初回表示時アイテム設定
			hideLoadingDialog();
			setUserListAdapter(users);
			// invalidateOptionsMenu exists only from API level 11, hence the version check.
			if(Build.VERSION.SDK_INT >= 11)
				invalidateOptionsMenu();
			break;
		case MSG_SETIMAGE:	// 画像設定
			((UserListAdapter)getListAdapter()).notifyDataSetChanged();
			break;
		case MSG_ERROR: // エラー
			hideLoadingDialog();
			// obj holds the resource id from sendMessageError, so the int overload of makeText
			// looks up the text.
			Toast.makeText(this, (Integer)msg.obj, Toast.LENGTH_LONG)
					.show();
			break;
		default:
		}
		
	}
	
	protected TitlebarCreatorSimple titlebarCreator;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate and the window feature before setContentView,
		// because Android applies these only before the content view is built.
		TwippleUtils.setTheme(this);
		super.onCreate(savedInstanceState);
		MyLog.d("Twipple", "UserListActivity.onCreate");
		TwippleUtils.requestWindowFeature(this);
		setContentView(R.layout.user_list);
		// Loading starts here, but its results arrive later through the handler.
		updateUser();
		prepareAdvertisement();
		// An empty adapter is installed at once, so onResume can cast and read it even before the
		// first result arrives.
		setUserListAdapter(new ArrayList<User>());
		// プロフィール系のリスト画面以外ではシンプルなタイトルバーを使う
		boolean fFlag = (this instanceof Pro_EditFollowerListActivity)
			|| (this instanceof Pro_EditFriendsListActivity)
			|| (this instanceof Pro_FollowerListActivity)
			|| (this instanceof Pro_FriendsListActivity);
		// Other screens get a simple title bar; the four profile list screens leave
		// titlebarCreator null.
		if(!fFlag)
			this.titlebarCreator = new TitlebarCreatorSimple(this, R.layout.title_bar_simple);
	}
	@Override
	protected void onStart(){
		TrackingUtil.trackViewEvent(this);
		super.onStart();
	}

	protected void setUserListAdapter(List<User> users) {
		setListAdapter(new UserListAdapter(this, R.layout.user_list_row, users));		
	}

	protected abstract void getUsers();
	
	/**
	 * ユーザーリストを更新する。
	 */
	public void updateUser(){
		// getUsers runs on a new plain thread, so it has to hand results to the UI through the
		// sendMessage methods instead of touching views.
		showLoadingDialog(getResources().getString(R.string.loading));
		new Thread() {
			@Override
			public void run() {
				getUsers();
			}
		}.start();			
	}
	
	private GetUserIconTask createGetIconTask() {
		GetUserIconTask getIconTask = new GetUserIconTask(this) {
			@Override
			public void sendMessageSetImage(boolean isInsert) {
				UserListActivity.this.sendMessageSetImage(isInsert);
			}
		};
		return getIconTask;
	}

	@Override
	protected void onResume() {
		MyLog.d("Twipple", getClass().getSimpleName()
				+ " onResume");
		super.onResume();
		// Every user in the adapter, ignoring any filter, is queued again for icon loading each
		// time the screen resumes.
		addUserQueue(((UserListAdapter) getListAdapter()).getAllItem());
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// The tasks are stopped and the list is dropped, so the next addUserQueue builds three
		// fresh tasks.
		stop();
		getIconTaskList = null;
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		MyLog.d("Twipple",
				"UserListActivity onListItemClick:" + position + " HeaderViewCount:"
						+ l.getHeaderViewsCount());
		onUserClick(l, v, position, id);
	}
	
	protected void onUserClick(ListView l, View v, int position, long id){
		UserListAdapter adapter = (UserListAdapter) getListAdapter();
	
		// ListView positions count header views, so the header count is subtracted to index the
		// adapter.
		User user = adapter.getItem(position - l.getHeaderViewsCount());
		// ユーザーのリストからユーザーを選択した場合はユーザー情報へ
		Intent i = new Intent(this, ProfileActivity.class);
		i.putExtra("UserBean", new UserBean(user));
		startActivity(i);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a RESULT_OK result for request code 110 reloads the list; any other result is
		// ignored.
		if(requestCode == 110 && resultCode == RESULT_OK){
			updateUser();
		}
	}
	

	/**
	 * リスト作成と同時に使うメッセージ。リストから取得します。
	 * @param user
	 */
	protected void sendMessageInitItem(List<User> user) {
		MyLog.d("Twipple", "sendMessageInitItem user:" + user.toString());
		Message msg = new Message();
		msg.arg1 = MSG_INITITEM;	// アイテム初期化
		msg.obj = user;
		handler.sendMessage(msg);
	}
	
	/**
	 * リストに追加するメッセージ。リストから取得します。
	 * @param users ユーザー情報
	 */
	protected void sendMessageAddItem(PagableResponseList<User> users) {
		Message msg = new Message();
		msg.arg1 = MSG_ADDITEM;	// アイテム追加
		msg.obj = users;
		handler.sendMessage(msg);
	}
	
	/**
	 * ユーザーアイコンを更新するメッセージ。一定回数ごと、または指定時に送信します
	 * @param isFirstGettingImage 即時に再描画するか
	 */
	protected void sendMessageSetImage(boolean isFirstGettingImage) {
		synchronized (iconCountLock) {
		// The post-increment compares the old value. Calls that see counts 0 to 4 pass through;
		// the call that sees 5 sends a message and resets the count to 0, so a redraw happens on
		// every sixth call. A true flag sends at once, skips the increment and also resets the
		// count.
		if ( isFirstGettingImage || getIconCount++ == LIST_REPAINT_ICON_NUM ) {
			Message msg = new Message();
			msg.arg1 = MSG_SETIMAGE; // 画像更新
			handler.sendMessage(msg);
			getIconCount = 0;
		}
		}
	}
	
	/**
	 * 再取得時のエラー処理
	 * @param messageID
	 */
	protected void sendMessageError(int messageID) {
		Message msg = new Message();
		msg.arg1 = MSG_ERROR; // エラー
		msg.obj = messageID;
		handler.sendMessage(msg);
	}
	
	protected void showLoadingDialog(String msg){
		// A new dialog is built on every call, and hideLoadingDialog dismisses whichever one was
		// built last.
		progressDialog = new ProgressDialog(this);

		progressDialog.setMessage(msg);
		if(!progressDialog.isShowing())
			progressDialog.show();
	}
	
	protected void hideLoadingDialog(){
		progressDialog.dismiss();
	}
	
	/**
	 * ユーザーアイコンをgetIconTaskに追加する。
	 * 
	 * @param users
	 */
	protected synchronized void addUserQueue(List<User> users) {

		// Three tasks are created lazily the first time users are queued after a create or a
		// pause.
		if (getIconTaskList == null) {
			getIconTaskList = new ArrayList<GetUserIconTask>();
			for (int i = 0; i < GET_ICON_TASK_NUM; i++) {
				getIconTaskList.add(createGetIconTask());
			}
		}

		List<List<User>> addUsersList = new ArrayList<List<User>>();
		for (int i = 0; i < getIconTaskList.size(); i++) {
			List<User> l = new ArrayList<User>();
			addUsersList.add(l);
		}
		// Users are dealt round-robin by index. With seven users, task 0 gets users 0, 3 and 6,
		// task 1 gets users 1 and 4, and task 2 gets users 2 and 5.
		for (int i = 0; i < users.size(); i++)
			addUsersList.get(i % getIconTaskList.size()).add(users.get(i));

		for (int i = 0; i < getIconTaskList.size(); i++) {
			getIconTaskList.get(i).insertQueue(addUsersList.get(i));
		}
	}
	
	/**
	 * 全てのユーザーアイコン取得Taskを終了。
	 */
	public void stop() {
		for(GetUserIconTask task: getIconTaskList){
			task.getIconStop();
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// Colors are reapplied to the root view after a configuration change that the activity
		// handles itself.
		View rootView = findViewById(R.id.User_list_back);
		ColorBaseUtil.setColor(this, rootView);
	}
}
