/*
 * Lists saved search words supplied by a subclass and opens a search timeline for the one tapped.
 * onCreate shows an empty list with a progress indicator, then a worker thread calls getSearchWord
 * and posts the result to the handler. The handler hides the progress indicator, stores the result
 * in memos, which click handling reads, and swaps in an adapter over it; a null result shows an
 * offline toast and keeps the empty list.
 */
package jp.ne.calmebex.twipple.search;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import jp.ne.calmebex.twipple.R;
import jp.ne.calmebex.twipple.TitlebarCreatorSimple;
import jp.ne.calmebex.twipple.common.MyLog;
import jp.ne.calmebex.twipple.common.TrackingUtil;
import jp.ne.calmebex.twipple.common.TwippleUtils;
import jp.ne.calmebex.twipple.timeline.TimelineSearchMentionAcitivity;

import twitter4j.SavedSearch;

public abstract class SearchWordAptivity extends ListActivity {
	
	private static final int MSG_INITITEM = 1;
	private TitlebarCreatorSimple titlebarCreator;
	private List<SavedSearch> memos;
	
	/**
	 * Created with the activity on the main thread, so handleMessage runs there and may update
	 * views and memos.
	 */
	private Handler handler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			switch (msg.arg1) {
			case MSG_INITITEM:
				titlebarCreator.setProgressDialogVisible(View.GONE);
				memos = (List<SavedSearch>) msg.obj;
				if (memos == null) {
					Toast.makeText(SearchWordAptivity.this, R.string.error_offline , Toast.LENGTH_LONG).show();
				} else {
					setListAdapter(new SearchMemoAdaptor(SearchWordAptivity.this, memos));
				}
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		TwippleUtils.setTheme(this);
		MyLog.d("Twipple","***** SearchWordAptivity onCreate" );
		super.onCreate(savedInstanceState);

		TwippleUtils.requestWindowFeature(this);
		setContentView(R.layout.search_memo_list);
		titlebarCreator = new TitlebarCreatorSimple(this, R.layout.title_bar_simple);
		titlebarCreator.setTitleText(getString(R.string.search_menu_japanese_hot));
		titlebarCreator.setProgressDialogVisible(View.VISIBLE);
		// The placeholder adapter has no rows, so the list is shown at once and no item can be
		// clicked before the result arrives.
		setListAdapter(new SearchMemoAdaptor(this, new ArrayList<SavedSearch>()));
		new Thread(){
			@Override
			public void run() {
				List<SavedSearch> result = getSearchWord();
				sendMessageInitItem(result);
			}
		}.start();
	}

	/**
	 * Runs on the worker thread, not the main thread; returning null makes the handler show the
	 * offline toast.
	 */
	protected abstract List<SavedSearch> getSearchWord();

	@Override
	protected void onStart() {
		TrackingUtil.trackViewEvent(this);
		super.onStart();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		MyLog.d("Twipple","onListItemClick at " + position );
		final Intent intent = new Intent(this,TimelineSearchMentionAcitivity.class);
		// A click is only possible once the handler has set memos and an adapter over that same
		// list, so position indexes the row the user saw.
		intent.putExtra("EXTRA_KEY_QUERY", memos.get(position).getName());
		startActivity(intent);
	}


	/**
	 * Safe to call from the worker thread because the handler delivers the message on the main
	 * thread.
	 */
	protected void sendMessageInitItem(List<SavedSearch> memos) {
		Message msg = new Message();
		msg.arg1 = MSG_INITITEM;
		msg.obj = memos;
		handler.sendMessage(msg);
	}

}
