/*
 * Grid of action menu cells whose column count follows the screen orientation and whose background
 * follows the colour setting, filled from ActionDataStore's shared item list. init sizes and
 * colours the grid, and buildData wraps the store's list in a new ActionMenuAdapter.
 * checkOrientation reruns both only when the orientation has changed since the last init.
 */
package jp.ne.calmebex.twipple.menu;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

import java.util.List;

import jp.ne.calmebex.twipple.R;
import jp.ne.calmebex.twipple.common.CommonUtil;
import jp.ne.calmebex.twipple.setting.SettingReader;

public class GridMenuView extends GridView {

    private Activity activity;
    private ActionMenuAdapter mAdapter;
    public int mOrientation;
    /**
     * Static, so every instance shares it and the most recent init wins.
     */
    public static int NUM_COLUMN;
    public int gridHeight;
    public GridMenuView(Activity context) {

        super(context);
        activity = context;
        init();
    }

    public GridMenuView(Context context, AttributeSet attr) {
        super(context, attr);
        // The context must be an Activity; any other Context throws ClassCastException here.
        activity = (Activity)context;
        init();
    }


    private void init() {
        mOrientation = CommonUtil.getScreenOrientation(activity);
        NUM_COLUMN = CommonUtil.getNumberColumnForScreen(mOrientation);
        setNumColumns(NUM_COLUMN);
        setSelector(android.R.color.transparent);

        // A black base colour gets the fixed grey_color resource; any other base uses the
        // configured background colour.
        if (SettingReader.getInstance(activity).getBaseColor()
                == SettingReader.BaseColor.BASE_COLOR_BLACK) {
            setBackgroundColor(getContext().getResources().getColor(R.color.grey_color));
        }
        else {
            setBackgroundColor(
                    SettingReader.getInstance(activity).getBackgroundColor());
        }
    }

    public void checkOrientation() {
        int newOrien = CommonUtil.getScreenOrientation(activity);
        if( newOrien != mOrientation ) {
            init();
            mAdapter = null;
            buildData();
        }
    }
    public void buildData() {
        if ( mAdapter != null )
            mAdapter = null;
        List<ActionMenuItem> mDatas = ActionDataStore.getInstance().getDatas();
        // When the store has no list, no adapter is set, so the grid keeps any earlier adapter
        // while mAdapter stays null and notifyDataSetChanged does nothing.
        if ( mDatas != null ) {
            mAdapter = new ActionMenuAdapter(activity, mDatas);
            setAdapter(mAdapter);
        }
    }
    public void notifyDataSetChanged() {
        if( mAdapter != null )
            mAdapter.notifyDataSetChanged();
    }
}
