/*
 * Opens TweetDetailActivity for a status wrapped in a TweetBean while signed in as alice, and
 * checks each button by its effect on the Twitter service or on the next started activity.
 * Statuses come from seed timelines by text prefix (seed) or from new posts with a nanoTime suffix
 * (fresh). Button menus are AlertDialogs of TwippleMenuItem rows, which choose searches by menu
 * id. Background work is awaited with waitFor, polling the service or the Dao. The keyword, map
 * and translate tests follow the intents the screen starts, in some cases building the target
 * activity from them.
 */
package jp.ne.calmebex.twipple.tweet.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.concurrent.Callable;

import com.google.android.maps.MapView;

import jp.ne.calmebex.twipple.Dao;
import jp.ne.calmebex.twipple.R;
import jp.ne.calmebex.twipple.TweetBean;
import jp.ne.calmebex.twipple.menu.TwippleMenuItem;
import jp.ne.calmebex.twipple.timeline.TimelineConversationActivity;
import jp.ne.calmebex.twipple.timeline.TimelineTestSupport;
import jp.ne.calmebex.twipple.tweet.TweetPostActivityTest;
import jp.ne.calmebex.twipple.twitter.TwitterHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

import twitter4j.Paging;
import twitter4j.Status;
import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;

/**
 * The detail screen against the Twitter stand-in, signed in as alice.
 */
@RunWith(RobolectricTestRunner.class)
public class TweetDetailActivityTest {

	private Context ctx;
	private Twitter twitter;

	@Before
	public void setUp() throws Exception {
		ctx = TimelineTestSupport.signIn();
		twitter = TwitterHelper.getInstance().getTwitter(ctx);
	}

	/**
	 * Idles after setup, so work started during creation can update the views before the test
	 * reads them.
	 */
	private TweetDetailActivity open(Status s) throws Exception {
		Intent i = new Intent(ctx, TweetDetailActivity.class).putExtra(TweetDetailActivity.EXTRA_TWEET_STRING, new TweetBean(s));
		TweetDetailActivity a = Robolectric.buildActivity(TweetDetailActivity.class, i).setup().get();
		TimelineTestSupport.idle(a, 300);
		return a;
	}

	private Status fresh(String text) throws Exception {
		// The nanoTime suffix lets the same words be posted on every run without matching an
		// earlier status.
		return twitter.updateStatus(text + " " + System.nanoTime());
	}

	private Status seed(String user, String start) throws Exception {
		// Searches the user's first 100 statuses; the first one whose text starts with the prefix
		// is returned.
		for (Status s : twitter.getUserTimeline(user, new Paging(1, 100))) {
			if (s.getText().startsWith(start)) {
				return s;
			}
		}
		throw new AssertionError(start);
	}

