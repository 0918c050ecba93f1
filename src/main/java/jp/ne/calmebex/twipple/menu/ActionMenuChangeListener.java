/*
 * Callback that ActionDataStore.notifyData calls with a changed item's index, the item and an
 * event code, which the store's update methods always set to 0.
 */
package jp.ne.calmebex.twipple.menu;

public interface ActionMenuChangeListener {
	void onDataChange(int pos, ActionMenuItem item, int event);

}
