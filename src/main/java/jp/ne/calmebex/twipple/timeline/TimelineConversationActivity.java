/*
 * Shows the reply chain around the tweet passed in the "TweetDetail" extra. onCreate installs an
 * empty no-cache adapter and starts a background thread that runs init. init first posts tweets
 * from the database that reply to the target, then posts the target and each tweet it replies to
 * in turn. The parents come from the database or, failing that, from the Twitter API. Every tweet
 * reaches the adapter as an MSG_ADD_TWEET message on the handler, and MSG_FINISH hides the
 * progress indicator once init returns. Tapping a row opens TweetDetailActivity for that tweet.
 */
package jp.ne.calmebex.twipple.timeline;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import jp.ne.calmebex.twipple.Dao;
import jp.ne.calmebex.twipple.R;
import jp.ne.calmebex.twipple.TweetBean;
import jp.ne.calmebex.twipple.common.MyLog;
import jp.ne.calmebex.twipple.common.TwippleUtils;
import jp.ne.calmebex.twipple.tweet.detail.TweetDetailActivity;
import jp.ne.calmebex.twipple.twitter.TwitterHelper;

import twitter4j.Status;
import twitter4j.TwitterException;

public class TimelineConversationActivity extends TimelineActivityCommonBase {


	private static final String SP_TOPPOS = "TopPositionConversation";
	private static final String SP_TOPPOSY = "TopPositionConversationY";

	@Override
	protected long getBelongId() {
		return 0L;
	}

	/**
	 * This screen answers false here and from isReadMng, and its updateTimeline is empty. Its rows
	 * come from init, not from a timeline update.
	 */
	@Override
	protected boolean isUpdate() {
		return false;
	}

	@Override
	protected boolean isReadMng() {
		return false;
	}

	/**
	 * Picks the Japanese key when the locale language is "ja" and the English key otherwise.
	 */
	@Override public String getMedietionID(){
		return getResources().getConfiguration().locale.getLanguage().equals("ja") ? getString(R.string.adwhirl_frame1_jp_key) : getString(R.string.adwhirl_frame1_en_key);
	}

	@Override
	public void onCreate(Bundle bundle) {
		// The theme and window feature are applied before super.onCreate and setContentView,
		// because Android requires window features to be requested before content is set.
		TwippleUtils.setTheme(this);
		TwippleUtils.requestWindowFeature(this);
		super.onCreate(bundle);
		setContentView(R.layout.tweet_conversation);

		titlebarCreator.setProgressDialogVisible(View.VISIBLE);

		prepareAdvertisement();

		// The adapter is installed before the thread starts, so the handler always finds it when
		// the first MSG_ADD_TWEET arrives.
		TimelineNoCacheAdapter adapter = new TimelineNoCacheAdapter(this);
		this.setListAdapter(adapter);

		// init does database queries and network calls, so it runs off the UI thread. The finish
		// message is sent only after init returns.
		new Thread(){
			@Override
			public void run(){
				init();
				sendMessageFinish();
			}
		}.start();

	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		TimelineNoCacheAdapter adapter = (TimelineNoCacheAdapter)getListAdapter();
        // The click position counts list header views as well, so they are subtracted to index the
        // adapter.
        TweetBean value = (TweetBean)adapter.getItem(position - l.getHeaderViewsCount());

        Intent intent = new Intent(this, TweetDetailActivity.class);
        intent.putExtra("TweetDetail", value);
        startActivity(intent);

	}

