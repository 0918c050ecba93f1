/*
 * Passes text containing one long URL to replaceUrl and expects the URL to come back swapped for a
 * bit.ly link. The test then requests that short link without following redirects and expects a
 * 301 whose Location is the original URL.
 */
package jp.ne.calmebex.twipple.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpURLConnection;
import java.net.URL;

import jp.ne.calmebex.twipple.twitter.StandIn;

/**
 * Shortening the URLs of a tweet with bit.ly (the stand-in on api.bit.ly and bit.ly).
 */
@RunWith(RobolectricTestRunner.class)
public class TwippleUtilsTest {

    @Test
    public void shortensAUrlAndTheShortOneLeadsBack() throws Exception {
        Context ctx = StandIn.reset();
        // The unique suffix gives each run a long URL of its own.
        String longUrl = "http://news.example/article/1001.html?from=" + StandIn.unique("t");

        String text = TwippleUtils.replaceUrl(ctx, "Worth reading " + longUrl);
        assertTrue(text, text.startsWith("Worth reading http://bit.ly/"));

        // Dropping the fixed prefix leaves only the short URL.
        HttpURLConnection c = (HttpURLConnection) new URL(text.substring("Worth reading ".length())).openConnection();
        c.setInstanceFollowRedirects(false);
        assertEquals(301, c.getResponseCode());
        assertEquals(longUrl, c.getHeaderField("Location"));
    }
}
