/*
 * Uploads the generated JPEG through TweetPostUtil.uploadPhoto while signed in, and checks that
 * the returned string is a page URL of the photo service, with word characters after the slash.
 */
package jp.ne.calmebex.twipple.tweet.media;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import jp.ne.calmebex.twipple.timeline.TimelineTestSupport;
import jp.ne.calmebex.twipple.tweet.TweetPostActivityTest;
import jp.ne.calmebex.twipple.tweet.TweetPostUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The photo service (the default image service) through the uploader the factory hands out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageUploadFactoryTest {

	@Test
	public void uploadsToPhotoServiceAndReturnsPageUrl() throws Exception {
		Context ctx = TimelineTestSupport.signIn();
		// image() from TweetPostActivityTest writes the file; only its path and a caption are
		// passed to the upload.
		String url = TweetPostUtil.uploadPhoto(ctx, TweetPostActivityTest.image().getPath(), "Photo of the day");
		assertTrue(url, url.matches("http://p\\.twipple\\.jp/\\w+"));
	}
}
