/*
 * Hosts the six trend tabs in a FragmentTabHost, laid out with the tabs at the bottom and an ad
 * area. onCreateView inflates and prepares the host only while mTapHot is null. onActivityCreated
 * then adds the tabs and selects the one named by the "trend_type" argument. onDestroyView clears
 * mTapHot so the next onCreateView builds everything again. The tab widget is moved into a
 * HorizontalScrollView so the indicators can scroll sideways, and getMedietionID picks an ad key
 * by device language.
 */
package jp.ne.calmebex.twipple.trend;

import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentTabHost;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabWidget;
import android.widget.TextView;

import jp.ne.calmebex.twipple.R;
import jp.ne.calmebex.twipple.news.AdFragment;

/**
 * トレンドのタブfragment
 *
 */
public class TrendTabfragments extends AdFragment {

    /** タブホスト */
    protected FragmentTabHost mTapHot;
    /**
     * Tag of the tab to select, compared in insertTab against the tab name strings.
     */
    private String currentTab;

    protected LinearLayout vRoot;


    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // The fragment must have an arguments bundle; a missing "trend_type" gives null, and then
        // no tab is selected explicitly.
        currentTab = getArguments().getString("trend_type");

        // The root is built only while mTapHot is null; onDestroyView resets it, so each new view
        // lifecycle gets a fresh layout.
        if(mTapHot == null) {
            vRoot = (LinearLayout) inflater.inflate(R.layout.tabhost_bottom, container, false);
            mTapHot = (FragmentTabHost) vRoot.findViewById(android.R.id.tabhost);
            //背景の灰色をなくす
            LinearLayout lnAd = (LinearLayout) vRoot.findViewById(R.id.adwhirl);
            lnAd.setBackgroundColor(Color.WHITE);
            vRoot.setBackgroundColor(Color.WHITE);
            ((FrameLayout) vRoot.findViewById(R.id.realtabcontent)).setBackgroundColor(Color.WHITE);

            // This must run before insertTab adds tabs. The child fragment manager makes the tab
            // fragments nest inside this fragment.
            mTapHot.setup(getActivity(), getChildFragmentManager(), R.id.realtabcontent);

            //setup for TabWidget to enable horizontal scroll
            TabWidget tw = (TabWidget) vRoot.findViewById(android.R.id.tabs);
            // tw is removed from its parent before being added to hs, because an Android view can
            // have only one parent. hs goes in at index 0 of that parent.
            LinearLayout ll = (LinearLayout) tw.getParent();
            HorizontalScrollView hs = new HorizontalScrollView(getActivity());
            hs.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
            ll.removeView(tw);
            ll.addView(hs, 0);
            // fillViewport stretches the tabs to full width when they fit without scrolling.
            hs.setFillViewport(true);
            hs.addView(tw);
            hs.setHorizontalScrollBarEnabled(false);

            //広告セット
            prepareAdvertisement(vRoot);

        }
        return vRoot;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        //タブに機能を追加
        insertTab();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Nulling the host makes the next onCreateView rebuild the view instead of returning a
        // root from the destroyed view.
        mTapHot = null;
    }

    /**
     * Each tab's tag is its localized name string, so "trend_type" must equal one of these strings
     * to select that tab.
     */
    public void insertTab(){
        // All six indicators come from the same layout and differ only in the icon and name set
        // below.
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View trendImage = inflater.inflate(R.layout.trend_tab_view, null);
        View trendTweet = inflater.inflate(R.layout.trend_tab_view, null);
        View trendWord = inflater.inflate(R.layout.trend_tab_view, null);
        View trendTalent = inflater.inflate(R.layout.trend_tab_view, null);
        View trendSummary = inflater.inflate(R.layout.trend_tab_view, null);
        View trendNews = inflater.inflate(R.layout.trend_tab_view, null);

        ((ImageView) trendImage.findViewById(R.id.tab_icon)).setImageResource(R.drawable.trend_gazou);
        ((ImageView) trendTweet.findViewById(R.id.tab_icon)).setImageResource(R.drawable.trend_tweet);
        ((ImageView) trendWord.findViewById(R.id.tab_icon)).setImageResource(R.drawable.trend_hot);
        ((ImageView) trendTalent.findViewById(R.id.tab_icon)).setImageResource(R.drawable.trend_talent);
        ((ImageView) trendSummary.findViewById(R.id.tab_icon)).setImageResource(R.drawable.trend_matome);
        ((ImageView) trendNews.findViewById(R.id.tab_icon)).setImageResource(R.drawable.trend_news);

        Resources res = getResources();
        //タブの名前
        String tabName1 = res.getString(R.string.trend_tab_image);
        ((TextView) trendImage.findViewById(R.id.tab_name)).setText(tabName1);
        // Each addTab registers a fragment class with null arguments; FragmentTabHost creates that
        // fragment in realtabcontent when its tab is shown.
        mTapHot.addTab(mTapHot.newTabSpec(tabName1).setIndicator(trendImage), TrendImageFragment.class, null);

        String tabName2 = res.getString(R.string.trend_tab_tweet);
        ((TextView) trendTweet.findViewById(R.id.tab_name)).setText(tabName2);
        mTapHot.addTab(mTapHot.newTabSpec(tabName2).setIndicator(trendTweet), TrendTweetFragment.class, null);

        String tabName3 = res.getString(R.string.trend_tab_hot);
        ((TextView) trendWord.findViewById(R.id.tab_name)).setText(tabName3);
        mTapHot.addTab(mTapHot.newTabSpec(tabName3).setIndicator(trendWord), TrendHotFragment.class, null);

        String tabName4 = res.getString(R.string.trend_tab_talent);
        ((TextView) trendTalent.findViewById(R.id.tab_name)).setText(tabName4);
        mTapHot.addTab(mTapHot.newTabSpec(tabName4).setIndicator(trendTalent), TrendTalentFragment.class, null);

        String tabName5 = res.getString(R.string.trend_tab_summary);
        ((TextView) trendSummary.findViewById(R.id.tab_name)).setText(tabName5);
        mTapHot.addTab(mTapHot.newTabSpec(tabName5).setIndicator(trendSummary), TrendSummaryFragment.class, null);

        String tabName6 = res.getString(R.string.trend_tab_news);
        ((TextView) trendNews.findViewById(R.id.tab_name)).setText(tabName6);
        mTapHot.addTab(mTapHot.newTabSpec(tabName6).setIndicator(trendNews), TrendNewsFragment.class, null);

        // A null or empty currentTab leaves the tab host's default selection.
        if (currentTab != null && currentTab.length() > 0 ) {
            mTapHot.setCurrentTabByTag(currentTab);
        }
    }

    @Override
    public String getMedietionID() {
        // Returns null before the view exists; afterwards a "ja" locale gets the Japanese ad key
        // and any other language the English one.
        if (vRoot != null) {
            return getResources().getConfiguration().locale.getLanguage().equals("ja") ? getString(R.string.adwhirl_tweet_detail_jp_key) : getString(R.string.adwhirl_tweet_detail_en_key);
        }
        return null;
    }

}
