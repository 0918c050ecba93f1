/*
 * Each test registers TwitterContentProvider under the authority net.twipple.provider and opens
 * provider links through open. open asks the provider for the link's MIME type, resolves the typed
 * VIEW intent as the system would, asserts that the expected screen wins, and builds that screen.
 * The first test covers search, keyword and url links that stay inside the app. The second covers
 * a keyword link whose trailing flag is 1, which makes the screen pass the article to a browser
 * and finish.
 */
package jp.ne.calmebex.twipple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import jp.ne.calmebex.twipple.timeline.TimelineSearchMentionAcitivity;
import jp.ne.calmebex.twipple.tweet.detail.KeywordWebviewActivity;
import jp.ne.calmebex.twipple.twitter.StandIn;

/**
 * Links in a tweet's text point at the app's provider (content://net.twipple.provider/...): its type picks the
 * screen through the manifest's filters, as Android resolves a VIEW intent (the user type: ProfileActivityTest).
 */
@RunWith(RobolectricTestRunner.class)
public class TwitterContentProviderTest {

    @Test
    public void searchKeywordAndUrlLinksOpenTheirScreens() throws Exception {
        Context ctx = StandIn.reset();
        StandIn.signIn(ctx, StandIn.ALICE, "alice");
        // Without this registration, resolveType finds no provider and returns null, so no filter
        // that requires a MIME type could match.
        Robolectric.setupContentProvider(TwitterContentProvider.class, "net.twipple.provider");

        // The hashtag goes unencoded into the path after search/.
        TimelineSearchMentionAcitivity search = open(ctx, "content://net.twipple.provider/search/#coffee",
                TimelineSearchMentionAcitivity.class);
        assertTrue(StandIn.waitFor(() -> search.getListAdapter() != null && search.getListAdapter().getCount() > 0));
        assertTrue(((TweetBean) search.getListAdapter().getItem(0)).getText().contains("#coffee"));

        KeywordWebviewActivity keyword = open(ctx,
                "content://net.twipple.provider/keyword/weather,http://news.example/article/1001.html,0", KeywordWebviewActivity.class);
        assertEquals("http://news.example/article/1001.html", shadowOf((WebView) keyword.findViewById(R.id.Body)).getLastLoadedUrl());

        // Uri.encode escapes ':', '/', '?' and '=', so the whole URL travels as one path segment.
        // The assert below expects it back decoded.
        WebViewActivity web = open(ctx, "content://net.twipple.provider/url/" + Uri.encode("http://news.example/article/1001.html?ref=tweet"),
                WebViewActivity.class);
        // This screen's WebView is found as the first child of the content frame rather than by an
        // id.
        WebView page = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("http://news.example/article/1001.html?ref=tweet", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void aKeywordForTheBrowserOpensIt() throws Exception {
        // No account is signed in here; handing the URL to a browser works without one.
        Context ctx = StandIn.reset();
        Robolectric.setupContentProvider(TwitterContentProvider.class, "net.twipple.provider");
        KeywordWebviewActivity keyword = open(ctx,
                "content://net.twipple.provider/keyword/derby,http://news.example/article/4001.html,1", KeywordWebviewActivity.class);
        assertTrue(keyword.isFinishing());
        Intent browser = shadowOf(keyword).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://news.example/article/4001.html", browser.getDataString());
    }

    /** A VIEW of the link as a tapped link starts it: typed by the provider, resolved by the package manager. */
    private static <T extends Activity> T open(Context ctx, String link, Class<T> screen) {
        Uri uri = Uri.parse(link);
        Intent view = new Intent(Intent.ACTION_VIEW, uri);
        ResolveInfo target = ctx.getPackageManager().resolveActivity(
                new Intent(view).setDataAndType(uri, view.resolveType(ctx.getContentResolver())), 0);
        // A null target fails here with a NullPointerException. Comparing the class name proves
        // the manifest filter chose this screen.
        assertEquals(screen.getName(), target.activityInfo.name);
        return Robolectric.buildActivity(screen, view.setClassName(ctx, target.activityInfo.name)).setup().get();
    }
}
