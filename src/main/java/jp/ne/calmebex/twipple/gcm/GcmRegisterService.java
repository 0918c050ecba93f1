/*
 * Runs on the IntentService worker thread, registers with Google Cloud Messaging under the fixed
 * sender id and stores a non-empty registration id in shared preferences.
 */
package jp.ne.calmebex.twipple.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

import jp.ne.calmebex.twipple.common.CornCreamConst;
import jp.ne.calmebex.twipple.common.MyLog;
import jp.ne.calmebex.twipple.common.TwippleSharepres;

/**
 * GCMの登録IDを取得して保存するサービス。
 * SplashActivityから起動され、取得できたIDはTwippleSharepresに保存する。
 * 取得できなかった場合はログに残すだけで、保存済みのIDはそのまま。
 */
public class GcmRegisterService extends IntentService {

	public GcmRegisterService() {
		super("GcmRegisterService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String regId = null;
		try {
			// register blocks on the network, which is allowed here because onHandleIntent runs
			// off the main thread.
			regId = GoogleCloudMessaging.getInstance(this).register(CornCreamConst.SENDER_ID);
		} catch (IOException e) {
			MyLog.e("Twipple", "GCM register failed:" + e.getMessage());
		}

		// Covers both an IOException above, which leaves regId null, and an empty id returned by
		// the service.
		if (TextUtils.isEmpty(regId)) {
			MyLog.i("Twipple", "GCM registration id not received.");
			return;
		}
		TwippleSharepres.getInstance(this).saveRegisId(regId);
		MyLog.d("Twipple", "GCM registration id saved.");
	}
}
