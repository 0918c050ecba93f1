/*
 * Drives ImageActivity under Robolectric with native graphics, using two pictures that are posted
 * through TwitterHelper and then read back from the home timeline. Each test resets StandIn and
 * signs in. It then posts one tweet carrying a solid red and a solid blue 120 x 60 PNG, and opens
 * the viewer with the same extras a thumbnail tap passes. Each page's ImageView is found through
 * the "image_url" argument of its fragment. Colours are checked by drawing a view into a bitmap
 * and reading single pixels, so the assertions depend on which picture is on screen and how it is
 * scaled and rotated.
 */
package jp.ne.calmebex.twipple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.ne.calmebex.twipple.TweetBean.Media;
import jp.ne.calmebex.twipple.timeline.TwitterTimelineUtil;
import jp.ne.calmebex.twipple.tweet.TweetPostUtil;
import jp.ne.calmebex.twipple.twitter.StandIn;
import jp.ne.calmebex.twipple.twitter.TwitterHelper;

/**
 * The image viewer on pictures the Twitter stand-in hands out for a tweet posted with two pictures.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageActivityTest {

    @Test
    public void showsPagesZoomsRotatesAndSavesATweetsImages() throws Exception {
        Context ctx = StandIn.reset();
        TweetBean tweet = postedAndFetched(ctx);
        // The media list is read through Dao.getTweet rather than from the fetched bean, so this
        // also shows the tweet is cached by id with both pictures. The viewer relies on that cache
        // when it is given only a tweet id.
        List<Media> media = Dao.getInstance(ctx).getTweet(tweet.getId()).getMedia();
        assertEquals(2, media.size());

        // The second thumbnail tapped, as MultiImageView opens the viewer.
        Intent intent = new Intent(ctx, ImageActivity.class).putExtra("original_url", media.get(1).displayUrl)
                .putExtra("image_url", media.get(1).mediaUrl).putExtra("tweet_id", tweet.getId());
        // setup() takes the activity through create, start and resume, so the pager and its
        // fragments exist before the next lines query them.
        ImageActivity a = Robolectric.buildActivity(ImageActivity.class, intent).setup().get();
        ViewPager pager = (ViewPager) a.findViewById(R.id.image_view_frame);
        // The intent named the second picture, so the viewer opens on index 1 of the tweet's two
        // pages.
        assertEquals(1, pager.getCurrentItem());
        ImageView blue = page(a, media.get(1).mediaUrl), red = page(a, media.get(0).mediaUrl);
        // Pictures load asynchronously, so this polls until both are set. The red page exists
        // while page 1 is shown because a ViewPager also keeps the neighbouring page alive.
        assertTrue(StandIn.waitFor(() -> red.getDrawable() != null && blue.getDrawable() != null));
        assertEquals(Color.BLUE, centre(blue));
        // One banner for the screen, however many pages are made.
        assertEquals(1, ((ViewGroup) a.findViewById(R.id.adwhirl)).getChildCount());

        // Both drawables are already loaded, so the red page's colour can be read as soon as it is
        // current.
        pager.setCurrentItem(0);
        assertEquals(Color.RED, centre(red));

        // A wide picture fills the width; turned right it stands upright, leaving the sides black.
        int left = pixel(red, 2, red.getHeight() / 2);
        a.findViewById(R.id.RotateRight).performClick();
        assertEquals(Color.RED, left);
        assertEquals(Color.BLACK, pixel(red, 2, red.getHeight() / 2));
        // Turning left undoes the right turn, so the edge pixel is red again.
        a.findViewById(R.id.RotateLeft).performClick();
        assertEquals(Color.RED, pixel(red, 2, red.getHeight() / 2));

        // The horizontal scale of the image matrix grows when the two fingers spread from 100 to
        // 300 pixels apart.
        float before = scale(red);
        pinch(red, 100, 200, 300);
        assertTrue(scale(red) > before);

        // The options menu is built into a RoboMenu so that its first item, the save action, can
        // be selected directly.
        Menu menu = new RoboMenu(a);
        a.onCreateOptionsMenu(menu);
        MenuItem save = menu.getItem(0);
        assertEquals(a.getString(R.string.profile_menu_image_save), save.getTitle().toString());
        a.onOptionsItemSelected(save);
        assertEquals(a.getString(R.string.profile_image_save_saccess), ShadowToast.getTextOfLatestToast());
        // Robolectric records content resolver inserts; the first one must target external images
        // and carry the file name as its display name.
        ShadowContentResolver.InsertStatement saved = shadowOf(a.getContentResolver()).getInsertStatements().get(0);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, saved.getUri());
        // the large size of the picture shown, named after the last part of its URL
        String large = media.get(0).mediaUrl.replace(":thumb", ":large");
        // If mediaUrl holds no ":thumb", replace leaves it unchanged and the expected name is
        // simply the text after its last slash.
        String name = large.substring(large.lastIndexOf('/') + 1);
        assertEquals(name, saved.getContentValues().getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
    }

    @Test
    public void opensFromARetweetsBeanAndFromATweetNotCached() throws Exception {
        Context ctx = StandIn.reset();
        TweetBean tweet = postedAndFetched(ctx);
        // The media here come from the fetched bean itself, because the bean is what this intent
        // carries.
        List<Media> media = tweet.getMedia();

        // A retweet's thumbnail hands over the whole bean.
        Intent intent = new Intent(ctx, ImageActivity.class).putExtra("original_url", media.get(0).displayUrl)
                .putExtra("image_url", media.get(0).mediaUrl).putExtra("tweet_id", -1L).putExtra("bean", tweet);
        ImageActivity a = Robolectric.buildActivity(ImageActivity.class, intent).setup().get();
        assertEquals(2, ((ViewPager) a.findViewById(R.id.image_view_frame)).getAdapter().getCount());
        ImageView red = page(a, media.get(0).mediaUrl);
        assertTrue(StandIn.waitFor(() -> red.getDrawable() != null));
        assertEquals(Color.RED, centre(red));

        // A tweet id the cache no longer holds: the one picture named in the intent.
        Dao.getInstance(ctx).ClearCache(ctx);
        // With the bean removed, the reused intent has only the real tweet id and the blue
        // picture's URL as sources.
        intent.removeExtra("bean");
        a = Robolectric.buildActivity(ImageActivity.class, intent.putExtra("tweet_id", tweet.getId())
                .putExtra("image_url", media.get(1).mediaUrl)).setup().get();
        // When neither a bean nor a cached tweet is available, the adapter holds exactly one page,
        // the picture named by "image_url".
        assertEquals(1, ((ViewPager) a.findViewById(R.id.image_view_frame)).getAdapter().getCount());
        ImageView blue = page(a, media.get(1).mediaUrl);
        assertTrue(StandIn.waitFor(() -> blue.getDrawable() != null));
        assertEquals(Color.BLUE, centre(blue));
    }

    /** Alice posts a tweet with a wide red and a wide blue picture; her home timeline stores it, as the app fetches it. */
    private static TweetBean postedAndFetched(Context ctx) throws Exception {
        StandIn.signIn(ctx, StandIn.ALICE, "alice");
        // The unique prefix keeps tweets from earlier posts from matching. The loop uses
        // startsWith, so text added after the posted text still matches.
        String text = StandIn.unique("two pictures ");
        // The two PNG paths are attached as the tweet's pictures. The post must report SUCCESS
        // before the timeline is read.
        assertEquals(TweetPostUtil.ResultTw.SUCCESS, TwitterHelper.getInstance().updateStatus(ctx, text, -1, true, null,
                Arrays.asList(png(ctx, "red", Color.RED), png(ctx, "blue", Color.BLUE))).getTwitterResult());
        List<TweetBean> home = new ArrayList<TweetBean>();
        // The fetched tweets are appended into home, which the loop then searches.
        TwitterTimelineUtil.getHomeTimeline(ctx, StandIn.ALICE, 20, 0, 0, 0, home);
        for (TweetBean t : home) {
            if (t.getText().startsWith(text)) {
                return t;
            }
        }
        throw new AssertionError("not in the home timeline: " + text);
    }

    private static String png(Context ctx, String name, int color) throws Exception {
        // A 120 x 60 bitmap is twice as wide as it is high; the rotation check depends on that
        // shape. eraseColor fills every pixel with the one colour, so any pixel inside the picture
        // gives that colour.
        Bitmap bmp = Bitmap.createBitmap(120, 60, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(color);
        File f = new File(ctx.getCacheDir(), name + ".png");
        try (FileOutputStream out = new FileOutputStream(f)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f.getPath();
    }

    /** The page view of the viewer's fragment for one picture. */
    private static ImageView page(ImageActivity a, String mediaUrl) {
        // Null fragment entries are skipped. A fragment matches when its "image_url" argument
        // equals the picture's URL, and its root view is taken to be the ImageView.
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (f != null && mediaUrl.equals(f.getArguments().getString("image_url"))) {
                return (ImageView) f.getView();
            }
        }
        throw new AssertionError("no page for " + mediaUrl);
    }

    private static int centre(ImageView v) {
        return pixel(v, v.getWidth() / 2, v.getHeight() / 2);
    }

    private static int pixel(View v, int x, int y) {
        // The whole view is drawn into a new bitmap of its own size, so the pixel reflects the
        // current drawable and matrix. The view must be laid out, because createBitmap rejects a
        // zero width or height.
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b.getPixel(x, y);
    }

    private static float scale(ImageView v) {
        // getValues fills the nine matrix entries in row order; MSCALE_X is the horizontal scale
        // entry.
        float[] m = new float[9];
        v.getImageMatrix().getValues(m);
        return m[Matrix.MSCALE_X];
    }

    /** Two fingers spread apart over the view. */
    private static void pinch(View v, float... spans) {
        // The gesture runs: first finger down, second finger down, one move for each span with 20
        // ms between moves, second finger up, first finger up. For spans 100, 200 and 300 the
        // fingers sit at cx ± 50, then move to ± 100 and ± 150.
        long t = SystemClock.uptimeMillis();
        float cx = v.getWidth() / 2f, cy = v.getHeight() / 2f;
        v.dispatchTouchEvent(event(t, MotionEvent.ACTION_DOWN, 1, cx, cy, spans[0]));
        // Shifting 1 into the pointer-index bits marks pointer index 1 as the finger going down;
        // the event carries both pointers.
        v.dispatchTouchEvent(event(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, cx, cy, spans[0]));
        for (float s : spans) {
            t += 20;
            v.dispatchTouchEvent(event(t, MotionEvent.ACTION_MOVE, 2, cx, cy, s));
        }
        // The up events reuse the time of the last move and the last span, so the fingers lift
        // where they stopped.
        v.dispatchTouchEvent(event(t, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, cx, cy, spans[spans.length - 1]));
        v.dispatchTouchEvent(event(t, MotionEvent.ACTION_UP, 1, cx, cy, spans[spans.length - 1]));
    }

    private static MotionEvent event(long t, int action, int fingers, float cx, float cy, float span) {
        // Pointer i has id i and a finger tool type. Pointer 0 sits span/2 left of the centre and
        // pointer 1 span/2 right of it, on the same row.
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[fingers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers];
        for (int i = 0; i < fingers; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = cx + (i == 0 ? -span / 2 : span / 2);
            coords[i].y = cy;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // Down and event times are both t. Meta state, button state, device, edge flags, source
        // and flags are 0, and both precisions are 1.
        return MotionEvent.obtain(t, t, action, fingers, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }
}
