/*
 * Lets the user pick accounts from the full list or the one-way list held in MyApplication, and
 * returns the chosen IDs to the caller under EXTRA_UNFOLLOW_USER_LIST. onCreate reads the starting
 * list type from the intent, wires the two title bar toggle buttons to changeUserListAdapter, and
 * builds the list through setUserListAdapter, which rebuilds the content view on every call.
 * selectedUsers is kept across list switches and takes at most 50 IDs, and any listed user can be
 * selected. Confirming unfollow-all returns the IDs with RESULT_OK, while Back asks for
 * confirmation and finishes without a result.
 */
package jp.ne.calmebex.twipple.profile;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import jp.ne.calmebex.twipple.ColorBaseUtil;
import jp.ne.calmebex.twipple.MyApplication;
import jp.ne.calmebex.twipple.R;
import jp.ne.calmebex.twipple.TitlebarCreatorSimple;
import jp.ne.calmebex.twipple.UserListActivity;
import jp.ne.calmebex.twipple.common.TwippleUtils;
import jp.ne.calmebex.twipple.profile.Pro_FriendsListActivity.UserListType;

import twitter4j.User;

/**
 * フォローリスト編集アクティビティ
 * 
 */
public class Pro_EditFriendsListActivity extends UserListActivity {

	/**
	 * 現在のリスト表示タイプ
	 */
	private UserListType currentType = UserListType.LIST_EDIT;

	/**
	 * 選択されているTwitterユーザのIDを配列に格納。
	 */
	private ArrayList<Long> selectedUsers = new ArrayList<Long>();

	/**
	 * 連打防止用のフラグ
	 */
	private boolean isProcessing = false;
	
	/**
	 * Application object supplying both user lists; it is assigned in onCreate before the first
	 * setUserListAdapter call.
	 */
	private MyApplication myApp;
	

	protected static final String EXTRA_UNFOLLOW_USER_LIST = "EXTRA_UNFOLLOW_USER_LIST";

	// 直前の画面のスクロールポジションを表すExtraのキー
	protected static final String EXTRA_LIST_VIEW_VIEW_POSITION = "EXTRA_LIST_VIEW_VIEW_POSITION";
	protected static final String EXTRA_LIST_VIEW_ITEM_POSITION = "EXTRA_LIST_VIEW_ITEM_POSITION";
	// 選択されたリストビューの種類を表すExtraのキー
	protected static final String EXTRA_SELECTED_USER_LIST_TYPE = "EXTRA_SELECTED_USER_LIST_TYPE";

	/**
	 * ビューの作成
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		myApp = (MyApplication)getApplication();
		
		titlebarCreator = new TitlebarCreatorSimple(this, R.layout.title_bar_friends);
		titlebarCreator.setTitleText(getString(R.string.show_friends_title));

		// フレンズリストの表示ボタン
		findViewById(R.id.FriendsListButton).setOnClickListener(
				new OnClickListener() {
					public void onClick(View view) {
						currentType = UserListType.LIST_EDIT;
						changeUserListAdapter();
					}
				});

		// 一方フォローリストの表示ボタン
		findViewById(R.id.FriendsOneWayButton).setOnClickListener(
				new OnClickListener() {
					public void onClick(View view) {
						currentType = UserListType.ONE_WAY_EDIT;
						changeUserListAdapter();
					}
				});

		// Without this extra the full list is shown; only an explicit false opens the one-way
		// list.
		Boolean isList = getIntent().getBooleanExtra(
				EXTRA_SELECTED_USER_LIST_TYPE, true);
		if (isList) {
			currentType = UserListType.LIST_EDIT;
		} else {
			currentType = UserListType.ONE_WAY_EDIT;
		}
		setButtonEnable();
		// setUserListAdapter replaces this argument with the one-way list when currentType is
		// ONE_WAY_EDIT, so passing the full list is correct in both modes.
		setUserListAdapter(myApp.getShowUserList());

		// Restores the previous screen's scroll state; absent extras give 0 and the list starts at
		// its top.
		int itemPos = getIntent().getIntExtra(EXTRA_LIST_VIEW_ITEM_POSITION, 0);
		int viewPos = getIntent().getIntExtra(EXTRA_LIST_VIEW_VIEW_POSITION, 0);
		getListView().setSelectionFromTop(viewPos, itemPos);
	}

	/**
	 * Runs on each toggle tap: it chooses the list for the new type, updates which toggle is
	 * disabled, then rebuilds the view.
	 */
	protected void changeUserListAdapter() {
		List<User> usersL = new ArrayList<User>();
		switch (currentType) {
		case LIST_EDIT:
			usersL = myApp.getShowUserList();
			break;
		case ONE_WAY_EDIT:
			usersL = myApp.getShowOnewayUserList();
			break;
		default:
			break;
		}
		setButtonEnable();
		setUserListAdapter(usersL);
	}

