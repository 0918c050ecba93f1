/*
 * Shows a confirmation dialog before leaving for an app market. newInstance stores the URL, an
 * optional in-app browser Intent and its extra key in the fragment's argument Bundle.
 * onCreateDialog reads them back and builds an AlertDialog whose OK button passes all three to
 * IntentUtil.openUrl, while Cancel only dismisses. Because the values live in the arguments rather
 * than in fields, they come back when the framework recreates the fragment.
 */
package jp.co.weltalin.android.ads.adcomponent;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.WindowManager;

import jp.co.weltalin.android.ads.sharedlib.util.IntentUtil;

/**
 * アプリケーションマーケットに遷移する際に表示するダイアログ
 *
 */
public class AppMarketDialogFragment extends DialogFragment {
    /** ダイアログのアクション時の説明文 */
    private static final String TEXT_MESSAGE = "アプリマーケットを起動します。";
    /** ダイアログのアクション時の肯定ボタン */
    private static final String TEXT_POSITIVE_BUTTON = "OK";
    /** ダイアログのアクション時の否定ボタン */
    private static final String TEXT_NEGATIVE_BUTTON = "キャンセル";

    /**
     * These Bundle keys are shared by newInstance and onCreateDialog; renaming one side alone
     * makes onCreateDialog read null.
     */
    private static final String KEY_URL = "LP_URL";
    private static final String KEY_INTENT = "INTENT";
    private static final String KEY_EXTRANAME = "EXTRANAME";

    /**
     * {@link AppMarketDialogFragment} を取得する
     * @param url 広告URL
     * @return {@link AppMarketDialogFragment}
     */
    public static AppMarketDialogFragment newInstance(String url) {
        // With no in-app browser, both the Intent and the extra key are stored as null, so openUrl
        // receives nulls for them.
        return newInstance(url, null, null);
    }

    /**
     * {@link AppMarketDialogFragment} を取得する
     * @param url 広告URL
     * @param inAppBrowserIntent アプリ内ブラウザの Intent
     * @param extraName Intent に設定する場合に利用する key 値
     * @return {@link AppMarketDialogFragment}
     */
    public static AppMarketDialogFragment newInstance(String url, Intent inAppBrowserIntent, String extraName) {
        Bundle bundle = new Bundle();
        bundle.putString(KEY_URL, url);
        bundle.putParcelable(KEY_INTENT, inAppBrowserIntent);
        bundle.putString(KEY_EXTRANAME, extraName);
        // Build this fragment only through newInstance, because onCreateDialog expects
        // getArguments() to be non-null.
        AppMarketDialogFragment dialog = new AppMarketDialogFragment();
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle bundle = getArguments(); 
        final String url = bundle.getString(KEY_URL);
        final Intent inAppBrowserIntent = bundle.getParcelable(KEY_INTENT);
        final String extraName = bundle.getString(KEY_EXTRANAME);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_TRADITIONAL);
        builder.setMessage(TEXT_MESSAGE);
        builder.setPositiveButton(TEXT_POSITIVE_BUTTON, getOnPositiveClickListener(url, inAppBrowserIntent, extraName));
        // A null listener still dismisses the dialog on Cancel, and nothing is opened.
        builder.setNegativeButton(TEXT_NEGATIVE_BUTTON, null);

        Dialog dialog = builder.create();
        // Set on the created dialog's window so the dialog wraps its content instead of taking the
        // theme's default size.
        dialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);

        return dialog;
    }

    /**
     * ダイアログの肯定ボタンの反応
     * @return リスナー
     */
    private DialogInterface.OnClickListener getOnPositiveClickListener(
            final String url, final Intent inAppBrowserIntent, final String extraName) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // getActivity() is read at click time, not when the listener was built, so it is
                // the activity the fragment is attached to at that moment.
                IntentUtil.openUrl(getActivity(), url, inAppBrowserIntent, extraName);
            }
        };
    }
}
