/*
 * Web view client for the check-in how-to page that shows a non-cancelable loading spinner while a
 * page loads, then shows a caller-supplied alert dialog once loading ends. The spinner lives in
 * progressDialog, which is created in onPageStarted and cleared in disimissDialog. onPageFinished
 * and onReceivedError both clear the spinner; on error a failure toast is shown instead of the
 * alert. Both dialogs are shown only while the activity is present and not finishing.
 */
package jp.ne.calmebex.twipple.checkin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import jp.ne.calmebex.twipple.R;

/**
 * チェックインの使い方ページ用WebViewClient
 */
public class CheckinWebViewClient extends WebViewClient {

    private ProgressDialog progressDialog = null;
    private Activity activity = null;
    AlertDialog alertDialog = null;

    public CheckinWebViewClient(final Activity _activity,
            AlertDialog alertDialog) {
        activity = _activity;
        this.alertDialog = alertDialog;
    }

    /**
     * The field is reset only when the spinner was showing; a spinner created but never shown
     * keeps the field non-null, so onPageStarted creates no new one.
     */
    private void disimissDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // A second page start, such as a redirect, reuses the existing spinner, and no spinner
        // appears while the alert is up; this line expects alertDialog to be non-null.
        if (null == progressDialog && !alertDialog.isShowing()) {

            progressDialog = new ProgressDialog(view.getContext());

            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(view.getResources().getString(
                    R.string.checkin_how_to_use_roading));
            progressDialog.setCancelable(false); // キャンセル禁止

            // The dialog is built even when the activity is finishing, but it is shown only for a
            // live activity.
            if (activity != null && !activity.isFinishing()) {
                progressDialog.show();
            }
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        disimissDialog(); // プログレスダイアログ除去

        // The alert is shown only when it exists, is not already visible, and the activity is
        // present and not finishing; every other case does nothing.
        if (alertDialog == null) {
        } else if (alertDialog.isShowing()) {
        } else if (activity == null) {
        } else if (activity.isFinishing()) {
        } else {
            alertDialog.show();
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode,
            String description, String failingUrl) {
        // 通信エラー

        disimissDialog(); // プログレスダイアログ除去

        // A long toast with the load-failure string appears; the alert dialog is not shown on this
        // path.
        Toast.makeText(view.getContext(),
                view.getResources().getString(R.string.checkin_how_to_use_roading_failed),
                Toast.LENGTH_LONG).show();
    }

}
