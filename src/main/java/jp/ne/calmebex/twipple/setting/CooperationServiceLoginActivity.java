/*
 * Base screen for logging in to a linked service. A click on the save button reads the user ID and
 * password fields and passes them to the subclass's login. Subclasses report back through
 * sendMessageLoginResult or sendMessageError, which post to a Handler, so the result is handled on
 * the thread that created the activity; the handler dismisses progressDialog and shows a toast
 * where needed.
 */
package jp.ne.calmebex.twipple.setting;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import jp.ne.calmebex.twipple.R;
import jp.ne.calmebex.twipple.common.MyLog;
import jp.ne.calmebex.twipple.common.TrackingUtil;

public abstract class CooperationServiceLoginActivity extends Activity implements View.OnClickListener{
	
	
	private static final int MSG_LOGIN_RESULT = 1;
	private static final int MSG_ERROR = 2;
	
	
	protected ProgressDialog progressDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate and setContentView so that the inflated layout
		// uses it.
		this.setTheme(R.style.BlackTheme);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setup_cooperation_service_account);
		Button b = (Button) findViewById(R.id.setup_cooperation_save_button);
		b.setOnClickListener(this);
		
	}
	

	
	@Override
	protected void onStart() {
		TrackingUtil.trackViewEvent(this);
		super.onStart();
	}
	
	
	/**
	 * arg1 carries the message kind and obj its payload: a Boolean for a login result or a String
	 * for an error.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			MyLog.d("Twipple","handleMessage:"+msg.arg1);
			// Dismissed for every message, so a subclass must assign and show progressDialog
			// before sending either kind of message.
			progressDialog.dismiss();
			switch (msg.arg1) {
			case MSG_LOGIN_RESULT:
				Boolean b =  (Boolean) msg.obj;
				// A failed login is only logged here; any error the user sees comes from
				// sendMessageError.
				if (!b) {
					MyLog.d("Twipple","login fail!");
				} else {
					Toast.makeText(CooperationServiceLoginActivity.this,
							CooperationServiceLoginActivity.this.getResources().getString(R.string.option_account_auth_success),
							Toast.LENGTH_LONG).show();
					MyLog.d("Twipple","login success!");
				}
				break;
				
			case MSG_ERROR:
				Toast.makeText(CooperationServiceLoginActivity.this,
						(String) msg.obj,
						Toast.LENGTH_LONG).show();
				break;
				

			default:
				break;
			}
		}
	};

	
	
	public void onClick(View v) {
		
		String userid = (
				(TextView) findViewById(R.id.cooperation_userid_text))
				.getText().toString();
		String password = ((TextView) findViewById(R.id.cooperation_password_text))
				.getText().toString();
		
		login(userid,password);
	}

	
	protected abstract void clearPreference();
	
	protected abstract void login(String userId , String password);
	
	protected abstract void saveToPreference(String key,String value);
	
	protected void sendMessageLoginResult(boolean result) {
		MyLog.d("Twipple","sendMessageLoginResult result:"+result);

		Message msg = new Message();
		msg.arg1 = MSG_LOGIN_RESULT;
		msg.obj = result;
		handler.sendMessage(msg);
		
	}
	
	protected void sendMessageError(String msgStr) {
		
		Message msg = new Message();
		msg.arg1 = MSG_ERROR;
		msg.obj = msgStr;

		handler.sendMessage(msg);
				
	}

}
