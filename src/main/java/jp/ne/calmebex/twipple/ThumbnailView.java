/*
 * Draws a bitmap scaled to cover the whole view and centred, so any overflow is cropped. setBitmap
 * stores the image and invalidates the view so that draw runs again, and with no bitmap the canvas
 * is cleared to transparent.
 */
package jp.ne.calmebex.twipple;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.View;

/**
 * 画像のサムネイル表示View
 */
public class ThumbnailView extends View {

	private Bitmap bitmap;
	private int size = getResources().getDimensionPixelSize(R.dimen.thumbnail_height);

	public ThumbnailView(Context context) {
		super(context);
	}

	public ThumbnailView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;

		invalidate();
	}

	@Override
	public void draw(Canvas canvas) {
		if(bitmap != null) {
			Matrix matrix = new Matrix();
			// Before layout the width is 0, so the identity matrix draws the bitmap unscaled at
			// the origin.
			if(this.getWidth() > 0) {
				float scale = getScale();

				matrix.setScale(scale, scale);
				// Offsets centre the scaled image: a 200x100 bitmap in a 100x100 view gets scale
				// 1.0, which gives an x offset of -(200-100)/2 = -50 and a y offset of 0.
				matrix.postTranslate(-(bitmap.getWidth() * scale - this.getWidth()) / 2f, -(bitmap.getHeight() * scale - this.getHeight()) / 2f);
			}
			canvas.drawBitmap(bitmap, matrix, null);
		} else {
			canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		}
	}

	private float getScale() {
		float scale = 1f;

		if(this.getWidth() > 0) {
			float widthFixedScale = (float) this.getWidth() / bitmap.getWidth();
			float heightFixedScale = (float) this.getHeight() / bitmap.getHeight();

			// Taking the larger of the two factors makes both scaled sides at least as large as
			// the view.
			if(widthFixedScale > heightFixedScale) {
				scale = widthFixedScale;
			} else {
				scale = heightFixedScale;
			}
		}

		return scale;
	}
}
