/*
 * Checks TweetPostUtil's count of characters left and its refusal of over-length text before any
 * request goes out. getTweetLengthShortenUrl returns 140 minus the text length, with each http
 * link counted as 22 characters and each https link as 23 whatever its real length. tweet and
 * directMesasge are then called with 141 characters while signed in.
 */
package jp.ne.calmebex.twipple.tweet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import jp.ne.calmebex.twipple.timeline.TimelineTestSupport;
import jp.ne.calmebex.twipple.twitter.TwitterHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import twitter4j.DirectMessage;

/**
 * Length counting: the characters left of 140, with every URL counted as a t.co link.
 */
@RunWith(RobolectricTestRunner.class)
public class TweetPostUtilTest {

	private static String repeat(char c, int n) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; i++) {
			sb.append(c);
		}
		return sb.toString();
	}

	@Test
	public void countsCharactersLeftWithUrlsAsLinks() {
		// "hello" has 5 characters, so 140 − 5 = 135; 140 plain characters leave 0, and 141 give
		// −1.
		assertEquals(135, TweetPostUtil.getTweetLengthShortenUrl("hello"));
		assertEquals(0, TweetPostUtil.getTweetLengthShortenUrl(repeat('a', 140)));
		assertEquals(-1, TweetPostUtil.getTweetLengthShortenUrl(repeat('a', 141)));
		// "see " + http link (22) and " " + https link (23), whatever their real length
		assertEquals(140 - 4 - 22, TweetPostUtil.getTweetLengthShortenUrl("see http://example.com/" + repeat('p', 60)));
		assertEquals(140 - 4 - 22 - 1 - 23,
				TweetPostUtil.getTweetLengthShortenUrl("see http://a.example/x https://b.example/y"));
	}

	@Test
	public void refusesOverLengthPostsWithoutSending() throws Exception {
		Context ctx = TimelineTestSupport.signIn();
		String tooLong = repeat('z', 141);
		assertEquals(TweetPostUtil.ResultTw.FAILURE_LIMIT,
				TweetPostUtil.tweet(ctx, tooLong, 0, false, null, null).getTwitterResult());
		assertFalse(TweetPostUtil.directMesasge(ctx, "bob", tooLong));
		// The sent list is read back to confirm that no message with the over-length text went
		// out.
		for (DirectMessage dm : TwitterHelper.getInstance().getTwitter(ctx).getSentDirectMessages()) {
			assertFalse(tooLong.equals(dm.getText()));
		}
	}
}
