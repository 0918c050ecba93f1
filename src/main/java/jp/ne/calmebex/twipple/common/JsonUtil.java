/*
 * Fetches a URL over HTTP with 30-second connect and read timeouts, reads the whole body as UTF-8
 * and maps it with Gson onto the given class. A non-200 status, an I/O error or a JSON parse error
 * is logged and returned as null. Timeouts are rethrown so callers can tell them apart, and the
 * finally block disconnects a connection that was opened.
 */
package jp.ne.calmebex.twipple.common;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

/**
 * URL から JSON を取得し、public フィールドを持つモデルクラスに変換する。
 */
public class JsonUtil {

	private static final String TAG = "JsonUtil";
	private static final int TIMEOUT_MSEC = 30000;

	private JsonUtil() {
	}

	/**
	 * @return 変換したモデル。取得や変換に失敗したら null
	 * @throws SocketTimeoutException 接続または読み込みがタイムアウトした場合
	 */
	public static <T> T getJsonModelFromUrl(String url, Class<T> cls) throws SocketTimeoutException {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT_MSEC);
			conn.setReadTimeout(TIMEOUT_MSEC);
			// Any status but 200 returns null, even another 2xx code such as 204.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				MyLog.e(TAG, "HTTP " + conn.getResponseCode() + ": " + url);
				return null;
			}
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = is.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			is.close();
			// Gson returns null for an empty body, so an empty 200 response also yields null.
			return new Gson().fromJson(out.toString("UTF-8"), cls);
		} catch (SocketTimeoutException e) {
			throw e;
		} catch (IOException e) {
			MyLog.e(TAG, e.getMessage());
			return null;
		} catch (JsonParseException e) {
			MyLog.e(TAG, e.getMessage());
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
