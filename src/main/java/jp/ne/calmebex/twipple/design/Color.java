/*
 * Serializable RGB color whose alpha is kept as a double on a 0–255 scale, built either from
 * separate components with a 0–1 alpha or from one packed ARGB int split by
 * android.graphics.Color.
 */
package jp.ne.calmebex.twipple.design;

import java.io.Serializable;

import jp.ne.calmebex.twipple.common.MyLog;

/**
 * カラー情報保持
 */
public class Color implements Serializable {

	private static final long serialVersionUID = -572105195323284319L;

	private int R, G, B;
	private double alpha;

	/**
	 * alpha (0.0–1.0) is scaled to 0–255 on the way in. For example, 1.0 is stored as 255.0.
	 */
	public Color(int R, int G, int B, double alpha) {
		this.R = R;
		this.G = G;
		this.B = B;
		this.alpha = alpha * 255;
	}

	/**
	 * The argument is split as a packed ARGB color int, and its alpha is already 0–255, so it is
	 * not scaled; for example 0x80FF0000 gives R 255, G 0, B 0 and alpha 128.
	 */
	public Color(int resID) {
		MyLog.d("Twipple", "Color resID:" + resID);
		R = android.graphics.Color.red(resID);
		G = android.graphics.Color.green(resID);
		B = android.graphics.Color.blue(resID);
		alpha = android.graphics.Color.alpha(resID);
	}

	public int getColorR() {
		return R;
	}

	public int getColorG() {
		return G;
	}

	public int getColorB() {
		return B;
	}

	/**
	 * Any fraction is truncated. For example, 0.3 * 255 = 76.5 returns 76.
	 */
	public int getColorAlpha() {
		return (int) alpha;
	}

	@Override
	public String toString() {
		StringBuffer str = new StringBuffer();
		str.append(" R:" + R);
		str.append(" G:" + G);
		str.append(" B:" + B);
		// Shows the raw double, for example 255.0, not the truncated int from getColorAlpha.
		str.append(" alpha:" + alpha);
		return str.toString();
	}

}
