/*
 * Hosts the search menu screen: it places a SearchMenuFragment into the empty layout and relays
 * results back from searches that fragment started. A SearchMenuFragment is created on each
 * onCreate and kept in contentFragment, which onActivityResult uses to reload the lists. Pressing
 * back sets RESULT_CANCELED, so the caller can tell it apart from the RESULT_OK that the fragment
 * sets when a query is chosen.
 */
package jp.ne.calmebex.twipple.timeline.tab;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import jp.ne.calmebex.twipple.ColorBaseActivity;
import jp.ne.calmebex.twipple.ColorBaseUtil;
import jp.ne.calmebex.twipple.R;
import jp.ne.calmebex.twipple.common.TrackingUtil;
import jp.ne.calmebex.twipple.common.TwippleUtils;

public class SearchMenuActivity extends ColorBaseActivity{
	public static final int REQUEST_CODE_SEARCH_WITH_KEYWORD = 10;
	private static final int REQUEST_CODE_SEARCH_MEMO = 11;
	private SearchMenuFragment contentFragment;
	private FragmentManager fm;
	private FragmentTransaction ft;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Theme and window feature are applied before super.onCreate and setContentView, because
		// window features have to be requested before any content is added.
		TwippleUtils.setTheme(this);
		TwippleUtils.requestWindowFeature(this);
		
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setContentView(R.layout.empty);
		
		fm = getSupportFragmentManager();
		ft = fm.beginTransaction();
		
		contentFragment = new SearchMenuFragment();
		
		LinearLayout mainEmptyLayout = (LinearLayout) findViewById(R.id.emptyFrame);
		// The host layout is stretched to fill its parent in both directions, so the fragment
		// placed in it fills the screen.
		LayoutParams layoutParams = new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		mainEmptyLayout.setLayoutParams(layoutParams);
		
		ft.replace(R.id.emptyFrame, contentFragment, "profileContent");
		ft.commit();
	}
	
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged (config);
		
		View v = findViewById(R.id.Search_menu_list_back);
		ColorBaseUtil.setColor(this, v);
	}
	
	@Override
	public boolean onPrepareOptionsMenu (Menu menu) {
		// While the action menu is showing, returning false keeps the options menu from opening
		// over it.
		if (mActionMenu != null && mActionMenu.isShowing()){
			return false;
		}
		// The menu is cleared and rebuilt on every prepare, so items from an earlier build never
		// pile up.
		menu.clear();
		createOptionMenu(menu);
		return true;
	}
	
	/**
	 * Public wrappers let other classes trigger the activity's own menu creation and selection
	 * handling.
	 */
	public void createOptionMenu(Menu menu) {
		onCreateOptionsMenu(menu);
	}
	
	public void optionMenuSelected(MenuItem item) {
		onOptionsItemSelected(item);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Either request code with RESULT_OK makes the fragment reload both saved searches and hot
		// words. A request started from the fragment carries the fragment index in its upper 16
		// bits, so only the lower 16 bits are compared.
		if (((requestCode & 0xffff) == REQUEST_CODE_SEARCH_MEMO || (requestCode & 0xffff) == REQUEST_CODE_SEARCH_WITH_KEYWORD) && resultCode == RESULT_OK) {
			getContentFragment().getSubMenu();
		}
	}
	
	@Override 
	protected void onStart(){
		super.onStart();
		
		TrackingUtil.trackViewEvent(this);
	}

	/**
	 * @return the fragment
	 */
	public SearchMenuFragment getContentFragment() {
		return contentFragment;
	}

	public void onBackPressed() {
		// Setting RESULT_CANCELED before finishing lets the caller tell a plain back press from a
		// chosen query.
		this.setResult(RESULT_CANCELED);
		super.onBackPressed();
	}


}
