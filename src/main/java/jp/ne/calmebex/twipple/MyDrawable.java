/*
 * A Drawable that fills its whole bounds with one color held in a single Paint; setAlpha and
 * setColorFilter change that Paint and request a redraw.
 */
package jp.ne.calmebex.twipple;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/**
 * 指定した ARGB 色で全体を塗りつぶす Drawable(アクションバーの背景用)。
 */
public class MyDrawable extends Drawable {

	private final Paint paint = new Paint();

	public MyDrawable(int color) {
		paint.setColor(color);
		paint.setStyle(Paint.Style.FILL);
	}

	@Override
	public void draw(Canvas canvas) {
		canvas.drawRect(getBounds(), paint);
	}

	@Override
	public void setAlpha(int alpha) {
		paint.setAlpha(alpha);
		invalidateSelf();
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
		paint.setColorFilter(colorFilter);
		invalidateSelf();
	}

	@Override
	public int getOpacity() {
		// Opacity follows the Paint's current alpha: 255 is opaque, 0 is transparent and anything
		// in between is translucent; e.g. setAlpha(128) gives TRANSLUCENT.
		switch (paint.getAlpha()) {
		case 255:
			return PixelFormat.OPAQUE;
		case 0:
			return PixelFormat.TRANSPARENT;
		default:
			return PixelFormat.TRANSLUCENT;
		}
	}
}
