/*
 * Content provider that backs the hashtag search box with suggestions from the stored history. The
 * base class handles the provider plumbing and asks this subclass for its authority and for a
 * suggestion Cursor.
 */
package jp.ne.calmebex.twipple.tweet;

import android.database.Cursor;

import jp.ne.calmebex.twipple.Dao;
import jp.ne.calmebex.twipple.IncrementalSearchProvierBase;
import jp.ne.calmebex.twipple.common.TwippleUtils;

public class HashTagIncrementalSearchProvider extends IncrementalSearchProvierBase{
    private static String AUTHORITY = "HashTagIncrementalSearch";
    private static String AUTHORITY_PRO = "HashTagIncrementalSearch_pro";

    @Override
    protected String getAuthority() {
        // The authority depends on whether the pro edition is detected, so each edition answers
        // under its own name.
        return TwippleUtils.isPro(getContext()) ? AUTHORITY_PRO : AUTHORITY;
    }

    @Override
    protected Cursor getSuggestions(String query, String[] projection) {
        Dao dao = Dao.getInstance(this.getContext());
        // The projection is not used; Dao builds the cursor from the query alone.
        return dao.getHashTagHistorySuggestion(query);
    }
}
