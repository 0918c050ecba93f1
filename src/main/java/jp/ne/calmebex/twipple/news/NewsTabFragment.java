/*
 * Builds the news screen: a bottom tab host with five tabs, each showing a NewsListFragment fed by
 * its own JSON feed address, plus an advertisement area prepared from the same inflated root.
 * onCreateView inflates the host once per view lifetime. insertTab then builds a theme, makes one
 * NewsTabIndicatorView per label and registers each tab with its feed address under the "key_url"
 * argument. onDestroyView clears the host so that the next onCreateView inflates a fresh layout.
 * getMedietionID reads the same root to color the ad container and to pick an ad key by locale.
 */
package jp.ne.calmebex.twipple.news;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentTabHost;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import jp.ne.calmebex.twipple.ColorBaseUtil;
import jp.ne.calmebex.twipple.R;
import jp.ne.calmebex.twipple.setting.SettingReader;

public class NewsTabFragment extends AdFragment {
	protected FragmentTabHost mTapHot;
	protected LinearLayout vRoot;

	private NewsIndicatorTheme mTheme;

	public NewsTabFragment() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			android.os.Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		// The host is built only when absent. setup must run before any addTab call, and the child
		// fragment manager makes the tab fragments belong to this fragment.
		if (mTapHot == null) {
			vRoot = (LinearLayout)inflater.inflate(R.layout.tabhost_bottom, container, false);
			mTapHot =(FragmentTabHost) vRoot.findViewById(android.R.id.tabhost);
			mTapHot.setup(getActivity(), getChildFragmentManager(), R.id.realtabcontent);
			prepareAdvertisement(vRoot);
        }

		// Runs on every view creation; because onDestroyView drops the host, each call adds the
		// five tabs to a newly inflated host.
		insertTab();

		return vRoot;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		mTapHot = null;
	}

	public void insertTab() {

		// The theme must exist before the indicators are made, since each indicator receives
		// mTheme when it is constructed.
		initTheme();

		View mTopTabIndicator = newInstanceTabIndicator(
				getResources().getString(R.string.news_tab_top_label));
		View mEntertainmentTabIndicator = newInstanceTabIndicator(
				getResources().getString(R.string.news_tab_entertainment_label));
		View mDomesticTabIndicator = newInstanceTabIndicator(
				getResources().getString(R.string.news_tab_domestic_label));
		View mSportsTabIndicator = newInstanceTabIndicator(
				getResources().getString(R.string.news_tab_sports_label));
		View mTrendTabIndicator = newInstanceTabIndicator(
				getResources().getString(R.string.news_tab_trend_label));

		// Each tab passes its feed address under "key_url", and the tags tab1 to tab5 must stay
		// distinct within the host.
		Bundle bTopFragment = new Bundle();
		bTopFragment.putString(
				"key_url",
				"http://news.example/json/twipple/topics/top.json");

		mTapHot.addTab(
				mTapHot.newTabSpec("tab1").setIndicator(mTopTabIndicator),
				NewsListFragment.class, bTopFragment);

		Bundle bEntertainmentFragment = new Bundle();
		bEntertainmentFragment.putString(
				"key_url",
				"http://news.example/json/twipple/topics/entertainment.json");

		mTapHot.addTab(
				mTapHot.newTabSpec("tab2").setIndicator(
						mEntertainmentTabIndicator), NewsListFragment.class,
				bEntertainmentFragment);

		Bundle bDomesticFragment = new Bundle();
		bDomesticFragment
				.putString(
						"key_url",
						"http://news.example/json/twipple/topics/domestic.json");

		mTapHot.addTab(
				mTapHot.newTabSpec("tab3").setIndicator(mDomesticTabIndicator),
				NewsListFragment.class, bDomesticFragment);

		Bundle bSportsFragment = new Bundle();
		bSportsFragment.putString(
				"key_url",
				"http://news.example/json/twipple/topics/sports.json");

		mTapHot.addTab(
				mTapHot.newTabSpec("tab4").setIndicator(mSportsTabIndicator),
				NewsListFragment.class, bSportsFragment);

		Bundle bTrendFragment = new Bundle();
		bTrendFragment.putString(
				"key_url",
				"http://news.example/json/twipple/topics/trend.json");

		mTapHot.addTab(
				mTapHot.newTabSpec("tab5").setIndicator(mTrendTabIndicator),
				NewsListFragment.class, bTrendFragment);
	}

	private View newInstanceTabIndicator(String title) {
		return new NewsTabIndicatorView(getActivity(), title, mTheme);
	}

	private void initTheme() {
		mTheme = new NewsIndicatorTheme(getActivity());

		int bgResColor = ColorBaseUtil.getColorBgTitle();
		int resTextColor = R.color.color_white;
		// A value of -1 from getColorBgTitle means no title color is set, and the theme keeps its
		// own defaults. Otherwise the background uses that color, with white text and a white
		// divider.
		if (bgResColor != -1) {
			mTheme.setDrawableBgDefault(new ColorDrawable(bgResColor));
			mTheme.setResTextColorDefault(getResources().getColor(
					resTextColor));
			mTheme.setDrawableDivider(getResources().getDrawable(resTextColor));
		}

	}

	@Override
	public String getMedietionID() {
		String medietionID = null;
		// Before the view exists this returns null. Afterwards it also paints the ad container
		// with the user's background color as a side effect.
		if (vRoot != null) {
			LinearLayout adView = (LinearLayout) vRoot
					.findViewById(R.id.adwhirl);
			int bgColor = SettingReader.getInstance(getActivity()).getBackgroundColor();
			adView.setBackgroundColor(bgColor);
			// Japanese locales get the Japanese key and every other language gets the English one.
			if (getResources().getConfiguration().locale.getLanguage().equals("ja")) {
				medietionID  = getString(R.string.adwhirl_tweet_detail_jp_key);
			} else {
				medietionID  = getString(R.string.adwhirl_tweet_detail_en_key);
			}
		}
		return medietionID;
	}

}
