/*
 * Builds a list adapter that shows only the direct messages exchanged between two users. select()
 * reloads the inner TimelineCursor from the Dao for latestId, walks every row, and copies the
 * matching messages into an in-memory list. All adapter callbacks read that list and never the
 * cursor, so the list stays valid after close(). The inner cursor's methods all lock on the outer
 * tmCursor field, which is the same TimelineCursor object once the constructor has run.
 */
package jp.ne.calmebex.twipple.timeline;

import android.app.ListActivity;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import jp.ne.calmebex.twipple.Dao;
import jp.ne.calmebex.twipple.MyApplication;
import jp.ne.calmebex.twipple.ReadTweetManager;
import jp.ne.calmebex.twipple.TweetBean;

public class TimelineMessageConversationAdapter extends TimelineAdapterBase {

    protected TimelineCursor tmCursor = null;
    protected ArrayList<TweetBean> list = new ArrayList<TweetBean>();
    protected ListActivity activity = null;

    public TimelineMessageConversationAdapter(
            final MyApplication myApp, final ListActivity activity) {

        super(activity);

        this.activity = activity;
        this.tmCursor = new TimelineCursor(myApp);
    }

    public void select(final long latestId, final long addresseeId) {

        // Cleared first so that calling select again replaces the previous conversation instead of
        // appending duplicates.
        list.clear();
        tmCursor.select(latestId);

        // keep only the messages exchanged between the two users
        for (int i = 0; i < tmCursor.getCount(); i++) {
            TweetBean tb = tmCursor.getTweetBean(i);
            // Both directions are kept: with latestId=1 and addresseeId=2, rows (user 1 to 2) and
            // (user 2 to 1) are added, and a row (user 1 to 3) is dropped.
            if (tb.getUserId() == latestId && tb.getDmuserId() == addresseeId) {
                list.add(tb);
            } else if (tb.getUserId() == addresseeId && tb.getDmuserId() == latestId) {
                list.add(tb);
            }
        }
    }

    public void close() {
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
    public Object getItem(final int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(final int position) {
        return list.get(position).getId();
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        TweetBean tb = list.get(position);
        // The bean's read status is set to 0 only when ReadTweetManager.isReadStatus returns true
        // for its id; the bean is changed in place before the view is built.
        if (ReadTweetManager.getInsrance().isReadStatus(tb.getId())) {
            tb.setReadStatus(0);
        }
        return getConversationView(tb, position, convertView, parent);
    }

    /**
     * Wraps one Cursor, which is replaced by select and released by close; every method
     * synchronizes on the outer tmCursor field.
     */
    public class TimelineCursor {

        private Dao dao;
        private Cursor cursor;

        public TimelineCursor(final MyApplication myApplication) {
            dao = Dao.getInstance(myApplication);
        }

        public void select(final long latestID) {
            synchronized (tmCursor) {
                // The previous cursor is closed before it is replaced, so repeated select calls do
                // not leave open cursors behind.
                if (cursor != null) {
                    cursor.close();
                }
                cursor = dao.getMessageCursor(activity.getApplicationContext(), latestID);
            }
        }

        public int getCount() {
            synchronized (tmCursor) {
                // Returns 0 before the first select and after close.
                return cursor == null ? 0 : cursor.getCount();
            }
        }

        public TweetBean getTweetBean(final int position) {

            synchronized (tmCursor) {
                if (cursor != null) {
                    return dao.getMessageBean(cursor, position);
                }
                return null;
            }
        }

        public void close() {

            synchronized (tmCursor) {
                if (cursor != null) {
                    cursor.close();
                }

                // Set to null so that later getCount calls return 0 and getTweetBean returns null
                // rather than touching a closed cursor.
                cursor = null;
            }
        }
    }
}
