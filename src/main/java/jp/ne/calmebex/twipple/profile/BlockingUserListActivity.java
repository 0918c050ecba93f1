/*
 * Lists the accounts that the signed-in user blocks and lets each one be unblocked. getUsers loads
 * the first page and getUsers(cursor) loads later ones; both fetch the blocks list through
 * TwitterHelper, hand the page to the list through a message and queue its users. Tapping a user
 * opens a confirmation dialog whose positive button runs SetBlockTask with NONBLOCK. deleteUser
 * removes an entry by screen name.
 */
package jp.ne.calmebex.twipple.profile;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import java.util.List;

import jp.ne.calmebex.twipple.PageableUserListActivity;
import jp.ne.calmebex.twipple.R;
import jp.ne.calmebex.twipple.UserListAdapter;
import jp.ne.calmebex.twipple.common.MyLog;
import jp.ne.calmebex.twipple.twitter.TwitterHelper;

import twitter4j.TwitterException;
import twitter4j.User;

public class BlockingUserListActivity extends PageableUserListActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		titlebarCreator.setTitleText(getString(R.string.profile_blocking_user_list));
	}

	@Override
    protected void onStart() {
        super.onStart();
    }

    @Override
	protected void getUsers() {
    	try {
			// If the call throws, pageableUsers is not reassigned, and only the error message is
			// sent.
			pageableUsers = TwitterHelper.getInstance().getTwitter(
					getApplicationContext())
					.getBlocksList();
			// The first page goes through the init message, while later pages use the add message
			// in getUsers(cursor).
			sendMessageInitItem(pageableUsers);
			
			addUserQueue(pageableUsers);
		} catch (TwitterException e1) {
			e1.printStackTrace();
			sendMessageError(R.string.profile_error_show_user);
		}
	}
	
	@Override
	protected List<User> getInsertUsers(List<User> userList) {
		return userList;
	}
    
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        MyLog.d("Twipple", "UserListActivity onListItemClick:" + position);
        // The footer row asks for the next page and shows the progress indicator; every other row
        // is treated as a user.
        if (v.getId() == R.id.TweetFooter) {
            this.titlebarCreator.setProgressDialogVisible(View.VISIBLE);
            this.readMore();
        } else {
            this.onUserClick(l, v, position, id);
        }
    }
    
    @Override
    protected void onUserClick(ListView l, View v, int position, long id) {
        final UserListAdapter adapter = (UserListAdapter) getListAdapter();
        final User user =  adapter.getItem(position);
        // The confirmation text is built by inserting the screen name into the format string.
        String msg = String.format(getString(R.string.profile_menu_unblock_confirm),user.getScreenName());
        final AlertDialog.Builder builder = 
        		new AlertDialog.Builder(this)
        	.setMessage(msg)
            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                @Override
            	public void onClick(DialogInterface dialog, int which) {
            		Log.d("BlockingUserListActivity", "SetBlockTask execute");
                    // From Honeycomb on, execute runs tasks one at a time on a shared serial
                    // executor, so the thread pool is chosen explicitly. Older versions already
                    // run tasks in parallel.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        new SetBlockTask(BlockingUserListActivity.this,
                                titlebarCreator,
                                ProfileActivity.BlockState.NONBLOCK,
                                user.getScreenName()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        new SetBlockTask(BlockingUserListActivity.this,
                                titlebarCreator,
                                ProfileActivity.BlockState.NONBLOCK,
                                user.getScreenName()).execute();
                    }

                }
            })
            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            	@Override
            	public void onClick(DialogInterface dialog, int which) {
            		// nothing. do only dismiss Dialog.
            	}
            });
        builder.create().show();
    }

    /**
     * ブロック解除されたユーザをListから削除します。
     * @param delUserScreenName 削除するUserのscreenName
     */
    public void deleteUser (String delUserScreenName) {
    	// Compares by screen name and removes each matching entry it reaches from the adapter.
    	for (int i=0; i< getListAdapter().getCount(); i++) {
    		User current = ((UserListAdapter)getListAdapter()).getItem(i);
    		if (current.getScreenName().equals(delUserScreenName)) {
    			((UserListAdapter)getListAdapter()).remove(current);
    		}
    	}
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Only request code 114 with RESULT_OK reloads the user; other results are ignored.
    	if((requestCode == 114) && (resultCode == RESULT_OK)) {
        	updateUser();
        }
    }

	@Override
	public String getMedietionID() {
		return null;
	}

	@Override
	protected void getUsers(long cursor) {
		try {
			// The cursor selects the next page of the blocks list, and the result is appended
			// through the add message.
			pageableUsers = TwitterHelper.getInstance().getTwitter(
					getApplicationContext())
					.getBlocksList(cursor);
			sendMessageAddItem(pageableUsers);
			
			addUserQueue(pageableUsers);
		} catch (TwitterException e1) {
			e1.printStackTrace();
			sendMessageError(R.string.profile_error_show_user);
		}
	}
}
