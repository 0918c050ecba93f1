/*
 * Opens a Facebook session as soon as the screen is created, allowing the login UI, and forwards
 * the login screen's activity result to the active session so it can finish.
 */
package jp.ne.calmebex.twipple.setting;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.Session;

import jp.ne.calmebex.twipple.common.TrackingUtil;

/**
 * Facebookにログインする画面
 * セッションを開き、結果はFacebookSessionStatusCallbackがアクセストークンの保持と画面の終了を行います。
 */
public class FacebookLoginActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// true lets the SDK show the login UI when no cached session can be opened.
		Session.openActiveSession(this, true, new FacebookSessionStatusCallback(this));
	}

	@Override
	protected void onStart() {
		TrackingUtil.trackViewEvent(this);
		super.onStart();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Without this forwarding, the session would never receive the login screen's result.
		Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
	}
}
