/*
 * Opens the user search, hot word, saved search and nearby-tweet map screens and checks what a tap
 * on a result opens. openList builds a list screen and waits until its adapter has at least one
 * row. searchOfFirstRow taps row 0 and returns the query handed to the mention search screen, so
 * the word tests compare a row's text with that query. The saved search test runs as carol with a
 * search made through her own client and deleted afterwards.
 */
package jp.ne.calmebex.twipple.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import java.util.concurrent.Callable;

import jp.ne.calmebex.twipple.UserBean;
import jp.ne.calmebex.twipple.profile.ProfileActivity;
import jp.ne.calmebex.twipple.profile.ProfileActivityTest;
import jp.ne.calmebex.twipple.timeline.TimelineSearchMentionAcitivity;
import jp.ne.calmebex.twipple.timeline.TimelineTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import twitter4j.SavedSearch;
import twitter4j.Twitter;

/**
 * The search screens against the Twitter stand-in: users, hot words, saved searches and tweets nearby.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchWordAptivityTest {

	/**
	 * Polling the adapter covers both an adapter not set yet and an empty one; the idle then lets
	 * the rows be laid out before they are tapped.
	 */
	private static <T extends ListActivity> T openList(Class<T> cls, Intent i) throws Exception {
		final T a = Robolectric.buildActivity(cls, i).setup().get();
		ProfileActivityTest.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return a.getListAdapter() != null && a.getListAdapter().getCount() > 0;
			}
		});
		TimelineTestSupport.idle(a, 200);
		return a;
	}

	/** Taps the first row and returns the search it opens. */
	private static String searchOfFirstRow(ListActivity a) {
		shadowOf(a.getListView()).performItemClick(0);
		// The click must have started the mention search screen; its query extra is the result.
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(TimelineSearchMentionAcitivity.class.getName(), next.getComponent().getClassName());
		return next.getStringExtra("EXTRA_KEY_QUERY");
	}

	@Test
	public void findsUsersAndOpensProfile() throws Exception {
		Context ctx = TimelineTestSupport.signIn();
		SearchUserActivity a = openList(SearchUserActivity.class,
				new Intent(ctx, SearchUserActivity.class).putExtra(SearchUserActivity.EXTRA_KEY_USER_QUERY, "carol"));
		// The query "carol" matches exactly one user.
		assertEquals(1, a.getListAdapter().getCount());
		shadowOf(a.getListView()).performItemClick(0);
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(ProfileActivity.class.getName(), next.getComponent().getClassName());
		// The profile screen receives the whole user object as a serializable extra, not just a
		// name.
		assertEquals("carol", ((UserBean) next.getSerializableExtra("UserBean")).getScreenName());
	}

	@Test
	public void hotWordsOpenSearch() throws Exception {
		Context ctx = TimelineTestSupport.signIn();
		HotKeywordActivity a = openList(HotKeywordActivity.class, new Intent(ctx, HotKeywordActivity.class));
		// Hot words are read from the adapter as SavedSearch items, and the first one's name must
		// be the query its row opens.
		String word = ((SavedSearch) a.getListAdapter().getItem(0)).getName();
		assertEquals(word, searchOfFirstRow(a));
	}

	@Test
	public void savedSearchesOpenSearch() throws Exception {
		Context ctx = ProfileActivityTest.signInAs("1003", "carol");
		Twitter carol = ProfileActivityTest.as(1003);
		// Created before the screen opens so the list loads it; the finally block deletes it by
		// id.
		SavedSearch memo = carol.createSavedSearch("river walk");
		try {
			SearchMemoActivity a = openList(SearchMemoActivity.class, new Intent(ctx, SearchMemoActivity.class));
			assertEquals("river walk", searchOfFirstRow(a));
		} finally {
			carol.destroySavedSearch(memo.getId());
		}
	}

	@Test
	public void showsTweetsNearTheCurrentPlace() throws Exception {
		Context ctx = TimelineTestSupport.signIn();
		LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
		// The GPS provider is switched on before the screen is built, then a fix is fed in.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		final SearchMapActivity a = Robolectric.buildActivity(SearchMapActivity.class, new Intent(ctx, SearchMapActivity.class)).setup().get();
		// In Kyoto, next to carol's geotagged tweet.
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(35.0120);
		here.setLongitude(135.7680);
		here.setTime(System.currentTimeMillis());
		// Simulates the fix arriving from the location manager.
		shadowOf(lm).simulateLocation(here);
		final com.google.android.maps.MapView map = (com.google.android.maps.MapView) a.findViewById(jp.ne.calmebex.twipple.R.id.map_view);
		ProfileActivityTest.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The touch overlay plus one marker per tweet with a place.
				return map.getOverlays().size() == 2;
			}
		});
		// 35.0120 degrees times 1,000,000 gives 35012000 microdegrees, so the map is centred on
		// the simulated fix.
		assertEquals(35012000, map.getMapCenter().getLatitudeE6());
		// The second overlay is the tweet marker layer.
		assertTrue(map.getOverlays().get(1) instanceof com.google.android.maps.ItemizedOverlay);
	}
}
