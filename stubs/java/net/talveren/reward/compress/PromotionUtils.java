// Stand-in for a missing class of the in-tree talveren reward SDK (no registry serves the SDK):
// the values of a reward-offer request and its signed query. The reward server is not rebuilt:
// its base URL is a placeholder host, so the offer page finds no server (no offers).
package net.talveren.reward.compress;

import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.security.MessageDigest;
import java.util.Locale;
import java.util.Map;
import java.util.SortedMap;

/**
 * 報酬広告リクエストの補助。
 */
public class PromotionUtils {
	private static final String BASE_URL = "https://reward.example/promotion/";

	/** 端末ID。取得できない場合は null。 */
	public static String getDeviceId(TelephonyManager telephonyManager) {
		try {
			return telephonyManager == null ? null : telephonyManager.getDeviceId();
		} catch (SecurityException e) {
			return null;
		} catch (UnsupportedOperationException e) {
			return null;
		}
	}

	/** ユーザーIDをハッシュ化する（SHA-1、16進）。null は空文字として扱う。 */
	public static String encodeUserId(String userId) {
		return sha1(userId == null ? "" : userId);
	}

	public static String getLanguage() {
		return Locale.getDefault().getLanguage();
	}

	public static String getCountry() {
		return Locale.getDefault().getCountry();
	}

	/** 特権アカウントではない。 */
	public static boolean isPrivileged() {
		return false;
	}

	/** キー順のクエリに、SITE_KEY で署名した digest を付ける。 */
	public static String buildQuery(SortedMap<String, String> params, String siteKey) {
		StringBuilder query = new StringBuilder();
		for (Map.Entry<String, String> e : params.entrySet()) {
			if (query.length() > 0) {
				query.append('&');
			}
			query.append(Uri.encode(e.getKey())).append('=').append(Uri.encode(e.getValue() == null ? "" : e.getValue()));
		}
		String digest = sha1(query.toString() + (siteKey == null ? "" : siteKey));
		return query.append(query.length() > 0 ? "&" : "").append("digest=").append(digest).toString();
	}

	public static String getBaseUrl() {
		return BASE_URL;
	}

	public static void logMessage(String tag, String msg) {
		Log.w(tag, msg);
	}

	public static void logException(String tag, String where, Exception e) {
		Log.w(tag, where + ": " + e, e);
	}

	/** No request here depends on the mode, so it is not kept. */
	public static void setDevelopMode(boolean mode) {
	}

	/** No request here depends on the mode, so it is not kept. */
	public static void setTestMode(boolean mode) {
	}

	public static boolean getMetaDataFlag(ApplicationInfo info, String key) {
		Object value = info.metaData == null ? null : info.metaData.get(key);
		return value instanceof Boolean ? (Boolean) value : "true".equalsIgnoreCase(String.valueOf(value));
	}

	/** meta-data の値を文字列で返す（数値も文字列にする）。ない場合は null。 */
	public static String getMetaDataString(ApplicationInfo info, String key) {
		Object value = info.metaData == null ? null : info.metaData.get(key);
		return value == null ? null : String.valueOf(value);
	}

	private static String sha1(String s) {
		try {
			byte[] d = MessageDigest.getInstance("SHA-1").digest(s.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : d) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (Exception e) {
			return "";
		}
	}
}
