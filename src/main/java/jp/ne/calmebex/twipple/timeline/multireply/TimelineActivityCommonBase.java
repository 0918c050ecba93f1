/*
 * Shared base for the multi-reply timeline screens. It sets the theme, layout, fast-scroll setting
 * and the multi-reply title bar, and logs each lifecycle step with a name chosen by subclass type.
 * List refreshes go through the handler: callers post messages whose arg1 selects a refresh with a
 * row shift, an error toast, or a plain refresh. On pause the top list position is saved to the
 * "timeline" preferences, and on resume it is restored. The keys combine the logged-in user id
 * with the subclass's key names, so each account and timeline keeps its own scroll spot.
 */
package jp.ne.calmebex.twipple.timeline.multireply;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import jp.ne.calmebex.twipple.ColorBaseListActivity;
import jp.ne.calmebex.twipple.R;
import jp.ne.calmebex.twipple.TitlebarCreatorSimple;
import jp.ne.calmebex.twipple.TweetBean;
import jp.ne.calmebex.twipple.common.MyLog;
import jp.ne.calmebex.twipple.common.TrackingUtil;
import jp.ne.calmebex.twipple.common.TwippleUtils;
import jp.ne.calmebex.twipple.setting.SettingReader;
import jp.ne.calmebex.twipple.timeline.TimelineOptionsMenu;
import jp.ne.calmebex.twipple.twitter.TwitterHelper;

import twitter4j.TwitterException;

public abstract class TimelineActivityCommonBase extends ColorBaseListActivity
{
	protected static final int MSG_PARAM_POS_STAY = -1;
	protected static final int MSG_PARAM_POS_RESUME = -2;
	private static final String BUNDLE_HIDE_USER_ID_LIST = "BUNDLE_HIDE_USER_ID_LIST";

	protected static final int	DIALOG_USER_ACTION = 1;
	protected static final int	DIALOG_TWEET_ACTION = 2;
	protected static final int	DIALOG_TWEET_ADDFAVOLIT_DORT_ACTION = 3;
	protected static final int	DIALOG_TWEET_ADDFAVOLIT_CANRT_ACTION = 4;
	protected static final int	DIALOG_TWEET_DELFAVOLIT_DORT_ACTION = 5;
	protected static final int	DIALOG_TWEET_DELFAVOLIT_CANRT_ACTION = 6;

	/**
	 * Message kinds travel in Message.arg1 rather than in what, and MyHandler compares arg1
	 * against them.
	 */
	protected static final int MSG_SETITEM = 1;
	protected static final int MSG_SETITEM_RELATIVE = 3;
	protected static final int MSG_EXCEPTION_OCCURRED = 5;
	protected static final int MSG_CAMPAIN = 6;

	protected TitlebarCreatorSimple titlebarCreator;
	protected TimelineOptionsMenu optionsMenu = new TimelineOptionsMenu();

	/**
	 * Starts false, so the first call of moveToUnreadPositionOrTopPosition jumps to the unread
	 * spot and the next one to the top.
	 */
	protected boolean bMoveToTop = false;
	/**
	 * Created with the no-argument Handler constructor while the activity is built, so messages
	 * are handled on that thread's looper.
	 */
	protected Handler handler = new MyHandler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		MyLog.d("Twipple", getThisName() + "onCreate");

		// The theme is set before super.onCreate so it applies before any view is created.
		TwippleUtils.setTheme(this);

		super.onCreate(savedInstanceState);

		setContentView(R.layout.main);

		SettingReader setReader = SettingReader.getInstance(getApplicationContext());
		if(setReader.showHighSpeedScrollbar()) {
			getListView().setFastScrollEnabled(true);
		}

