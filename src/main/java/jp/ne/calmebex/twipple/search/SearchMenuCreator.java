/*
 * Builds the list of menu entries for a search, choosing each entry's tag, label and icon from the
 * caller's two flags and two timeline settings read through the context. The same source object is
 * attached to every entry.
 */
package jp.ne.calmebex.twipple.search;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import jp.ne.calmebex.twipple.R;
import jp.ne.calmebex.twipple.menu.TwippleMenuItem;
import jp.ne.calmebex.twipple.timeline.TimelineUtil;

public class SearchMenuCreator {

	// the first argument of each TwippleMenuItem is its menu tag id
	public List<TwippleMenuItem> createSearchMenu(
			Context context,
			boolean isSubMenu, 
			boolean isSearchMemo, 
			Object source) {
		
		List<TwippleMenuItem> ret = new ArrayList<TwippleMenuItem>();
		// A saved memo gets a delete entry (429) and an unsaved search gets a save entry (425), so
		// exactly one of the two always comes first.
		if (isSearchMemo) {
			ret.add(new TwippleMenuItem(429, R.string.search_menu_del_search_memo, R.drawable.ic_menu_del_twipple, source));
		} else {
			ret.add(new TwippleMenuItem(425, R.string.timeline_save_search_memo, R.drawable.ic_menu_save_twipple, source));
		}
		// Sub-menus add two toggles that offer the opposite of the current setting: hidden
		// other-language tweets give a show entry (462), otherwise a hide entry (461), and
		// retweets follow the same pattern with 464 and 463.
		if (isSubMenu) {
			if (TimelineUtil.isHideDifferenceLangTweet(context)) {
				ret.add(new TwippleMenuItem(462, R.string.timeline_search_menu_show_other_lang, R.drawable.ic_menu_block_cancel, source));
			} else {
				ret.add(new TwippleMenuItem(461, R.string.timeline_search_menu_hide_other_lang, R.drawable.ic_menu_block, source));
			}
			if (TimelineUtil.isHideRT(context)) {
				ret.add(new TwippleMenuItem(464, R.string.timeline_search_menu_show_retweets, R.drawable.ic_menu_block_cancel, source));
			} else {
				ret.add(new TwippleMenuItem(463, R.string.timeline_search_menu_hide_retweets, R.drawable.ic_menu_block, source));
			}
		}
		// Only unsaved searches get the official-search entry (466); a sub-menu for a saved memo
		// therefore yields three entries: 429, one language toggle and one retweet toggle.
		if (!isSearchMemo) {
			ret.add(new TwippleMenuItem(466, R.string.search_by_twitter_official, R.drawable.ic_menu_search_twipple, source));
		}
		return ret;
	}
}
