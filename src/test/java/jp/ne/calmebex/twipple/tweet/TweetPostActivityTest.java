/*
 * Drives TweetPostActivity through Robolectric while signed in as alice, then reads back through
 * the twitter4j client what reached the Twitter service, to check each kind of post. Each test
 * builds the composer from an intent whose extras pick a mode (reply, reply-all, multi-reply, RT,
 * quote or direct message), types into the edit field and clicks send. sendAndWait then runs the
 * looper until the activity finishes. postedByAlice and tweetOfBob find statuses by text prefix,
 * so each posted text carries a System.nanoTime() suffix to keep it apart from earlier runs on the
 * same store. The image, share and friends-list tests hand results back with receiveResult after
 * the activity has started the matching request.
 */
package jp.ne.calmebex.twipple.tweet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.ne.calmebex.twipple.R;
import jp.ne.calmebex.twipple.SplashActivity;
import jp.ne.calmebex.twipple.TweetBean;
import jp.ne.calmebex.twipple.timeline.TimelineTestSupport;
import jp.ne.calmebex.twipple.twitter.TwitterHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import twitter4j.DirectMessage;
import twitter4j.Paging;
import twitter4j.Status;
import twitter4j.Twitter;

/**
 * The composer against the Twitter stand-in, signed in as alice.
 */
@RunWith(RobolectricTestRunner.class)
public class TweetPostActivityTest {

	/**
	 * Context returned by the sign-in helper; the composer intents and the Twitter client are both
	 * built from it.
	 */
	private Context ctx;
	/**
	 * Client for the signed-in account, used here to seed or read back statuses and messages, not
	 * to drive the screen.
	 */
	private Twitter twitter;

	/**
	 * Runs before every test, so each one starts signed in and gets its client afresh.
	 */
	@Before
	public void setUp() throws Exception {
		ctx = TimelineTestSupport.signIn();
		twitter = TwitterHelper.getInstance().getTwitter(ctx);
	}

	/**
	 * setup() takes the activity through create, start and resume, so its views exist before the
	 * test touches them.
	 */
	static TweetPostActivity open(Intent intent) {
		return Robolectric.buildActivity(TweetPostActivity.class, intent).setup().get();
	}

	private Intent composer() {
		return new Intent(ctx, TweetPostActivity.class);
	}

	/**
	 * setText replaces the whole field, so any prefix the activity filled in from a reply extra is
	 * lost; repliesToTweet uses append for that reason.
	 */
	private void type(Activity a, String text) {
		((EditText) a.findViewById(R.id.TweetEditText)).setText(text);
	}