	@Override
	protected void setUserListAdapter(List<User> users) {
		// A fresh layout on each call, so the unfollow-all listener, its enabled state and the
		// colours are set again below.
		setContentView(R.layout.user_list_unfollow_all);

		// [全員をフォロー解除]ボタンのイベントリスナー
		findViewById(R.id.unolloAll).setOnClickListener(new OnClickListener() {
			public void onClick(View view) {

				AlertDialog.Builder builder = TwippleUtils.createConfirmDialog(
						Pro_EditFriendsListActivity.this,
						null,
						getString(R.string.user_list_unfollow_all_dialog_message));

				builder.setPositiveButton(android.R.string.yes,
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
								
								Intent data = new Intent();    
								Bundle bundle = new Bundle();
								// The IDs are read when the user confirms, so every selection made
								// across both lists is included.
								bundle.putLongArray(EXTRA_UNFOLLOW_USER_LIST, convertLongArrayFromList(selectedUsers));
								data.putExtras(bundle);
								setResult(RESULT_OK, data);
								finish();
							}
						});

				builder.setNegativeButton(android.R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// 何もしない
							}
						});

				AlertDialog dialog = builder.create();
				dialog.show();
			}
		});
				
		// Enabled state comes from selectedUsers alone, which list switches do not clear.
		setUnfollowAllEnable();
		List<User> usersL = users;
		// In one-way mode the one-way list replaces the argument, whatever list the caller passed.
		if (currentType == UserListType.ONE_WAY_EDIT) {
			usersL = myApp.getShowOnewayUserList();
		}
		setListAdapter(new Pro_SelectUserListAdapter(this,
				R.layout.user_list_friends_select_row, usersL));
		
		// Colours the root of the newly set content view.
		ColorBaseUtil.setColor(this, ((ViewGroup)findViewById(android.R.id.content)).getChildAt(0));

	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		//連打防止対策
		if (!this.isProcessing) {
			// The size is checked before adding, so the selection stops at 50. A deselect is
			// always allowed.
			if (selectedUsers.size() >= 50
					&& !isSelectedUser(((User) getListAdapter().getItem(position)).getId())) {
				Toast.makeText(getApplicationContext(), 
						R.string.follow_all_users_alert_message, Toast.LENGTH_LONG).show();
			} else {
				// Past the 50 check, the click toggles the user; at 50 selected only a deselect
				// reaches this point, lowering the count to 49.
				this.isProcessing = true;
				User user = (User) getListAdapter().getItem(position);
				if (isSelectedUser(user.getId())) {
					// indexOf boxes the ID to find its position, which exists because
					// isSelectedUser returned true, and remove(int) deletes that slot.
					selectedUsers
							.remove(selectedUsers.indexOf(user.getId()));
				} else {
					// Unlike the follower screen, any row in either list can be added.
					selectedUsers.add(user.getId());
				}

				// Refresh the unfollow-all state and redraw visible rows for the new selection.
				setUnfollowAllEnable();
				getListView().invalidateViews();
				this.isProcessing = false;
			}
		}
	}

	/**
	 * 渡されたユーザが選択中ユーザであるか否かを調べる
	 * 
	 * @param user
	 *            ユーザID
	 * @return 選択中ユーザの場合はtrue、それ以外はfalseを返す
	 */
	public boolean isSelectedUser(long user) {
		// Linear search of the selected IDs.
		return selectedUsers.contains(user);
	}

	/**
	 * リスト切り替えボタンの切り替え処理
	 */
	private void setButtonEnable() {
		switch (currentType) {
		case LIST_EDIT:
			// リストボタンを押された状態へ
			findViewById(R.id.FriendsListButton).setEnabled(false);
			// Disabling the button of the current list marks it as pressed and stops a repeat
			// switch to the same list.
			findViewById(R.id.FriendsOneWayButton).setEnabled(true);
			break;
		case ONE_WAY_EDIT:
			// 片思いボタンを押された状態へ
			findViewById(R.id.FriendsListButton).setEnabled(true);
			findViewById(R.id.FriendsOneWayButton).setEnabled(false);
			break;
		default:
			break;
		}
	}

	/**
	 * プログレスダイアログを閉じる
	 * 
	 */
	@Override
	protected void getUsers() {
		// Only dismisses the base class's progress dialog; the lists come from MyApplication.
		progressDialog.dismiss();
	}

	/**
	 * [選択したユーザをアンフォローする]ボタンを有効、無効にする
	 * 
	 */
	private void setUnfollowAllEnable() {
		// Unfollow-all stays disabled until at least one user is selected.
		if (selectedUsers.isEmpty()) {
			findViewById(R.id.unolloAll).setEnabled(false);
		} else {
			findViewById(R.id.unolloAll).setEnabled(true);
		}
	}

	/**
	 * Copies the boxed IDs into a primitive array in list order, e.g. [7] gives {7} and an empty
	 * list gives {}.
	 */
	private long[] convertLongArrayFromList(List<Long> longList){
		long[] ret = new long[longList.size()]; 
		for(int i = 0; i < longList.size(); i++){
			ret[i] = longList.get(i);
		}
		return ret;
	}
	
	/**
	 * @see android.app.Activity#onKeyDown(int,
	 *      android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back asks before leaving; confirming calls finish without setResult, so the caller
		// receives RESULT_CANCELED and no IDs.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// 編集のキャンセルを確認
			AlertDialog.Builder builder = TwippleUtils.createConfirmDialog(this,
					null, getString(R.string.user_list_editing_dialog_message));

			builder.setPositiveButton(android.R.string.yes,
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					});

			builder.setNegativeButton(android.R.string.cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// 何もしない
						}
					});

			AlertDialog dialog = builder.create();
			dialog.show();
			// Consuming the key keeps the default Back handling from closing the screen before the
			// user answers.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
