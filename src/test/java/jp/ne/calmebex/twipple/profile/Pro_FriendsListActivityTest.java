/*
 * Drives the signed-in user's following and follower lists through their one-way view and their
 * bulk edit screens, then checks the result toast and the relation on the server. The edit helper
 * opens the edit screen from the list's menu, taps rows, confirms the dialog and returns the
 * result intent. Each test then hands that intent back to the list with receiveResult, as the
 * platform would on return. Each test puts the relation it changed back in a finally block, so
 * later tests see the seeded relations again.
 */
package jp.ne.calmebex.twipple.profile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import java.util.concurrent.Callable;

import jp.ne.calmebex.twipple.R;
import jp.ne.calmebex.twipple.timeline.TimelineTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import twitter4j.Twitter;

/**
 * The own following and follower lists with their one-way views and bulk edits, against the Twitter stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class Pro_FriendsListActivityTest {

	/** Opens the edit screen the list started, picks the given rows, confirms, and returns its result. */
	private static Intent edit(Activity list, Class<? extends Activity> editCls, int button, int... rows) throws Exception {
		// Menu item 450 is expected to start the edit screen for a result; the next two lines
		// check which screen that is.
		shadowOf(list).clickMenuItem(450);
		// Peeking leaves the request queued, so the test can later take the same request intent
		// with getNextStartedActivityForResult and pass it to receiveResult.
		Intent started = shadowOf(list).peekNextStartedActivityForResult().intent;
		assertEquals(editCls.getName(), started.getComponent().getClassName());
		// The edit screen is built from the exact intent the list sent, so it gets the same
		// extras; it is cast to ListActivity so rows can be tapped through its list view.
		android.app.ListActivity e = (android.app.ListActivity) Robolectric.buildActivity(editCls, started).setup().get();
		// Lets the edit screen load its rows before any of them is tapped.
		TimelineTestSupport.idle(e, 200);
		for (int row : rows) {
			shadowOf(e.getListView()).performItemClick(row);
		}
		// The assertion checks that the confirm button is enabled once the rows have been picked;
		// the click then raises a dialog whose positive button is pressed.
		assertTrue(e.findViewById(button).isEnabled());
		e.findViewById(button).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work the dialog click posted, so finishing and the result code are set before
		// they are checked.
		ShadowLooper.idleMainLooper();
		assertTrue(e.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(e).getResultCode());
		return shadowOf(e).getResultIntent();
	}

	@Test
	public void oneWayFriendsAreUnfollowedInBulk() throws Exception {
		// Signs in as carol, whose list holds alice and bob; carol's own client is kept to check
		// and restore relations.
		Context ctx = ProfileActivityTest.signInAs("1003", "carol");
		Twitter carol = ProfileActivityTest.as(1003);
		final Pro_FriendsListActivity a = FriendsListActivityTest.openList(ctx, Pro_FriendsListActivity.class, "carol");
		assertEquals("[alice, bob]", FriendsListActivityTest.names(a).toString());
		// bob does not follow carol back: he alone is in the one-way view, and marked.
		a.findViewById(R.id.FriendsOneWayButton).performClick();
		TimelineTestSupport.idle(a, 200);
		assertEquals("[bob]", FriendsListActivityTest.names(a).toString());
		assertEquals(View.VISIBLE, a.getListView().getChildAt(0).findViewById(R.id.OmowareImage).getVisibility());
		try {
			// In the one-way view row 0 is bob, so the result holds only his id, 1002.
			Intent result = edit(a, Pro_EditFriendsListActivity.class, R.id.unolloAll, 0);
			assertArrayEquals(new long[] { 1002 }, result.getLongArrayExtra("EXTRA_UNFOLLOW_USER_LIST"));
			// The list receives the result for the same request the edit screen answered.
			shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, result);
			// The unfollow runs after the result arrives, so the test polls for the summary toast:
			// 1 unfollowed, 0 failed.
			ProfileActivityTest.waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return "Unfollowed 1 users; 0 failed.".equals(ShadowToast.getTextOfLatestToast());
				}
			});
			// With bob unfollowed, the one-way view still shown has no rows left.
			assertEquals("[]", FriendsListActivityTest.names(a).toString());
			a.findViewById(R.id.FriendsListButton).performClick();
			assertEquals("[alice]", FriendsListActivityTest.names(a).toString());
			// The server confirms that the change was made, not only that the list changed.
			assertFalse(carol.showFriendship("carol", "bob").isSourceFollowingTarget());
		} finally {
			// Carol follows bob again even if an assertion above failed.
			carol.createFriendship("bob");
		}
	}

	@Test
	public void onlyOneWayFollowersCanBeFollowedInBulk() throws Exception {
		Context ctx = TimelineTestSupport.signIn();
		Twitter alice = ProfileActivityTest.as(1001);
		Pro_FollowerListActivity a = FriendsListActivityTest.openList(ctx, Pro_FollowerListActivity.class, "alice");
		assertEquals("[bob, carol, dave]", FriendsListActivityTest.names(a).toString());
		try {
			// From the full list: bob is followed already and cannot be picked; dave (protected) can.
			Intent result = edit(a, Pro_EditFollowerListActivity.class, R.id.FolloAll, 0, 2);
			// The same id comes back under both extras, because dave is protected.
			assertArrayEquals(new long[] { 1004 }, result.getLongArrayExtra("EXTRA_UNFOLLOW_USER_LIST"));
			assertArrayEquals(new long[] { 1004 }, result.getLongArrayExtra("EXTRA_FOLLOW_PRIVATE_USER_LIST"));
			shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, result);
			ProfileActivityTest.waitFor(new Callable<Boolean>() {
				public Boolean call() {
					// Dave is protected, so the toast counts 0 followed and 1 not followed yet,
					// with 1 request sent.
					return "Followed 0 users; 1 not followed yet, 1 of them follow requests sent."
							.equals(ShadowToast.getTextOfLatestToast());
				}
			});
			assertTrue(alice.showFriendship("alice", "dave").isSourceFollowingTarget());
		} finally {
			// Removes alice's follow of dave so the seeded relations hold for other tests.
			alice.destroyFriendship("dave");
		}
	}
}
