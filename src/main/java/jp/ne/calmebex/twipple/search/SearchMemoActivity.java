/*
 * Supplies the user's saved searches from TwitterHelper to the shared search-word screen. On
 * TwitterException it prints the trace, shows an error toast and returns null.
 */
package jp.ne.calmebex.twipple.search;

import android.widget.Toast;

import java.util.List;

import jp.ne.calmebex.twipple.R;
import jp.ne.calmebex.twipple.twitter.TwitterHelper;

import twitter4j.SavedSearch;
import twitter4j.TwitterException;

public class SearchMemoActivity extends SearchWordAptivity {

	@Override
	protected List<SavedSearch> getSearchWord() {
		List<SavedSearch> result = null;

		try {
			result = TwitterHelper.getInstance().getSearchMemo(this);
		} catch (TwitterException e) {
			e.printStackTrace();
			// runOnUiThread shows the toast on the UI thread, whichever thread calls this method.
			runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(SearchMemoActivity.this, R.string.search_menu_get_search_memo_error, Toast.LENGTH_LONG).show();
				}
			});
		}

		return result;
	}

}