	/**
	 * The test fails unless the activity calls finish within the waitFor limit; finishing is the
	 * only sign of a successful send used here.
	 */
	private static void sendAndWait(final TweetPostActivity a) throws Exception {
		a.findViewById(R.id.TitleSendTweetButton).performClick();
		assertTrue(TimelineTestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return a.isFinishing();
			}
		}));
	}

	/** Alice's status that starts with the text (other runs may post to the shared stand-in meanwhile). */
	private Status postedByAlice(String start) throws Exception {
		// Scans only the first 50 statuses of alice's timeline, newest first, so it depends on the
		// text having been posted recently.
		for (Status s : twitter.getUserTimeline(new Paging(1, 50))) {
			if (s.getText().startsWith(start)) {
				return s;
			}
		}
		throw new AssertionError("not posted: " + start);
	}

	/** Bob's seed status "First coffee of the day #coffee". */
	private TweetBean tweetOfBob() throws Exception {
		// Retweets are skipped because a retweet of bob's status would carry the same text.
		for (Status s : twitter.getUserTimeline("bob", new Paging(1, 100))) {
			if (!s.isRetweet() && s.getText().startsWith("First coffee of the day")) {
				return new TweetBean(s);
			}
		}
		throw new AssertionError("seed status of bob missing");
	}

	@Test
	public void postsTweet() throws Exception {
		TweetPostActivity a = open(composer());
		// The nanoTime suffix keeps postedByAlice from matching a status from an earlier run.
		String text = "Posted from the composer " + System.nanoTime();
		type(a, text);
		sendAndWait(a);
		assertEquals(text, postedByAlice(text).getText());
	}

	@Test
	public void refusesTextOverTheLimit() throws Exception {
		final TweetPostActivity a = open(composer());
		StringBuilder sb = new StringBuilder();
		// 141 characters is one over the limit, so the counter shown on MenuSwitchButton reads 140
		// − 141 = −1.
		for (int i = 0; i < 141; i++) {
			sb.append('x');
		}
		type(a, sb.toString());
		assertEquals("-1", ((TextView) a.findViewById(R.id.MenuSwitchButton)).getText().toString());
		// The limit is enforced on send, so the test waits for a toast instead of for the activity
		// to finish.
		a.findViewById(R.id.TitleSendTweetButton).performClick();
		assertTrue(TimelineTestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.getTextOfLatestToast() != null;
			}
		}));
		assertEquals(a.getString(R.string.tweet_post_limit_error), ShadowToast.getTextOfLatestToast());
		// The activity stays open, so the text can still be edited after the refusal.
		assertFalse(a.isFinishing());
	}

	@Test
	public void repliesToTweet() throws Exception {
		TweetBean bob = tweetOfBob();
		// The reply extra carries a serialized TweetBean, and the composer prefills "@bob " from
		// its author.
		TweetPostActivity a = open(composer().putExtra(TweetPostActivity.EXTRA_STRING_REPLY_TO, bob));
		EditText ed = (EditText) a.findViewById(R.id.TweetEditText);
		assertEquals("@bob ", ed.getText().toString());
		String text = "sounds good " + System.nanoTime();
		// append keeps the "@bob " prefix, so the posted text starts with it and postedByAlice is
		// searched with that prefix.
		ed.append(text);
		sendAndWait(a);
		Status s = postedByAlice("@bob " + text);
		// The reply link is checked through the posted status's in-reply-to id, which must equal
		// bob's status id.
		assertEquals(bob.getId(), s.getInReplyToStatusId());
	}

	@Test
	public void replyPrefixesNameEveryoneButMe() throws Exception {
		// Alice posts this status herself, so reply-all to it must name bob and carol but not
		// alice; trim drops the trailing space.
		TweetBean mine = new TweetBean(twitter.updateStatus("@bob @carol tea at four? " + System.nanoTime()));
		TweetPostActivity all = open(composer().putExtra(TweetPostActivity.EXTRA_STRING_REPLY_TO_ALL, mine));
		assertEquals("@bob @carol", ((EditText) all.findViewById(R.id.TweetEditText)).getText().toString().trim());

		// When the screen-name array is present, the prefix is built from every name in it, in
		// order, rather than from the author alone.
		TweetPostActivity multi = open(composer().putExtra(TweetPostActivity.EXTRA_STRING_REPLY_TO, tweetOfBob())
				.putExtra(TweetPostActivity.EXTRA_STRING_MULTI_REPLY, new String[] { "bob", "carol", "dave" }));
		assertEquals("@bob @carol @dave ", ((EditText) multi.findViewById(R.id.TweetEditText)).getText().toString());

		// RT mode puts the quoted text after a leading space and places the cursor at 0, so the
		// comment is typed in front of the quote.
		TweetPostActivity rt = open(composer().putExtra(TweetPostActivity.EXTRA_STRING_REPLY_RT, tweetOfBob()));
		String text = ((EditText) rt.findViewById(R.id.TweetEditText)).getText().toString();
		assertTrue(text, text.startsWith(" RT @bob: "));
		assertEquals(0, ((EditText) rt.findViewById(R.id.TweetEditText)).getSelectionStart());
	}

	@Test
	public void quotesTweet() throws Exception {
		TweetBean bob = tweetOfBob();
		// Quote mode shows the quoted status in its own view rather than in the edit field; the
		// link to it is added only on send.
		TweetPostActivity a = open(composer().putExtra(TweetPostActivity.EXTRA_STRING_QUOTE_RT, bob));
		assertEquals(View.VISIBLE, a.findViewById(R.id.retweet_view).getVisibility());
		String text = "Look at this " + System.nanoTime();
		type(a, text);
		sendAndWait(a);
		String posted = postedByAlice(text).getText();
		// The link to bob's status follows a space at the end of the post and is built from his
		// screen name and the status id.
		assertTrue(posted, posted.endsWith(" https://twitter.com/bob/status/" + bob.getId()));
	}

	@Test
	public void sendsDirectMessage() throws Exception {
		TweetPostActivity a = open(composer().putExtra(TweetPostActivity.EXTRA_STRING_DIRECT_MESSAGE, "bob"));
		String text = "A message for bob " + System.nanoTime();
		type(a, text);
		sendAndWait(a);
		boolean sent = false;
		// The |= keeps sent true once any match is found; the sent list can also hold messages
		// from other runs.
		for (DirectMessage dm : twitter.getSentDirectMessages()) {
			sent |= text.equals(dm.getText()) && "bob".equals(dm.getRecipientScreenName());
		}
		assertTrue(sent);
	}

	@Test
	public void facebookStaysOffWithoutSession() throws Exception {
		TweetPostActivity a = open(composer());
		// Both frame ids are checked, so the post buttons stay hidden in the portrait and the
		// landscape layout alike when there is no session.
		assertEquals(View.GONE, a.findViewById(R.id.PostButtonFrame).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.PostButtonFrameLand).getVisibility());
	}

	@Test
	public void addsLocationToStatus() throws Exception {
		// The permission is granted and the GPS provider enabled before the activity opens and the
		// geo button is clicked.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		TweetPostActivity a = open(composer());
		a.findViewById(R.id.GeoButton).performClick();
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(35.0);
		here.setLongitude(139.5);
		here.setAccuracy(5);
		here.setTime(System.currentTimeMillis());
		// The fix is delivered after the click, and idle lets the activity handle it before the
		// geo row is checked.
		shadowOf(lm).simulateLocation(here);
		TimelineTestSupport.idle(a, 200);
		assertEquals(View.VISIBLE, a.findViewById(R.id.GeoLinearLayout).getVisibility());
		String text = "Here now " + System.nanoTime();
		type(a, text);
		sendAndWait(a);
		// Only the latitude is compared, within 0.001 degrees.
		assertEquals(35.0, postedByAlice(text).getGeoLocation().getLatitude(), 0.001);
	}

	@Test
	public void attachesImageUploadedThroughTwitter() throws Exception {
		// With setting value "4" the picture goes up as Twitter media, so the status carries
		// exactly one media entity.
		assertEquals(1, postedWithPicture("4").getMediaEntities().length);
	}

	@Test
	public void carriesUrlOfImageUploadedThroughYfrog() throws Exception {
		// Setting value "3" puts a yfrog page link into the text; that URL is then fetched to
		// check that it serves a JPEG.
		String text = postedWithPicture("3").getText();
		Matcher url = Pattern.compile("http://yfrog\\.com/\\w+").matcher(text);
		assertTrue(text, url.find());
		assertEquals("image/jpeg", new URL(url.group()).openConnection().getContentType());
	}

	/** Picks a picture from the library and posts it through the image service of that setting value. */
	private Status postedWithPicture(String service) throws Exception {
		// commit writes the setting synchronously, so it is already stored when the composer opens
		// on the next line.
		PreferenceManager.getDefaultSharedPreferences(ctx).edit()
				.putString("option_cooperation_image_service_key", service).commit();
		final TweetPostActivity a = open(composer());
		a.findViewById(R.id.CameraButton).performClick();
		// The camera button opens a chooser; item 1 starts the picker in library mode, as the
		// EXTRA_FROM_LIBRARY check confirms.
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(chooser).clickOnItem(1);
		Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(ImagePickerActivity.class.getName(), picker.getComponent().getClassName());
		assertTrue(picker.getBooleanExtra(ImagePickerActivity.EXTRA_FROM_LIBRARY, false));

		// The picker's result is faked with the file URI from image(), and exactly one preview
		// view must appear.
		shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image())));
		assertEquals(1, ((android.view.ViewGroup) a.findViewById(R.id.PreviewImageLinearLayout)).getChildCount());
		String text = "With a picture " + System.nanoTime();
		type(a, text);
		a.findViewById(R.id.TitleSendTweetButton).performClick();
		if (!service.equals("4")) {
			// The services other than Twitter ask before they upload.
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		}
		// Waits for the activity to finish, which happens only after the upload and the post are
		// done.
		assertTrue(TimelineTestSupport.waitFor(a::isFinishing));
		return postedByAlice(text);
	}

	/** A small JPEG in the app's files, as the picker hands over. */
	public static File image() throws Exception {
		// The file name is the same on every call, so each call overwrites the previous picture.
		File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), "picked.jpg");
		FileOutputStream out = new FileOutputStream(f);
		// A 40×30 bitmap compressed as JPEG at quality 90 gives real JPEG bytes for the upload and
		// content-type checks.
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		return f;
	}

	@Test
	public void sharedTextAndImageArriveThroughSplash() throws Exception {
		// A text share goes to SplashActivity, which must forward it to the composer as the next
		// started activity.
		Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
				.putExtra(Intent.EXTRA_TEXT, "Shared from another app");
		share.setClass(ctx, SplashActivity.class);
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, share).setup().get();
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertNotNull(next);
		assertEquals(TweetPostActivity.class.getName(), next.getComponent().getClassName());
		// The forwarded intent is opened unchanged, so the composer takes the shared text from the
		// extras that splash set on it.
		TweetPostActivity a = open(next);
		assertTrue(((EditText) a.findViewById(R.id.TweetEditText)).getText().toString().contains("Shared from another app"));

		// An image share carries its file in EXTRA_STREAM, and the composer must end up with one
		// preview image.
		Intent photo = new Intent(Intent.ACTION_SEND).setType("image/jpeg")
				.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(image())).setClass(ctx, SplashActivity.class);
		splash = Robolectric.buildActivity(SplashActivity.class, photo).setup().get();
		TweetPostActivity withPhoto = open(shadowOf(splash).getNextStartedActivity());
		assertEquals(1, ((android.view.ViewGroup) withPhoto.findViewById(R.id.PreviewImageLinearLayout)).getChildCount());
	}

	@Test
	public void addsMentionFromFriends() throws Exception {
		TweetPostActivity a = open(composer());
		// The user button starts the friends list for a result, and the list activity is built
		// from that same intent.
		a.findViewById(R.id.UserButton).performClick();
		Intent friends = shadowOf(a).getNextStartedActivityForResult().intent;
		final TweetFriendsListActivity list = Robolectric.buildActivity(TweetFriendsListActivity.class, friends).setup().get();
		// The list loads in the background; items are checked with instanceof because not every
		// adapter entry is assumed to be a User.
		assertTrue(TimelineTestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getListAdapter().getCount() >= 2;
			}
		}));
		int bob = -1;
		for (int i = 0; i < list.getListAdapter().getCount(); i++) {
			Object u = list.getListAdapter().getItem(i);
			if (u instanceof twitter4j.User && "bob".equals(((twitter4j.User) u).getScreenName())) {
				bob = i;
			}
		}
		// Adapter indexes exclude header views, so the header count is added; for example, bob at
		// index 1 with one header is clicked at position 2.
		shadowOf(list.getListView()).performItemClick(bob + list.getListView().getHeaderViewsCount());
		assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
		// The list's result intent is passed back to the composer, which inserts "@bob " into the
		// empty field.
		shadowOf(a).receiveResult(friends, Activity.RESULT_OK, shadowOf(list).getResultIntent());
		assertEquals("@bob ", ((EditText) a.findViewById(R.id.TweetEditText)).getText().toString());
	}
}
