/*
 * Opens the profile screen for the seeded users and checks the follow button, the block and spam
 * menus, muting, and the rows that lead to a user's tweets and lists. setUp signs in as alice.
 * open builds the screen and waits until the name is shown and, for another user, the block state
 * has been loaded; tests then act through buttons, menu items and the confirmation dialog.
 * Relation changes are checked on the server through the client from setUp, and finally blocks put
 * them back. The static helpers signInAs, as, waitFor and text are shared with the list and search
 * tests.
 */
package jp.ne.calmebex.twipple.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

import jp.ne.calmebex.twipple.Dao;
import jp.ne.calmebex.twipple.R;
import jp.ne.calmebex.twipple.TwitterContentProvider;
import jp.ne.calmebex.twipple.UserInfoManager;
import jp.ne.calmebex.twipple.timeline.RegisterdListSelectActivity;
import jp.ne.calmebex.twipple.timeline.TimelineFavoriteTweetsActivity;
import jp.ne.calmebex.twipple.timeline.TimelineSearchMentionAcitivity;
import jp.ne.calmebex.twipple.timeline.TimelineTestSupport;
import jp.ne.calmebex.twipple.timeline.TimelineUserActivity;
import jp.ne.calmebex.twipple.timeline.tab.ListSelectActivity;
import jp.ne.calmebex.twipple.twitter.TwitterHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.conf.ConfigurationBuilder;

