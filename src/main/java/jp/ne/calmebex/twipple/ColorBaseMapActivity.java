/*
 * MapActivity base that reports no route display and, on each start, applies ColorBaseUtil colors
 * to the content root view.
 */
package jp.ne.calmebex.twipple;

import android.view.ViewGroup;

import com.google.android.maps.MapActivity;

public class ColorBaseMapActivity extends MapActivity {
    @Override
    protected boolean isRouteDisplayed() {
        return false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        ColorBaseUtil.setColor(this, ((ViewGroup)findViewById(android.R.id.content)).getChildAt(0));
    }

}
