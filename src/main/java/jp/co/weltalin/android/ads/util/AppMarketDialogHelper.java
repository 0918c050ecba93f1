/*
 * Shows a confirmation before opening an app market link, choosing the host from what
 * AppMarketDialogData carries. showDialog tries the Fragment first, then a FragmentActivity, then
 * a plain Activity. The first two show AppMarketDialogFragment through the support fragment
 * manager under the tag "appmarketdialog". A plain Activity gets an AlertDialog whose OK button
 * passes the same URL, referrer Intent and advertising ID to IntentUtil.openUrl. When data is
 * null, or both host references are null, only an error is logged.
 */
package jp.co.weltalin.android.ads.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import jp.co.weltalin.android.ads.adcomponent.AppMarketDialogFragment;
import jp.co.weltalin.android.ads.data.AppMarketDialogData;
import jp.co.weltalin.android.ads.sharedlib.util.IntentUtil;
import jp.co.weltalin.android.ads.sharedlib.util.YJAdLogger;

/**
 * AppMarketDialogに関する補助的な機能を提供します。
 */
public class AppMarketDialogHelper {

    /**
     * ダイアログ表示に必要な要素が揃っているかチェックします。
     * @param data パラメータ
     * @return ダイアログの表示が可能な場合にtrue
     */
    public static boolean isValid(final AppMarketDialogData data) {
        // showDialog checks data only for null and does not call isAvailable, so callers use this
        // check before showing.
        return data != null && data.isAvailable();
    }

    /**
     * ダイアログを表示します。
     * @param data パラメータ
     * @param marketLinkUrl マーケットを起動するURL
     * @param referrerIntent referrer付きIntent
     * @param advertisingId 広告ID
     */
    public static void showDialog(final AppMarketDialogData data, final String marketLinkUrl, final Intent referrerIntent, final String advertisingId) {
        if(data == null) {
            YJAdLogger.error("Failed to show dialog because you do not set parameters");
            return;
        }

        final Fragment fragment = data.getFragment();
        final Activity activity = data.getActivity();

        // Order matters: a set Fragment wins even when the Activity is also a FragmentActivity.
        if(hasFragment(fragment)) {
            showInFragment(fragment, marketLinkUrl, referrerIntent, advertisingId);
        } else if(isFragmentActivity(activity)) {
            showInFragmentActivity((FragmentActivity) activity, marketLinkUrl, referrerIntent, advertisingId);
        } else if(hasActivity(activity)) {
            showLaunchConfirmDialog(activity, marketLinkUrl, referrerIntent, advertisingId);
        } else {
            YJAdLogger.error("Failed to show dialog because Activity is null.");
        }
    }

    private static boolean hasFragment(final Fragment fragment) {
        return fragment != null;
    }

    private static boolean isFragmentActivity(final Activity activity) {
        return activity != null && activity instanceof FragmentActivity;
    }

    private static boolean hasActivity(final Activity activity) {
        return activity != null;
    }

    private static void showInFragment(final Fragment fragment, final String marketLinkUrl, final Intent referrerIntent, final String advertisingId) {
        final AppMarketDialogFragment dialogFragment = AppMarketDialogFragment.newInstance(marketLinkUrl, referrerIntent, advertisingId);
        // Fragment.getActivity() returns null when the fragment is not attached, so this path
        // needs an attached fragment.
        dialogFragment.show(fragment.getActivity().getSupportFragmentManager(), "appmarketdialog");
    }

    private static void showInFragmentActivity(final FragmentActivity activity, final String marketLinkUrl, final Intent referrerIntent, final String advertisingId) {
        final AppMarketDialogFragment dialogFragment = AppMarketDialogFragment.newInstance(marketLinkUrl, referrerIntent, advertisingId);
        dialogFragment.show(activity.getSupportFragmentManager(), "appmarketdialog");
    }

    /**
     * Used for activities without the support fragment manager. The AlertDialog is not a managed
     * fragment, so it is not recreated after a configuration change.
     */
    private static void showLaunchConfirmDialog(final Activity activity, final String marketLinkUrl, final Intent referrerIntent, final String advertisingId) {
        final DialogInterface.OnClickListener listener = createLaunchListener(activity, marketLinkUrl, referrerIntent, advertisingId);

        // Cancel has no listener, so it only closes the dialog.
        new AlertDialog.Builder(activity)
            .setMessage("アプリマーケットを起動します。")
            .setPositiveButton("OK", listener)
            .setNegativeButton("キャンセル", null)
            .show();
    }

    /**
     * The listener captures all four arguments, so the market opens only when OK is pressed, and
     * the which argument is ignored.
     */
    private static DialogInterface.OnClickListener createLaunchListener(final Activity activity, final String marketLinkUrl, final Intent referrerIntent, final String advertisingId) {
        return new DialogInterface.OnClickListener() {

            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                IntentUtil.openUrl(activity, marketLinkUrl, referrerIntent, advertisingId);
            }
        };
    }
}
