// Stand-in for a missing class of the in-tree weltalin ad SDK (no registry serves the SDK);
// where the market confirm dialog is shown, and whether it is wanted.
package jp.co.weltalin.android.ads.data;

import android.app.Activity;
import android.support.v4.app.Fragment;

/**
 * マーケット起動確認ダイアログの表示先と要否。
 */
public class AppMarketDialogData {
    private final Fragment fragment;
    private final Activity activity;
    private final boolean needDialog;

    public AppMarketDialogData(Fragment fragment, boolean isNeedDialog) {
        this.fragment = fragment;
        this.activity = null;
        this.needDialog = isNeedDialog;
    }

    public AppMarketDialogData(Activity activity, boolean isNeedDialog) {
        this.fragment = null;
        this.activity = activity;
        this.needDialog = isNeedDialog;
    }

    /** ダイアログが必要で、表示先がある場合 true。 */
    public boolean isAvailable() {
        return needDialog && (fragment != null || activity != null);
    }

    public Fragment getFragment() {
        return fragment;
    }

    public Activity getActivity() {
        return activity;
    }
}
