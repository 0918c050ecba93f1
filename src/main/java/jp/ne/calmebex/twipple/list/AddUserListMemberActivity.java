/*
 * Lets the user add or remove one user, given by id in the intent, across the signed-in user's own
 * lists. A background thread loads those lists and posts them to the handler, which builds the
 * adapter on the main thread. It then starts one membership check thread per row, and each result
 * marks or unmarks that row. The handler counts answers and hides the progress indicator once
 * every row has answered. Tapping a row adds or removes the user through the Twitter API and
 * records the list id in the activity result.
 */
package jp.ne.calmebex.twipple.list;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import jp.ne.calmebex.twipple.ColorBaseListActivity;
import jp.ne.calmebex.twipple.R;
import jp.ne.calmebex.twipple.TitlebarCreatorSimple;
import jp.ne.calmebex.twipple.UserListBean;
import jp.ne.calmebex.twipple.common.MyLog;
import jp.ne.calmebex.twipple.common.TrackingUtil;
import jp.ne.calmebex.twipple.common.TwippleUtils;
import jp.ne.calmebex.twipple.twitter.TwitterHelper;

import twitter4j.TwitterException;
import twitter4j.UserList;

public class AddUserListMemberActivity extends ColorBaseListActivity {
	
	/**
	 * Intent extra holding the id of the user whose memberships are edited; when it is absent,
	 * userId falls back to 0.
	 */
	public static final String EXTRA_SELECTED_ID = "EXTRA_SELECTED_ID";
	public static final String EXTRA_UPDATE_LIST = "update_list";

	private TitlebarCreatorSimple titlebarCreator;
	private long userId;
	/**
	 * Ids of lists changed in this session; click threads can run at the same time, so every
	 * access is synchronized on this list.
	 */
	private List<Long> updateList = new ArrayList<Long>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		TwippleUtils.setTheme(this);		
		TwippleUtils.requestWindowFeature(this);
		
		super.onCreate(savedInstanceState);
		
		this.setContentView(R.layout.mylist);
		
		titlebarCreator = new TitlebarCreatorSimple(this, R.layout.title_bar_simple);
		titlebarCreator.setTitleText(this.getString(R.string.list_menu_add_list_member));
		
		userId = this.getIntent().getLongExtra(EXTRA_SELECTED_ID, 0);
		titlebarCreator.setProgressDialogVisible(View.VISIBLE);
		
