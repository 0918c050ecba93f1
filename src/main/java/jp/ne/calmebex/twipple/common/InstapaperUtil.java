/*
 * Sends a URL to a read-later service's add endpoint using account credentials from SettingReader,
 * as the runExec override of CooperationServiceUtil. The user name, password and target URL are
 * URL-encoded into the query string and a connection is opened. Only status 201 counts as success.
 * Any other status or an IOException shows an error toast carrying the status or exception
 * message, and missing credentials show a no-account toast instead.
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

public class InstapaperUtil extends CooperationServiceUtil{

	private static final long serialVersionUID = 6169156089300821329L;
	private static final String ADD_URL_FORMAT = "https://www.instapaper.com/api/add?username=%s&password=%s&url=%s";
	/**
	 * Status the add endpoint returns when the URL was stored; even 200 is not accepted here and
	 * is reported as an error.
	 */
	private static final int HTTP_OK_ADD = 201;

	@Override
	protected void runExec(Context c, String url) {
		MyLog.d("Twipple", "InstapaperUtil url:"+url);
        SettingReader sr = SettingReader.getInstance(c);
        String mUser = URLEncoder.encode(sr.getInstapaperUser());
        String mPassword = URLEncoder.encode(sr.getInstapaperPassword());
        Resources res = c.getResources();
        // Both encoded values must be non-empty; otherwise no request is made.
        if(mUser.length() != 0 && mPassword.length() != 0){
            // The target URL is encoded on its own, so "a b&c" becomes "a+b%26c" and cannot split
            // the query.
            String reqUrl = String.format(ADD_URL_FORMAT, mUser,mPassword,URLEncoder.encode(url));

            HttpURLConnection urlcon = null;
            try {
                urlcon = (HttpURLConnection)new URL(reqUrl).openConnection();
                urlcon.setDoInput(true);
                urlcon.connect();
                int mResCode = urlcon.getResponseCode();
                switch (mResCode) {
                case HTTP_OK_ADD:
                    break;
                default :
                    showToast(c, String.format(res.getString(R.string.option_cooperation_service_regist_error_format), String.valueOf(mResCode)));
                    MyLog.e("Twipple", "http error response:"+mResCode);
                }
            } catch (IOException e) {
            	showToast(c, String.format(res.getString(R.string.option_cooperation_service_regist_error_format), e.getMessage()));
                e.printStackTrace();
            } finally {
                // Disconnect runs after success, an error status or an IOException alike, because
                // openConnection may have succeeded before the failure.
                if (urlcon != null) {
                    urlcon.disconnect();
                }
            }
        } else {
            
            showToast(c, res.getString(R.string.option_cooperation_service_no_account));
        }
		
	}
}
