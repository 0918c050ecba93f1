/*
 * Signs in, starts the home screen, then opens NewsTopTabActivity and reaches its five feed tabs
 * through the child fragments of the newstab fragment. It checks that every tab loads rows, that a
 * tapped article opens in NewsDetailViewActivity's WebView and can be shared as a new tweet, and
 * that recycled rows show or clear the emotion icon. The Config annotation uses the RealTabs
 * shadows for the tab activity, activity group, tab host, tab spec and local activity manager.
 */
package jp.ne.calmebex.twipple.news;

import static jp.ne.calmebex.twipple.timeline.TimelineTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;

import jp.ne.calmebex.twipple.R;
import jp.ne.calmebex.twipple.menu.TwippleMenuAdapter;
import jp.ne.calmebex.twipple.menu.TwippleMenuExecutor;
import jp.ne.calmebex.twipple.timeline.RealTabs;
import jp.ne.calmebex.twipple.timeline.TimelineTestSupport;
import jp.ne.calmebex.twipple.tweet.TweetPostActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The news screen, opened over the home screen as the app does, against the news feeds of the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabs.RealTabActivity.class, RealTabs.RealActivityGroup.class, RealTabs.RealTabHost.class,
        RealTabs.RealTabSpec.class, RealTabs.RealLocalActivityManager.class})
public class NewsTopTabActivityTest {

    private NewsTopTabActivity activity;

    private NewsTabFragment tabs;

    @Before
    public void setUp() throws Exception {
        TimelineTestSupport.signIn();
        TimelineTestSupport.startMain(null);
        activity = Robolectric.buildActivity(NewsTopTabActivity.class).setup().get();
        // The tab host lives in this fragment; each tab's NewsListFragment is a child fragment
        // with the same tag as its tab.
        tabs = (NewsTabFragment) activity.getSupportFragmentManager().findFragmentByTag("newstab");
    }

    private ListView showTab(final String tag) throws Exception {
        ((FragmentTabHost) tabs.getView().findViewById(android.R.id.tabhost)).setCurrentTabByTag(tag);
        // Passes only when the tab's fragment exists, has a view and its list adapter holds a row;
        // the tag names the failing tab.
        assertTrue(tag, waitFor(() -> {
            NewsListFragment f = (NewsListFragment) tabs.getChildFragmentManager().findFragmentByTag(tag);
            ListAdapter a = f == null || f.getView() == null ? null
                    : ((ListView) f.getView().findViewById(R.id.news_list_view)).getAdapter();
            return a != null && a.getCount() > 0;
        }));
        // Looked up again because the lambda's local is out of scope here.
        NewsListFragment f = (NewsListFragment) tabs.getChildFragmentManager().findFragmentByTag(tag);
        return (ListView) f.getView().findViewById(R.id.news_list_view);
    }

    @Test
    public void fiveTabsLoadFromTheirFeeds() throws Exception {
        for (String tag : new String[] {"tab1", "tab2", "tab3", "tab4", "tab5"}) {
            showTab(tag);
        }
    }

    @Test
    public void articleOpensInItsWebViewAndIsShared() throws Exception {
        ListView lv = showTab("tab1");
        // Tapping the first row starts the detail screen, which is then built from that recorded
        // intent.
        lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
        Intent next = shadowOf(activity).getNextStartedActivity();
        NewsDetailViewActivity detail = Robolectric.buildActivity(NewsDetailViewActivity.class, next).setup().get();
        WebView web = (WebView) detail.findViewById(R.id.new_webview);
        assertEquals("http://news.example/article/1001.html", shadowOf(web).getLastLoadedUrl());

        detail.findViewById(R.id.btn_share_link).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TwippleMenuAdapter menu = (TwippleMenuAdapter) dialog.getListView().getAdapter();
        for (int i = 0; i < menu.getCount(); i++) {
            // The share dialog lists menu items, and each item with NEWS_ACTION_NEW_TWEET is
            // clicked.
            if (menu.getItem(i).getId() == TwippleMenuExecutor.NEWS_ACTION_NEW_TWEET) {
                dialog.getListView().performItemClick(null, i, i);
            }
        }
        Intent post = shadowOf(detail).getNextStartedActivity();
        assertEquals(TweetPostActivity.class.getName(), post.getComponent().getClassName());
        // The tweet text ends with a space, a newline and the article URL.
        assertTrue(post.getStringExtra("EXTRA_STRING_MESSAGE").endsWith(" \nhttp://news.example/article/1001.html"));
    }

    @Test
    public void rowsShowTheEmotionIconOfTheirTopicOrNone() throws Exception {
        NewsListFragment f = (NewsListFragment) tabs.getChildFragmentManager().findFragmentByTag("tab1");
        showTab("tab1");
        ArrayList<TopicItemModel> topics = new ArrayList<TopicItemModel>();
        topics.add(topic("2", "3"));
        topics.add(topic("", ""));
        topics.add(topic("99", "9"));
        // An adapter is built directly on three hand-made topics, so rows can be rendered without
        // a feed.
        NewsListFragment.NewsAdapter adapter = f.new NewsAdapter(activity, topics);
        ListView lv = (ListView) f.getView().findViewById(R.id.news_list_view);

        View row = adapter.getView(0, null, lv);
        ImageView icon = (ImageView) row.findViewById(R.id.imgIcon);
        // Interest 2 at level 3 shows kimochi_2_3.
        assertEquals(R.drawable.kimochi_2_3, shadowOf(icon.getDrawable()).getCreatedFromResId());
        // a recycled row does not keep the icon of the topic before
        assertNull(((ImageView) adapter.getView(1, row, lv).findViewById(R.id.imgIcon)).getDrawable());
        // The row is filled from topic 0 again so that it holds an icon before topic 2 reuses it;
        // interest 99 at level 9 must then leave no icon.
        adapter.getView(0, row, lv);
        assertNull(((ImageView) adapter.getView(2, row, lv).findViewById(R.id.imgIcon)).getDrawable());
    }

    // Only the interest id and level vary; the title and update date are fixed.
    private static TopicItemModel topic(String interestId, String interestLevel) {
        TopicItemModel t = new TopicItemModel();
        t.title = "t";
        t.topicsUpdDate = "2026-12-15 09:00";
        t.interestId = interestId;
        t.interestLevel = interestLevel;
        return t;
    }
}
