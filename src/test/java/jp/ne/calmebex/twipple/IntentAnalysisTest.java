/*
 * Hands view and share intents to SplashActivity with an account signed in, then checks which
 * screen it starts next and with which extras. link() first resolves a URL through the package
 * manager and asserts that SplashActivity would receive it. open() then builds SplashActivity with
 * that intent and reads the next activity started through SplashActivityTest.nextStarted. Before
 * each test, the id of a real tweet from the "carol" user timeline is recorded, so status links
 * point at a tweet that exists. Unmatched paths fall back to the home tab, and an imagepath inside
 * the app's own data directory starts nothing.
 */
package jp.ne.calmebex.twipple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import jp.ne.calmebex.twipple.profile.FollowerListActivity;
import jp.ne.calmebex.twipple.profile.FriendsListActivity;
import jp.ne.calmebex.twipple.profile.ProfileActivity;
import jp.ne.calmebex.twipple.timeline.TimelineFavoriteTweetsActivity;
import jp.ne.calmebex.twipple.timeline.TimelineUserActivity;
import jp.ne.calmebex.twipple.timeline.tab.TwippleMainActivity;
import jp.ne.calmebex.twipple.trend.TrendTopTabFragmentActivity;
import jp.ne.calmebex.twipple.tweet.TweetPostActivity;
import jp.ne.calmebex.twipple.tweet.detail.TweetDetailActivity;
import jp.ne.calmebex.twipple.twitter.StandIn;
import jp.ne.calmebex.twipple.twitter.TwitterHelper;

/** Links and shares handed to SplashActivity, with an account signed in on the Twitter stand-in. */
@RunWith(RobolectricTestRunner.class)
public class IntentAnalysisTest {

    /**
     * Set by StandIn.reset before each test; every intent and string lookup uses this context.
     */
    private Context ctx;
    /**
     * Id of the first tweet in the "carol" user timeline; status links embed it so the started
     * screen's bean can be compared by id.
     */
    private long carols;

    @Before
    public void signIn() throws Exception {
        ctx = StandIn.reset();
        StandIn.signIn(ctx, StandIn.ALICE, "alice");
        // get(0) needs the "carol" timeline to be non-empty, or List.get throws before any test
        // runs.
        carols = TwitterHelper.getInstance().getTwitter(ctx).getUserTimeline("carol").get(0).getId();
    }

    private Intent open(Intent intent) throws Exception {
        // The explicit class name sends even component-less share intents to SplashActivity. The
        // null check means every caller of open expects some activity to be started.
        intent.setClassName(ctx, SplashActivity.class.getName());
        Activity splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
        Intent next = SplashActivityTest.nextStarted(splash);
        assertNotNull("nothing started for " + intent, next);
        return next;
    }

