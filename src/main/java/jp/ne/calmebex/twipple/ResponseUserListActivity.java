/*
 * Base for user lists loaded page by page. A subclass implements getUsers, which runs on a
 * background thread and posts its result through sendMessageAddItem. The handler appends those
 * users to the adapter, and updateFooter decides whether the read-more footer stays. A click on
 * the footer hides it and fetches the current page.
 */
package jp.ne.calmebex.twipple;

import android.os.Message;
import android.view.View;
import android.widget.ListView;

import java.util.List;

import jp.ne.calmebex.twipple.common.MyLog;

import twitter4j.User;

public abstract class ResponseUserListActivity extends UserListActivity
{

	/**
	 * Next page to request; it advances only when a full page arrives.
	 */
	protected int page = 1;

	protected View footer;
	
	protected String query;
	
	@Override
	protected void userListHandleMessage(Message msg)
	{
		super.userListHandleMessage(msg);

		List<User> users = null;
		if(msg.obj instanceof List<?>)
		{
			users = (List<User>)msg.obj;
		}

		switch (msg.arg1)
		{
			case MSG_INITITEM:
				this.updateFooter(users);
				break;
			

			// Appends each user, then refreshes the list once before the footer is updated.
			case MSG_ADDITEM:
				for (User currentUser : users)
				{
					((UserListAdapter)this.getListAdapter()).add(currentUser);
				}
				((UserListAdapter)this.getListAdapter()).notifyDataSetChanged();
				this.updateFooter(users);
				titlebarCreator.setProgressDialogVisible(View.GONE);
			default:
				break;
		}
	
	}

	protected abstract void getUsers(int page);

	protected void updateFooter(List<User> UserList)
	{
		MyLog.d("Twipple", "updateFooter start!");

		// Fewer than 20 users marks the last page, so the footer is removed.
		if (UserList.size()<20)
		{
			if (this.getListView().getFooterViewsCount() > 0)
			{
				this.getListView().removeFooterView(footer);
			}
		}
		else
		{
			page++;
			if (this.getListView().getFooterViewsCount() == 0 )
			{
				this.getListView().addFooterView(footer, null, true);
			}
			else
			{
				footer.setVisibility(View.VISIBLE);
			}
			this.getListView().invalidateViews();
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		MyLog.d("Twipple", "UserListActivity onListItemClick:" + position);

		if (v.getId() == R.id.TweetFooter)
		{
			titlebarCreator.setProgressDialogVisible(View.VISIBLE);

			readMore();
		}

		else
		{
			super.onListItemClick(l, v, position, id);
		}
	}

	protected void readMore()
	{
		MyLog.i("Twipple", "footer click.");
		// The footer stays hidden until updateFooter shows it again.
		footer.setVisibility(View.GONE);
		
		Thread searchThread = new Thread()
		{
			@Override
			public void run()
			{
				// Runs off the UI thread, so results must come back through the handler.
				getUsers(page);
			}
		};
		searchThread.start();
	}

	
	protected void sendMessageAddItem(List<User> users)
	{
		Message msg = new Message();
		msg.arg1 = MSG_ADDITEM;
		msg.obj = users;
		handler.sendMessage(msg);
	}
}
