/*
 * Builds the multi-reply picking screen on top of the common list activity. A tap on a tweet row
 * toggles that tweet in the application's reply selection and enables or disables the reply button
 * to match. The reply button hands the chosen tweet and user names to the tweet posting screen and
 * closes this one. Cancel, or OK on the back-key dialog, clears the selection and closes. Each
 * start sets a fresh adapter and loads its cursor from the database by account id and the
 * subclass's belong id, and each stop closes that cursor.
 */
package jp.ne.calmebex.twipple.timeline.multireply;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import java.util.Date;

import jp.ne.calmebex.twipple.MyApplication;
import jp.ne.calmebex.twipple.R;
import jp.ne.calmebex.twipple.TweetBean;
import jp.ne.calmebex.twipple.common.MyLog;
import jp.ne.calmebex.twipple.timeline.TimelineAdapter;
import jp.ne.calmebex.twipple.timeline.TimelineAdapterBase;
import jp.ne.calmebex.twipple.timeline.TimelineInterface;
import jp.ne.calmebex.twipple.tweet.TweetPostActivity;
import jp.ne.calmebex.twipple.twitter.TwitterHelper;

import twitter4j.RateLimitStatus;
import twitter4j.TwitterException;

public abstract class TimelineActivityBase
	extends TimelineActivityCommonBase implements TimelineInterface
{
	/**
	 * Read and written only in onListItemClick; it is true only while one tap's toggle is being
	 * applied.
	 */
	private boolean processing = false;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The buttons live in the title bar built by the parent onCreate, so super.onCreate must
		// run first or titlebarCreator would still be null here.
		Button reply = (Button)titlebarCreator.getTitlebarActivity().findViewById(R.id.MultiReplyButton);
		reply.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String[] users = ((MyApplication)getApplication()).getReplyUsersStr();
				TweetBean replyTweet = ((MyApplication)getApplication()).getReplyTweet();
				// With no reply tweet set, the tap does nothing and the screen stays open.
				if(replyTweet != null) {
					Intent i = new Intent(TimelineActivityBase.this, TweetPostActivity.class);
					i.putExtra("EXTRA_REPLY_TO", replyTweet);
					i.putExtra("EXTRA_STRING_MULTI_REPLY", users);
					startActivity(i);
					((MyApplication)getApplication()).clearReplyTweet();
					finish();
				}
			}
		});
		Button cancel = (Button)titlebarCreator.getTitlebarActivity().findViewById(R.id.MultiReplyCancelButton);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((MyApplication)getApplication()).clearReplyTweet();
				finish();
			}
		});
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// A new adapter is set on every start because onStop closes the cursor of the previous
		// one; updateCursor then fills it.
		setListAdapter(new TimelineAdapter((MyApplication)getApplication(), this));

		updateCursor();

		// An empty adapter calls getNewTweet, which does nothing in this class; otherwise a
		// relative shift of 0 refreshes the rows without moving the list.
		if (getListAdapter().getCount() == 0) {
			getNewTweet();
		} else {
			sendMessageSetItemRelative(0);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Pairs with onStart, which reopens the cursor through a new adapter.
		closeCursor();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// ログインしていなければこの画面を出してはいけない。
		if (!TwitterHelper.getInstance().isLogin()) {
			finish();
		}
	}

    @Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
    	// Guards against handling a second tap while this one is still updating the selection and
    	// the button. Taps on header rows select nothing.
    	if (!processing && position >= getListView().getHeaderViewsCount()) {
    		processing = true;
    		Activity titlebarActivity = titlebarCreator.getTitlebarActivity();
    		TimelineAdapterBase adapter = (TimelineAdapter)getListAdapter();
    		ListView lv = getListView();
            // Header rows come before the adapter's items, so with one header, list position 3
            // maps to adapter item 2.
            int listIndex = position;
            if(lv.getHeaderViewsCount() > 0){
                listIndex = position - lv.getHeaderViewsCount();
            }
    		TweetBean bean = (TweetBean)adapter.getItem(listIndex);
    		MyApplication myApp = (MyApplication)getApplication();
            // removeReplyTweet returns true once the selection is empty, and only then is the
            // reply button disabled; adding a tweet always leaves it enabled.
            if(myApp.isReplyTweet(bean)) {
                boolean isEmpty = myApp.removeReplyTweet(bean);
                if(isEmpty) {
                	titlebarActivity.findViewById(R.id.MultiReplyButton).setEnabled(false);
                }
            } else {
                myApp.addReplyTweet(bean);
                if(!titlebarActivity.findViewById(R.id.MultiReplyButton).isEnabled()) {
                	titlebarActivity.findViewById(R.id.MultiReplyButton).setEnabled(true);
                }
            }
            // The rows are redrawn after the selection changes.
            adapter.notifyDataSetChanged();
    		processing = false;
    	}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// オプションメニューで何が選択されたか
		optionsMenu.optionsItemSelected(this, item);

		// The options menu helper handles the item first, then the platform default result is
		// returned.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Subclasses fetch one page of their timeline through the Twitter timeline helper, with the
	 * tweet count taken from the settings.
	 */
	protected abstract void getTweetsTimeline(
			long accountId, long maxId, long sinceId, long latestId, int readStatus)
					throws TwitterException;

	@Override
	public void updateTimeline() {
		// The cursor is reloaded first, then a relative-0 message refreshes the views and hides
		// the progress indicator.
		updateCursor();
		sendMessageSetItemRelative(0);
	}

	@Override
	public void getNewTweet() {
	}

	@Override
	public void updateCursor()
	{
		MyLog.d("Twipple","updateCursor");

		// The old cursor is closed before select queries again with the logged-in account id, this
		// screen's belong id and a null third argument.
		TimelineAdapter adapter = (TimelineAdapter)getListAdapter();
		if(adapter != null) adapter.close();

		// DBからCursorを再生成する処理
		adapter.select(TwitterHelper.getInstance().getId(getApplicationContext()),
						   			getBelongId(),
						   			null);

		adapter.notifyDataSetChanged();
	}

	protected void closeCursor()
	{
		MyLog.d("Twipple","closeCursor");

		TimelineAdapter adapter = (TimelineAdapter)getListAdapter();
		if(adapter != null) adapter.close();
	}

	/**
	 * This and the following interface methods return null or false, or do nothing, so callers get
	 * no rate-limit, update-date or thread-state information from these screens.
	 */
	@Override
	public RateLimitStatus getRateLimitStatus() {
		return null;
	}

	@Override
	public Date getLastUpdateDate() {
		return null;
	}

	@Override
	public void setLastUpdateDate(Date lastUpdateDate){
	}

	@Override
	public boolean getThreadExecutingStatus() {
		return false;
	}

	@Override
	public void setThreadExecutingStatus(boolean bState) {
	}

	/**
	 * Back and menu key events are consumed and do not reach the default handling. Back only shows
	 * a confirm dialog, and OK clears the selection and closes the screen.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// The dialog is shown on key down only, so one press opens one dialog.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch(event.getKeyCode()) {
			case KeyEvent.KEYCODE_BACK:
				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(TimelineActivityBase.this)
				.setMessage(R.string.multireply_cancel_confirm_text)
				.setPositiveButton(R.string.option_button_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					((MyApplication)getApplication()).clearReplyTweet();
					finish();
				}
				})
				.setNegativeButton(R.string.option_button_cansel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
				});
				dialogBuilder.create().show();
				break;
			default:
				break;
			}
		}
		// This check ignores the action, so the up event of back and menu is consumed as well.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK || event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
			return true;
		}
		return super.dispatchKeyEvent(event);
	}
}
