/*
 * Home timeline variant of the multi-reply screen. It uses a fixed belong id of 1 and fixed
 * preference key names, and sets its title on every resume. It fetches pages through the home
 * timeline helper with the configured tweet count. When the hot-word setting is on, constructing
 * HotWordTask adds a header row to the list during onCreate.
 */
package jp.ne.calmebex.twipple.timeline.multireply;

import android.app.NotificationManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import java.util.List;

import jp.ne.calmebex.twipple.R;
import jp.ne.calmebex.twipple.common.MyLog;
import jp.ne.calmebex.twipple.setting.SettingReader;
import jp.ne.calmebex.twipple.timeline.TwitterTimelineUtil;

import twitter4j.SavedSearch;
import twitter4j.TwitterException;

public class TimelineHomeActivity extends TimelineActivityBase
{
	private static final String SP_TOPPOS = "TopPositionHome";
	private static final String SP_TOPPOSY = "TopPositionHomeY";

	View headerView = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		SettingReader set = SettingReader.getInstance(this);
		if(set.hotWordEnable()) {
			Log.d("TimelineHomeActivity", "HotWordTask execute");
			// From Honeycomb on, executeOnExecutor runs the task on the shared thread pool instead
			// of the default serial executor; older versions use plain execute.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				(new HotWordTask()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				(new HotWordTask()).execute();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		titlebarCreator.setTitleText(getString(R.string.title_main));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		NotificationManager manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

		switch(item.getItemId()) {
			case 2:
				// The notification id is the belong id, here 1, and the list then jumps to the
				// first unread row.
				manager.cancel((int)getBelongId());
				moveToUnreadPosition();
			default:
				break;
		}

		// Returns true without calling the base method, so the shared options menu helper does not
		// see items on this screen.
		return true;
	}

	@Override
	protected void getTweetsTimeline(
			long accountId, long maxId, long sinceId, long latestId, int readStatus)
				throws TwitterException
	{
		MyLog.d("Twipple","Get HomeTimeline: accountId="+ accountId +
							", maxId="+ maxId +
							", sinceID="+ sinceId +
							", latestId="+ latestId +
							", readStatus="+ readStatus);
		int numberOfTweets = SettingReader.getInstance(getApplication()).getNumberOfTweets();
		TwitterTimelineUtil.getHomeTimeline(
				getApplicationContext(), accountId,
				numberOfTweets, maxId, sinceId, latestId, null);
	}

	@Override
	protected long getBelongId() {
		// Also the notification id cancelled from the options menu.
		return 1L;
	}

	@Override
	protected String getListViewTopPositionSpId() {
		return SP_TOPPOS;
	}

	@Override
	protected String getListItemTopPositionSpId() {
		return SP_TOPPOSY;
	}

	class HotWordTask extends AsyncTask<Void, Void, Void>{

		List<SavedSearch> savedSearch;
		View.OnClickListener wordClickLisner;
		public HotWordTask(){
			// The constructor runs on the calling thread during onCreate, so the header is added
			// before onStart sets the adapter, as older ListView versions require.
			headerView = getLayoutInflater().inflate(R.layout.hot_row_other, null);
			getListView().addHeaderView(headerView);
		}

		@Override
		protected Void doInBackground(Void... params) {
			return null;
		}

	}
}
