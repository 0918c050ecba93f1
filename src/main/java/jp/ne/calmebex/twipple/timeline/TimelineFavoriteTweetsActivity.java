/*
 * Lists the favorite tweets of one user. That user is the screen name from EXTRA_SCREEN_NAME_QUERY
 * or, when the extra is absent, the logged-in account's screen name. The base class loads tweets
 * by calling getTweetsTimeline, which fetches favorites through TwitterTimelineUtil using the
 * tweet count from settings and the max and since ids. getKey supplies the user both for fetching
 * and, in onDestroy, for deleting the stored favorites of that user under the current account.
 */
package jp.ne.calmebex.twipple.timeline;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import jp.ne.calmebex.twipple.Dao;
import jp.ne.calmebex.twipple.R;
import jp.ne.calmebex.twipple.common.TwippleUtils;
import jp.ne.calmebex.twipple.setting.SettingReader;
import jp.ne.calmebex.twipple.twitter.TwitterHelper;

import twitter4j.RateLimitStatus;
import twitter4j.TwitterException;

/**
 * ユーザーのお気に入りツイート一覧画面
 *
 */
public class TimelineFavoriteTweetsActivity extends TimelineActivityBase {

	public static final String EXTRA_SCREEN_NAME_QUERY = "EXTRA_SCREEN_NAME_QUERY";
	private static final String SP_TOPPOS = "TopPositionFavorite";
	private static final String SP_TOPPOSY = "TopPositionFavoriteY";

    private String screenName;

	@Override
	protected long getBelongId() {
		// This screen reports belong id 6, where the conversation screen reports 0.
		return 6L;
	}

	@Override protected void onCreate(Bundle savedInstanceState) {
		TwippleUtils.setTheme(this);
		TwippleUtils.requestWindowFeature(this);
        super.onCreate(savedInstanceState);
        // This is null when the extra is missing. getKey then falls back to the login account's
        // screen name.
        screenName = getIntent().getStringExtra(EXTRA_SCREEN_NAME_QUERY);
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
	protected boolean isUpdate() {
		return true;
	}

	@Override
	protected boolean isReadMng() {
		return false;
	}

	@Override
	public String getMedietionID(){
		return getResources().getConfiguration().locale.getLanguage().equals("ja") ? getString(R.string.adwhirl_frame1_jp_key) : getString(R.string.adwhirl_frame1_en_key);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();

		//タイトルの設定
		titlebarCreator.setTitleText(getString(R.string.title_favorite));
	}

	@Override
	protected void onDestroy() {
        super.onDestroy();
        // Removes the stored favorite tweets for this account and the shown screen name (getKey)
        // when the screen closes.
        Dao.getInstance(getApplicationContext()).deleteFavoriteTweet(TwitterHelper.getInstance().getId(getApplicationContext()), getKey());
    }

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.clear();
		if (TwippleUtils.isNewerHoneycomb()) {
			actionItemCreator = new ActionItemCreator();
			actionItemCreator.createActionItem(this, menu);
		}
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Item id 14 is consumed with no action and returns true. Every other id goes, on Honeycomb or
	 * newer, to ActionItemCreator and then to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = false;
		switch (item.getItemId()) {
			case 14:
				ret = true;
				break;
			default:
				if (TwippleUtils.isNewerHoneycomb()) {
					actionItemCreator = new ActionItemCreator();
					actionItemCreator.optionsItemSelected(this, item);
				}
				ret = super.onOptionsItemSelected(item);
		}
		return ret;
	}

    @Override
    protected String getKey() {
        // Resolved on each call, so the fetch and the delete in onDestroy both use the same user:
        // the passed screen name, or the login screen name when none was passed.
        String result = screenName;
        if (screenName == null) {
            result = TwitterHelper.getInstance().getScreenName(getApplicationContext());
        }

        return result;
    }

	@Override
	protected void getTweetsTimeline(long accountId, long maxId, long sinceId, long latestId, int readStatus)
			throws TwitterException {
		SettingReader reader = SettingReader.getInstance(getApplication());
		int count = reader.getNumberOfTweets();
		TwitterTimelineUtil.getFavoritesTimeline(getApplicationContext(), accountId, getKey(), count, maxId,sinceId,null);
	}

	/**
	 * The favorites rate limit is also stored in the inherited rateLimitStatus field before it is
	 * returned.
	 */
	@Override
    public RateLimitStatus getRateLimitStatus() {
        rateLimitStatus = TwitterTimelineUtil.getFavoritesRateLimitStatus();
        return rateLimitStatus;
    }
}
