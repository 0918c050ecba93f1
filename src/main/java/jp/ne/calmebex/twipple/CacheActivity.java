/*
 * Blank screen that confirms, then clears cached data off the main thread. onResume shows the
 * confirm dialog built in onCreateDialog. OK shows a progress dialog and starts a thread that runs
 * cacheClear, then posts an empty Message to handler. The handler dismisses the progress dialog
 * and finishes the activity; Cancel finishes at once.
 */
package jp.ne.calmebex.twipple;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;

import jp.ne.calmebex.twipple.common.TrackingUtil;
import jp.ne.calmebex.twipple.setting.SettingUtil;
import jp.ne.calmebex.twipple.timeline.TimelineUtil;

public class CacheActivity extends Activity {

    /**
     * The only managed dialog ID. onCreateDialog ignores the id and always builds the confirm
     * dialog.
     */
    private static final int DIALOG_ID = 1;

    private ProgressDialog progressDialog = null;

    /** handler. */
    private Handler handler = new Handler() {
        // The handler is built with the activity on the main thread, so this runs on the UI
        // thread, where dismissing and finishing are allowed. progressDialog is assigned before
        // the worker starts, so it is set by the time the message arrives.
        @Override
        public void handleMessage(Message msg) {
            progressDialog.dismiss();
            CacheActivity.this.finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(new View(this));
    }

	@Override
	protected void onStart() {
		TrackingUtil.trackViewEvent(this);
		super.onStart();
	}

    @Override
    protected void onResume() {
        super.onResume();
        // showDialog runs on every resume, so the confirmation comes back whenever the activity
        // returns to the foreground before finishing.
        showDialog(DIALOG_ID);
    }

    @Override
    protected void onDestroy() {
        // The progress dialog is not managed by the activity, so it is closed here to avoid
        // leaking its window.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        dismissDialog(DIALOG_ID);
        super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.option_reload_all_confirm)
                .setCancelable(true)
                .setPositiveButton(R.string.option_button_ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(
                                    DialogInterface dialog, int id){
                                // Indeterminate and not cancelable, so the user cannot back out
                                // while the clear runs.
                                progressDialog = ProgressDialog.show(
                                        CacheActivity.this,
                                        null,
                                        getResources()
                                                .getString(
                                                        R.string.loading_delete_list_member),
                                        true, false);
                                new Thread() {
                                    public void run() {
                                        // Runs on the worker thread. The message is sent only
                                        // after cacheClear returns, so the dialog closes once all
                                        // four steps are done.
                                        cacheClear();

                                        Message msg = new Message();
                                        handler.sendMessage(msg);
                                    };
                                }.start();
                            }
                        })
                .setNegativeButton(R.string.option_button_cansel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int id) {
                                CacheActivity.this.finish();
                            }
                        });

        return builder.create();

    }

    private void cacheClear() {
        Dao.getInstance(this).ClearCache(CacheActivity.this);
        ImageUtil.refreshImageData(this, true);
        TimelineUtil.clearTimelinePosition(this);
        // The cache-cleared flag is set last, after the database, image and timeline position
        // clears have returned.
        SettingUtil.setCacheCleared(this, true);
    }

}
