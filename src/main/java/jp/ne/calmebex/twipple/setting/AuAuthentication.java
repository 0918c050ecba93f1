/*
 * Checks this app's license through the au Market client library before the splash screen may
 * continue. authentication() binds the client on a background task. When the bind succeeds, that
 * task's post-execute step decodes the embedded RSA public key and starts a second task that
 * requests license authorization, and the result arrives in the callback. The callback decrypts
 * the returned license with that key and compares it with the reported creation time plus the
 * seed. A match calls showFirstActivity on the activity, which must therefore be a SplashActivity;
 * each failure path shows a dialog that finishes the activity, and the client is unbound after the
 * result is handled.
 */
package jp.ne.calmebex.twipple.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.kddi.market.alml.lib.ALMLClient;
import com.kddi.market.alml.util.Base64;

import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.EncodedKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Map;

import javax.crypto.Cipher;

import jp.ne.calmebex.twipple.R;
import jp.ne.calmebex.twipple.SplashActivity;
import jp.ne.calmebex.twipple.common.MyLog;

public class AuAuthentication {

	/**
	 * Set by decodePublicKey just before the authorization task starts, and left null if decoding
	 * throws.
	 */
	private PublicKey publicKey;

	/**
	 * Passed to authorizeLicense and also expected as the suffix of the decrypted license, so both
	 * uses rely on this one value.
	 */
	private static final String SEED = "twipple";

	private static final String ALML_PUBLIC_KEY = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDkPqXQJISrWL94OlPZitOsnu1PDA8Vvp1n9fLLo3JnXQ9nXnxdqXgFIT6xkWQuI2vtJ0bEVKbx8WOHklGxrb1CYfDkryYZ1ToTOIL3X7VWOIasWOjb/qnQt6zbZH4kFILVuEHVKoA6frgM4xohX45MIB7/S9pDAf8mZjKZQQgl4QIDAQAB";

	private ALMLClient almlClient = new ALMLClient();

	private Activity activity;

	private ALMLClient.IALMLClientCallback callback = new ALMLClient.IALMLClientCallback() {
		public void onAuthorizeLicenseResult(int resultCode, String license, String createTime, Map<String, Object> resultInfo) {
			if (resultCode == 0) {
				byte[] base64decode = Base64.decode(license, 2);
				try {
					Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
					cipher.init(Cipher.DECRYPT_MODE, publicKey);
					byte[] decode = cipher.doFinal(base64decode);
					String decodeLicense = new String(decode);
					// The license is accepted only if the plaintext is exactly createTime followed
					// by SEED; for example a createTime of "X" must decrypt to "Xtwipple".
					if (decodeLicense.equals(createTime + SEED)) {
						((SplashActivity) activity).showFirstActivity();
					} else {
						displayErrorDialog(activity.getString(R.string.au_market_auth_error_message));
					}
				} catch (Exception e) {
					MyLog.e("Twipple", e.getLocalizedMessage());
					displayErrorDialog(activity.getString(R.string.au_market_auth_error_message));
				}
			} else {
				MyLog.e("Twipple", "auAuth result code not success.");
				displayErrorDialog(activity.getString(R.string.au_market_auth_error_message));
			}
			// Reached after success, mismatch, exception and bad result code alike, so the client
			// is released once per authorization result.
			almlClient.unbind();
		}
	};

    class AuthenticationTask extends AsyncTask<Void, Void, Void> {
     	@Override
        protected Void doInBackground(Void... params) {
 			almlClient.authorizeLicense(activity.getPackageName(), callback, 86400L, SEED);
            return null;
        }
	}

    class BindTask extends AsyncTask<Void, Void, Integer> {
     	@Override
        protected Integer doInBackground(Void... params) {
    		int result = almlClient.bind(activity.getApplicationContext());
            return result;
        }
     	@Override
     	protected void onPostExecute(Integer result) {
     		// A bind result of 0 continues; -1 and -2 only get their own log text, and every
     		// non-zero result shows the same bind error dialog.
     		switch (result) {
    		case 0:
    			// The key is decoded here, before the authorization task is started, so publicKey
    			// is already assigned when the callback runs.
    			decodePublicKey();
    			Log.d("AuAuthentication", "AuthenticationTask execute");
    			// From Honeycomb on, plain execute runs AsyncTasks one after another, so the
    			// thread-pool executor lets this task start without queuing behind other tasks.
    			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
    				new AuthenticationTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    			} else {
    				new AuthenticationTask().execute();
    			}
    			break;
    		case -1:
    			MyLog.e("Twipple", "bind error:au market app nothing.");
    			displayErrorDialog(activity.getString(R.string.au_market_bind_error_message));
    			break;
    		case -2:
    			MyLog.e("Twipple", "bind error:permission error.");
    			displayErrorDialog(activity.getString(R.string.au_market_bind_error_message));
    			break;
    		default:
    			MyLog.e("Twipple", "bind error:Unanticipated error.");
    			displayErrorDialog(activity.getString(R.string.au_market_bind_error_message));
    			break;
    		}
     	}
	}

	public AuAuthentication(Activity activity) {
		this.activity = activity;
	}

	public void authentication() {
		Log.d("AuAuthentication", "BindTask execute");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			new BindTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			new BindTask().execute();
		}
	}

	/**
	 * Returns true with no check of the device or store.
	 */
	public boolean isAu() {
		return true;
	}

	private void decodePublicKey() {
		byte[] decodePublicKey = Base64.decode(ALML_PUBLIC_KEY, 2);
		try {
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			EncodedKeySpec keySpec = new X509EncodedKeySpec(decodePublicKey);
			publicKey = keyFactory.generatePublic(keySpec);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (InvalidKeySpecException e) {
			e.printStackTrace();
		}
	}

	public void displayErrorDialog(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(message);
		builder.setCancelable(false);
		// The dialog can't be cancelled, so OK is the only way out and it finishes the activity; a
		// failed check never reaches the first screen.
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,
					int which) {
				activity.finish();
			}
		});
		builder.create().show();
	}
}
