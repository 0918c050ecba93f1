/*
 * Exercises adding and removing members of a list named club, which setUp creates for carol with
 * user 1001 in it and tearDown deletes. One test removes that member by long-press on the member
 * screen, adds bob through the friend picker and reloads the member screen on the picker's result.
 * The other test toggles bob from his profile's list button. Membership is checked on the server
 * through carol's client with showUserListMembership.
 */
package jp.ne.calmebex.twipple.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import java.util.concurrent.Callable;

import jp.ne.calmebex.twipple.R;
import jp.ne.calmebex.twipple.common.TwippleUtils;
import jp.ne.calmebex.twipple.profile.ProfileActivity;
import jp.ne.calmebex.twipple.profile.ProfileActivityTest;
import jp.ne.calmebex.twipple.timeline.TimelineTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import twitter4j.Twitter;
import twitter4j.UserList;

/**
 * Members of carol's own list "club" (alice in it), edited from the list screens and from a profile,
 * against the Twitter stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class EditListMemberActivityTest {

	private Context ctx;
	private Twitter carol;
	private UserList club;

	@Before
	public void setUp() throws Exception {
		ctx = ProfileActivityTest.signInAs("1003", "carol");
		carol = ProfileActivityTest.as(1003);
		club = carol.createUserList("club", true, "members test");
		// Starts the member screen with exactly one row.
		carol.createUserListMember(club.getId(), 1001);
		// The list screen loads the own lists into the local cache first.
		TwippleUtils.getMyList(ctx, false);
	}

	@After
	public void tearDown() throws Exception {
		carol.destroyUserList(club.getId());
	}

	/**
	 * Any TwitterException from the lookup counts as not a member.
	 */
	private boolean isMember(long userId) throws Exception {
		try {
			carol.showUserListMembership(club.getId(), userId);
			return true;
		} catch (twitter4j.TwitterException e) {
			return false;
		}
	}

	@Test
	public void removesByLongPressAndAddsFromFriends() throws Exception {
		final EditListMemberActivity a = Robolectric.buildActivity(EditListMemberActivity.class,
				new Intent(ctx, EditListMemberActivity.class).putExtra(EditListMemberActivity.EXTRA_STRING_EDIT_LIST, club)
						.putExtra(EditListMemberActivity.EXTRA_STRING_EDIT_SCREEN_NAME, "carol")).setup().get();
		ProfileActivityTest.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return a.getListAdapter().getCount() == 1;
			}
		});
		TimelineTestSupport.idle(a, 200);
		ListView list = a.getListView();
		// The long-press listener is called directly on row 0; item 0 of the dialog it opens
		// removes the member.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ProfileActivityTest.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return a.getListAdapter().getCount() == 0;
			}
		});
		// The server agrees that the member is gone.
		assertFalse(isMember(1001));

		// The options menu picks from carol's friends, the owner first; a tap adds bob.
		shadowOf(a).clickMenuItem(0);
		ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
		// The picker is started for result with request 111, and its recorded intent is reused to
		// build it.
		assertEquals(111, pick.requestCode);
		final SelectFollowerListActivity s = Robolectric.buildActivity(SelectFollowerListActivity.class, pick.intent).setup().get();
		ProfileActivityTest.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Three rows: carol as owner, then her friends alice and bob, so position 2 is
				// bob, user 1002.
				return s.getListAdapter().getCount() == 3;
			}
		});
		TimelineTestSupport.idle(s, 300);
		shadowOf(s.getListView()).performItemClick(2);
		ProfileActivityTest.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The picker sets RESULT_OK after the add, and bob's row then shows the check
				// mark.
				return shadowOf(s).getResultCode() == Activity.RESULT_OK;
			}
		});
		assertTrue(isMember(1002));
		TimelineTestSupport.idle(s, 200);
		assertEquals(View.VISIBLE, s.getListView().getChildAt(2).findViewById(R.id.list_member_check_yes).getVisibility());

		// Handing the picker's result back makes the member screen reload, now holding bob alone.
		shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, null);
		ProfileActivityTest.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return a.getListAdapter().getCount() == 1;
			}
		});
	}

	@Test
	public void addsAndRemovesUserFromProfile() throws Exception {
		final ProfileActivity p = Robolectric.buildActivity(ProfileActivity.class,
				new Intent(ctx, ProfileActivity.class).putExtra("ScreenName", "bob")).setup().get();
		ProfileActivityTest.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ProfileActivityTest.text(p, R.id.profile_name).length() > 0;
			}
		});
		// The list button starts AddUserListMemberActivity for bob, id 1002.
		p.findViewById(R.id.ListBtn).performClick();
		Intent add = shadowOf(p).getNextStartedActivityForResult().intent;
		assertEquals(1002, add.getLongExtra(AddUserListMemberActivity.EXTRA_SELECTED_ID, 0));
		final AddUserListMemberActivity a = Robolectric.buildActivity(AddUserListMemberActivity.class, add).setup().get();
		ProfileActivityTest.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// One row, since club is carol's only list.
				return a.getListAdapter() != null && a.getListAdapter().getCount() == 1;
			}
		});
		TimelineTestSupport.idle(a, 300);
		// The first tap adds bob; a second tap on the same row removes him.
		shadowOf(a.getListView()).performItemClick(0);
		ProfileActivityTest.waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return isMember(1002);
			}
		});
		TimelineTestSupport.idle(a, 300);
		assertEquals(View.VISIBLE, a.getListView().getChildAt(0).findViewById(R.id.list_member_check_yes).getVisibility());
		// The result intent carries the ids of the changed lists, with club first.
		assertEquals(club.getId(), shadowOf(a).getResultIntent().getLongArrayExtra(AddUserListMemberActivity.EXTRA_UPDATE_LIST)[0]);
		shadowOf(a.getListView()).performItemClick(0);
		ProfileActivityTest.waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return !isMember(1002);
			}
		});
	}
}
