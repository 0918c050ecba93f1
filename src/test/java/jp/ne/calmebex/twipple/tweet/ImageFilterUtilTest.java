/*
 * Checks image scaling and orientation with real bitmaps under native graphics mode. The jpeg
 * helper writes a noise-filled JPEG of a given size into the activity's files directory and stamps
 * an EXIF orientation on it. The tests load that file through ImageFilterUtil.getImageBitmap or
 * ImageUtil.getCompressedImagePath and check the resulting dimensions and file sizes.
 */
package jp.ne.calmebex.twipple.tweet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;

import jp.ne.calmebex.twipple.ImageUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Picked images are compressed to the target size along their longer side and turned upright by
 * their EXIF orientation.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageFilterUtilTest {

	private File jpeg(Activity a, int w, int h, int orientation) throws Exception {
		// The name includes the orientation, so a later call with the same orientation overwrites
		// the earlier file.
		File f = new File(a.getFilesDir(), "src" + orientation + ".jpg");
		FileOutputStream out = new FileOutputStream(f);
		// Random pixels from a fixed seed keep the JPEG from compressing to almost nothing, so
		// changes in quality show up in file size, and runs repeat exactly.
		int[] noise = new int[w * h];
		java.util.Random r = new java.util.Random(1);
		for (int i = 0; i < noise.length; i++) {
			// The alpha byte is forced opaque, and nextInt(0xffffff) supplies the RGB bits.
			noise[i] = 0xff000000 | r.nextInt(0xffffff);
		}
		Bitmap.createBitmap(noise, w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		ExifInterface exif = new ExifInterface(f.getPath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
		// The orientation tag is written into the file that compress has already saved.
		exif.saveAttributes();
		return f;
	}

	@Test
	public void scalesLongerSideToTargetAndRotatesByExif() throws Exception {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		Bitmap upright = ImageFilterUtil.getImageBitmap(a, Uri.fromFile(jpeg(a, 800, 600, ExifInterface.ORIENTATION_NORMAL)));
		// 800x600 is scaled so its longer side equals IMAGE_SIZE_HIGH_SPEC. At 4:3, a height of
		// 480 holds only when the width becomes 640.
		assertEquals(ImageFilterUtil.IMAGE_SIZE_HIGH_SPEC, upright.getWidth());
		assertEquals(480, upright.getHeight());

		Bitmap turned = ImageFilterUtil.getImageBitmap(a, Uri.fromFile(jpeg(a, 800, 600, ExifInterface.ORIENTATION_ROTATE_90)));
		// ROTATE_90 swaps the sides, so the height now carries the target size and the width is
		// 480.
		assertEquals(480, turned.getWidth());
		assertEquals(ImageFilterUtil.IMAGE_SIZE_HIGH_SPEC, turned.getHeight());
	}

	@Test
	public void smallImagesAreNotEnlargedAndQualityFollowsTheSetting() throws Exception {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		File src = jpeg(a, 300, 200, ExifInterface.ORIENTATION_NORMAL);
		// Both calls use target 640, one with quality 1.0 and one with 0.1. The 300x200 source is
		// already below the target.
		String high = ImageUtil.getCompressedImagePath(a, Uri.fromFile(src), 640, 1.0f, Bitmap.CompressFormat.JPEG);
		String low = ImageUtil.getCompressedImagePath(a, Uri.fromFile(src), 640, 0.1f, Bitmap.CompressFormat.JPEG);
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(high, o);
		// Only the bounds are decoded. The image keeps 300x200 and is not scaled up to the target.
		assertEquals(300, o.outWidth);
		assertEquals(200, o.outHeight);
		// The lower quality must give a smaller file from the same pixels.
		assertTrue(new File(low).length() < new File(high).length());
	}
}
