/*
 * Decodes a GIF once into fully composed bitmaps, one per frame, plus a running list of the time
 * each frame ends. The other methods of the Movie read only these lists and the time last set.
 * decodeStream reads the logical screen size and draws each frame onto one shared canvas at its
 * stated offset, so each stored bitmap holds everything drawn up to that frame. draw then picks
 * the frame whose end time is the first one past the current time.
 */
package jp.ne.calmebex.twipple;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.graphics.Paint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;

/**
 * Test host part: Robolectric has no decoder behind android.graphics.Movie (its natives give null), so this
 * shadow decodes a GIF with javax.imageio into one picture a frame, with the frames' delays, as the
 * platform's Movie plays it. Anything that is no GIF gives null, as on a device.
 */
@Implements(Movie.class)
public class ShadowGifMovie {

    /**
     * Each bitmap is a snapshot of the shared canvas after that frame was drawn onto it.
     */
    private final List<Bitmap> frames = new ArrayList<Bitmap>();
    /**
     * Cumulative end times in milliseconds; for example, delays of 10 and 20 hundredths give ends
     * of 100 and 300.
     */
    private final List<Integer> ends = new ArrayList<Integer>();
    /**
     * The last value passed to setTime; it starts at 0, which shows the first frame.
     */
    private int time;

    @Implementation
    protected static Movie decodeByteArray(byte[] data, int offset, int length) {
        return decodeStream(new ByteArrayInputStream(data, offset, length));
    }

    @Implementation
    protected static Movie decodeStream(InputStream is) {
        try (ImageInputStream in = ImageIO.createImageInputStream(is)) {
            Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
            // When no reader is found, ImageIO does not recognise the data as an image, and null
            // is returned.
            if (!readers.hasNext()) {
                return null;
            }
            ImageReader reader = readers.next();
            reader.setInput(in);
            // The Movie is built through its long constructor with 1L as its handle.
            // Shadow.extract then returns this shadow instance, whose lists are filled below.
            Movie movie = ReflectionHelpers.callConstructor(Movie.class, ClassParameter.from(long.class, 1L));
            ShadowGifMovie shadow = Shadow.extract(movie);
            // The logical screen gives the full canvas size; single frames may be smaller and
            // placed at offsets.
            IIOMetadataNode screen = node(reader.getStreamMetadata().getAsTree("javax_imageio_gif_stream_1.0"), "LogicalScreenDescriptor");
            BufferedImage canvas = new BufferedImage(Integer.parseInt(screen.getAttribute("logicalScreenWidth")),
                    Integer.parseInt(screen.getAttribute("logicalScreenHeight")), BufferedImage.TYPE_INT_ARGB);
            int end = 0;
            // Passing true lets the reader scan the whole stream to count frames.
            for (int i = 0; i < reader.getNumImages(true); i++) {
                IIOMetadataNode meta = (IIOMetadataNode) reader.getImageMetadata(i).getAsTree("javax_imageio_gif_image_1.0");
                IIOMetadataNode place = node(meta, "ImageDescriptor");
                canvas.getGraphics().drawImage(reader.read(i), Integer.parseInt(place.getAttribute("imageLeftPosition")),
                        Integer.parseInt(place.getAttribute("imageTopPosition")), null);
                // The whole canvas is copied out as ARGB ints and turned into an Android bitmap of
                // the same size.
                int[] argb = canvas.getRGB(0, 0, canvas.getWidth(), canvas.getHeight(), null, 0, canvas.getWidth());
                shadow.frames.add(Bitmap.createBitmap(argb, canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888));
                IIOMetadataNode control = node(meta, "GraphicControlExtension");
                // delayTime is in hundredths of a second, so multiplying by 10 gives milliseconds;
                // a delay of 5 adds 50. A frame without a control extension adds nothing.
                end += control == null ? 0 : Integer.parseInt(control.getAttribute("delayTime")) * 10;
                shadow.ends.add(end);
            }
            return movie;
        } catch (Exception e) {
            return null;
        }
    }

    private static IIOMetadataNode node(Object tree, String name) {
        // Returns the first element with that tag name anywhere under the tree, or null when there
        // is none.
        return (IIOMetadataNode) ((IIOMetadataNode) tree).getElementsByTagName(name).item(0);
    }

    @Implementation
    protected int width() {
        // Every frame has the logical screen's size, so the first frame's width and height are the
        // movie's.
        return frames.get(0).getWidth();
    }

    @Implementation
    protected int height() {
        return frames.get(0).getHeight();
    }

    @Implementation
    protected int duration() {
        // The last cumulative end is the total play time.
        return ends.get(ends.size() - 1);
    }

    @Implementation
    protected boolean setTime(int relativeMilliseconds) {
        // Returns true only when the new time differs from the stored one.
        boolean changed = time != relativeMilliseconds;
        time = relativeMilliseconds;
        return changed;
    }

    @Implementation
    protected void draw(Canvas canvas, float x, float y, Paint paint) {
        int frame = 0;
        // With ends 100 and 300, a time of 150 picks frame 1 and a time of 50 picks frame 0. The
        // scan stops at the last frame, so a time of 400 still shows frame 1.
        while (frame < frames.size() - 1 && ends.get(frame) <= time) {
            frame++;
        }
        canvas.drawBitmap(frames.get(frame), x, y, paint);
    }

    @Implementation
    protected void draw(Canvas canvas, float x, float y) {
        draw(canvas, x, y, null);
    }
}
