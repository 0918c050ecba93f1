/*
 * Custom tab label view that inflates a layout with a title, a divider and a lower bar, then
 * colors them from a NewsIndicatorTheme. The constructors without a theme build a default one, and
 * setTheme re-applies the colors to the views already inflated.
 */
package jp.ne.calmebex.twipple.news;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.ne.calmebex.twipple.R;

public class NewsTabIndicatorView extends LinearLayout {

	private TextView tvTitle;
	private View vDividerHorizontal;
	private View vHorizontal;
	private LinearLayout vRoot;
	private Context mContext;
	private NewsIndicatorTheme mTheme;

	public NewsTabIndicatorView(Context context) {
		super(context);
		this.mContext = context;
		this.mTheme = new NewsIndicatorTheme(mContext);
		initLayout();
	}

	public NewsTabIndicatorView(Context context, String title) {
		super(context);
		this.mContext = context;
		this.mTheme = new NewsIndicatorTheme(mContext);
		initLayout();
		setTitle(title);
	}

	public NewsTabIndicatorView(Context context, String title,
			NewsIndicatorTheme theme) {
		super(context);
		this.mContext = context;
		this.mTheme = theme;
		initLayout();
		setTitle(title);
	}

	private void initLayout() {
		// Inflated without a parent and then added with MATCH_PARENT, so the inner layout fills
		// the whole indicator.
		vRoot = (LinearLayout) LayoutInflater.from(mContext).inflate(
				R.layout.news_indicator_layout, null);
		tvTitle = (TextView) vRoot.findViewById(R.id.txtTitle);
		vDividerHorizontal = vRoot.findViewById(R.id.vDividerHozontal);
		vHorizontal = vRoot.findViewById(R.id.vHorizontal);

		this.addView(vRoot, new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));

		// Runs only after the child views are looked up, since it writes to all of them.
		setSelectorForView();
	}

	public void setTheme(NewsIndicatorTheme theme) {
		this.mTheme = theme;
		setSelectorForView();
	}

	public void setTitle(String title) {
		// A null title leaves the current text untouched.
		if (title != null) {
			tvTitle.setText(title);
		}
	}

	private void setSelectorForView() {
		// State-list values from the theme take priority. When the text or background selector is
		// missing, the theme's default color or drawable is used instead. Missing divider
		// drawables leave those views as inflated, and a null theme changes nothing.
		if (mTheme != null) {
			ColorStateList tvColorSelector = mTheme.getSelectorText();
			StateListDrawable drawableSelector = mTheme.getDividerSelector();
			StateListDrawable drawableBgSelector = mTheme.getBgSelector();
			Drawable drawableDivider = mTheme.getDrawableDivider();

			if (tvColorSelector != null) {
				tvTitle.setTextColor(tvColorSelector);
			} else {
				tvTitle.setTextColor(mTheme.getResTextColorDefault());
			}

			if (drawableDivider != null) {
				vHorizontal.setBackgroundDrawable(drawableDivider);
			}

			if (drawableSelector != null) {
				vDividerHorizontal.setBackgroundDrawable(drawableSelector);
			}

			if (drawableBgSelector != null) {
				vRoot.setBackgroundDrawable(drawableBgSelector);
			} else {
				vRoot.setBackgroundDrawable(mTheme.getDrawableBgDefault());
			}
		}
	}
}
