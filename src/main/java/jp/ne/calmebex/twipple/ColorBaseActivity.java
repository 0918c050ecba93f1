/*
 * Applies the design colour to the root of the screen's layout when the screen starts, and
 * releases it when the screen is destroyed.
 */
package jp.ne.calmebex.twipple;

import android.view.ViewGroup;

import jp.ne.calmebex.twipple.advertisement.AdActivity;

/**
 * FragmentActivity 版の ColorBaseListActivity。デザインの色をコンテンツの最初の子に適用する。
 */
public class ColorBaseActivity extends AdActivity {

    @Override
    protected void onStart() {
        super.onStart();
        // Child 0 of android.R.id.content is the view given to setContentView, so the colour lands
        // on the layout's root.
        ColorBaseUtil.setColor(this, ((ViewGroup)findViewById(android.R.id.content)).getChildAt(0));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ColorBaseUtil.cleanupView(((ViewGroup)findViewById(android.R.id.content)).getChildAt(0));
    }

	@Override
	public String getMedietionID() {
		// No banner unless a subclass supplies an ID.
		return null;
	}
}
