/*
 * Logs the user in to Read It Later by calling its v2 auth endpoint on a background thread. Any
 * previously stored account is cleared before each attempt, so a failed attempt leaves no account
 * saved. On HTTP 200 the id and password are written to the default SharedPreferences and the
 * result is reported through sendMessageLoginResult. Otherwise the failure goes out through
 * sendMessageError. onStart prefills the user field from the stored setting.
 */
package jp.ne.calmebex.twipple.setting;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.EditText;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import jp.ne.calmebex.twipple.R;
import jp.ne.calmebex.twipple.common.MyLog;

/**
 * Read it Later のログイン画面
 */
public class ReadItLaterLoginActivity extends CooperationServiceLoginActivity {
	
	/**
	 * 認証URL
	 */
	private final static String AUTH_URL_FORMAT = "https://readitlaterlist.com/v2/auth?apikey=%s&username=%s&password=%s";
	
	/**
	 * HTTPのステータスコード：OK
	 */
	private final static int HTTP_OK = 200;
		
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    @Override
    protected void login(final String id, final String password) {
    	// The trailing true, true make the dialog indeterminate and cancelable, so the user can
    	// dismiss it while the request runs.
    	progressDialog = ProgressDialog.show(ReadItLaterLoginActivity.this, null, getResources().getString(R.string.option_account_loading) , true, true);
		progressDialog.show();		
		
		// Clearing before the request means a rejected or failed login leaves neither key stored.
		clearPreference();
		// Resources are captured here so the worker thread can read the API key and error format
		// strings.
		final Resources res = getResources();
		new Thread() {
			public void run() {
				boolean result = true;

				//URIの組み立て
				String url = String.format(AUTH_URL_FORMAT, res.getString(R.string.read_it_later_api_key), URLEncoder.encode(id), URLEncoder.encode(password));

				//認証の実行
				HttpURLConnection urlcon = null;
				// The URL carries the API key plus the URL-encoded id and password as query
				// parameters.
				try {
					urlcon = (HttpURLConnection) new URL(url).openConnection();
					//オブジェクトの設定
					urlcon.setDoInput(true);
					//接続の開始
					urlcon.connect();
					//レスポンスコードのチェック
					int response = urlcon.getResponseCode();
					// Any status other than 200 counts as a rejected login, and the status number
					// is formatted into the error message.
					if (HTTP_OK != response) {
						//サーバーがOK以外を返したので認証を中止する
						sendMessageError(String.format(res.getString(R.string.option_cooperation_service_regist_error_format), response));
						result = false;
					}
					
				}catch (IOException e) {
					e.printStackTrace();
					// Network errors use the same error format, filled with the exception message
					// instead of a status code.
					sendMessageError(String.format(res.getString(R.string.option_cooperation_service_regist_error_format), e.getMessage()));
					result = false;
				} finally {
					// The connection is released on every path, including after an IOException.
					if (urlcon != null) {
						urlcon.disconnect();
					}
				}
				
				// Only success calls sendMessageLoginResult, so the failure paths report through
				// the error message alone.
				if (result) {
					//SharedPreferencesに アカウント情報を保存
					saveToPreference(id, password);
					sendMessageLoginResult(result);
				}
			}
		}.start();	
	}
		
	@Override
	protected void onStart() {
		super.onStart();
		
		//ユーザー名の取得
		SettingReader settingReader = SettingReader.getInstance(this);
		// Prefills the field with the saved user, which is empty after clearPreference ran for a
		// failed login.
		String userId = settingReader.getReadItLaterUser();
		EditText userIdEditText = (EditText)findViewById(R.id.cooperation_userid_text);
		userIdEditText.setText(userId);		
	}	
	
	/**
	 * SharedPreferencesに 連携サービスのアカウント情報を保存
	 */
	@Override
	protected void saveToPreference(String id, String password) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor edit = sp.edit();

		// These two keys must match the ones removed in clearPreference.
		edit.putString("option_cooperation_service_read_it_later_user_key", id);
		edit.putString("option_cooperation_service_read_it_later_password_key", password);
		// commit writes synchronously, which is why saving runs from the login worker thread.
		edit.commit();

		// Only the user id is logged, never the password.
		MyLog.d("Twipple", "save option_cooperation_service_read_it_later_user_key:" + id);
	}	

	/**
	 * SharedPreferencesの 連携サービスのアカウント情報を削除
	 */
	@Override
	protected void clearPreference() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor edit = sp.edit();

		edit.remove("option_cooperation_service_read_it_later_user_key");
		edit.remove("option_cooperation_service_read_it_later_password_key");
		edit.commit();
	}
}
