/*
 * Fetches an announcement as JSON in the background and, when its flag is set and the app version
 * is in the target range, passes a locale-specific message to showMsg. The URL comes from string
 * resources, chosen by debuggable versus release and pro versus free. doInBackground reads it
 * through JSONReader, and onPostExecute parses it on the UI thread. showMsg does nothing here, so
 * a subclass must override it for anything to be shown.
 */
package jp.ne.calmebex.twipple;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.util.Locale;

import jp.ne.calmebex.twipple.common.MyLog;
import jp.ne.calmebex.twipple.common.TwippleUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class GetMsgUpperLimit extends AsyncTask<Void, Void, String> {

	private static final String TAG = "GetMsgUpperLimit";
    Context mContext;

    public GetMsgUpperLimit(Context context) {
        Log.d(TAG, "GetMsgUpperLimit");
        mContext = context;
    }

    @Override
    protected String doInBackground(Void... params) {
        Log.d(TAG, "doInBackground");
        // HTTP
        JSONReader reader = new JSONReader();
        String jsonstr = reader.read(mContext, getLimitMsgUrl());
        return jsonstr;
    }

    @Override
    protected void onPostExecute(String result) {
        Log.d(TAG, "onPostExecute");

        // A null result from the reader skips all parsing, and nothing is shown.
        if (result != null) {
            try {
                // Expects a top-level "announce" object with announce_flg, announce_msg_jp,
                // announce_msg_en, target_version and target_version_under. A missing key or
                // malformed text throws, is only printed, and no message is shown.
                JSONObject jsonO = new JSONObject(result).getJSONObject("announce");
                if (jsonO.getBoolean("announce_flg")) {
                    // 言語判別
                    String msg;
                    // Locale.JAPANESE is language "ja" with no country and Locale.JAPAN is
                    // "ja_JP". A default locale of "ja" with any other country matches neither and
                    // gets the English text.
                    if (Locale.getDefault().equals(Locale.JAPANESE)
                            || Locale.getDefault().equals(Locale.JAPAN)) {
                        // 日本語
                        msg = jsonO.getString("announce_msg_jp");
                    } else {
                        // それ以外
                        msg = jsonO.getString("announce_msg_en");
                    }
                    // バージョン判定
                    String target_version = jsonO.getString("target_version");
                    String target_version_under = jsonO.getString("target_version_under");

                    boolean isTarget = TwippleUtils.isTargetVersion(target_version, target_version_under, mContext);

                    if (isTarget) {
                        showMsg(msg);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        super.onPostExecute(result);
    }

    protected void showMsg(String msg) {
    }
    private String getLimitMsgUrl() {
        // Debuggable builds read the test URLs and other builds the release URLs; each then splits
        // on pro versus free.
        if (MyLog.isDebuggable(mContext)) {
            return TwippleUtils.isPro(mContext) ? mContext.getResources().getString(R.string.limitmsg_test_pro)
                    : mContext.getResources().getString(R.string.limitmsg_test_free);
        } else {
            return TwippleUtils.isPro(mContext) ? mContext.getResources().getString(R.string.limitmsg_release_pro)
                    : mContext.getResources().getString(R.string.limitmsg_release_free);
        }
    }
}
