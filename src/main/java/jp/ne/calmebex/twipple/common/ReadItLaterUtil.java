/*
 * Sends a URL to a read-later service's v2 add endpoint, as the runExec override of
 * CooperationServiceUtil. The API key comes from a string resource, while the user name and
 * password come from SettingReader. Every value except the key is URL-encoded into the query
 * string. Status 200 is success. Any other status or an IOException shows an error toast with the
 * status or exception message, and empty credentials show a no-account toast without any request.
 */
package jp.ne.calmebex.twipple.common;

import android.content.Context;
import android.content.res.Resources;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import jp.ne.calmebex.twipple.R;
import jp.ne.calmebex.twipple.setting.SettingReader;

public class ReadItLaterUtil extends CooperationServiceUtil{

	private static final long serialVersionUID = -2702393204962156809L;

    private static final String ADD_URL_FORMAT = "https://readitlaterlist.com/v2/add?apikey=%s&username=%s&password=%s&url=%s";
    /**
     * This is the only status treated as success; for example, 401 reaches the default branch and
     * the toast shows "401".
     */
    private static final int HTTP_OK = 200;

	@Override
	protected void runExec(Context c, String url) {
		
		MyLog.d("Twipple", "ReadItLaterUtil url:"+url);

        SettingReader sr = SettingReader.getInstance(c);
        String mId = URLEncoder.encode(sr.getReadItLaterUser());
        String mPassword = URLEncoder.encode(sr.getReadItLaterPassword());
    
        // An empty user name or password skips the request entirely.
        if(mId.length() != 0 && mPassword.length() != 0){
            Resources res = c.getResources();
            // The API key resource is inserted without encoding, so it must contain only URL-safe
            // characters.
            String reqUrl = String.format(ADD_URL_FORMAT, res.getString(R.string.read_it_later_api_key), mId, mPassword, URLEncoder.encode(url));
            HttpURLConnection urlcon = null;
            try {
                urlcon = (HttpURLConnection)new URL(reqUrl).openConnection();
                urlcon.setDoInput(true);
                urlcon.connect();
                int mResCode = urlcon.getResponseCode();
                switch (mResCode) {
                case HTTP_OK:
                    break;
                default :
                    showToast(c, String.format(res.getString(R.string.option_cooperation_service_regist_error_format), String.valueOf(mResCode)));
                    MyLog.e("Twipple", "http error response:"+mResCode);
                }
            } catch (IOException e) {
                showToast(c, String.format(res.getString(R.string.option_cooperation_service_regist_error_format), e.getMessage()));
                e.printStackTrace();
            } finally {
                // Disconnect runs in finally, so the connection is released whether the call
                // succeeded, returned an error status or threw.
                if (urlcon != null) {
                    urlcon.disconnect();
                }
            }
        } else {
        	Resources res = c.getResources();
            showToast(c, res.getString(R.string.option_cooperation_service_no_account));
        }
	}
}