		Thread initThread = new Thread() {
			public void run() {
				
				// Only the first element of the returned array is used.
				@SuppressWarnings("unchecked")
				List<UserList>[] lists = (List<UserList>[]) TwippleUtils.getMyList(AddUserListMemberActivity.this, false);
				
				// Copied into a new list before being posted, so the handler works on its own list
				// object.
				LinkedList<UserList> myList = new LinkedList<UserList>(lists[0]);
				
				sendMessageInit(myList);
			}
		};
		initThread.start();

	}

	@Override
	protected void onStart() {
		TrackingUtil.trackViewEvent(this);
		super.onStart();
	}

	/**
	 * リストに追加できるかチェックします。
	 * チェック結果を受け取ります。
	 */	
	private void checkUserListMembership(final AddListMemberAdapter adapter) {
		// One thread per row, so results reach the handler in any order.
		for (int i = 0; i < adapter.getCount(); i++) {
			final UserListBean current = adapter.getItem(i);
			new Thread() {
				public void run() {
					// A call that returns without an exception counts as membership; any
					// TwitterException, including a network failure, is shown as not a member.
					try {
						TwitterHelper.getInstance().getTwitter(AddUserListMemberActivity.this)
						.showUserListMembership(current.getUserList().getId(), userId);
						
						sendMessageSetMark(current);
						
					} catch (TwitterException e) {
						sendMessageNomark(current);
					}
				}
			}.start();
		}		
	}
	
	/**
	 * Created while the activity is constructed, so messages are handled on the main thread;
	 * adapter, rows and title bar are only changed here.
	 */
	private Handler handler = new Handler() {
		// Counts membership answers, marked or not, against myListNum, which is the number of
		// lists received.
		private int checkNum = 0;
		private int myListNum = 0;
		public void handleMessage(Message msg) {
			switch(msg.arg1) {	
			case MSG_SETINIT: // init
				List<UserList> list = (List<UserList>) msg.obj;
				myListNum = list.size();
				// With no lists, the progress indicator is hidden, a toast is shown and no adapter
				// is set.
				if (myListNum == 0) {
					titlebarCreator.setProgressDialogVisible(View.GONE);
					Toast.makeText(getApplicationContext(), R.string.profile_no_list, Toast.LENGTH_LONG).show();
					break;
				}

				List<UserListBean> listBean = new ArrayList<UserListBean>();
				for (UserList current: list) {
					listBean.add(new UserListBean(current));
				}
				
				setListAdapter(new AddListMemberAdapter(AddUserListMemberActivity.this, R.layout.mylist_row, listBean));
				
				// The row checks start from yet another thread, which only spawns the per-row
				// threads.
				Thread thread = new Thread() {
					public void run() {
						checkUserListMembership((AddListMemberAdapter) getListAdapter());
					}
				};
				thread.start();
				
				break;
			case MSG_SETMARK: // mark
				UserListBean checkItem = (UserListBean) msg.obj;
				checkItem.setCheck(true);
				AddUserListMemberActivity.this.onContentChanged();
				checkNum++;
				// Example: with 3 lists, the third answer hides the progress indicator, whichever
				// mix of marks it contains.
				if (myListNum == checkNum) {
					sendMessageInitFinish();
				}
				break;
			case MSG_NOMARK: // no mark
				((UserListBean) msg.obj).setCheck(false);
				AddUserListMemberActivity.this.onContentChanged();
				
				checkNum++;
				if (myListNum == checkNum) {
					sendMessageInitFinish();
				}
				break;
			case MSG_SETINIT_FINISH: // init finish
				titlebarCreator.setProgressDialogVisible(View.GONE);
				break;
			}
		}
	};

	private void sendMessageInit(List<UserList> list) {
		Message msg = new Message();
		msg.arg1 = MSG_SETINIT;
		msg.obj = list;
		handler.sendMessage(msg);
	}

	private void sendMessageInitFinish() {
		Message msg = new Message();
		msg.arg1 = MSG_SETINIT_FINISH;
		handler.sendMessage(msg);
	}

	private void sendMessageSetMark(UserListBean userist) {
		Message msg = new Message();
		msg.arg1 = MSG_SETMARK;
		msg.obj = userist;
		handler.sendMessage(msg);
	}

	private void sendMessageNomark(UserListBean userist) {
		Message msg = new Message();
		msg.arg1 = MSG_NOMARK;
		msg.obj = userist;
		handler.sendMessage(msg);
	}
	
	/**
	 * Toggles membership for the tapped list on a background thread; the progress indicator is
	 * shown here and hidden when the thread finishes.
	 */
	protected void onListItemClick(ListView l,final View v,final int position,final long id){
		
		MyLog.d("Twipple", "AddListMemberAcitivity onListItemClick:" + position);
		
		titlebarCreator.setProgressDialogVisible(View.VISIBLE);
		
		Thread actionThread = new Thread() {
			public void run() {
				try {
					UserListBean selected = (UserListBean) getListAdapter().getItem(position);
					long listId = selected.getUserList().getId();

					// A checked row means the user is already a member, so the user is removed;
					// otherwise added. The row's mark only changes after the API call succeeds.
					if (selected.isCheck()) {
						MyLog.d("Twipple", "List deleteUserId=" + userId);
						TwitterHelper.getInstance().getTwitter(AddUserListMemberActivity.this)
						.destroyUserListMember(listId, userId);
						
						sendMessageNomark(selected);
					} else {
						MyLog.d("Twipple", "List addUserId=" + userId);
						TwitterHelper.getInstance().getTwitter(AddUserListMemberActivity.this)
						.createUserListMember(listId, userId);
						
						sendMessageSetMark(selected);
					}
					
					// Duplicates are skipped, so toggling the same list twice records its id once;
					// the result intent is rebuilt each time with every id so far.
					synchronized (updateList) {
					if (!updateList.contains(selected.getUserList().getId())) {
						updateList.add(selected.getUserList().getId());
					}
					
					long[] ret = new long[updateList.size()];
					for(int i = 0; i < updateList.size(); i++) {
						ret[i] = updateList.get(i);
					}
					AddUserListMemberActivity.this.setResult(RESULT_OK, new Intent().putExtra(EXTRA_UPDATE_LIST, ret));
					}
					
				} catch (TwitterException e) {
					e.printStackTrace();
				}
				
				sendMessageInitFinish();
			}
		};
		actionThread.start();
	}

	/**
	 * Message kinds carried in Message.arg1 and dispatched by the handler's switch.
	 */
	private static final int MSG_SETINIT = 0;
	private static final int MSG_SETMARK = 1;
	private static final int MSG_NOMARK = 2;
	private static final int MSG_SETINIT_FINISH = 3;
	
}
