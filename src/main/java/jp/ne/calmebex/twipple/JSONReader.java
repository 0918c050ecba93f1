/*
 * Downloads a URL's body into memory, with a 30-second connect and read timeout, and decodes it as
 * UTF-8. It returns null for a null URL, a status other than 200, an I/O error or a cancel. The
 * volatile flag lets another thread stop a read in progress; it is checked before connecting and
 * after each chunk. Once a connection is opened, the finally block disconnects it on every return
 * path.
 */
package jp.ne.calmebex.twipple;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import android.content.Context;

import jp.ne.calmebex.twipple.common.MyLog;

/**
 * URL から JSON 文字列を取得する(HTTP GET)。
 */
public class JSONReader {

	private static final String TAG = "JSONReader";
	private static final int TIMEOUT_MSEC = 30000;

	/**
	 * true の間、読み込みは中断されて null を返す。
	 */
	private volatile boolean interuptThread = false;

	public JSONReader() {
	}

	/**
	 * @param context 呼び出し元のコンテキスト
	 * @param url 取得する URL
	 * @return レスポンスの本文(UTF-8)。失敗または中断時は null
	 */
	public String read(Context context, String url) {
		HttpURLConnection conn = null;
		try {
			if (url == null || interuptThread) {
				return null;
			}
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT_MSEC);
			conn.setReadTimeout(TIMEOUT_MSEC);
			int status = conn.getResponseCode();
			// Any status other than 200 counts as failure, including other 2xx codes.
			if (status != HttpURLConnection.HTTP_OK) {
				MyLog.e(TAG, "HTTP " + status + ": " + url);
				return null;
			}
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			try {
				while ((n = is.read(buf)) != -1) {
					// Checked only after each read of up to 4096 bytes returns, so a cancel takes
					// effect at the next chunk, not during a blocked read.
					if (interuptThread) {
						MyLog.d(TAG, "interrupted: " + url);
						return null;
					}
					out.write(buf, 0, n);
				}
			} finally {
				is.close();
			}
			return out.toString("UTF-8");
		} catch (IOException e) {
			MyLog.e(TAG, e.getMessage());
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * @param interupt true で進行中の読み込みを中断し、以後の読み込みは null を返す
	 */
	public void setInteruptThread(boolean interupt) {
		this.interuptThread = interupt;
	}
}
