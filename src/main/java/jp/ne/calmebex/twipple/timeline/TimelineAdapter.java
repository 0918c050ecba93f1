/*
 * Adapter that loads a whole timeline query into memory. TimelineCursor copies every row of the
 * Dao cursor into TweetBeans, closes the cursor, and serves the count and the items from that list
 * while holding a lock on itself. Rows appear only after select runs; close empties the list and
 * makes getCount return 0.
 */
package jp.ne.calmebex.twipple.timeline;

import android.app.ListActivity;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import jp.ne.calmebex.twipple.Dao;
import jp.ne.calmebex.twipple.MyApplication;
import jp.ne.calmebex.twipple.ReadTweetManager;
import jp.ne.calmebex.twipple.TweetBean;

public class TimelineAdapter extends TimelineAdapterBase{

	public class TimelineCursor{
		
		private MyApplication myApl;
		private Dao dao;
		private Cursor cursor;
		private List<TweetBean> list;
		public TimelineCursor(MyApplication myApl){
			this.myApl = myApl;
			dao = Dao.getInstance(myApl);
		}
		
		/**
		 * Each call replaces the previous rows, and an empty or null result leaves the list empty.
		 * The cursor field keeps its closed reference, so getCount reads the list size, not the
		 * cursor.
		 */
		public void select(long accountId, long belongId, String key){
			
			// Locks on the outer field, which holds this same instance once the adapter's
			// constructor has assigned it.
			synchronized (tmCursor) {
				
				cursor = dao.getTweetCursor(myApl.getApplicationContext(), accountId, belongId, new ArrayList<String>(), key);
				
				if(list == null){
					list = new ArrayList<TweetBean>();
				}else{
					list.clear();
				}
				
				if(cursor == null || cursor.getCount() <= 0) {
					if(cursor != null){
						cursor.close();
					}
					return;
				}
				
				int position = 0;
				while(cursor.moveToNext()){
					list.add(dao.getTweetBean(cursor, position));
					position++;
				}
				
				cursor.close();
			}
		}
		
		public int getCount(){
			synchronized (tmCursor) {
				return cursor == null ? 0 : list.size();
			}
		}
		
		public TweetBean getTweetBean(int position){
			synchronized (tmCursor) {
				return cursor == null ? null : list.get(position);
			}
		}
		
		public void close(){
			synchronized (tmCursor) {
				if(cursor != null){					
					cursor.close();
				}
				cursor = null;
				if(list != null){					
					list.clear();
				}
			}
		}
	}
	
	private TimelineCursor tmCursor;
	
	
	public TimelineAdapter(MyApplication myApp, ListActivity activity) {
		super(activity);
		tmCursor = new TimelineCursor(myApp);
	}

	public void select(long accountId, long belongId, String keyword){
		tmCursor.select(accountId, belongId, keyword);
	}

	public void close(){
		tmCursor.close();
	}
	
	@Override
	public long getLastId() {
		
		// With no rows there is no last id; 0 asks for the newest page, without a bound.
		if (getCount() == 0) return 0;
		TweetBean tb = (TweetBean)getItem(getCount() - 1);
		
		return tb.getId();
	}

	@Override
	public int getCount() {
		return tmCursor.getCount();
	}

	@Override
	public Object getItem(int position) {
		return tmCursor.getTweetBean(position);
	}

	@Override
	public long getItemId(int position) {
		return tmCursor.getTweetBean(position).getId();
	}
	
	/**
	 * Linear search; an id that is not present returns 0, the same as the first row.
	 */
	public int getItemPosition(long id){
		
		int ret = 0;
		
		for(int i = 0; i < tmCursor.getCount(); i++){
			if(tmCursor.getTweetBean(i).getId() == id){
				ret = i;
				break;
			}
		}
		
		return ret;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		TweetBean tweetBean = tmCursor.getTweetBean(position);
		
		// Changes the cached bean itself, so a tweet that ReadTweetManager records as read keeps
		// read status 0 until the next select.
		if(ReadTweetManager.getInsrance().isReadStatus(tweetBean.getId())) {
			tweetBean.setReadStatus(0);
		}
		
		return getView2(tweetBean, position, convertView, parent);
	}
}