	/** Clicks the menu entry with this id in the dialog that a detail button opened. */
	private void choose(int buttonId, TweetDetailActivity a, int menuId) {
		// getLatestAlertDialog returns the most recent dialog, so this relies on the click having
		// shown a new one.
		a.findViewById(buttonId).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		ListView items = d.getListView();
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			// Items are matched by menu id rather than by position; fail reports an id that the
			// dialog does not offer.
			if (((TwippleMenuItem) items.getAdapter().getItem(i)).getId() == menuId) {
				shadowOf(d).clickOnItem(i);
				return;
			}
		}
		fail("no menu item " + menuId);
	}

	/**
	 * Delegates to the shared helper, so the tests can call waitFor unqualified.
	 */
	private static boolean waitFor(Callable<Boolean> c) throws Exception {
		return TimelineTestSupport.waitFor(c);
	}

	@Test
	public void showsTweetWithLinksAndThumbnails() throws Exception {
		TweetDetailActivity a = open(seed("carol", "Reading the weekend news"));
		TextView body = (TextView) a.findViewById(R.id.tweet_detail_text);
		Spanned text = (Spanned) body.getText();
		boolean news = false, tag = false;
		// Every URLSpan is checked, and both the news article link and the #coffee hashtag link
		// through the app's content URI must be present.
		for (URLSpan u : text.getSpans(0, text.length(), URLSpan.class)) {
			news |= u.getURL().startsWith("https://news.example/article/1001.html");
			tag |= u.getURL().equals("content://net.twipple.provider/search/#coffee");
		}
		assertTrue(news && tag);

		StatusUpdate withImage = new StatusUpdate("A picture " + System.nanoTime());
		// The media is uploaded first and its id attached to a StatusUpdate, so the detail screen
		// receives a status that has media and shows the thumbnail.
		withImage.setMediaIds(twitter.uploadMedia(TweetPostActivityTest.image()).getMediaId());
		TweetDetailActivity b = open(twitter.updateStatus(withImage));
		assertEquals(View.VISIBLE, b.findViewById(R.id.TweetListThumbnail).getVisibility());
	}

	@Test
	public void retweets() throws Exception {
		final Status s = fresh("Worth a retweet");
		// Uses menu id 405 from the retweet button's dialog; success means exactly one retweet of
		// the new status.
		choose(R.id.tweet_detail_retweet_button, open(s), 405);
		assertTrue(waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return twitter.getRetweets(s.getId()).size() == 1;
			}
		}));
	}

	@Test
	public void favorites() throws Exception {
		final Status s = fresh("Worth a star");
		// Favouriting needs no menu; the status is reloaded from the service until it reports
		// favorited.
		open(s).findViewById(R.id.tweet_detail_favorite_button).performClick();
		assertTrue(waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return twitter.showStatus(s.getId()).isFavorited();
			}
		}));
	}

	@Test
	public void deletesOwnTweet() throws Exception {
		final Status s = fresh("Soon gone");
		// Deletion counts as done when showStatus throws a TwitterException with 404; any other
		// code keeps the poll going.
		choose(R.id.tweet_detail_menu_button, open(s), 407);
		assertTrue(waitFor(new Callable<Boolean>() {
			public Boolean call() {
				try {
					twitter.showStatus(s.getId());
					return false;
				} catch (TwitterException e) {
					return e.getStatusCode() == 404;
				}
			}
		}));
	}

	@Test
	public void opensConversation() throws Exception {
		// For this reply seed the conversation button is visible; clicking it must start the
		// conversation screen with the status in the "TweetDetail" extra.
		TweetDetailActivity a = open(seed("alice", "@bob the one by the north exit"));
		View button = a.findViewById(R.id.tweet_detail_conversation_button);
		assertEquals(View.VISIBLE, button.getVisibility());
		button.performClick();
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(TimelineConversationActivity.class.getName(), next.getComponent().getClassName());
		assertNotNull(next.getSerializableExtra("TweetDetail"));
	}

	@Test
	public void listsRetweeters() throws Exception {
		Status s = fresh("Retweeted already");
		// The retweet is made before the screen opens, so the count it loads should start with
		// "1".
		twitter.retweetStatus(s.getId());
		final TweetDetailActivity a = open(s);
		final TextView count = (TextView) a.findViewById(R.id.tweet_detail_number_of_retweets);
		assertTrue(waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return count.getText().toString().startsWith("1");
			}
		}));
		// Tapping the count opens RetweetingUserActivity, whose list must hold only alice.
		count.performClick();
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(RetweetingUserActivity.class.getName(), next.getComponent().getClassName());

		final RetweetingUserActivity users = Robolectric.buildActivity(RetweetingUserActivity.class, next).setup().get();
		assertTrue(waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return users.getListAdapter().getCount() == 1;
			}
		}));
		assertEquals("alice", ((twitter4j.User) users.getListAdapter().getItem(0)).getScreenName());
	}

	@Test
	public void keywordLinkOpensKeywordWebview() throws Exception {
		// Deletes the cached keyword file (cache dir path joined to KEYWORD_FILE_NAME with no
		// separator added), so saveKeywordLinks writes it afresh before the screen reads keywords.
		new File(ctx.getCacheDir() + KeywordUtil.KEYWORD_FILE_NAME).delete();
		KeywordUtil.saveKeywordLinks(ctx);
		TweetDetailActivity a = open(fresh("Nice weather for a walk"));
		assertEquals(View.VISIBLE, a.findViewById(R.id.keyword_contents).getVisibility());
		TextView body = (TextView) a.findViewById(R.id.tweet_detail_text);
		Spanned text = (Spanned) body.getText();
		int at = text.toString().indexOf("weather");
		// Exactly one ClickableSpan must cover the first character of the keyword.
		ClickableSpan[] spans = text.getSpans(at, at + 1, ClickableSpan.class);
		assertEquals(1, spans.length);
		spans[0].onClick(body);
		Intent view = shadowOf(a).getNextStartedActivity();
		// The MIME type is resolved from the content URI, and the package manager must map that
		// type to KeywordWebviewActivity.
		String type = view.resolveType(ctx);
		assertEquals("net.twipple.provider/keyword", type);
		assertEquals(KeywordWebviewActivity.class.getName(), ctx.getPackageManager()
				.resolveActivity(new Intent(view).setDataAndType(view.getData(), type), 0).activityInfo.name);

		KeywordWebviewActivity page = Robolectric.buildActivity(KeywordWebviewActivity.class, view).setup().get();
		WebView web = (WebView) page.findViewById(R.id.Body);
		// The webview must load the article URL taken from the keyword data.
		assertEquals("http://news.example/article/1001.html", shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void keywordForTheBrowserOpensOutsideOnly() {
		// The URI packs three comma-separated fields, keyword first and URL second; with these
		// values the activity opens the URL outside and finishes without setting a layout.
		Intent view = new Intent(Intent.ACTION_VIEW).setData(android.net.Uri.parse(
				"content://net.twipple.provider/keyword/derby,http://news.example/article/4001.html?q=derby,1"));
		KeywordWebviewActivity page = Robolectric.buildActivity(KeywordWebviewActivity.class, view).setup().get();
		assertTrue(page.isFinishing());
		assertEquals(null, page.findViewById(R.id.Body));
		Intent browser = shadowOf(page).getNextStartedActivity();
		assertEquals("http://news.example/article/4001.html?q=derby", browser.getDataString());
	}

	@Test
	public void showsMapOfGeotaggedTweet() throws Exception {
		TweetDetailActivity a = open(seed("carol", "Morning walk along the river"));
		// The map button's id is tmp; it is visible here because the seed status carries a
		// location.
		View mapButton = a.findViewById(R.id.tmp);
		assertEquals(View.VISIBLE, mapButton.getVisibility());
		mapButton.performClick();
		Intent next = shadowOf(a).getNextStartedActivity();
		// Coordinates travel as integers in E6 units, the same units that getMapCenter reports.
		assertEquals(35011600, next.getIntExtra(TweetDetailActivity.EXTRA_TWEET_MAP_LOCATION_LATITUDE, 0));
		TweetMapActivity map = Robolectric.buildActivity(TweetMapActivity.class, next).setup().get();
		MapView view = (MapView) map.findViewById(R.id.tweet_map);
		assertEquals(135768100, view.getMapCenter().getLongitudeE6());
		// Exactly one overlay is expected on the map.
		assertEquals(1, view.getOverlays().size());
	}

	@Test
	public void translateHandsTextOnByIntent() throws Exception {
		// Registers a translate activity that accepts text/plain sends, so the menu's intent has
		// somewhere to resolve.
		ShadowPackageManager pm = shadowOf(ctx.getPackageManager());
		ComponentName translate = new ComponentName("com.google.android.apps.translate",
				"com.google.android.apps.translate.TranslateActivity");
		pm.addActivityIfNotPresent(translate);
		IntentFilter f = new IntentFilter(Intent.ACTION_SEND);
		f.addDataType("text/plain");
		pm.addIntentFilterForActivity(translate, f);
		Status s = seed("bob", "First coffee of the day");
		final TweetDetailActivity a = open(s);
		choose(R.id.tweet_detail_menu_button, a, 406);
		final Intent[] sent = new Intent[1];
		// The intent may be started after background work, so the started-activity queue is
		// polled; the array carries the found intent out of the anonymous class.
		assertTrue(waitFor(new Callable<Boolean>() {
			public Boolean call() {
				sent[0] = shadowOf(a).getNextStartedActivity();
				return sent[0] != null;
			}
		}));
		assertEquals(translate, sent[0].getComponent());
		// The status text itself is what goes out as EXTRA_TEXT.
		assertEquals(s.getText(), sent[0].getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void retweetsAgainAfterCancellingTheRetweet() throws Exception {
		final Status s = fresh("Retweet, undo, retweet");
		final TweetDetailActivity a = open(s);
		choose(R.id.tweet_detail_retweet_button, a, 405);
		assertTrue(waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// 1001 is StandIn.ALICE; the Dao returns the id of her retweet of the original
				// status, or 0 when there is none.
				return Dao.getInstance(ctx).getRetweetedByMeMyTweetIdFromOrgTweetId(s.getId(), 1001) != 0;
			}
		}));
		// Another menu id in the same retweet dialog undoes the retweet; both the Dao entry and
		// the service's retweet list must be empty before the retry.
		choose(R.id.tweet_detail_retweet_button, a, 434);
		assertTrue(waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return Dao.getInstance(ctx).getRetweetedByMeMyTweetIdFromOrgTweetId(s.getId(), 1001) == 0
						&& twitter.getRetweets(s.getId()).isEmpty();
			}
		}));
		// the retweet menu offers the retweet again
		choose(R.id.tweet_detail_retweet_button, a, 405);
		assertTrue(waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return twitter.getRetweets(s.getId()).size() == 1;
			}
		}));
	}

	@Test
	public void fullWidthAtSignMentionLinksToTheUser() throws Exception {
		// The full-width at sign ＠ must be linked in the same way as an ASCII @.
		TweetDetailActivity a = open(fresh("Lunch with ＠bob today"));
		Spanned text = (Spanned) ((TextView) a.findViewById(R.id.tweet_detail_text)).getText();
		int at = text.toString().indexOf("bob");
		URLSpan[] spans = text.getSpans(at, at + 1, URLSpan.class);
		assertEquals(1, spans.length);
		// The user link is a content URI with an ASCII @ in front of the name.
		assertEquals("content://net.twipple.provider/user/@bob", spans[0].getURL());
	}
}