/**
 * The profile screen against the Twitter stand-in, signed in as alice (she follows bob and carol, who follow
 * her back; dave, protected, follows her).
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest {

	/**
	 * Application context after sign-in, and alice's client from TwitterHelper, used to read and
	 * restore relations directly.
	 */
	private Context ctx;
	private Twitter twitter;

	@Before
	public void setUp() throws Exception {
		ctx = TimelineTestSupport.signIn();
		twitter = TwitterHelper.getInstance().getTwitter(ctx);
	}

	/** Stores another stand-in account as the current one, as TimelineTestSupport.signIn does for alice. */
	public static Context signInAs(String id, String screenName) throws Exception {
		// Cached singletons are reset first, so the previous account's state does not carry over
		// to the new one.
		TimelineTestSupport.resetSingletons();
		Context ctx = RuntimeEnvironment.getApplication();
		UserInfoManager.getInsrance().setUserInfo(ctx, id, screenName, id + "-profiletest", "secret",
				"https://pbs.twimg.com/profile_images/" + id + "/" + screenName + "_normal.png", true, "consumer", "consumersecret");
		// The stored access token has the form id + "-profiletest", the same form as() builds, so
		// as(1003) acts as the account stored by signInAs("1003", ...).
		TwitterHelper.getInstance().login(ctx, screenName);
		return ctx;
	}

	/** A stand-in account other than the signed-in one, to put relations back after a test. */
	public static Twitter as(long id) {
		// Builds a separate client that does not touch TwitterHelper's current account; only the
		// access token differs between ids.
		return new TwitterFactory(new ConfigurationBuilder().setOAuthConsumerKey("c").setOAuthConsumerSecret("c")
				.setOAuthAccessToken(id + "-profiletest").setOAuthAccessTokenSecret("s").build()).getInstance();
	}

	/**
	 * TimelineTestSupport.waitFor returns false when the condition never comes true; this turns
	 * that into a test failure.
	 */
	public static void waitFor(Callable<Boolean> c) throws Exception {
		assertTrue(TimelineTestSupport.waitFor(c));
	}

	private ProfileActivity open(Intent i) throws Exception {
		// The wait needs both the name and the block state because they load separately; for the
		// user's own profile no block state is expected. The idle afterwards lets the remaining
		// posted UI work settle.
		final ProfileActivity a = Robolectric.buildActivity(ProfileActivity.class, i).setup().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text(a, R.id.profile_name).length() > 0
						&& (a.getContentFragment().isLoginUser() || a.getContentFragment().getBlockState() != ProfileActivity.BlockState.NONE);
			}
		});
		TimelineTestSupport.idle(a, 200);
		return a;
	}

	private ProfileActivity open(String screenName) throws Exception {
		// The profile is chosen by screen name through the "ScreenName" extra.
		return open(new Intent(ctx, ProfileActivity.class).putExtra("ScreenName", screenName));
	}

	public static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void confirm() {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void opensFromIconAndFromNameLink() throws Exception {
		ProfileActivity a = open("bob");
		assertEquals("Bob Sample", text(a, R.id.profile_name));
		assertEquals("@bob", text(a, R.id.profile_screenName));

		// A linkified "@carol" in a tweet: the provider names the type, the manifest filter picks the screen.
		Robolectric.setupContentProvider(TwitterContentProvider.class, "net.twipple.provider");
		// Shaped like the link a tweet's @carol turns into, with the provider's authority.
		Uri link = Uri.parse("content://net.twipple.provider/user/@carol");
		// The type comes from the content provider registered above, so the intent carries the
		// same data and type a tapped link would.
		Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(link, ctx.getContentResolver().getType(link));
		// Checks that the manifest's intent filter resolves this data and type to the profile
		// screen.
		assertEquals(ProfileActivity.class.getName(),
				ctx.getPackageManager().resolveActivity(view, 0).activityInfo.name);
		// setClass only lets Robolectric build the screen; the data and type stay the same as the
		// resolved intent.
		a = open(view.setClass(ctx, ProfileActivity.class));
		assertEquals("Carol Test", text(a, R.id.profile_name));
	}

	@Test
	public void followStatesOfOtherUsers() throws Exception {
		ProfileActivity a = open("carol");
		// Alice follows carol, so the button offers to unfollow, and the follow state line shows
		// carol follows alice back.
		assertEquals("Unfollow", text(a, R.id.FollowerBtn));
		assertEquals("@carol follows @alice.", text(a, R.id.profile_follow_state));

		a = open("dave");
		assertEquals("Follow", text(a, R.id.FollowerBtn));
		assertEquals("@dave follows @alice.", text(a, R.id.profile_follow_state));
		// dave is protected: following only sends a request, so the button still offers to follow.
		final Button b = (Button) a.findViewById(R.id.FollowerBtn);
		try {
			b.performClick();
			// The button text cannot signal completion here, since it stays "Follow", so the test
			// polls the server relation instead.
			waitFor(new Callable<Boolean>() {
				public Boolean call() throws Exception {
					return twitter.showFriendship("alice", "dave").isSourceFollowingTarget();
				}
			});
			TimelineTestSupport.idle(a, 300);
			assertEquals("Follow", b.getText().toString());
		} finally {
			// Removes alice's follow of dave so the seeded state holds for other tests.
			twitter.destroyFriendship("dave");
		}
	}

	@Test
	public void unfollowsAfterConfirmAndFollowsAgain() throws Exception {
		final ProfileActivity a = open("carol");
		final Button b = (Button) a.findViewById(R.id.FollowerBtn);
		try {
			b.performClick();
			// Unfollowing asks for confirmation; following again at the next click does not, so no
			// dialog is confirmed there.
			confirm();
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return "Follow".equals(b.getText().toString());
				}
			});
			assertFalse(twitter.showFriendship("alice", "carol").isSourceFollowingTarget());
			b.performClick();
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return "Unfollow".equals(b.getText().toString());
				}
			});
			assertTrue(twitter.showFriendship("alice", "carol").isSourceFollowingTarget());
		} finally {
			// Alice follows carol again even if the test failed between the two clicks.
			twitter.createFriendship("carol");
		}
	}

	@Test
	public void backingOutOfUnfollowConfirmRestoresTheButton() throws Exception {
		final ProfileActivity a = open("carol");
		final Button b = (Button) a.findViewById(R.id.FollowerBtn);
		b.performClick();
		// The back key cancels the dialog.
		ShadowAlertDialog.getLatestDialog().cancel();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "Unfollow".equals(b.getText().toString());
			}
		});
		// The server relation is unchanged after the cancel.
		assertTrue(twitter.showFriendship("alice", "carol").isSourceFollowingTarget());
	}

	@Test
	public void blocksAndUnblocksFromMenu() throws Exception {
		final ProfileActivity a = open("dave");
		try {
			// Alice has not blocked dave at the start.
			assertEquals(ProfileActivity.BlockState.NONBLOCK, a.getContentFragment().getBlockState());
			shadowOf(a).clickMenuItem(ProfileOptionMenu.MENU_ID_BLOCK);
			confirm();
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return a.getContentFragment().getBlockState() == ProfileActivity.BlockState.BLOCK;
				}
			});
			// The block is checked on the server as well as in the screen's state.
			assertTrue(twitter.showFriendship("alice", "dave").isSourceBlockingTarget());
			assertEquals("User blocked.", ShadowToast.getTextOfLatestToast());

			shadowOf(a).clickMenuItem(ProfileOptionMenu.MENU_ID_BLOCK_CANCEL);
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return a.getContentFragment().getBlockState() == ProfileActivity.BlockState.NONBLOCK;
				}
			});
			assertFalse(twitter.showFriendship("alice", "dave").isSourceBlockingTarget());
			// After the unblock the screen's result code is RESULT_OK.
			assertEquals(android.app.Activity.RESULT_OK, shadowOf(a).getResultCode());
		} finally {
			// The block is undone and dave follows alice again, as the seeded state has it.
			twitter.destroyBlock("dave");
			as(1004).createFriendship("alice");
		}
	}

	@Test
	public void reportsSpam() throws Exception {
		ProfileActivity a = open("dave");
		try {
			shadowOf(a).clickMenuItem(ProfileOptionMenu.MENU_ID_SPAM);
			confirm();
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return "Reported @dave as spam.".equals(ShadowToast.getTextOfLatestToast());
				}
			});
			// After the spam report the server shows alice blocking dave.
			assertTrue(twitter.showFriendship("alice", "dave").isSourceBlockingTarget());
		} finally {
			twitter.destroyBlock("dave");
			// Same restore as after the block test: unblock, then dave follows alice again.
			as(1004).createFriendship("alice");
		}
	}

	@Test
	public void mutesUserAndSyncsToBackend() throws Exception {
		// The user's tweets are in the local timeline cache, as after a home timeline load.
		Dao.getInstance(ctx).insertTweet(twitter.getUserTimeline("bob"), 0, 1001, 0, 0, "0");
		// Bob's tweets are stored first so muting has cached tweets of his to act on.
		ProfileActivity a = open("bob");
		shadowOf(a).clickMenuItem(ProfileOptionMenu.MENU_ID_FILTER_USER);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "bob is now muted.".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		// The mute is kept in the local database by screen name.
		assertTrue(Dao.getInstance(ctx).getMutedScreenNames().contains("bob"));
		try {
			// The backend returns the list as text in which bob's name appears in quotes.
			assertTrue(backendMutes("list", "").contains("\"bob\""));
		} finally {
			// The backend entry is removed in the form user=1002-bob, so other tests start with an
			// empty mute list.
			backendMutes("remove", "user=1002-bob");
		}
	}

	/** alice's mute list on the backend stand-in, as the app's sync calls it. */
	private static String backendMutes(String op, String body) throws Exception {
		// op picks the operation at the end of the path, list or remove, and body is its form
		// data.
		HttpURLConnection c = (HttpURLConnection) new URL("http://cdn.example/sync/mute/" + op).openConnection();
		// setDoOutput plus writing the body makes HttpURLConnection send a POST, even when the
		// body is empty.
		c.setDoOutput(true);
		// The two headers identify alice by id and by a credentials check URL that carries her
		// access token.
		c.setRequestProperty("X-TWITTER-ID", "1001");
		c.setRequestProperty("X-VERIFY-CREDENTIALS-URL",
				"https://api.twitter.com/1.1/account/verify_credentials.json?oauth_token=1001-profiletest");
		c.getOutputStream().write(body.getBytes("UTF-8"));
		// A Scanner split on \A reads the whole response body as a single token.
		return new java.util.Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next();
	}

	@Test
	public void rowsOpenTweetsFavoritesListsAndMentions() throws Exception {
		ProfileActivity a = open("bob");
		ListView rows = (ListView) a.findViewById(R.id.profile_list);
		// Each entry is a row position, the screen its tap must start, the extra to read from that
		// intent and the value that extra must hold; mentions search for "@bob", the other rows
		// pass "bob".
		Object[][] expected = {
				{ 0, TimelineUserActivity.class, "EXTRA_SCREEN_NAME_QUERY", "bob" },
				{ 3, TimelineFavoriteTweetsActivity.class, "EXTRA_SCREEN_NAME_QUERY", "bob" },
				{ 4, ListSelectActivity.class, "ScreenName", "bob" },
				{ 5, RegisterdListSelectActivity.class, "EXTRA_STRING_LIST_USER_ID", "bob" },
				{ 6, TimelineSearchMentionAcitivity.class, "EXTRA_KEY_QUERY", "@bob" } };
		for (Object[] row : expected) {
			int position = (Integer) row[0];
			// The click passes the adapter's item id for that position, as a real tap would.
			rows.performItemClick(null, position, rows.getAdapter().getItemId(position));
			// getNextStartedActivity removes the intent it returns, so each pass sees the screen
			// its own click started.
			Intent next = shadowOf(a).getNextStartedActivity();
			assertEquals(((Class<?>) row[1]).getName(), next.getComponent().getClassName());
			assertEquals(row[3], next.getStringExtra((String) row[2]));
		}
	}
}
