/*
 * Tracks which tweets count as read, using a set of read tweet IDs and a list of scroll snapshots,
 * each holding a first visible position and an on-screen count. Callers add IDs directly or record
 * snapshots as the list scrolls. getReadStatusList then turns the span between the lowest and
 * highest snapshot into tweet IDs from the ListView adapter, adds them to the set and drops the
 * snapshots. getInsrance lazily creates a shared instance so this state carries across callers,
 * and clear empties both collections.
 */
package jp.ne.calmebex.twipple;

import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import jp.ne.calmebex.twipple.common.MyLog;

public class ReadTweetManager
{
	static private ReadTweetManager instance = null;
	
	/**
	 * A set, so registering the same ID twice keeps one entry.
	 */
	private Set<Long> readTweetIdList;
	
	/**
	 * Snapshots pile up here until getReadStatusList consumes them or clear runs.
	 */
	private List<ReadTweetBean> readTweetBeanList;
	
	public ReadTweetManager()
	{
		readTweetIdList = new HashSet<Long>();
		readTweetBeanList = new ArrayList<ReadTweetBean>();
	}
	
	/**
	 * ReadTweetManagerのインスタンスを返却する
	 * 
	 * @return
	 */
	public static synchronized ReadTweetManager getInsrance()
	{
		if (null == instance)
		{
			instance = new ReadTweetManager();
		}
		return instance;
	}
	
	/**
	 * 既読ツイートIDをまとめてメモリに登録する
	 * 
	 * @param readTweetIdList
	 */
	public void registReadTweetOnMemory(Set<Long> readTweetIdList)
	{
		MyLog.d("Twipple", "readTweetIdList size=" + readTweetIdList.size());
		
		this.readTweetIdList.addAll(readTweetIdList);
	}
	
	/**
	 * 既読ツイートIDをメモリに登録する
	 * 
	 * @param readTweetId
	 */
	public void registReadTweetOnMemory(Long readTweetId)
	{
		MyLog.d("Twipple", "readTweetIdList size=" + readTweetIdList.size());
		
		this.readTweetIdList.add(readTweetId);
	}
	
	/**
	 * 表示済みツイートのPositionと表示数を保持
	 * 
	 * @param firstVisibleTweetPosition
	 * @param onScreenTweetCount
	 */
	public void registReadTweetBeanOnMemory(int firstVisibleTweetPosition, int onScreenTweetCount)
	{
		readTweetBeanList.add(new ReadTweetBean(firstVisibleTweetPosition, onScreenTweetCount));
	}
	
	/**
	 * 既読判定処理
	 * 
	 * @param id
	 * @return
	 */
	public boolean isReadStatus(long id)
	{
		return this.readTweetIdList.contains(id);
	}
	
	/**
	 * 表示済みの範囲のツイートを既読に加え、既読ツイートIDの一覧を返却する
	 * 
	 * @return
	 */
	public List<Long> getReadStatusList(ListView lv)
	{
		ReadTweetBean startItemBean = null;
		ReadTweetBean stopItemBean = null;
		
		// With no adapter, snapshots are kept for a later call and only the current IDs are
		// returned.
		if (null != lv.getAdapter())
		{
			// もしReadTweetBeanが所持しているtweetIdの幅が広い場合は参照しない
			Iterator<ReadTweetBean> it = readTweetBeanList.iterator();
			while (it.hasNext())
			{
				ReadTweetBean item = it.next();
				// Tracks the snapshots with the smallest and largest first position; their span is
				// what gets marked read.
				if (null == startItemBean || item.getFirstVisiblePosition() < startItemBean.getFirstVisiblePosition())
				{
					startItemBean = item;
				}
				if (null == stopItemBean || item.getFirstVisiblePosition() > stopItemBean.getFirstVisiblePosition())
				{
					stopItemBean = item;
				}
                // A spread of 100 or more positions discards all snapshots without marking
                // anything: for example, snapshots at 5 and 120 give 115.
                if (Math.abs(startItemBean.getFirstVisiblePosition() - stopItemBean.getFirstVisiblePosition()) >= 100)
                {
                    readTweetBeanList.clear();
                    return new ArrayList<Long>(readTweetIdList);
                }
			}
			
			if (null != startItemBean && null != stopItemBean)
			{
                int i = startItemBean.getFirstVisiblePosition();
				// The range runs from the lowest first position to the end of the highest
				// snapshot's screen: start 10 and stop 30 with 8 on screen marks positions 10
				// through 37.
				while(i < stopItemBean.getFirstVisiblePosition() + stopItemBean.getOnScreenTweetCount())
				{
                    // Positions past the adapter's current count are skipped, for example when the
                    // list shrank after the snapshot.
                    if (lv.getAdapter().getCount() > i)
                    {
                        // Assumes every adapter item is a TweetBean.
                        TweetBean tweetBean = (TweetBean) lv.getAdapter().getItem(i);
                        if (null != tweetBean)
                        {
                            readTweetIdList.add(tweetBean.getId());
                        }
                    }
                    i++;
				}
                
                readTweetBeanList.clear();
			}
		}
		
		// Returns a new list built from the set, so its order follows the HashSet.
		return new ArrayList<Long>(readTweetIdList);
	}
	
	public void clear()
	{
		this.readTweetIdList.clear();
		this.readTweetBeanList.clear();
	}
}
