/*
 * Runs a timeline screen on top of TimelineActivityBase by filling in its hooks. It fetches tweets
 * through TwitterTimelineUtil.getRetweetsOfMe, supplies its own list-position keys and a fixed
 * belong id, and reports the home rate-limit status. On creation it clears the saved position and
 * deletes this account's stored retweets-of-me rows, so each visit starts empty.
 */
package jp.ne.calmebex.twipple.timeline;

import android.content.Context;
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

public class TimelineRetweetsOfMeActivity extends TimelineActivityBase {

    /**
     * These keys differ from those of the other timeline screens, so their saved list positions do
     * not overwrite one another.
     */
    private static final String SP_TOPPOS = "TopPositionRetweetsOfMe";
    private static final String SP_TOPPOSY = "TopPositionRetweetsOfMeY";

    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        // Runs before super.onCreate because Android requires window features to be requested
        // before any content is set.
        TwippleUtils.setTheme(this);
        TwippleUtils.requestWindowFeature(this);

        super.onCreate(savedInstanceState);

        // Together with the delete below, this ensures that a new visit does not show the scroll
        // position or rows left from an earlier one.
        clearPosition();

        Context context = getApplicationContext();
        Dao.getInstance(context).deleteRetweetsOfMeTweet(
                TwitterHelper.getInstance().getId(context));
    }

    @Override
    protected void getTweetsTimeline(final long userId,
            final long maxId, final long sinceId, final long latestId, final int readStatus)
            throws TwitterException {

        // The page size comes from the user's settings.
        int num = SettingReader.getInstance(getApplication()).getNumberOfTweets();


        // Only maxId and sinceId bound the request; latestId and readStatus are not used by this
        // screen.
        TwitterTimelineUtil.getRetweetsOfMe(
                getApplicationContext(), userId, num, maxId, sinceId, null);

    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {

        // The menu is rebuilt from empty on each prepare, and action items are added only on
        // Honeycomb or newer; then super.onCreateOptionsMenu (not onPrepareOptionsMenu) adds the
        // base items.
        menu.clear();

        if (TwippleUtils.isNewerHoneycomb()) {
            actionItemCreator = new ActionItemCreator();
            actionItemCreator.createActionItem(this, menu);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        if (TwippleUtils.isNewerHoneycomb()) {
            // A fresh ActionItemCreator is made on each call, and super still handles the item
            // afterwards.
            actionItemCreator = new ActionItemCreator();
            actionItemCreator.optionsItemSelected(this, item);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected long getBelongId() {
        return 10L;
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
        // Returns false, unlike screens that track read state.
        return false;
    }

    @Override
    public String getMedietionID() {
        return null;
    }

    @Override
    protected void onPause() {

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The title is set on every resume rather than once in onCreate.
        titlebarCreator.setTitleText(this.getString(R.string.profile_my_tweet_retweeted_label));

    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
    }

    @Override
    protected String getKey() {
        return null;
    }

    @Override
    public RateLimitStatus getRateLimitStatus() {
        // Reuses the home timeline's rate-limit status and stores it in the inherited field before
        // returning it.
        rateLimitStatus = TwitterTimelineUtil.getHomeRateLimitStatus();
        return this.rateLimitStatus;
    }

}
