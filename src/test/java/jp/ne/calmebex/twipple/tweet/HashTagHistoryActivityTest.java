/*
 * Checks the hashtag history after signing in and inserting "tea". In one test, the composer's
 * hashtag button opens HashTagHistoryActivity for a result, and the picked tag lands in the tweet
 * text. In the other, HashTagIncrementalSearchProvider answers a suggestion query for a prefix.
 * The result is carried back by hand, by passing the history's result intent to the composer's
 * shadow.
 */
package jp.ne.calmebex.twipple.tweet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;

import jp.ne.calmebex.twipple.Dao;
import jp.ne.calmebex.twipple.R;
import jp.ne.calmebex.twipple.timeline.TimelineTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * Hashtags from the history, picked in the composer and offered as search suggestions.
 */
@RunWith(RobolectricTestRunner.class)
public class HashTagHistoryActivityTest {

	private Context ctx;

	@Before
	public void setUp() throws Exception {
		ctx = TimelineTestSupport.signIn();
		// Every test starts with "tea" in the history, which both tests look for.
		Dao.getInstance(ctx).insertHashTagHistory("tea");
	}

	@Test
	public void picksHashtagFromHistoryIntoComposer() throws Exception {
		TweetPostActivity post = TweetPostActivityTest.open(new Intent(ctx, TweetPostActivity.class));
		post.findViewById(R.id.HashTagButton).performClick();
		ShadowActivity.IntentForResult started = shadowOf(post).getNextStartedActivityForResult();
		assertEquals(HashTagHistoryActivity.class.getName(), started.intent.getComponent().getClassName());

		HashTagHistoryActivity history = Robolectric.buildActivity(HashTagHistoryActivity.class, started.intent).setup().get();
		ListView list = history.getListView();
		// populateItems lays out the rows so that position 0 can be clicked.
		shadowOf(list).populateItems();
		shadowOf(list).performItemClick(0);
		assertTrue(history.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(history).getResultCode());

		// Delivers the history's result to the composer together with the original request intent,
		// as the system would.
		shadowOf(post).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(history).getResultIntent());
		// The picked tag arrives with a leading "#" and a trailing space.
		assertEquals("#tea ", ((EditText) post.findViewById(R.id.TweetEditText)).getText().toString());
	}

	@Test
	public void suggestionProviderOffersHashtagWhileTyping() {
		// Registers the provider under the authority "HashTagIncrementalSearch", which matches the
		// URI queried below.
		Robolectric.setupContentProvider(HashTagIncrementalSearchProvider.class, "HashTagIncrementalSearch");
		Cursor c = ctx.getContentResolver().query(
				Uri.parse("content://HashTagIncrementalSearch/" + SearchManager.SUGGEST_URI_PATH_QUERY + "/te"),
				null, null, null, null);
		assertTrue(c.moveToFirst());
		// The display text carries the "#", while the intent data keeps the bare tag.
		assertEquals("#tea", c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
		assertEquals("tea", c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA)));
		c.close();
	}
}