    /** Opens the link as Android does: resolved through the package manager to SplashActivity. */
    private Intent link(String url) throws Exception {
        // Asserting that resolution lands on SplashActivity checks that the manifest's filters
        // accept this URL before the activity handles it.
        Intent resolved = SplashActivityTest.resolved(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        assertScreen(SplashActivity.class, resolved);
        return open(resolved);
    }

    private static void assertScreen(Class<?> expected, Intent started) {
        // Only class names are compared, so the started intent must carry an explicit component; a
        // null component would throw here.
        assertEquals(expected.getName(), started.getComponent().getClassName());
    }

    @Test
    public void linksReachTheirScreens() throws Exception {
        Intent detail = link("https://twitter.com/carol/status/" + carols);
        assertScreen(TweetDetailActivity.class, detail);
        // The detail screen gets a serialized TweetBean under "TweetDetail", and its id must be
        // the recorded tweet's id.
        assertEquals(carols, ((TweetBean) detail.getSerializableExtra("TweetDetail")).getId());
        // The mobile host over plain http reaches the same detail screen.
        assertScreen(TweetDetailActivity.class, link("http://mobile.twitter.com/carol/status/" + carols));

        Intent user = link("https://twitter.com/bob");
        assertScreen(TimelineUserActivity.class, user);
        assertEquals("bob", user.getStringExtra("EXTRA_SCREEN_NAME_QUERY"));
        assertScreen(TimelineFavoriteTweetsActivity.class, link("https://twitter.com/bob/favorites"));
        Intent followers = link("https://mobile.twitter.com/bob/followers");
        assertScreen(FollowerListActivity.class, followers);
        assertEquals("bob", followers.getStringExtra("EXTRA_SELECTED_SCREEN_NAME"));

        Intent search = link("https://twitter.com/search?q=%23tea");
        assertScreen(TwippleMainActivity.class, search);
        // Search opens the main tabs, with the search tab chosen by its label string. The query
        // arrives decoded, %23 giving '#'.
        assertEquals(ctx.getString(R.string.tab_search), search.getStringExtra("child_activity"));
        assertEquals("#tea", search.getStringExtra("EXTRA_KEY_QUERY"));

        // The custom scheme has an empty host; the message parameter arrives decoded, with %20 as
        // a space.
        Intent post = link("twipple:///post?message=good%20morning");
        assertScreen(TweetPostActivity.class, post);
        assertEquals("good morning", post.getStringExtra("EXTRA_STRING_MESSAGE"));

        Intent list = link("twipple:///list");
        assertScreen(TwippleMainActivity.class, list);
        assertEquals(ctx.getString(R.string.tab_list), list.getStringExtra("child_activity"));

        Intent share = link("https://twitter.com/intent/tweet?text=nice%20read&url=http%3A%2F%2Fnews.example%2Fa");
        assertScreen(TweetPostActivity.class, share);
        // The expected value is the decoded text and URL joined by a space, preceded by one
        // leading space.
        assertEquals(" nice read http://news.example/a", share.getStringExtra("EXTRA_STRING_SHARE_URL"));
    }

    @Test
    public void aShareWithAStrayPercentSignKeepsItsTextUndecoded() throws Exception {
        // "% s" is not a valid percent escape, so the text is kept undecoded; it gains one space
        // before and one after.
        Intent share = link("https://twitter.com/intent/tweet?text=100% sure");
        assertScreen(TweetPostActivity.class, share);
        assertEquals(" 100% sure ", share.getStringExtra("EXTRA_STRING_SHARE_URL"));
    }

    @Test
    public void tabAndFunctionLinksReachTheirScreens() throws Exception {
        // The replies, inbox and bare-root paths choose the mention, message and home tabs by
        // their label strings.
        assertEquals(ctx.getString(R.string.tab_mention), link("http://mobile.twitter.com/replies").getStringExtra("child_activity"));
        assertEquals(ctx.getString(R.string.tab_message), link("https://twitter.com/inbox").getStringExtra("child_activity"));
        assertEquals(ctx.getString(R.string.tab_home), link("http://mobile.twitter.com/").getStringExtra("child_activity"));
        Intent following = link("https://twitter.com/carol/following");
        assertScreen(FriendsListActivity.class, following);
        assertEquals("carol", following.getStringExtra("EXTRA_SELECTED_SCREEN_NAME"));
        Intent about = link("https://twitter.com/carol/about");
        assertScreen(ProfileActivity.class, about);
        assertEquals("carol", about.getStringExtra("ScreenName"));
        Intent dm = link("https://mobile.twitter.com/carol/messages");
        assertScreen(TweetPostActivity.class, dm);
        assertEquals("carol", dm.getStringExtra("EXTRA_DIRECT_MESSAGE"));
        // A trailing slash after post, with a "text" parameter, fills the hash tag extra instead
        // of the message extra.
        Intent tagged = link("twipple:///post/?text=tea");
        assertScreen(TweetPostActivity.class, tagged);
        assertEquals("tea", tagged.getStringExtra("EXTRA_STRING_HASH_TAG"));
        assertScreen(TrendTopTabFragmentActivity.class, link("twipple://twipple_trend/word"));
    }

    @Test
    public void mobileReplyAndDeleteLinksReadTheirOwnGroup() throws Exception {
        // In these mobile paths the tweet id sits between "statuses" and the action word; both the
        // delete and the reply link must read that id.
        Intent detail = link("http://mobile.twitter.com/statuses/" + carols + "/delete");
        assertScreen(TweetDetailActivity.class, detail);
        assertEquals(carols, ((TweetBean) detail.getSerializableExtra("TweetDetail")).getId());
        Intent reply = link("https://twitter.com/statuses/" + carols + "/compose_reply");
        assertScreen(TweetPostActivity.class, reply);
        assertEquals(carols, ((TweetBean) reply.getSerializableExtra("EXTRA_REPLY_TO")).getId());
    }

    @Test
    public void privateFilesOfTheAppAreNotAttached() throws Exception {
        // Points at the app's own shared_prefs file under its data directory. Uri.encode escapes
        // the slashes so the whole path is one query value.
        String own = ctx.getApplicationInfo().dataDir + "/shared_prefs/twipple.xml";
        Activity splash = Robolectric.buildActivity(SplashActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("twipple:///post?imagepath=" + Uri.encode(own)))
                        .setClassName(ctx, SplashActivity.class.getName())).setup().get();
        // Null means SplashActivity started no activity at all for this link.
        assertEquals(null, SplashActivityTest.nextStarted(splash));
    }

    @Test
    public void sharedTextAndImagesReachTheComposer() throws Exception {
        // A plain-text share passes EXTRA_TEXT unchanged into the composer's share extra.
        Intent text = open(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "look at this http://news.example/b"));
        assertScreen(TweetPostActivity.class, text);
        assertEquals("look at this http://news.example/b", text.getStringExtra("EXTRA_STRING_SHARE_URL"));

        Uri image = Uri.parse("content://media/external/images/media/7");
        // An image share hands the same Uri through under EXTRA_STREAM.
        Intent photo = open(new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, image));
        assertScreen(TweetPostActivity.class, photo);
        assertEquals(image, photo.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void anUnknownLinkFallsBackToTheHomeTimeline() throws Exception {
        // A lists path with a trailing slash matches no route and falls back to the home tab.
        Intent home = link("https://twitter.com/bob/lists/");
        assertScreen(TwippleMainActivity.class, home);
        assertTrue(home.getStringExtra("child_activity").equals(ctx.getString(R.string.tab_home)));
    }
}