	@Override
	protected void onResume() {
		super.onResume();

		//タイトルの設定
		titlebarCreator.setTitleText(getString(R.string.title_conversation));
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is cleared first so that action items from the previous call do not pile up. On
		// Honeycomb or newer they are rebuilt each time.
		menu.clear();
		if (TwippleUtils.isNewerHoneycomb()) {
			actionItemCreator = new ActionItemCreator();
			actionItemCreator.createActionItem(this, menu);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (TwippleUtils.isNewerHoneycomb()) {
			actionItemCreator = new ActionItemCreator();
			actionItemCreator.optionsItemSelected(this, item);
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Posting order is: the replies found in the database, then the target, then its ancestors.
	 * For example, if B replies to A and C replies to B, opening B posts C, then B, then A.
	 */
	private void init(){
		List<TweetBean> tweets = new ArrayList<TweetBean>();

		TweetBean target = (TweetBean)getIntent().getSerializableExtra("TweetDetail");

		// The target is given read status 0 before it is posted to the list.
		target.setReadStatus(0);

		// まずはDBから
		tweets = getBeforeTweets(target);
		// The rows go through the handler like the chain below, so the adapter changes on the UI thread.
		if(tweets!=null && tweets.size() > 0) { for (TweetBean tweet : tweets) { sendMessageAddTweet(tweet); } }

		// The loop ends when getNextTweet returns null. That happens when the tweet has no
		// in-reply-to id, or when the API lookup fails.
		while(target!=null){
			sendMessageAddTweet(target);
			target = getNextTweet(target);
			if(target!=null){ tweets.add(target); }
		}
	}

	/**
	 * Works recursively and puts each reply's own replies before that reply. For example, with
	 * target A, B replying to A and C replying to B, the result is [C, B].
	 */
	private List<TweetBean> getBeforeTweets(TweetBean target){
		List<TweetBean> tweets = new ArrayList<TweetBean>();

		// DBから
		List<TweetBean> beforeTweets = Dao.getInstance(getApplicationContext()).getInReplyToTweets(target.getId());

		if(beforeTweets!=null && beforeTweets.size() != 0){
			for(TweetBean b : beforeTweets){
				List<TweetBean> tmpTweets = getBeforeTweets(b);
				if(tmpTweets!=null && tmpTweets.size()>0) { tweets.addAll(getBeforeTweets(b)); }
				tweets.add(b);
			}
		}

		return tweets;
	}


	/**
	 * An in-reply-to id of -1 means the tweet has no parent, and null is returned. Otherwise the
	 * database is tried first, then showStatus on the API. A TwitterException is logged and also
	 * yields null, which ends the chain.
	 */
	private TweetBean getNextTweet(TweetBean target){
		TweetBean result = null;
		long inReplyToStatusId = target.getInReplyToStatusId();

		if(inReplyToStatusId!=-1){
			// DBから
			TweetBean nextTweet = Dao.getInstance(getApplicationContext()).getTweet(inReplyToStatusId);

			if(nextTweet!=null){
				result = nextTweet;

			}else{
				// TwitterAPIから
				try {
					Status status = TwitterHelper.getInstance().getTwitter(this).showStatus(inReplyToStatusId);
					result = new TweetBean(status);
				} catch (TwitterException e) {
					e.printStackTrace();
					MyLog.e("Twipple","TwitterException: " + e.getLocalizedMessage());
				}
			}
		}

		return result;

	}

	@Override
	protected String getListViewTopPositionSpId() {
		return SP_TOPPOS;
	}

	@Override
	protected String getListItemTopPositionSpId() {
		return SP_TOPPOSY;
	}

	@Override
	protected String getKey() {
		return null;
	}

	/**
	 * The handler switches on arg1, not on what, so these codes are stored in arg1.
	 */
	private static final int MSG_ADD_TWEET = 10;
	private static final int MSG_FINISH = 11;

	// すべてのmessageを受け取る
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// A message whose arg1 matches neither code is ignored.
			switch (msg.arg1) {
				case MSG_ADD_TWEET:
					((TimelineNoCacheAdapter)getListAdapter()).addTweet((TweetBean)msg.obj);
					getListView().invalidateViews();
					break;
				case MSG_FINISH:
					titlebarCreator.setProgressDialogVisible(View.GONE);
					getListView().invalidateViews();
					break;
			}
		}
	};

	private void sendMessageAddTweet(TweetBean tweet){
		Message msg = new Message();
		msg.arg1 = MSG_ADD_TWEET;
		msg.obj = tweet;
		handler.sendMessage(msg);
	}

	private void sendMessageFinish(){
		Message msg = new Message();
		msg.arg1 = MSG_FINISH;
		handler.sendMessage(msg);
	}

	@Override
	public void updateTimeline() {
	}

}
