/*
 * Serves search suggestions as a read-only ContentProvider. query matches the URI against the two
 * suggestion paths under the authority a subclass supplies, takes the typed text from
 * selectionArgs or from the URI's last path segment, and passes it to the subclass's
 * getSuggestions. getType answers the suggestion MIME type for the same URIs. Any other URI throws
 * IllegalArgumentException, and insert, update and delete always throw.
 */
package jp.ne.calmebex.twipple;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

/**
 * 検索候補(インクリメンタルサーチ)を返す ContentProvider の基底クラス。
 * content://&lt;authority&gt;/search_suggest_query[/&lt;query&gt;] への問い合わせを
 * サブクラスの getSuggestions に渡す。挿入・更新・削除は扱わない。
 */
public abstract class IncrementalSearchProvierBase extends ContentProvider {

	private static final int SEARCH_SUGGEST = 1;

	private UriMatcher uriMatcher;

	/**
	 * @return このプロバイダの authority
	 */
	protected abstract String getAuthority();

	/**
	 * @param query 入力中の文字列(null にはならない)
	 * @param projection 問い合わせの projection
	 * @return 検索候補のカーソル
	 */
	protected abstract Cursor getSuggestions(String query, String[] projection);

	@Override
	public boolean onCreate() {
		return true;
	}

	/**
	 * Built lazily on first use, so getAuthority is called only once the subclass object exists;
	 * synchronized so that concurrent calls build a single matcher.
	 */
	private synchronized UriMatcher getUriMatcher() {
		if (uriMatcher == null) {
			uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
			uriMatcher.addURI(getAuthority(), SearchManager.SUGGEST_URI_PATH_QUERY, SEARCH_SUGGEST);
			// The second pattern also accepts the query text as one extra path segment, e.g.
			// search_suggest_query/abc.
			uriMatcher.addURI(getAuthority(), SearchManager.SUGGEST_URI_PATH_QUERY + "/*", SEARCH_SUGGEST);
		}
		return uriMatcher;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		if (getUriMatcher().match(uri) != SEARCH_SUGGEST) {
			throw new IllegalArgumentException("Unknown Uri: " + uri);
		}
		String query;
		// selectionArgs[0] takes precedence. Otherwise a URI with more than one segment, e.g.
		// search_suggest_query/abc, gives "abc", and a bare suggestion URI gives an empty query,
		// so getSuggestions never receives null.
		if (selectionArgs != null && selectionArgs.length > 0 && selectionArgs[0] != null) {
			query = selectionArgs[0];
		} else if (uri.getPathSegments().size() > 1) {
			query = uri.getLastPathSegment();
		} else {
			query = "";
		}
		return getSuggestions(query, projection);
	}

	@Override
	public String getType(Uri uri) {
		if (getUriMatcher().match(uri) == SEARCH_SUGGEST) {
			return SearchManager.SUGGEST_MIME_TYPE;
		}
		throw new IllegalArgumentException("Unknown Uri: " + uri);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}
}
