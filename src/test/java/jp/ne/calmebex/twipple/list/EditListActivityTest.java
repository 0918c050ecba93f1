/*
 * Drives the list screens as carol and bob and checks each outcome through twitter4j clients for
 * the same accounts. Lists are created and edited by filling EditListActivity and clicking its
 * button. They are deleted, subscribed to or left by long-pressing a row on ListSelectActivity and
 * picking a menu entry. Server changes are awaited by polling with ProfileActivityTest.waitFor,
 * and try/finally blocks remove what a failed test would leave behind.
 */
package jp.ne.calmebex.twipple.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.RadioButton;

import java.util.concurrent.Callable;

import jp.ne.calmebex.twipple.R;
import jp.ne.calmebex.twipple.menu.TwippleMenuItem;
import jp.ne.calmebex.twipple.profile.ProfileActivityTest;
import jp.ne.calmebex.twipple.timeline.TimelineTestSupport;
import jp.ne.calmebex.twipple.timeline.tab.ListSelectActivity;
import jp.ne.calmebex.twipple.twitter.TwitterHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import twitter4j.Twitter;
import twitter4j.UserList;

/**
 * Creating, editing and deleting carol's lists, and leaving a subscribed list, against the Twitter stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class EditListActivityTest {

	/** The list named name owned by owner among the lists of user (own and subscribed). */
	private static UserList find(Twitter t, String user, String owner, String name) throws Exception {
		for (UserList l : t.getUserLists(user)) {
			// Both name and owner must match, because a user's lists include subscribed ones, so
			// bob can hold a list named friends that alice owns.
			if (l.getName().equals(name) && l.getUser().getScreenName().equals(owner)) {
				return l;
			}
		}
		// The tests read null as deleted or unsubscribed.
		return null;
	}

	private static void save(final EditListActivity a, String name, String desc, boolean isPublic) throws Exception {
		((EditText) a.findViewById(R.id.list_name_edit_text)).setText(name);
		((EditText) a.findViewById(R.id.list_desc_edit_text)).setText(desc);
		((RadioButton) a.findViewById(isPublic ? R.id.list_privacy_radio_public : R.id.list_privacy_radio_non_public)).setChecked(true);
		a.findViewById(R.id.list_edit_button).performClick();
		// The button's work is awaited by polling until the activity is finishing; the result code
		// is read only after that.
		ProfileActivityTest.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return a.isFinishing();
			}
		});
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
	}

	/** Long-presses the named list on the list screen and picks the menu entry with the given text. */
	private static void listMenu(ListSelectActivity s, long listId, int entry) throws Exception {
		final ExpandableListView v = (ExpandableListView) s.findViewById(R.id.ExpandableListView);
		for (int g = 0; g < v.getExpandableListAdapter().getGroupCount(); g++) {
			// Children of collapsed groups have no flat positions, so every group is expanded
			// before the rows are scanned.
			v.expandGroup(g);
		}
		for (int i = 0; i < v.getCount(); i++) {
			Object item = v.getItemAtPosition(i);
			// Rows are matched by id, not name, since a list that the test renames keeps its id.
			if (item instanceof UserList && ((UserList) item).getId() == listId) {
				// The long-press handler is called directly with no row view; the menu it opens is
				// then the latest alert dialog.
				s.onItemLongClick(v, null, i, 0);
				AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
				for (int m = 0; m < menu.getListView().getAdapter().getCount(); m++) {
					// Entries are compared by their text resource id, and the first match is
					// clicked.
					if (((TwippleMenuItem) menu.getListView().getAdapter().getItem(m)).getTextRes() == entry) {
						shadowOf(menu).clickOnItem(m);
						return;
					}
				}
			}
		}
		// Reached when no row has the id, or when the menus of the matching rows lack the entry.
		throw new AssertionError("list " + listId + " not shown");
	}

	private static ListSelectActivity openLists(Context ctx) throws Exception {
		// Without a screen name, the signed-in user's own lists are shown.
		return openLists(ctx, TwitterHelper.getInstance().getScreenName(ctx));
	}

	/** The list screen of a user, as the profile's lists row opens it. */
	private static ListSelectActivity openLists(Context ctx, String screenName) throws Exception {
		final ListSelectActivity s = Robolectric.buildActivity(ListSelectActivity.class,
				new Intent(ctx, ListSelectActivity.class).putExtra("ScreenName", screenName)).setup().get();
		ProfileActivityTest.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				ExpandableListView v = (ExpandableListView) s.findViewById(R.id.ExpandableListView);
				// Rows exist only once the adapter is set and holds at least one group.
				return v.getExpandableListAdapter() != null && v.getExpandableListAdapter().getGroupCount() > 0;
			}
		});
		TimelineTestSupport.idle(s, 300);
		return s;
	}

	@Test
	public void createsEditsAndDeletesList() throws Exception {
		Context ctx = ProfileActivityTest.signInAs("1003", "carol");
		Twitter carol = ProfileActivityTest.as(1003);
		// With no list extra the screen creates a new list, here a non-public one named trips.
		save(Robolectric.buildActivity(EditListActivity.class, new Intent(ctx, EditListActivity.class)).setup().get(),
				"trips", "Places", false);
		UserList trips = find(carol, "carol", "carol", "trips");
		// If any step fails, the finally block deletes the list; trips is set to null once the
		// deletion is seen, so the block then does nothing.
		try {
			assertFalse(trips.isPublic());
			assertEquals("Places", trips.getDescription());

			// Passing the list as EXTRA_STRING_EDIT_LIST opens the same screen in edit mode,
			// filled from that list.
			EditListActivity edit = Robolectric.buildActivity(EditListActivity.class, new Intent(ctx, EditListActivity.class)
					.putExtra(EditListActivity.EXTRA_STRING_EDIT_LIST, trips)).setup().get();
			assertEquals("trips", ((EditText) edit.findViewById(R.id.list_name_edit_text)).getText().toString());
			assertTrue(((RadioButton) edit.findViewById(R.id.list_privacy_radio_non_public)).isChecked());
			save(edit, "journeys", "Places seen", true);
			UserList journeys = find(carol, "carol", "carol", "journeys");
			// Equal ids show that the rename changed the list in place and did not create a second
			// one.
			assertEquals(trips.getId(), journeys.getId());
			assertTrue(journeys.isPublic());

			ListSelectActivity s = openLists(ctx);
			// trips.getId() still finds the renamed row because the id is unchanged.
			listMenu(s, trips.getId(), R.string.list_menu_delete_list);
			((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			final Twitter t = carol;
			ProfileActivityTest.waitFor(new Callable<Boolean>() {
				public Boolean call() throws Exception {
					// Deletion is done once carol owns no list named journeys.
					return find(t, "carol", "carol", "journeys") == null;
				}
			});
			trips = null;
		} finally {
			if (trips != null) {
				carol.destroyUserList(trips.getId());
			}
		}
	}

	@Test
	public void blankNameIsRefusedWithoutRequest() throws Exception {
		Context ctx = ProfileActivityTest.signInAs("1003", "carol");
		EditListActivity a = Robolectric.buildActivity(EditListActivity.class, new Intent(ctx, EditListActivity.class)).setup().get();
		((EditText) a.findViewById(R.id.list_name_edit_text)).setText("   ");
		a.findViewById(R.id.list_edit_button).performClick();
		// A name made only of spaces is refused with this alert, and the screen stays open.
		assertEquals("Enter a list name.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(a.isFinishing());
		// No list with the spaces as its name exists, so no create request went through.
		assertNull(find(ProfileActivityTest.as(1003), "carol", "carol", "   "));
	}

	@Test
	public void subscribesToAnotherUsersListAndLeavesIt() throws Exception {
		Context ctx = ProfileActivityTest.signInAs("1002", "bob");
		final Twitter bob = ProfileActivityTest.as(1002);
		// alice's friends list is looked up with bob's client, and its id is used from here on to
		// find the row.
		final UserList friends = find(bob, "alice", "alice", "friends");
		try {
			// Subscribing is done from alice's list screen, and it succeeds once the list appears
			// among bob's lists with alice as owner.
			listMenu(openLists(ctx, "alice"), friends.getId(), R.string.timeline_subscribe_list);
			ProfileActivityTest.waitFor(new Callable<Boolean>() {
				public Boolean call() throws Exception {
					return find(bob, "bob", "alice", "friends") != null;
				}
			});
			// Leaving is done from bob's own list screen, where the subscribed list is now shown.
			listMenu(openLists(ctx), friends.getId(), R.string.timeline_cancel_subscribe_list);
			ProfileActivityTest.waitFor(new Callable<Boolean>() {
				public Boolean call() throws Exception {
					return find(bob, "bob", "alice", "friends") == null;
				}
			});
		} finally {
			// Runs on every exit from the try block, so a failed test does not leave bob
			// subscribed.
			bob.destroyUserListSubscription(friends.getId());
		}
	}
}
