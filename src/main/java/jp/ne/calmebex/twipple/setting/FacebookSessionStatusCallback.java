/*
 * Reacts to Facebook SDK session state changes by keeping the stored access token in step with the
 * session. On OPENED it replaces the token in the default shared preferences. On
 * CLOSED_LOGIN_FAILED or CLOSED it removes the token, and a failed login also posts a toast
 * message through the handler. In all three cases it finishes the activity only when that activity
 * is a FacebookLoginActivity, and it ignores every other state.
 */
package jp.ne.calmebex.twipple.setting;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.facebook.Session;
import com.facebook.SessionState;

import jp.ne.calmebex.twipple.R;
import jp.ne.calmebex.twipple.common.MyLog;

/**
 * Facebookのセッションステータス変更でコールバックするための実装
 *
 */
public class FacebookSessionStatusCallback implements Session.StatusCallback {

	private Activity activity;

	/**
	 * コンストラクタ
	 * @param activity
	 */
	public FacebookSessionStatusCallback(Activity activity) {
		this.activity = activity;
	}

	/**
	 * エラーメッセージを文字列リソースIDでやり取りするハンドラ。
	 */
	private Handler handler = new Handler() {
		// The handler is built without a Looper, so it uses the thread that creates this callback,
		// and each toast appears on that thread whatever thread call runs on.
		@Override
		public void handleMessage(Message msg) {
			Toast.makeText(activity, (Integer)msg.obj, Toast.LENGTH_LONG).show();
		}
	};

	/**
	 * Facebookのステータス変更で呼び出されるメソッド
	 * OPENEDであれば、アクセストークンを保持しておきのFacebookLoginActivityを終了します。
	 * CLOSED_LOGIN_FAILED、CLOSEDの場合には、Facebookとの接続がうまくいっていない状態の可能性が高い場合があるので、
	 * アクセストークンの保持を解除して、FacebookLoginActivityを終了します。
	 */
	@Override
	public void call(Session session, SessionState state, Exception exception) {
		MyLog.d("Twipple","FacebookSessionStatusCallback.call start state:"+ state);

		switch (state) {
		case OPENED:
			// The old key is removed first, and saveToPreference then writes the token of the
			// session that has just opened.
			clearPreference();

			String accessToken = session.getAccessToken();
			saveToPreference(accessToken);

			// Only the login activity is closed; any other host activity stays open after the
			// token is updated.
			if (activity instanceof FacebookLoginActivity) {
				activity.finish();
			}
			break;
		case CLOSED_LOGIN_FAILED:
			clearPreference();

			// Facebookへのログインエラーを表示させる
			Message message = new Message();
			// The message carries a string resource ID boxed as an Integer, which handleMessage
			// casts back before building the toast.
			message.obj = R.string.option_cooperation_service_facebook_error;
			handler.sendMessage(message);

			if (activity instanceof FacebookLoginActivity) {
				activity.finish();
			}
			break;
		case CLOSED:
			clearPreference();
			if (activity instanceof FacebookLoginActivity) {
				activity.finish();
			}
			break;
		default:
			break;
		}

	}

	/**
	 * アクセストークンを削除します。
	 */
	private void clearPreference() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
		SharedPreferences.Editor edit = sp.edit();
		edit.remove("option_cooperation_service_facebook_access_token_key");
		// commit writes synchronously, so the key is gone before the activity is finished.
		edit.commit();
	}

	/**
	 * アクセストークンを保持します。
	 */
	private void saveToPreference(String token) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
		SharedPreferences.Editor edit = sp.edit();
		edit.putString("option_cooperation_service_facebook_access_token_key", token);
		edit.commit();
	}
}
