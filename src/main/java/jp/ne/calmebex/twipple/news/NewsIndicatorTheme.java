/*
 * Holds the colors and drawables for a tab indicator and turns pairs of them into state selectors.
 * The constructor fills defaults: white text, a blue divider and the default background. The
 * selected text color and selected background start unset, so getSelectorText and getBgSelector
 * return null until their setters are called. getDividerSelector pairs the divider with a
 * transparent drawable. Both static builders map the pressed, focused and selected states to the
 * "select" value and every other state to the default.
 */
package jp.ne.calmebex.twipple.news;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import jp.ne.calmebex.twipple.R;

public class NewsIndicatorTheme {

	private int resTextColorDefault;
	private int resTextColorSelect;
	private Drawable drawableDefault;
	private Drawable drawableSelect;
	private Drawable drawableDivider;
	private Drawable drawableBgDefault;
	private Drawable drawableBgSelect;
	private Context mContext;

	public NewsIndicatorTheme(Context context) {
		mContext = context;
		setDefaultValue();
	}

	private void setDefaultValue() {
		resTextColorDefault = mContext.getResources().getColor(R.color.color_white);
		// A color resource loaded as a Drawable. Because it is non-null, getDividerSelector
		// returns a selector unless setDrawableDivider(null) is called.
		drawableDivider = mContext.getResources().getDrawable(R.color.blue_color);
		drawableBgDefault = mContext.getResources().getDrawable(R.drawable.default_bg_color);

	}

	/**
	 * 選択・非選択の文字色のセレクターを取得する。
	 * 
	 * @return null:指定がない場合
	 */
	public ColorStateList getSelectorText() {
		// 0 is treated as "not set", so a real color value of 0 (fully transparent) also yields
		// null.
		if (resTextColorSelect != 0) {
			return getColorSelector(resTextColorDefault, resTextColorSelect);
		} else {
			return null;
		}

	}

	/**
	 * 仕切りの表示・非表示のセレクターを取得する。
	 * 
	 * @return null:指定がない場合
	 */
	public StateListDrawable getDividerSelector() {
		if (drawableDivider != null) {
			// Transparent in the default state, so the divider shows only when the tab is pressed,
			// focused or selected.
			Drawable trans = mContext.getResources().getDrawable(android.R.color.transparent);
			return getDrawableSelector(trans, drawableDivider);
		} else {
			return null;
		}
	}

	/**
	 * タブの背景色の選択・非選択のセレクターを取得する。
	 * 
	 * @return null:指定がない場合
	 */
	public StateListDrawable getBgSelector() {
		// drawableBgDefault is filled by the constructor; only the selected background decides
		// whether a selector exists.
		if (drawableBgSelect != null) {
			return getDrawableSelector(drawableBgDefault, drawableBgSelect);
		} else {
			return null;
		}
	}

	// ==================================================
	// setter/getter
	// ==================================================
	public int getResTextColorDefault() {
		return resTextColorDefault;
	}

	public void setResTextColorDefault(int resTextColorDefault) {
		this.resTextColorDefault = resTextColorDefault;
	}

	public int getResTextColorSelect() {
		return resTextColorSelect;
	}

	public void setResTextColorSelect(int resTextColorSelect) {
		this.resTextColorSelect = resTextColorSelect;
	}

	/**
	 * drawableDefault and drawableSelect are only stored and returned; the selector methods here
	 * do not read them.
	 */
	public Drawable getDrawableDefault() {
		return drawableDefault;
	}

	public void setDrawableDefault(Drawable drawableDefault) {
		this.drawableDefault = drawableDefault;
	}

	public Drawable getDrawableSelect() {
		return drawableSelect;
	}

	public void setDrawableSelect(Drawable drawableSelect) {
		this.drawableSelect = drawableSelect;
	}

	public Drawable getDrawableDivider() {
		return drawableDivider;
	}

	public void setDrawableDivider(Drawable drawableDivider) {
		this.drawableDivider = drawableDivider;
	}

	public Drawable getDrawableBgDefault() {
		return drawableBgDefault;
	}

	public void setDrawableBgDefault(Drawable drawableBgDefault) {
		this.drawableBgDefault = drawableBgDefault;
	}

	public Drawable getDrawableBgSelect() {
		return drawableBgSelect;
	}

	public void setDrawableBgSelect(Drawable drawableBgSelect) {
		this.drawableBgSelect = drawableBgSelect;
	}

	public static ColorStateList getColorSelector(int resColorDefault, int resColorSelect) {
		// ColorStateList uses the first state set that matches, and the empty set last is the
		// fallback. A pressed tab gets resColorSelect, while an idle one gets resColorDefault.
		ColorStateList colorStates = new ColorStateList(new int[][] { new int[] { android.R.attr.state_pressed }, new int[] { android.R.attr.state_focused }, new int[] { android.R.attr.state_selected }, new int[] {} }, new int[] { resColorSelect, resColorSelect, resColorSelect, resColorDefault });
		return colorStates;
	}

	public static StateListDrawable getDrawableSelector(Drawable drawableDefault, Drawable drawableSelected) {
		StateListDrawable item = new StateListDrawable();
		item.addState(new int[] { android.R.attr.state_pressed }, drawableSelected);
		item.addState(new int[] { android.R.attr.state_focused }, drawableSelected);
		item.addState(new int[] { android.R.attr.state_selected }, drawableSelected);
		// The empty state set matches every state, so it must be added last or it would shadow the
		// three entries above.
		item.addState(new int[] {}, drawableDefault);
		return item;
	}

}
