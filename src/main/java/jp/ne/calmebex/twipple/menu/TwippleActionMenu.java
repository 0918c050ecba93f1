/*
 * Popup action menu that lays a grid of ActionDataStore items over a background image inside
 * PopupAdView's content area. It registers with the store as an observer when built, removes
 * itself in onDestroy, and refreshes the grid on each data change. A tap hands the item to the
 * store for execution and hides the menu. Showing and configuration changes first rebuild the grid
 * if the orientation changed.
 */
package jp.ne.calmebex.twipple.menu;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import jp.ne.calmebex.twipple.R;
import jp.ne.calmebex.twipple.common.TwippleSizeHelper;
import jp.ne.calmebex.twipple.timeline.tab.TimelineHomeActivity;
import jp.ne.calmebex.twipple.timeline.tab.TimelineListActivity;
import jp.ne.calmebex.twipple.timeline.tab.TimelineMentionActivity;
import jp.ne.calmebex.twipple.timeline.tab.TimelineMessageActivity;
import jp.ne.calmebex.twipple.timeline.tab.TimelineSearchActivity;

public class TwippleActionMenu extends PopupAdView implements AdapterView.OnItemClickListener, ActionMenuChangeListener {
    
    private View mParentView;
    
    private GridMenuView mGridView;
    
    public TwippleActionMenu(Activity activity) {
        super(activity);
        // The super constructor has already inflated vContent, so the grid can be added to it.
        init();
    }
    
    private void init() {
        RelativeLayout rl = new RelativeLayout(mActivity);
        
        ImageView imv = new ImageView(mActivity);
        imv.setId(R.id.action_menu_img_bg);
        mGridView = new GridMenuView(mActivity);
        mGridView.setId(R.id.action_menu_grid);
        mGridView.buildData();        
        mGridView.setOnItemClickListener(this);
        
        // The image is added first, so the grid draws on top of it at the same full size.
        rl.addView(imv, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        rl.addView(mGridView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        vContent.addView(rl, params);
        ActionDataStore.getInstance().registerObserver(this);
    }                
    
    
    @Override
    public void show() {
        // Rebuilds the grid before showing if the orientation changed while hidden, so the column
        // count matches the screen.
        mGridView.checkOrientation();    	
        super.show();
    }                      

    @Override
    protected void preShow() {
        if ((mActivity instanceof TimelineHomeActivity)
            || (mActivity instanceof TimelineMentionActivity)
            || (mActivity instanceof TimelineMessageActivity)
            || (mActivity instanceof TimelineListActivity)
            || (mActivity instanceof TimelineSearchActivity)) {
            
            // On the five timeline tab hosts, the ad frame gets a bottom margin equal to the main
            // tab widget's height.
            setMarginFooter(0, 0, 0, TwippleSizeHelper.getInstance().getMainTabWidgetHeight());

        }
    }    
    
    @Override
    public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
        // Reads the item from the grid's current adapter at the tapped position; the menu hides
        // after the store has run the action.
        ActionDataStore.getInstance().executeActionMenu(mActivity,
                (ActionMenuItem) mGridView.getAdapter().getItem(pos));
        hide();
    }
    @Override
    public void onDataChange(int position, ActionMenuItem itemChanged, int action) {
        // Position, item and action are ignored; any change refreshes the whole grid.
        if (mGridView != null)
            mGridView.notifyDataSetChanged();
    }
    public void onPause() {
        if (isShowing())
            hide();
    }
    
    public void onConfigurationChanged(Configuration newConfig){
        mGridView.checkOrientation();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ActionDataStore.getInstance().removeObserver(this);
    }
}
