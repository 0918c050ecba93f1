/*
 * Signs in to Instapaper for the cooperation-service settings, reusing the login form and
 * messaging inherited from CooperationServiceLoginActivity. login shows a progress dialog, removes
 * any stored credentials, then posts the user name and password on a new thread. Only an HTTP 200
 * answer stores the credentials and reports success. onStart refills the user-id field from
 * SettingReader each time the screen becomes visible.
 */
package jp.ne.calmebex.twipple.setting;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.EditText;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import jp.ne.calmebex.twipple.R;
import jp.ne.calmebex.twipple.common.MyLog;

public class InstapaperLoginActivity extends CooperationServiceLoginActivity {
	private static final String AUTH_URL = "https://www.instapaper.com/api/authenticate";
	/**
	 * Both values are URL-encoded before formatting, so a name like "a b&c" is sent as "a+b%26c".
	 */
	private static final String AUTH_PARAMS_FORMAT = "username=%s&password=%s";
	private static final int HTTP_OK_AUTH = 200;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	@Override
	protected void login(final String id, final String password) {
		progressDialog =
			ProgressDialog.show(
					this,
					null,
					getResources().getString(R.string.option_account_loading),
					true, true);

		progressDialog.show();
		
		// Clearing first means a failed attempt leaves no credentials stored.
		clearPreference();
		
		final Resources res = getResources();
		
		new Thread(){
			@Override
			public void run() {
				boolean result = true;
				
				String params = String.format(
						AUTH_PARAMS_FORMAT,
						URLEncoder.encode(id),
						URLEncoder.encode(password));
						
				try {
					// The connection and its output stream are closed in finally blocks, so they
					// are released on both the error path and the success path.
					HttpURLConnection urlcon = (HttpURLConnection) new URL(AUTH_URL).openConnection();
					try {
					urlcon.setDoInput(true);
					urlcon.setDoOutput(true);
					urlcon.setRequestMethod("POST");
					urlcon.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					urlcon.connect();
					OutputStream os = urlcon.getOutputStream();
					try {
						os.write(params.getBytes("UTF-8"));
						os.flush();
					} finally {
						os.close();
					}
					int response = urlcon.getResponseCode();
					// Any status other than 200, including other 2xx codes, counts as a failure
					// and is reported as a number through the error format string.
					if (HTTP_OK_AUTH != response) {
						result = false;
						sendMessageError(
								String.format(
										res.getString(R.string.option_cooperation_service_regist_error_format),
										response));
					}
					} finally {
						urlcon.disconnect();
					}
				} catch (IOException e) {
					e.printStackTrace();
					// Network failures are reported with the exception message in place of a
					// status code.
					sendMessageError(
							String.format(
									res.getString(R.string.option_cooperation_service_regist_error_format),
									e.getMessage()));
					result = false;
				}

				// On failure only sendMessageError has been called. Success saves the credentials
				// first and then calls sendMessageLoginResult with true.
				if (result) {
					saveToPreference(id, password);
					
					sendMessageLoginResult(result);
				}
			}
		}.start();
	}
	@Override
	protected void onStart() {
		super.onStart();

		SettingReader sr = SettingReader.getInstance(this);
		String userId = sr.getInstapaperUser();
		
		EditText et;
		
		et = (EditText) findViewById(R.id.cooperation_userid_text);
		et.setText(userId);
	}
	@Override
	protected void saveToPreference(final String id, final String password) {
		// Writes both keys through one editor and commits them synchronously; the log line that
		// follows includes only the user id.
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor edit = sp.edit();
		edit.putString(
				"option_cooperation_service_instapaper_user_key",
				id);
		edit.putString(
				"option_cooperation_service_instapaper_key_password_key",
				password);
		edit.commit();
		
		MyLog.d("Twipple", 
				"save "+
				"option_cooperation_service_instapaper_user_key" +
				":" +id);
		
	}

	@Override
	protected void clearPreference() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor edit = sp.edit();
		edit.remove(
				"option_cooperation_service_instapaper_user_key"	);
		edit.remove(
				"option_cooperation_service_instapaper_key_password_key");
		edit.commit();

	}
}
