package jp.ne.calmebex.twipple.common;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import java.io.Serializable;

import jp.ne.calmebex.twipple.R;

/**
 * 連携サービス共通処理.
 * 
 * <pre>
 * 連携サービスを実行するためのアダプタ。
 * このアダプタでは、サービスを実行する上で共通な処理をまとめたクラス。
 * 
 * 現在ある処理としては次のとおり。
 * ・サービス実行処理中のプログレスバーの表示
 * </pre>
 */
public abstract class CooperationServiceUtil implements Serializable {

    /** シリアルバージョンUID. */
    private static final long serialVersionUID = -5604665354663974646L;

    /**
     * サービス実行完了通知用メッセージコード.
     */
    private static final int MSG_COMPLETED = 0;

    /**
     * 処理中ダイアログ.
     */
    protected ProgressDialog progressDialog = null;

    /**
     * 実行中にトーストを出したか(runExec のエラー表示を含む).
     */
    private boolean toastShown = false;

    /**
     * 完了通知用ハンドラ.
     */
    private Handler handler = new Handler() {
        // A no-argument Handler binds to the Looper of the constructing thread, so an instance
        // must be created on a thread with a Looper. This dismisses the dialog on that thread and
        // ignores the message contents.
        @Override
        public void handleMessage(Message msg) {

            MyLog.d(CornCreamConst.LOGCAT, "handleMessag");

            // Assumes exec ran first, which is what sets progressDialog.
            progressDialog.dismiss();

            return;
        }
    };

    /**
     * 連携サービスを実行する.
     * 
     * @param context
     *            context コンテキスト
     * @param url
     *            url 実行元のURL
     */
    public void exec(final Context context, final String url) {
        toastShown = false;
        // サービス実行処理を開始する前に、処理中のプログレスバーを表示する
        progressDialog = ProgressDialog.show(context, null, context.getResources().getString(R.string.list_menu_executing), true, true);
        // ProgressDialog.show has already displayed the dialog. It is cancelable, so the back key
        // can close it while runExec keeps running.
        progressDialog.show();
        
        // スレッドを分ける
        Thread th = new Thread() {
            @Override
            public void run() {
                // runExec runs on this worker thread, not the UI thread.
                super.run();
    
                // サービス実行処理を開始。
                runExec(context, url);

                MyLog.d(CornCreamConst.LOGCAT, "end runExec");
                
                // サービス実行終了後、イベントハンドラへメッセージ
                sendMessageCompleted();
    
                // サービス実行完了を通知するためにトーストを表示(runExec がエラーを表示していない場合のみ)
                if (!toastShown) {
                    showToast(context, context.getResources().getString(R.string.option_cooperation_service_regist));
                }
            }
        };
        th.start();
    }

    /**
     * 連携サービス実行処理.
     * 
     * <pre>
     * 実際の処理実装。
     * 下位クラスで実装が必要。
     * </pre>
     * 
     * @param context
     *            context コンテキスト
     * @param url
     *            url 実行元のURL
     */
    protected abstract void runExec(final Context context, final String url);

    /**
     * トースト表示.
     * 
     * @param context
     *            コンテキスト
     * @param message
     *            メッセージ
     */
    protected void showToast(final Context context, final String message) {
        // The Toast is shown on the main thread, so this returns at once and the worker thread
        // goes on to dismiss the progress dialog.
        toastShown = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }
        });

        return;
    }

    /**
     * ハンドラにメッセージを送信.
     * 
     */
    protected void sendMessageCompleted() {
        Message msg = new Message();
        // handleMessage does not read arg1. Every message dismisses the dialog.
        msg.arg1 = MSG_COMPLETED;
        handler.sendMessage(msg);

        return;
    }
}
