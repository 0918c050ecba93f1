/*
 * Shows a web-based usage guide. onCreate inflates the guide layout and loads a URL from string
 * resources into its WebView with JavaScript enabled, then builds a cancelable AlertDialog around
 * the same layout. Tapping the finish image or cancelling the dialog clears the builder and ends
 * the activity. onStart reports a view event before the usual start handling.
 */
package jp.ne.calmebex.twipple.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import jp.ne.calmebex.twipple.R;
import jp.ne.calmebex.twipple.checkin.CheckinWebViewClient;
import jp.ne.calmebex.twipple.common.TrackingUtil;

public class ShowsHowToUseTwippleActivity extends Activity {

	WebView webview;
	AlertDialog.Builder alertDialogBuilder = null;
	AlertDialog alertDialog = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// A window feature must be requested before content is set, so this comes ahead of
		// super.onCreate and setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.shows_how_to_use);

		LayoutInflater inflater = LayoutInflater.from(this);
		// With a non-null root, inflate attaches the layout to layout_root and returns that root,
		// so later findViewById calls on dialogLayout search from layout_root down.
		View dialogLayout = inflater.inflate(R.layout.webview_twipple,
				(ViewGroup) findViewById(R.id.layout_root));

		alertDialogBuilder = new AlertDialog.Builder(this).setView(dialogLayout);
		webview = (WebView) dialogLayout.findViewById(R.id.webView);

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		// The height is the display height minus 100 pixels; on an 800-pixel-tall display the
		// WebView is 700 pixels tall.
		webview.setLayoutParams( new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, display.getHeight() - 100));

		WebSettings webSettings = webview.getSettings();
		webSettings.setJavaScriptEnabled(true);

		String wizardUrl = getResources().getString(R.string.twipple_wizard_url);
		webview.loadUrl(wizardUrl);

		webview.setVerticalScrollbarOverlay(true);

		ImageView checkinHowToUse = (ImageView) dialogLayout.findViewById(R.id.finish_button);
		// Both exit paths, this button and the dialog's cancel listener, do the same thing: they
		// drop the builder reference and finish the activity.
		checkinHowToUse.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				alertDialogBuilder = null;
				finish();
			}
		});

		alertDialogBuilder.setCancelable(true);
		alertDialog = alertDialogBuilder.create();
		alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener () {
			public void onCancel(DialogInterface dialog) {
				alertDialogBuilder = null;
				finish();
			}
		});

		//WebViewClientを設定
		webview.setWebViewClient(new CheckinWebViewClient(this, alertDialog));

	}

	@Override
	protected void onStart() {
		TrackingUtil.trackViewEvent(this);
		super.onStart();
	}
}
