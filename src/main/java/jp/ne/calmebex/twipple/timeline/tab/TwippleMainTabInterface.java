/*
 * Defines what the tab host calls on its child activities: menu creation, item selection, tab
 * change, repeated-tab tap.
 */
package jp.ne.calmebex.twipple.timeline.tab;

import android.view.Menu;
import android.view.MenuItem;

public interface TwippleMainTabInterface {
	/**
	 * MenuOption
	 */
	public void createOptionMenu(Menu menu);

	/**
	 * MenuOption
	 */
	public void optionMenuSelected(MenuItem item);
	public void selectedTabChange();
	public void selectedTabTap();
}
