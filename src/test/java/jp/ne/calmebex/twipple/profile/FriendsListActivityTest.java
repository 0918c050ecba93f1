package jp.ne.calmebex.twipple.profile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import jp.ne.calmebex.twipple.UserBean;
import jp.ne.calmebex.twipple.UserListActivity;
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
}
