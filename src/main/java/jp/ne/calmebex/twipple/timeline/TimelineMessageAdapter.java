/*
 * Adapter for the DM screen that shows one row per conversation partner. select reopens the
 * message cursor through the inner TimelineCursor, walks its rows and keeps one row per screen
 * name in first-seen order. getView clears the read status of rows that ReadTweetManager reports
 * as read, then delegates drawing to getView2. Calls on TimelineCursor lock on the adapter's
 * tmCursor field, and close releases the underlying cursor.
 */
package jp.ne.calmebex.twipple.timeline;

import android.app.ListActivity;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.ne.calmebex.twipple.Dao;
import jp.ne.calmebex.twipple.MyApplication;
import jp.ne.calmebex.twipple.ReadTweetManager;
import jp.ne.calmebex.twipple.TweetBean;

public class TimelineMessageAdapter extends TimelineAdapterBase {

	public class TimelineCursor{
		private Cursor cursor;
		private Dao dao;

		public TimelineCursor(MyApplication app){
			dao = Dao.getInstance(app);
		}

		public void select(long accountId){

			// tmCursor holds this very TimelineCursor instance, so every method here locks the
			// same object. The old cursor is closed before the new query replaces it.
			synchronized(tmCursor){
				if(cursor!=null){
					cursor.close();
				}
				cursor = dao.getMessageCursor(activity.getApplicationContext(),
						accountId);
			}
		}

		public int getCount(){
			synchronized(tmCursor){
				return cursor == null ? 0 : cursor.getCount();
			}
		}

		public TweetBean getTweetBean(int position){
			synchronized(tmCursor){
				return cursor == null ? null : dao.getMessageBean(cursor, position);
			}
		}

		public void close(){
			synchronized(tmCursor){
				if(cursor!=null){
					cursor.close();
				}

				cursor=null;
			}
		}


	}

	protected TimelineCursor tmCursor = null;
	protected Map<String,TweetBean> hash = new HashMap<String,TweetBean>();
	protected List<TweetBean> list = new ArrayList<TweetBean>();

	protected ListActivity activity = null;

	/**
	 * コンストラクタ
	 */
	public TimelineMessageAdapter(MyApplication application, ListActivity listActivity) {
		super(listActivity);
		activity = listActivity;
		tmCursor = new TimelineCursor(application);
	}

	public void select (long accountId, long belongId) {
		list.clear();
		hash.clear();

		ArrayList<String> screennamelist = new ArrayList<String>();

		tmCursor.select(accountId);

		for(int i=0;i<tmCursor.getCount();i++){
			TweetBean bean = tmCursor.getTweetBean(i);

			// Kind 3 rows are grouped by their own screen name. All other rows are grouped by the
			// DM user's screen name.
			if(bean.getKind() == 3){
				// A later row replaces the stored one only when its id equals the stored id. For
				// example, rows (alice, id 5) then (alice, id 3) keep id 5.
				if(!hash.containsKey(bean.getScreenName())||bean.getId()==hash.get(bean.getScreenName()).getId()){
					hash.put(bean.getScreenName(),bean);
					screennamelist.add(bean.getScreenName());
				}
			}
			//ダイレクトメッセージ
			else{
				if(!hash.containsKey(bean.getDmuserScreenName())||bean.getId()==hash.get(bean.getDmuserScreenName()).getId()){
					hash.put(bean.getDmuserScreenName(),bean);
					screennamelist.add(bean.getDmuserScreenName());
				}
			}

		}

		// Rebuilds the visible list in the order names were first seen, taking the row kept for
		// each name.
		for(String screenname : screennamelist){
			list.add(hash.get(screenname));
		}
	}

	public void close(){
		tmCursor.close();
	}

	@Override
	public long getLastId() {
		return 0;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return list.get(position).getId();
	}

    /**
     * Searches the raw cursor rows, not the grouped list, and returns a cursor index. It returns 0
     * both when the match is the first row and when no row matches.
     */
    public int getItemPosition(long messageID){
   		int position = 0;
   		for(int i=0;i<tmCursor.getCount();i++){
   			if(tmCursor.getTweetBean(i).getId()==messageID){
   				position= i;
   				break;
   			}
   		}
   		return position;
    }

	@Override
	public View getView(int position, View view, ViewGroup viewGroup) {
		TweetBean tweetBean = list.get(position);
		// The read state is cleared on the bean just before the row is drawn.
		if(ReadTweetManager.getInsrance().isReadStatus(tweetBean.getId())) { tweetBean.setReadStatus(0); }
		return getView2(tweetBean, position, view, viewGroup);
	}

}