		// Titlebarの設定
		titlebarCreator = new TitlebarCreatorSimple(this, R.layout.title_bar_multi_reply);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// For MSG_SETITEM_RELATIVE, arg2 is the number of rows to shift. With first visible
			// row 10, arg2 3 and a top child at -20 px, the list moves to row 13 at -20 px,
			// keeping the on-screen offset. The progress indicator is hidden afterwards.
			BaseAdapter adapter = (BaseAdapter)getListAdapter();
			ListView listView = getListView();
			if(msg.arg1 == MSG_SETITEM_RELATIVE) {
				adapter.notifyDataSetChanged();

				listView.invalidateViews();

				MyLog.d("Twipple","MSG_SETITEM_RELATIVE: TopPos="+ msg.arg2+", getFirstVisiblePosition=" + listView.getFirstVisiblePosition());

				// A shift of 0 keeps the list where it is.
				if(msg.arg2 != 0) {
					listView.setSelectionFromTop(listView.getFirstVisiblePosition() + msg.arg2, listView.getChildAt(0).getTop());
				}

				// プログレスバー非表示
				titlebarCreator.setProgressDialogVisible(View.GONE);
			} else if(msg.arg1 == MSG_EXCEPTION_OCCURRED) {
				adapter.notifyDataSetChanged();

				listView.invalidateViews();

				// obj must hold a TwitterException, as sendMessageExceptionOccurred puts it there.
				TwitterException e = (TwitterException)msg.obj;

				Context context = TimelineActivityCommonBase.this;
				String msgStr = TwitterHelper.getInstance().getTwitterErrorMessage(context, e);
				Toast.makeText(context, msgStr, Toast.LENGTH_LONG).show();

				// ログでエラーの詳細を出してみる
				e.printStackTrace();
				MyLog.e("Twipple","TwitterException: "+ e.getLocalizedMessage());
			} else {
				adapter.notifyDataSetChanged();
				listView.invalidateViews();
			}
		}
	};

	abstract public void updateTimeline();

	protected void moveToUnreadPositionOrTopPosition()
	{
		if(bMoveToTop) {
			bMoveToTop = false;
			moveToTopPosition();
		} else {
			bMoveToTop = true;
			moveToUnreadPosition();
		}
	}

	protected void moveToTopPosition()
	{
		ListView lv = getListView();
		int pos = 0;
		// When the list carries the update-header tag, position 0 is that header, so the first row
		// after it is selected instead.
		if( lv.getTag(R.string.tagkey_added_header_update) != null) pos++;
		lv.setSelection(pos);
	}

	protected void moveToUnreadPosition()
	{
		ListAdapter adapter = getListAdapter();
		int count = adapter.getCount();
		int pos = 0;
		// The scan stops at the first tweet whose read status is 0, leaving pos at its index, or
		// at count if every tweet is read.
		while(pos < count) {
			TweetBean tweet = (TweetBean)adapter.getItem(pos);
			if(tweet.getReadStatus() != 0) {
				pos++;
				continue;
			} else {
				break;
			}
		}
		ListView lv = getListView();
		// Selects the row before the first unread one, counted with headers. With items 0 and 1
		// read, item 2 unread and one header, pos is 2 and the selection is 2, which is item 1.
		// The clamp turns -1, from an empty list with no header, into 0.
		lv.setSelection(Math.max(0, pos - 1 + lv.getHeaderViewsCount()));
	}

	protected void sendMessageSetItemRelative(int pos) {
		// The message is queued, so the refresh runs later when the handler's looper reaches it,
		// not inside this call.
		Message msg = new Message();
		msg.arg1 = MSG_SETITEM_RELATIVE;
		msg.arg2 = pos;
		handler.sendMessage(msg);
	}

	protected void sendMessageExceptionOccurred(TwitterException e) {
		Message msg = new Message();
		msg.arg1 = MSG_EXCEPTION_OCCURRED;
		msg.obj = e;
		handler.sendMessage(msg);
	}

	@Override
	protected void onStart() {
		super.onStart();

		TrackingUtil.trackViewEvent(this);

		MyLog.d("Twipple",getThisName() + "onStart");
	}

	@Override
	protected void onResume() {
		super.onResume();

		MyLog.d("Twipple",getThisName() + "onResume");

		// Reads back what onPause saved under the same account and timeline keys.
		resumePosition();
	}

	@Override
	protected void onPause() {
		super.onPause();

		MyLog.d("Twipple",getThisName() + "onPause");

		// トップのポジション保存
		savePosition();
	}

	@Override
	protected void onStop() {
		super.onStop();

		MyLog.d("Twipple",getThisName() + "onStop");
	}

	@Override
	protected void onRestart() {
		// 自分のアイコンを更新する
		titlebarCreator.setTitleMyIcon();

		TwippleUtils.setTheme(this);

		super.onRestart();

		MyLog.d("Twipple",getThisName() + "onRestart");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		MyLog.d("Twipple",getThisName() + "onDestroy");
	}

	abstract protected long getBelongId();

	// リストビューの一番上のポジションをセットして保存
	private void savePosition() {
		// Stores the first visible position plus one and the top child's pixel offset;
		// resumePosition subtracts the one again. With no child on screen it returns early and the
		// earlier values stay.
		long uid = TwitterHelper.getInstance().getId(this);
		String viewPosId = uid + "_" + getListViewTopPositionSpId();
		String itemPosId = uid + "_" + getListItemTopPositionSpId();
		ListView v = getListView();
		if (viewPosId == null || itemPosId == null || v == null || v.getChildAt(0) == null) return;

		SharedPreferences sp = getApplicationContext().getSharedPreferences("timeline", Context.MODE_PRIVATE);
		SharedPreferences.Editor e = sp.edit();
		e.putInt(viewPosId, v.getFirstVisiblePosition()+1);
		e.putInt(itemPosId, v.getChildAt(0).getTop());
		e.commit();

		MyLog.d("Twipple","savePosition: POS=" + v.getFirstVisiblePosition() + ", Y=" + v.getChildAt(0).getTop());
	}

	@Override
	protected void savePosition(int newPos, int newTop) {
		long uid = TwitterHelper.getInstance().getId(this);
		String viewPosId = uid + "_" + getListViewTopPositionSpId();
		String itemPosId = uid + "_" + getListItemTopPositionSpId();

		SharedPreferences sp = getApplicationContext().getSharedPreferences("timeline", Context.MODE_PRIVATE);
		SharedPreferences.Editor e = sp.edit();
		e.putInt(viewPosId, newPos);
		e.putInt(itemPosId, newTop);
		e.commit();
	}

	// 保存されているリストビューの一番上のポジションをフォーカスする
	@Override
	public void resumePosition() {
		long uid = TwitterHelper.getInstance().getId(this);
		String viewPosId = uid + "_" + getListViewTopPositionSpId();
		String itemPosId = uid + "_" + getListItemTopPositionSpId();

		SharedPreferences sp = getApplicationContext().getSharedPreferences("timeline", Context.MODE_PRIVATE);
		// Both values default to 0 when nothing has been saved for these keys.
		int viewPos = sp.getInt(viewPosId, 0);
		int itemPos = sp.getInt(itemPosId, 0);

		MyLog.d("Twipple","resumePosition: POS=" + sp.getInt(viewPosId, 0) + ", Y=" + sp.getInt(itemPosId, 0));
		getListView().setSelectionFromTop(viewPos - 1, itemPos);
	}

	/**
	 * Resets both saved values to 0, the same as when nothing has been saved.
	 */
	protected void clearPosition() {
		long uid = TwitterHelper.getInstance().getId(this);
		String viewPosId = uid + "_" + getListViewTopPositionSpId();
		String itemPosId = uid + "_" + getListItemTopPositionSpId();
		if (viewPosId == null || itemPosId == null) return;

		SharedPreferences sp = getApplicationContext().getSharedPreferences("timeline", Context.MODE_PRIVATE);
		SharedPreferences.Editor e = sp.edit();
		e.putInt(viewPosId, 0);
		e.putInt(itemPosId, 0);
		e.commit();
	}

	/**
	 * Only used to prefix lifecycle log lines; any other subclass gets the plain "*    " prefix.
	 */
	protected String getThisName() {
		String name = "*    ";
		if (this instanceof TimelineHomeActivity) {
			name = "*****Main ";
		} else if(this instanceof  TimelineMentionActivity) {
			name = "*****Mention ";
		} else if(this instanceof  TimelineListActivity) {
			name = "*****List ";
		}
		return name;
	}

	@Override
	abstract protected String getListViewTopPositionSpId();
	@Override
	abstract protected String getListItemTopPositionSpId();

}
