/*
 * Builds the menus for a tweet detail screen. createOptionMenu rebuilds an Android options menu
 * from listMode, the favorite, retweet and login flags, and the tweet's own data. The other three
 * methods return TwippleMenuItem lists, each item holding an id, a label, an icon and a payload
 * string. createTitlebarMenu adds a copy item and then one item per web link found in the text.
 * The two URL menus build fixed item sets, and the action variant adds entries for some apps when
 * they are installed. The same id always goes with the same label here (437 copy, 439 open link),
 * so ids, not positions, identify entries.
 */
package jp.ne.calmebex.twipple.tweet.detail;

import android.app.Activity;
import android.view.Menu;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

import jp.ne.calmebex.twipple.R;
import jp.ne.calmebex.twipple.TweetBean;
import jp.ne.calmebex.twipple.common.TwippleUtils;
import jp.ne.calmebex.twipple.menu.TwippleMenuItem;

public class TweetDetailMenuCreator {
	/**
	 * Every item is added with order 0, so the order of the add calls sets their relative order in
	 * the menu. The result depends only on the arguments and the TwippleUtils checks, not on what
	 * the menu held before, because the menu is cleared first.
	 */
	public void createOptionMenu(Menu menu, Activity activity, boolean isFavorited, boolean isLoginUser, boolean isRetweet, int listMode, TweetBean data) {
		// メニューを全消去
		menu.clear();

		// With listMode 100 only the direct message, DM delete, copy and (optional) translation
		// items are built. Reply, retweet, favorite, share and delete items are left out.
		if (listMode == 100) {
			// メニューの追加
			menu.add(Menu.NONE, 409, 0, R.string.tweet_menu_direct_message).setIcon(R.drawable.ic_menu_dm);
			menu.add(Menu.NONE, 412, 0, R.string.tweet_menu_dm_delete).setIcon(R.drawable.ic_menu_del_twipple);
			// Translation is offered only when both isAmazon and isAu return false. The other
			// branch applies the same rule.
			if (!TwippleUtils.isAmazon(activity) && !TwippleUtils.isAu(activity)) {
				menu.add(Menu.NONE, 406, 0, R.string.tweet_menu_translation).setIcon(R.drawable.ic_menu_translate);
			}
			menu.add(Menu.NONE, 437, 0, R.string.tweet_detail_copy).setIcon(R.drawable.ic_menu_copy);
		} else {
			// メニューの追加
			menu.add(Menu.NONE, 401, 0, R.string.tweet_menu_reply).setIcon(R.drawable.ic_menu_reply);
			// Reply-all appears only when getUserAll returns two or more entries. With exactly one
			// entry only the plain reply item is shown.
			if (TwippleUtils.getUserAll(activity.getApplicationContext(), data).size() > 1) {
				menu.add(Menu.NONE, 404, 0, R.string.tweet_menu_reply_all).setIcon(R.drawable.ic_menu_reply_all);
			}
			// For a tweet whose user is protected, the quote, retweet/cancel and quote-retweet
			// items are all skipped.
			if (!data.isUserProtected()) {
				menu.add(Menu.NONE, 402, 0, R.string.tweet_menu_quote).setIcon(R.drawable.ic_menu_rt);
				// Both cancel items show the same label but use different ids: 413 when
				// getRetweetName is non-null, otherwise 434. Whoever handles the selection can
				// tell the two cases apart by id.
				if (isRetweet) {
					if (data.getRetweetName() != null) {
						menu.add(Menu.NONE, 413, 0, R.string.tweet_menu_cancel_retweet).setIcon(R.drawable.ic_menu_official_rt_remove);
					}
					else {
						menu.add(Menu.NONE, 434, 0, R.string.tweet_menu_cancel_retweet).setIcon(R.drawable.ic_menu_official_rt_remove);
					}
				} else {
					menu.add(Menu.NONE, 405, 0, R.string.tweet_menu_retweet).setIcon(R.drawable.ic_menu_official_rt);
				}
				menu.add(Menu.NONE, 471, 0, R.string.tweet_menu_quote_retweet).setIcon(R.drawable.ic_menu_official_rt);
			}

			// お気に入り登録済みか？
			// はい
			if (isFavorited) {
				menu.add(Menu.NONE, 411, 0, R.string.tweet_menu_remove_favorite).setIcon(R.drawable.ic_menu_favorite_remove);
			} else {
				// いいえ
				menu.add(Menu.NONE, 410, 0, R.string.tweet_menu_add_favorite).setIcon(R.drawable.ic_menu_favorite);
			}
			// Amazon・auではないとき
			if (!TwippleUtils.isAmazon(activity) && !TwippleUtils.isAu(activity)) {
				menu.add(Menu.NONE, 406, 0, R.string.tweet_menu_translation).setIcon(R.drawable.ic_menu_translate);
			}

			// Direct message is left out for listMode 200 or 400. Any other value outside 100
			// shows it.
			if ((listMode != 200) && (listMode != 400)) {
			menu.add(Menu.NONE, 409, 0, R.string.tweet_menu_direct_message).setIcon(R.drawable.ic_menu_dm);
			}
			menu.add(Menu.NONE, 437, 0, R.string.tweet_detail_copy).setIcon(R.drawable.ic_menu_copy);
			menu.add(Menu.NONE, 449, 0, R.string.tweet_menu_share_tweet).setIcon(R.drawable.ic_menu_share_twipple);
			// Delete is added only when isLoginUser is true.
			if (isLoginUser)
				menu.add(Menu.NONE, 407, 0, R.string.tweet_menu_delete).setIcon(android.R.drawable.ic_menu_close_clear_cancel);
			menu.add(Menu.NONE, 454, 0, R.string.filter_detail_client).setIcon(R.drawable.ic_menu_block);
		}
	}

