/*
 * Drives TrendTopTabFragmentActivity under Robolectric. Each test calls open, which builds and
 * sets up the activity and finds the tab container fragment tagged "trendtab", then picks a tab
 * with showTab and reads or clicks its rows. showTab polls StandIn.waitFor until that tab's child
 * fragment exists and has a list adapter, so row and clickRow must only run after it. Clicks are
 * checked through the next activity that the Robolectric shadow records as started. One test
 * reaches the screen from a trend link through IntentAnalysis instead.
 */
package jp.ne.calmebex.twipple.trend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.Callable;

import jp.ne.calmebex.twipple.IntentAnalysis;
import jp.ne.calmebex.twipple.R;
import jp.ne.calmebex.twipple.SplashActivity;
import jp.ne.calmebex.twipple.timeline.TimelineSearchMentionAcitivity;
import jp.ne.calmebex.twipple.tweet.TweetPostActivity;
import jp.ne.calmebex.twipple.tweet.detail.TweetDetailActivity;
import jp.ne.calmebex.twipple.twitter.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The trend screen against the ranking feeds of the stand-in servers.
 */
@RunWith(RobolectricTestRunner.class)
public class TrendTopTabFragmentActivityTest {

    /**
     * Kept so that closesAfterATabHasLoaded can run pause, stop and destroy after setup.
     */
    private ActivityController<TrendTopTabFragmentActivity> controller;

    private TrendTopTabFragmentActivity activity;

    /**
     * Set by open. If no fragment is registered under "trendtab", this stays null and showTab
     * throws a NullPointerException.
     */
    private TrendTabfragments tabs;

