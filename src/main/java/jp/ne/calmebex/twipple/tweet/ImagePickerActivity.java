/*
 * Runs a chain of other screens without showing its own UI. It starts either the gallery picker or
 * the camera. It then passes the chosen image to the cutter as JPEG bytes and relays the cutter's
 * result. cameraUri and imageUri are the shared state across these steps and are saved in the
 * instance state. A recreated instance can then finish the chain in onActivityResult without
 * starting the pick again. Every failing or cancelled step ends the activity with RESULT_CANCELED.
 */
package jp.ne.calmebex.twipple.tweet;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;

import jp.ne.calmebex.twipple.common.MyLog;

/**
 * 画像の取得画面(画面なし)。"EXTRA_FROM_LIBRARY"がtrueならギャラリー、なければカメラから画像を取得し、
 * ImageCutterActivityで切り抜き、ImageFilterActivityでフィルタ・フレームをかけて、その画像のUriをdataで返す。
 * 切り抜き・フィルタ画面で戻った場合はRESULT_CANCELEDで元画像のUriを返す。
 */
public class ImagePickerActivity extends Activity {

	public static final String EXTRA_FROM_LIBRARY = "EXTRA_FROM_LIBRARY";
	private static final int REQ_CODE_LIBRARY = 1;
	private static final int REQ_CODE_CAMERA = 2;
	private static final int REQ_CODE_CUT = 4;
	private static final String CAMERA_URI_KEY = "CAMERA_URI_KEY";
	private static final String IMAGE_URI_KEY = "IMAGE_URI_KEY";

	/** カメラの撮影先 */
	private Uri cameraUri;
	/** 取得した元画像 */
	private Uri imageUri;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// After recreation the picker or camera is already running, so only the URIs are restored
		// and nothing is launched again.
		if (savedInstanceState != null) {
			cameraUri = savedInstanceState.getParcelable(CAMERA_URI_KEY);
			imageUri = savedInstanceState.getParcelable(IMAGE_URI_KEY);
			return;
		}
		if (getIntent().getBooleanExtra(EXTRA_FROM_LIBRARY, false)) {
			Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			startActivityForResult(intent, REQ_CODE_LIBRARY);
		} else {
			ContentValues values = new ContentValues();
			values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
			// An empty MediaStore entry is created up front for the camera to write into. A
			// cancelled capture later deletes it, so no blank image is left behind.
			cameraUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
			startActivityForResult(intent, REQ_CODE_CAMERA);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable(CAMERA_URI_KEY, cameraUri);
		outState.putParcelable(IMAGE_URI_KEY, imageUri);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		MyLog.d("Twipple", "ImagePickerActivity requestCode:" + requestCode + " resultCode:" + resultCode);
		switch (requestCode) {
		case REQ_CODE_LIBRARY:
			// The gallery result must carry a URI. Without one there is nothing to cut, so the
			// chain ends as cancelled.
			if (resultCode == RESULT_OK && data != null && data.getData() != null) {
				startCutter(data.getData());
			} else {
				setResult(RESULT_CANCELED);
				finish();
			}
			break;
		case REQ_CODE_CAMERA:
			if (resultCode == RESULT_OK) {
				// The camera's result intent is not read, because the photo was written to
				// cameraUri.
				startCutter(cameraUri);
			} else {
				if (cameraUri != null) {
					getContentResolver().delete(cameraUri, null, null);
				}
				setResult(RESULT_CANCELED);
				finish();
			}
			break;
		case REQ_CODE_CUT:
			Intent result = new Intent();
			// imageUri was set in startCutter, so a cancelled or empty cut still returns the
			// original image's URI with RESULT_CANCELED.
			if (resultCode == RESULT_OK && data != null && data.getData() != null) {
				result.setData(data.getData());
				setResult(RESULT_OK, result);
			} else {
				result.setData(imageUri);
				setResult(RESULT_CANCELED, result);
			}
			finish();
			break;
		}
	}

	/** 切り抜き画面へ。画像は縮小したJPEGのバイト列で渡す(切り抜き画面が"image"で受け取る)。 */
	private void startCutter(Uri uri) {
		imageUri = uri;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			// Any failure here, including a null bitmap leading to an exception on compress, ends
			// the chain with the source URI as the cancelled result.
			ImageFilterUtil.getImageBitmap(this, uri).compress(Bitmap.CompressFormat.JPEG, 95, bytes);
		} catch (Exception e) {
			MyLog.e("Twipple", "ImagePickerActivity: " + e.getMessage());
			setResult(RESULT_CANCELED, new Intent().setData(uri));
			finish();
			return;
		}
		Intent intent = new Intent(this, ImageCutterActivity.class);
		// The image travels to the cutter inside the intent as a byte array at JPEG quality 95,
		// not as a URI.
		intent.putExtra("image", bytes.toByteArray());
		startActivityForResult(intent, REQ_CODE_CUT);
	}
}
