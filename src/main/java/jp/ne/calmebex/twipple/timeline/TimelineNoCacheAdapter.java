/*
 * Holds tweets in memory as the data behind a timeline list. addTweet appends each bean to both
 * allTweets and dispTweets, and every adapter callback reads only dispTweets. updateItem rebuilds
 * dispTweets as a fresh copy of allTweets. Rows are rendered by the base class's getView2.
 */
package jp.ne.calmebex.twipple.timeline;

import android.app.Activity;
import android.app.ListActivity;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import jp.ne.calmebex.twipple.TweetBean;

public class TimelineNoCacheAdapter extends TimelineAdapterBase {

    private List<TweetBean> allTweets;

    private List<TweetBean> dispTweets;

    private Activity activity;

    public TimelineNoCacheAdapter(final ListActivity activity) {
        super(activity);

        this.activity = activity;

        allTweets = new ArrayList<TweetBean>();
        dispTweets = new ArrayList<TweetBean>();
    }

    public void addTweet(final TweetBean tweet) {

        allTweets.add(tweet);
        dispTweets.add(tweet);
    }

    public void addTweet(final List<TweetBean> tweets) {

        for (TweetBean tweet : tweets) {
            addTweet(tweet);
        }

    }

    /**
     * Swaps in a new list with the same beans in the same order, so dispTweets no longer aliases
     * an earlier list object.
     */
    public void updateItem() {
        List<TweetBean> newList = new ArrayList<TweetBean>();
        for (TweetBean tweet : allTweets) {
            newList.add(tweet);
        }
        dispTweets = newList;

    }

    @Override
    public long getLastId() {
        // Needs at least one displayed tweet; on an empty list getItem(-1) throws
        // IndexOutOfBoundsException.
        TweetBean tweet = (TweetBean) getItem(getCount() - 1);
        return tweet.getId();
    }

    @Override
    public int getCount() {
        return dispTweets.size();
    }

    @Override
    public Object getItem(final int position) {
        return dispTweets.get(position);
    }

    @Override
    public long getItemId(final int position) {
        return dispTweets.get(position).getId();
    }

    @Override
    public View getView(final int position, final View view, final ViewGroup parent) {

        TweetBean bean = dispTweets.get(position);
        return getView2(bean, position, view, parent);
    }

    public List<TweetBean> getAllItem() {

        // Copies the displayed beans in display order into a new list, so adding to or removing
        // from the result leaves the adapter unchanged.
        List<TweetBean> resultList = new LinkedList<TweetBean>();

        for (int i = 0; i < getCount(); i++) {
            resultList.add((TweetBean) getItem(i));
        }
        return resultList;
    }
}