    private void open(String trendType) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TrendTopTabFragmentActivity.class);
        // A null trendType leaves the extra out, so the activity keeps its own default tab.
        // trendLinkOpensTheScreenOnItsTab passes the type taken from the link's intent.
        if (trendType != null) {
            intent.putExtra(TrendTopTabFragmentActivity.INTENT_TREND_TYPE, trendType);
        }
        // setup() drives create, start, resume and visible, so the fragments are attached before
        // the lookup two lines below.
        controller = Robolectric.buildActivity(TrendTopTabFragmentActivity.class, intent).setup();
        activity = controller.get();
        tabs = (TrendTabfragments) activity.getSupportFragmentManager().findFragmentByTag("trendtab");
    }

    /** Shows the tab with this label string and waits until its feed has filled the list. */
    private ListFragment showTab(int label) throws Exception {
        // Tabs are tagged with their label text, so the same string both selects the tab in the
        // host and finds its child fragment.
        final String tag = activity.getString(label);
        ((FragmentTabHost) tabs.getView().findViewById(android.R.id.tabhost)).setCurrentTabByTag(tag);
        // The feed fills in asynchronously. The label is the assertion message, so a timeout names
        // the tab that never loaded.
        assertTrue(tag, StandIn.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                ListFragment f = (ListFragment) tabs.getChildFragmentManager().findFragmentByTag(tag);
                return f != null && f.getListAdapter() != null;
            }
        }));
        // The fragment is fetched again here because the one found inside the callable is local to
        // it.
        return (ListFragment) tabs.getChildFragmentManager().findFragmentByTag(tag);
    }

    private static View row(ListFragment f, int position) {
        ListView lv = f.getListView();
        // Builds a fresh row from the adapter with no recycled view, so it works even when the
        // ListView has laid out no children.
        return lv.getAdapter().getView(position, null, lv);
    }

    private Intent clickRow(ListFragment f, int position) {
        ListView lv = f.getListView();
        // Passes the position as both the position and the id, with the freshly built row as the
        // clicked view.
        lv.performItemClick(row(f, position), position, position);
        // Returns null if the click started nothing; callers then fail on getComponent or
        // getStringExtra.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void sixTabsLoadFromTheirFeeds() throws Exception {
        open(null);
        // The six tabs in the order they are visited. Each must show at least one row.
        int[] labels = {R.string.trend_tab_image, R.string.trend_tab_tweet, R.string.trend_tab_hot,
                R.string.trend_tab_talent, R.string.trend_tab_summary, R.string.trend_tab_news};
        for (int label : labels) {
            assertTrue(activity.getString(label), showTab(label).getListAdapter().getCount() > 0);
        }
        // After the loop the news tab is current, and the activity title is expected to match it.
        assertEquals(activity.getString(R.string.trend_news_title), activity.getTitle().toString());
    }

    @Test
    public void hotWordOpensTheSearchTimeline() throws Exception {
        open(null);
        Intent next = clickRow(showTab(R.string.trend_tab_hot), 0);
        assertEquals(TimelineSearchMentionAcitivity.class.getName(), next.getComponent().getClassName());
        // The first hot word is expected to reach the query extra unchanged.
        assertEquals("tea", next.getStringExtra("EXTRA_KEY_QUERY"));
    }

    @Test
    public void talentJoinsItsKeywordsIntoOneQuery() throws Exception {
        open(null);
        Intent next = clickRow(showTab(R.string.trend_tab_talent), 0);
        // A talent row joins its name and keywords with " OR " in the query, while the title extra
        // carries only the name.
        assertEquals("Carol Test OR carol", next.getStringExtra("EXTRA_KEY_QUERY"));
        assertEquals("Carol Test", next.getStringExtra("EXTRA_TITLE_TEXT"));
    }

    @Test
    public void trendTweetOpensItsDetail() throws Exception {
        open(null);
        Intent next = clickRow(showTab(R.string.trend_tab_tweet), 0);
        assertEquals(TweetDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(100000000002L, next.getLongExtra("TweetId", 0));
    }

    @Test
    public void summaryAndNewsAreSharedIntoTheComposerWithTheirUrl() throws Exception {
        open(null);
        // The share button inside the row opens the composer, not a click on the row itself.
        row(showTab(R.string.trend_tab_summary), 0).findViewById(R.id.SummaryTweetButton).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(TweetPostActivity.class.getName(), next.getComponent().getClassName());
        // The expected message is the row's title, its article URL and a fixed hashtag, joined by
        // spaces.
        assertEquals("／Best tea shops of the winter http://news.example/article/5001.html #twitr",
                next.getStringExtra("EXTRA_STRING_MESSAGE"));

        // getNextStartedActivity consumes each started intent, so the next read gets the news
        // button's intent and not the summary one.
        row(showTab(R.string.trend_tab_news), 0).findViewById(R.id.NewsTweetButton).performClick();
        assertEquals("／Weekend weather stays clear across the country http://news.example/article/1001.html #twitr",
                shadowOf(activity).getNextStartedActivity().getStringExtra("EXTRA_STRING_MESSAGE"));
    }

    @Test
    public void topRanksShowAMedalInsteadOfTheirNumber() throws Exception {
        open(null);
        View first = row(showTab(R.string.trend_tab_hot), 0);
        // Row 0 is a top rank, so its medal view is visible and its number view is gone.
        assertEquals(View.VISIBLE, first.findViewById(R.id.HotTopRank).getVisibility());
        assertEquals(View.GONE, first.findViewById(R.id.HotRank).getVisibility());
        // The expected count is formatted through the same string resource, so the check does not
        // depend on that resource's wording.
        assertEquals(activity.getString(R.string.trend_hot_tweet_count, "120"),
                ((TextView) first.findViewById(R.id.HotTweetCount)).getText().toString());
    }

    @Test
    public void trendLinkOpensTheScreenOnItsTab() throws Exception {
        // The splash activity is only built, not set up. It serves as the context whose started
        // activities are recorded.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).get();
        new IntentAnalysis(splash).toScreenForData("twipple://twipple_trend/word");
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(TrendTopTabFragmentActivity.class.getName(), next.getComponent().getClassName());

        // Opens the trend screen with exactly the type the link produced, then expects the hot tab
        // to be current.
        open(next.getStringExtra(TrendTopTabFragmentActivity.INTENT_TREND_TYPE));
        FragmentTabHost host = (FragmentTabHost) tabs.getView().findViewById(android.R.id.tabhost);
        assertEquals(activity.getString(R.string.trend_tab_hot), host.getCurrentTabTag());
    }

    /** Closing runs AdFragment.onDestroy, which destroys the ad views the screen made. */
    @Test
    public void closesAfterATabHasLoaded() throws Exception {
        open(null);
        showTab(R.string.trend_tab_image);
        // Runs the rest of the lifecycle after a feed has loaded. The test passes as long as
        // nothing throws.
        controller.pause().stop().destroy();
    }
}
