package jp.ne.calmebex.twipple.profile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import jp.ne.calmebex.twipple.R;
import jp.ne.calmebex.twipple.UserBean;
import jp.ne.calmebex.twipple.UserListActivity;
import jp.ne.calmebex.twipple.list.SelectFollowerListActivity;
import jp.ne.calmebex.twipple.timeline.TimelineTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import twitter4j.User;

/**
 * The friends and followers lists of any user, against the Twitter stand-in, signed in as alice.
 */
@RunWith(RobolectricTestRunner.class)
public class FriendsListActivityTest {

	private Context ctx;

	@Before
	public void setUp() throws Exception {
		ctx = TimelineTestSupport.signIn();
	}

	/** Opens a user list screen for screenName and waits for its first page. */
	static <T extends UserListActivity> T openList(Context ctx, Class<T> cls, String screenName) throws Exception {
		final T a = Robolectric.buildActivity(cls, new Intent(ctx, cls)
				.putExtra(UserListActivity.EXTRA_SELECTED_SCREEN_NAME, screenName)).setup().get();
		ProfileActivityTest.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return a.getListAdapter() != null && a.getListAdapter().getCount() > 0;
			}
		});
		TimelineTestSupport.idle(a, 200);
		return a;
	}

	static List<String> names(Activity a) {
		ListAdapter adapter = ((android.app.ListActivity) a).getListAdapter();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			names.add(((User) adapter.getItem(i)).getScreenName());
		}
		return names;
	}

	@Test
	public void showsFollowersAndOpensProfile() throws Exception {
		FollowerListActivity a = openList(ctx, FollowerListActivity.class, "bob");
		assertEquals("[alice, carol]", names(a).toString());
		shadowOf(a.getListView()).performItemClick(1);
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(ProfileActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("carol", ((UserBean) next.getSerializableExtra("UserBean")).getScreenName());
	}

	@Test
	public void showsFriendsAndReloadsOwnListAfterProfileChange() throws Exception {
		ctx = ProfileActivityTest.signInAs("1003", "carol");
		final FriendsListActivity a = openList(ctx, FriendsListActivity.class, "carol");
		assertEquals("[alice, bob]", names(a).toString());
		// The own list waits for the profile's result (request 110) and reloads on RESULT_OK.
		shadowOf(a.getListView()).performItemClick(1);
		Intent profile = shadowOf(a).getNextStartedActivityForResult().intent;
		ProfileActivityTest.as(1003).destroyFriendship("bob");
		try {
			shadowOf(a).receiveResult(profile, Activity.RESULT_OK, null);
			ProfileActivityTest.waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return names(a).toString().equals("[alice]");
				}
			});
		} finally {
			ProfileActivityTest.as(1003).createFriendship("bob");
		}
	}

	/**
	 * Taps the footer row of a list showing one full page, waits for the next and last page and returns the rows then
	 * shown. The last page takes the footer away, so no further page can be asked for.
	 */
	static List<String> readLastPage(final android.app.ListActivity a, int firstPage) throws Exception {
		assertEquals(firstPage, names(a).size());
		ListView list = a.getListView();
		View footer = list.getAdapter().getView(firstPage, null, list);
		assertEquals(R.id.TweetFooter, footer.getId());
		list.performItemClick(footer, firstPage, list.getItemIdAtPosition(firstPage));
		final int before = names(a).size();
		ProfileActivityTest.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return names(a).size() > before;
			}
		});
		TimelineTestSupport.idle(a, 300);
		assertEquals(0, list.getFooterViewsCount());
		return names(a);
	}

	/** erin has 22 followers: a page of 20, then the footer brings the last 2, each once. */
	@Test
	public void pagesFollowersWithTheFooter() throws Exception {
		FollowerListActivity a = openList(ctx, FollowerListActivity.class, "erin");
		List<String> names = readLastPage(a, 20);
		assertEquals(22, names.size());
		assertEquals("[reader19, reader20, reader21, reader22]", names.subList(18, 22).toString());
	}

	/** erin follows 22 readers: the list member picker (a friends list, owner first) pages them, each once. */
	@Test
	public void pagesFriendsInTheListMemberPicker() throws Exception {
		ctx = ProfileActivityTest.signInAs("1005", "erin");
		twitter4j.UserList list = ProfileActivityTest.as(1005).createUserList("readers", true, "paging test");
		try {
			final SelectFollowerListActivity s = Robolectric.buildActivity(SelectFollowerListActivity.class,
					SelectFollowerListActivity.getIntent(ctx, list.getId(), "erin")).setup().get();
			ProfileActivityTest.waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return s.getListAdapter() != null && s.getListAdapter().getCount() > 0;
				}
			});
			TimelineTestSupport.idle(s, 300);
			List<String> names = readLastPage(s, 21);
			assertEquals(23, names.size());
			assertEquals("[erin, reader01]", names.subList(0, 2).toString());
			assertEquals("[reader20, reader21, reader22]", names.subList(20, 23).toString());
		} finally {
			ProfileActivityTest.as(1005).destroyUserList(list.getId());
		}
	}
}