	/**
	 * Matches are kept in the order found, and repeated links give repeated items. For example,
	 * text with two links yields three items: the copy item carrying the full text, then one 438
	 * item per link.
	 */
	public List<TwippleMenuItem> createTitlebarMenu(Activity activity, String text) {
		List<TwippleMenuItem> ret = new ArrayList<TwippleMenuItem>();

		Matcher m = TweetDetailActivity.webPattern.matcher(text);
		List<String> urlList = new ArrayList<String>();
		while (m.find()) {
			urlList.add(m.group());
		}

		TwippleMenuItem copyMenu = new TwippleMenuItem(437, R.string.tweet_detail_copy, R.drawable.ic_menu_copy, text);
		ret.add(copyMenu);

		for (String current : urlList) {
			// The matched URL serves as both the label and the payload.
			TwippleMenuItem urlMenu = new TwippleMenuItem(438, current, R.drawable.ic_menu_browser, current);
			ret.add(urlMenu);
		}

		return ret;
	}

	/**
	 * Only "open link" carries the raw url. The copy, read-later, e-mail and share items all carry
	 * expandedUrl.
	 */
	public List<TwippleMenuItem> createUrlMenu(Activity activity, String url, String expandedUrl) {
		List<TwippleMenuItem> ret = new ArrayList<TwippleMenuItem>();

		ret.add(new TwippleMenuItem(439, R.string.tweet_menu_open_link, R.drawable.ic_menu_browser, url));
		ret.add(new TwippleMenuItem(440, R.string.tweet_menu_url_copy, R.drawable.ic_menu_copy, expandedUrl));
		ret.add(new TwippleMenuItem(441,	R.string.tweet_menu_instapeper, R.drawable.ic_menu_add_twipple, expandedUrl));
		ret.add(new TwippleMenuItem(442, R.string.tweet_menu_read_it_later,R.drawable.ic_menu_add_twipple, expandedUrl));
		ret.add(new TwippleMenuItem(443, R.string.tweet_menu_send_email, R.drawable.ic_menu_dm,expandedUrl));
		ret.add(new TwippleMenuItem(444, R.string.tweet_url_menu_share, R.drawable.ic_menu_share_twipple, expandedUrl));

		return ret;
	}

	/**
	 * Same as createUrlMenu except that sharing uses id 468 and its own label. Ids 469 and 470 are
	 * appended only when TwippleUtils.isInstalled reports the matching package.
	 */
	public List<TwippleMenuItem> createUrlActionMenu(Activity activity, String url, String expandedUrl) {
		List<TwippleMenuItem> ret = new ArrayList<TwippleMenuItem>();

		ret.add(new TwippleMenuItem(439, R.string.tweet_menu_open_link, R.drawable.ic_menu_browser, url));
		ret.add(new TwippleMenuItem(440, R.string.tweet_menu_url_copy, R.drawable.ic_menu_copy, expandedUrl));
		ret.add(new TwippleMenuItem(441, R.string.tweet_menu_instapeper, R.drawable.ic_menu_add_twipple, expandedUrl));
		ret.add(new TwippleMenuItem(442, R.string.tweet_menu_read_it_later, R.drawable.ic_menu_add_twipple, expandedUrl));
		ret.add(new TwippleMenuItem(443, R.string.tweet_menu_send_email, R.drawable.ic_menu_dm, expandedUrl));
		ret.add(new TwippleMenuItem(468, R.string.news_tweet_url_withcontent, R.drawable.ic_menu_share_twipple, expandedUrl));

		// Evernote
		if ( TwippleUtils.isInstalled( activity , "com.evernote" ) ) {
			ret.add(new TwippleMenuItem(469, R.string.news_tweet_evernote, R.drawable.ic_menu_share_twipple, expandedUrl));
		}

		// LINE
		if ( TwippleUtils.isInstalled( activity , "jp.naver.line.android" ) ) {
			ret.add(new TwippleMenuItem(470, R.string.news_tweet_line, R.drawable.ic_menu_share_twipple, expandedUrl));
		}

		return ret;
	}
}
