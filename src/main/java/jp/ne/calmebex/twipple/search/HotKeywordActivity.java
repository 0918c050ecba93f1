/*
 * Feeds the shared search-word screen the hot-word list from TwippleUtils.getHotWords, with this
 * activity as context.
 */
package jp.ne.calmebex.twipple.search;

import java.util.List;

import jp.ne.calmebex.twipple.common.TwippleUtils;

import twitter4j.SavedSearch;

public class HotKeywordActivity extends SearchWordAptivity {
	@Override
	protected List<SavedSearch> getSearchWord() {
		return TwippleUtils.getHotWords(this);
	}
}
