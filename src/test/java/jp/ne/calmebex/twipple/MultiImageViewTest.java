/*
 * Checks how MultiImageView handles GIF links in a tweet, running with ShadowGifMovie so that
 * android.graphics.Movie can decode frames. A tweet whose text holds the link is posted and read
 * back from the home timeline. MultiImageView is then placed in a bare Activity, given the bean,
 * and its first frame container is polled until a GIFView appears. The tests show that playback
 * changes what is drawn, that an empty cached file gives a blank view, and that a download cut off
 * by a local socket server leaves no cache entry.
 */
package jp.ne.calmebex.twipple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import jp.ne.calmebex.twipple.setting.SettingReader;
import jp.ne.calmebex.twipple.timeline.TwitterTimelineUtil;
import jp.ne.calmebex.twipple.twitter.StandIn;
import jp.ne.calmebex.twipple.twitter.TwitterHelper;

/**
 * Tweet thumbnails: an animated picture linked from a tweet (d.twipple.jp, served by the stand-in) plays.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowGifMovie.class)
public class MultiImageViewTest {

    @Test
    public void aLinkedGifPlays() throws Exception {
        Context ctx = StandIn.reset();
        StandIn.signIn(ctx, StandIn.ALICE, "alice");
        String gif = "http://d.twipple.jp/d/" + StandIn.unique("deco");
        TweetBean tweet = postedAndFetched(ctx, "look " + gif);
        // The link in the text becomes the tweet's first media entry with its URL unchanged.
        assertEquals(gif, tweet.getMedia().get(0).mediaUrl);

        MultiImageView thumbnails = shown(tweet);
        ViewGroup frame = (ViewGroup) thumbnails.findViewById(R.id.frame0);
        // Loading is asynchronous; frame0 holds exactly one child once the GIFView has been added.
        assertTrue(StandIn.waitFor(() -> frame.getChildCount() == 1 && frame.getChildAt(0) instanceof GIFView));
        GIFView view = (GIFView) frame.getChildAt(0);
        int first = drawn(view);
        // Advancing the paused main looper by 600 ms runs its delayed tasks. The centre colour
        // must then differ, so the GIF's frames have to differ at the centre within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertNotEquals(first, drawn(view));
    }

    @Test
    public void aGifTooLargeToCacheLeavesAnEmptyFrame() throws Exception {
        Context ctx = StandIn.reset();
        StandIn.signIn(ctx, StandIn.ALICE, "alice");
        String gif = "http://d.twipple.jp/d/" + StandIn.unique("big");
        // What ImageUtil caches for a GIF over 700000 bytes: an empty file.
        assertTrue(new File(SettingReader.getInstance(ctx).getFileDepository(ctx), ImageUtil.convertTweetImageFilename(gif)).createNewFile());
        // The empty file is created before the tweet is fetched and shown. createNewFile returning
        // true also shows that no file had that name before.
        TweetBean tweet = postedAndFetched(ctx, "big " + gif);

        ViewGroup frame = (ViewGroup) shown(tweet).findViewById(R.id.frame0);
        assertTrue(StandIn.waitFor(() -> frame.getChildCount() == 1 && frame.getChildAt(0) instanceof GIFView));
        // 0 is fully transparent, so the view drew nothing at the centre.
        assertEquals(0, drawn(frame.getChildAt(0)));
    }

    @Test
    public void aGifWhoseDownloadIsCutOffMidwayIsNotCached() throws Exception {
        Context ctx = StandIn.reset();
        // A picture host that promises a 1024-byte chunk, sends 100 bytes of a GIF, then drops the connection.
        ServerSocket host = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try (Socket s = host.accept()) {
                // One read of up to 4096 bytes consumes the request, whose contents are ignored.
                s.getInputStream().read(new byte[4096]);
                OutputStream out = s.getOutputStream();
                // In chunked encoding the size line is hex, so 400 promises 1024 bytes. The six
                // header bytes plus 94 zero bytes make 100 sent, and closing the socket then ends
                // the response early.
                out.write("HTTP/1.1 200 OK\r\nContent-Type: image/gif\r\nTransfer-Encoding: chunked\r\n\r\n400\r\nGIF89a".getBytes("US-ASCII"));
                out.write(new byte[94]);
                out.flush();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
        String gif = "http://" + host.getInetAddress().getHostAddress() + ":" + host.getLocalPort() + "/cut.gif";
        ImageUtil.makeTweetImageFromNet(ctx, gif, true);
        // The server is closed only after the fetch has returned.
        host.close();
        assertFalse(ImageUtil.isExistCacheTweetImageFile(ctx, gif));
    }

    private static TweetBean postedAndFetched(Context ctx, String text) throws Exception {
        // No pictures are attached; only the link in the text makes media.
        TwitterHelper.getInstance().updateStatus(ctx, text, -1, true, null, null);
        List<TweetBean> home = new ArrayList<TweetBean>();
        TwitterTimelineUtil.getHomeTimeline(ctx, StandIn.ALICE, 20, 0, 0, 0, home);
        for (TweetBean t : home) {
            // Exact equality is used, since the text holds nothing but the unique link and its
            // prefix word.
            if (t.getText().equals(text)) {
                return t;
            }
        }
        throw new AssertionError("not in the home timeline: " + text);
    }

    /** The thumbnails of a tweet as a screen shows them. */
    private static MultiImageView shown(TweetBean tweet) {
        // A plain Activity holds only the MultiImageView under test, set as its whole content.
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        MultiImageView thumbnails = new MultiImageView(a);
        a.setContentView(thumbnails);
        thumbnails.setBean(tweet, 0, false);
        return thumbnails;
    }

    /** The colour at the centre of what the view draws on a 64 x 48 canvas. */
    private static int drawn(View v) {
        // The canvas size is fixed whatever the view's size, and the pixel read is its centre at
        // (32, 24).
        Bitmap b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b.getPixel(32, 24);
    }
}
