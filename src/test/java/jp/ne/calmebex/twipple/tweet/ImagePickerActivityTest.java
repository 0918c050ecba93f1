/*
 * Walks the image picker flow under Robolectric with native graphics. Depending on
 * EXTRA_FROM_LIBRARY, ImagePickerActivity starts either a gallery pick or a camera capture. A
 * picked image goes to ImageCutterActivity, whose selection opens ImageFilterActivity with the Uri
 * of the cut square. Each screen's result is handed back by hand through receiveResult, in reverse
 * order, so the Uri the filter returns must come out as the picker's result. Other tests cover
 * cancelling the cutter, the camera's output Uri, and a pinch touch sequence on the cutter image.
 */
package jp.ne.calmebex.twipple.tweet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import jp.ne.calmebex.twipple.R;
import jp.ne.calmebex.twipple.timeline.TimelineTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/**
 * The image picker: gallery or camera, then the cutter and the filter screen, handing back the image Uri.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImagePickerActivityTest {

	@Before
	public void setUp() throws Exception {
		TimelineTestSupport.signIn();
	}

	private Intent picker() {
		return new Intent(RuntimeEnvironment.getApplication(), ImagePickerActivity.class);
	}

	@Test
	public void galleryImageGoesThroughFilterAndComesBack() throws Exception {
		ImagePickerActivity p = Robolectric.buildActivity(ImagePickerActivity.class,
				picker().putExtra(ImagePickerActivity.EXTRA_FROM_LIBRARY, true)).setup().get();
		ShadowActivity.IntentForResult gallery = shadowOf(p).getNextStartedActivityForResult();
		// With EXTRA_FROM_LIBRARY set, the first activity started is the gallery's ACTION_PICK.
		assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());

		// A tall picture, so the square frame covers a part of it.
		File tall = new File(RuntimeEnvironment.getApplication().getFilesDir(), "tall.jpg");
		FileOutputStream out = new FileOutputStream(tall);
		// The bitmap is 40x400, ten times taller than wide, so a square the width of the image
		// covers only part of it.
		android.graphics.Bitmap.createBitmap(40, 400, android.graphics.Bitmap.Config.ARGB_8888)
				.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		Uri picked = Uri.fromFile(tall);
		// Answers as a gallery would, with the picked Uri in the intent's data.
		shadowOf(p).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(picked));
		ShadowActivity.IntentForResult cut = shadowOf(p).getNextStartedActivityForResult();
		assertEquals(ImageCutterActivity.class.getName(), cut.intent.getComponent().getClassName());

		// The cutter hands the square under its frame to the filter screen.
		ImageCutterActivity c = Robolectric.buildActivity(ImageCutterActivity.class, cut.intent).setup().get();
		c.findViewById(R.id.CutImageSelected).performClick();
		ShadowActivity.IntentForResult filter = shadowOf(c).getNextStartedActivityForResult();
		assertEquals(ImageFilterActivity.class.getName(), filter.intent.getComponent().getClassName());
		Uri square = filter.intent.getParcelableExtra("imageUri");
		android.graphics.Bitmap cutBitmap = android.graphics.BitmapFactory.decodeFile(square.getPath());
		// The cutter receives the whole image as bytes in the "image" extra. Decoding them gives
		// the width that the square is compared with.
		byte[] whole = cut.intent.getByteArrayExtra("image");
		android.graphics.Bitmap wholeBitmap = android.graphics.BitmapFactory.decodeByteArray(whole, 0, whole.length);
		// With a tolerance of 1 for rounding, the square must span the full width of the image and
		// be as tall as it is wide.
		assertEquals(wholeBitmap.getWidth(), cutBitmap.getWidth(), 1);
		assertEquals(cutBitmap.getWidth(), cutBitmap.getHeight(), 1);

		final ImageFilterActivity f = Robolectric.buildActivity(ImageFilterActivity.class, filter.intent).setup().get();
		// Idling lets the filter screen finish loading its image before the buttons are pressed.
		TimelineTestSupport.idle(f, 500);
		// Applies a filter, opens the frame choices, picks one frame, then confirms.
		f.findViewById(R.id.FilterToycam).performClick();
		f.findViewById(R.id.FilterImageFrame).performClick();
		f.findViewById(R.id.FrameImageKurokaku).performClick();
		TimelineTestSupport.idle(f, 300);
		f.findViewById(R.id.FilterImageSelected).performClick();
		// The confirm step finishes asynchronously, so the test waits for isFinishing.
		assertTrue(TimelineTestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return f.isFinishing();
			}
		}));
		assertEquals(Activity.RESULT_OK, shadowOf(f).getResultCode());
		Uri filtered = shadowOf(f).getResultIntent().getData();
		assertNotNull(filtered);

		// Results are passed outward: from the filter to the cutter, then from the cutter to the
		// picker.
		shadowOf(c).receiveResult(filter.intent, Activity.RESULT_OK, shadowOf(f).getResultIntent());
		assertEquals(Activity.RESULT_OK, shadowOf(c).getResultCode());
		shadowOf(p).receiveResult(cut.intent, Activity.RESULT_OK, shadowOf(c).getResultIntent());
		assertEquals(Activity.RESULT_OK, shadowOf(p).getResultCode());
		// The picker must return the filtered Uri, not the one originally picked.
		assertEquals(filtered, shadowOf(p).getResultIntent().getData());

		// A second picture for the same tweet: its filter screen opens as well.
		Robolectric.buildActivity(ImageFilterActivity.class, filter.intent).setup();
	}

	@Test
	public void cameraShotIsWrittenToMediaStoreUri() {
		ImagePickerActivity p = Robolectric.buildActivity(ImagePickerActivity.class, picker()).setup().get();
		// Without EXTRA_FROM_LIBRARY the picker starts the camera.
		Intent camera = shadowOf(p).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// An output Uri must be set for the camera to write its shot to.
		assertNotNull(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
	}

	@Test
	public void backOnTheCutterKeepsTheOriginalImage() throws Exception {
		ImagePickerActivity p = Robolectric.buildActivity(ImagePickerActivity.class,
				picker().putExtra(ImagePickerActivity.EXTRA_FROM_LIBRARY, true)).setup().get();
		Intent gallery = shadowOf(p).getNextStartedActivityForResult().intent;
		Uri picked = Uri.fromFile(TweetPostActivityTest.image());
		shadowOf(p).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));
		Intent cut = shadowOf(p).getNextStartedActivityForResult().intent;
		// Cancelling the cutter with no data must cancel the picker too, while its result still
		// carries the picked Uri.
		shadowOf(p).receiveResult(cut, Activity.RESULT_CANCELED, null);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(p).getResultCode());
		assertEquals(picked, shadowOf(p).getResultIntent().getData());
	}

	@Test
	public void liftingOneFingerOfAPinchAndMovingTheOtherKeepsTheCutterOpen() throws Exception {
		ImagePickerActivity p = Robolectric.buildActivity(ImagePickerActivity.class,
				picker().putExtra(ImagePickerActivity.EXTRA_FROM_LIBRARY, true)).setup().get();
		Intent gallery = shadowOf(p).getNextStartedActivityForResult().intent;
		shadowOf(p).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(TweetPostActivityTest.image())));
		Intent cut = shadowOf(p).getNextStartedActivityForResult().intent;
		ImageCutterActivity c = Robolectric.buildActivity(ImageCutterActivity.class, cut).setup().get();
		View image = c.findViewById(R.id.CutImage);

		// two fingers down, the second one lifts, the first one keeps moving and lifts
		assertTrue(image.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100)));
		// Pointer index 1 is packed into the action with ACTION_POINTER_INDEX_SHIFT. The event
		// lists both pointers, at x 100 and 200.
		image.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 200));
		image.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 200));
		// After the second finger lifts, a move carrying only pointer 0 must still be handled.
		assertTrue(image.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 120)));
		image.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 120));
		// The cutter must still be open after the whole gesture.
		assertTrue(!c.isFinishing());
	}

	/** A touch event with one pointer per x (same y). */
	private static MotionEvent touch(int action, float... xs) {
		// Pointer ids follow the array index, so id 0 is the first x given.
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[xs.length];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
		for (int i = 0; i < xs.length; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xs[i];
			coords[i].y = 100;
		}
		// Both times are 0 and the pointer count is xs.length. The meta and button states, device
		// id, edge flags, source and flags are all 0, with a precision of 1 on both axes.
		return MotionEvent.obtain(0, 0, action, xs.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}
}
