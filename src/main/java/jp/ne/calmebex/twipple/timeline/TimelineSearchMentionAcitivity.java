/*
 * Shows a timeline of search results for one query. The query comes from an intent extra or from
 * the last path segment of the intent's data URI. The query also serves as getKey(), which scopes
 * both the fetch and the deletion of stored results in onDestroy. When the query starts with "#",
 * the title-bar tweet button and the tweet action item compose a tweet containing that hashtag.
 */
package jp.ne.calmebex.twipple.timeline;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import jp.ne.calmebex.twipple.Dao;
import jp.ne.calmebex.twipple.R;
import jp.ne.calmebex.twipple.common.TwippleUtils;
import jp.ne.calmebex.twipple.setting.SettingReader;
import jp.ne.calmebex.twipple.twitter.TwitterHelper;

import twitter4j.RateLimitStatus;
import twitter4j.TwitterException;

public class TimelineSearchMentionAcitivity extends TimelineActivityBase {
    public static final String EXTRA_KEY_QUERY =
            "EXTRA_KEY_QUERY";
    public static final String EXTRA_TITLE_TEXT =
            "EXTRA_TITLE_TEXT";

    private static final String SP_TOPPOS = "TopPositionSearchMention";
    private static final String SP_TOPPOSY = "TopPositionSearchMentionY";

    private String searchStr;
    private String titleText;

    @Override
    public void onCreate(final Bundle savedInstanceState) {

        if (getIntent().hasExtra(EXTRA_KEY_QUERY)) {
            searchStr = getIntent().getStringExtra(EXTRA_KEY_QUERY);
        } else {
            // use the last path segment of the data URI as the query
            final int p = getIntent().getDataString().lastIndexOf("/");
            searchStr = getIntent().getDataString().substring(p + 1);
        }

        if (getIntent().hasExtra(EXTRA_TITLE_TEXT)) {
            titleText = getIntent().getStringExtra(EXTRA_TITLE_TEXT);
        } else {
            // The title falls back to the raw query when no title extra is given.
            titleText = searchStr;
        }

        // Runs after the intent is read but before super.onCreate, so that window features are
        // requested before any content is set.
        TwippleUtils.setTheme(this);
        TwippleUtils.requestWindowFeature(this);

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        titlebarCreator.setTitleText(titleText);

        // For non-hashtag queries the tweet button's listener is not replaced here.
        if (searchStr.startsWith("#")) {
            titlebarCreator.setTweetButtonListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TwippleUtils.writeHashTag(TimelineSearchMentionAcitivity.this, searchStr);
                }
            });
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {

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
            actionItemCreator = new ActionItemCreator();
            // The tweet action item on a hashtag query writes the hashtag instead of going through
            // ActionItemCreator; super.onOptionsItemSelected still runs afterwards in both cases.
            if (item.getItemId() == R.id.actionitem_tweet && searchStr.startsWith("#")) {
                TwippleUtils.writeHashTag(this, searchStr);
            } else {
                actionItemCreator.optionsItemSelected(this, item);
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void getTweetsTimeline(final long userId,
            final long maxId, final long sinceId, final long latestId, final int readStatus)
            throws TwitterException {

        int num = SettingReader.getInstance(getApplication()).getNumberOfTweets();

        // The query is passed as the key, so the fetched results are stored under this search.
        TwitterTimelineUtil.getSearchMentionTimeline(
                getApplicationContext(), userId, num, maxId, sinceId, latestId, getKey(), null);

        // Refreshes the inherited rateLimitStatus field after each fetch; the return value is not
        // used here.
        getRateLimitStatus();

    }

    @Override
    protected long getBelongId() {
        return 0;
    }

    @Override
    protected String getListViewTopPositionSpId() {
        return SP_TOPPOS;
    }

    @Override
    protected String getListItemTopPositionSpId() {
        return SP_TOPPOSY;
    }

    protected String getSearchString() {
        return searchStr;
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
    public String getMedietionID() {

        Resources activeRes = getResources();
        Configuration config = activeRes.getConfiguration();
        // Chooses the Japanese key resource only when the locale's language is "ja", and the
        // English one for every other language.
        if (config.locale.getLanguage().equals("ja")) {
            return getString(R.string.adwhirl_frame1_jp_key);
        } else {
            return getString(R.string.adwhirl_frame1_en_key);
        }
    }

    @Override
    protected String getKey() {
        return searchStr;
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
        // Deletes the rows stored for this account and query after super.onDestroy, so the same
        // search opened later starts without stale results.
        Dao.getInstance(getApplicationContext()).deleteSearchMentionTweet(TwitterHelper
                .getInstance().getId(getApplicationContext()), getKey());
    }

    @Override
    public RateLimitStatus getRateLimitStatus() {
        // Uses the search rate-limit status rather than the home one that the retweets screen
        // uses.
        rateLimitStatus = TwitterTimelineUtil.getSearchRateLimitStatus();
        return this.rateLimitStatus;
    }

}
