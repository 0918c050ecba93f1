/*
 * List activity base that applies ColorBaseUtil colors to the root view of the set content when
 * started, and cleans it up when destroyed. It returns null for every AdListActivity hook shown
 * here.
 */
package jp.ne.calmebex.twipple;

import android.util.Log;
import android.view.ViewGroup;

import jp.ne.calmebex.twipple.advertisement.AdListActivity;

public class ColorBaseListActivity extends AdListActivity {

    @Override
    protected void onStart() {
        super.onStart();
        // Reads child 0 of the content frame, so a subclass must call setContentView before
        // onStart. Colors are reapplied each time the activity becomes visible.
        ColorBaseUtil.setColor(this, ((ViewGroup)findViewById(android.R.id.content)).getChildAt(0));
    }

    @Override
    protected void onResume() {
    	super.onResume();
    	Log.d(getLocalClassName(), "Called onResume.");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ColorBaseUtil.cleanupView(((ViewGroup)findViewById(android.R.id.content)).getChildAt(0));
    }

	@Override
	public String getMedietionID() {
		return null;
	}

	@Override
	protected String getListViewTopPositionSpId() {
		return null;
	}

	@Override
	protected String getListItemTopPositionSpId() {
		return null;
	}

	@Override
	protected String getKey() {
		return null;
	}

}
