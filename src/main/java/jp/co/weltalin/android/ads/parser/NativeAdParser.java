/*
 * Converts the ads JSON in an AdResponse into a list of YJNativeAdData, one per array element, in
 * array order. Each element's flat fields, optional image variants and optional imark block are
 * copied across, and each item is stamped with the response's ad unit ID and ad type. An empty
 * string or any JSON error gives null instead of throwing.
 */
package jp.co.weltalin.android.ads.parser;

import android.text.TextUtils;

import java.util.ArrayList;

import jp.co.weltalin.android.ads.data.YJNativeAdData;
import jp.co.weltalin.android.ads.sharedlib.request.AdResponse;
import jp.co.weltalin.android.ads.sharedlib.util.JsonParseUtil;
import jp.co.weltalin.android.ads.sharedlib.util.YJAdLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * NativeAdParser
 * アドエンジンのレスポンスjsonをYJNativeAdDataオブジェクトに変換するクラス
 */
public class NativeAdParser {

	/**
	 * 広告アイテムを解析してリストにして返す。<br>
	 * JSONが空または解析に失敗したらnullを返す。
	 *
	 * @param response 広告レスポンス
	 * @return ネイティブ広告のリスト
	 */
	public static ArrayList<YJNativeAdData> parseNativeAds(AdResponse response) {
		// The list is created before the empty check, but that path returns null, not this list.
		ArrayList<YJNativeAdData> nativeAdList = new ArrayList<YJNativeAdData>();
		String json = response.getAds();

		if (TextUtils.isEmpty(json)) {
			YJAdLogger.warning("AD JSON is null");
			return null;
		}

		JSONArray ydata = null;
		// A JSONException from any element discards the items already parsed and returns null, so
		// there are no partial results.
		try {
			ydata = new JSONArray(json);

			for (int i = 0; i < ydata.length(); i++) {
				YJNativeAdData nativeAd = parseNativeAd(ydata.getJSONObject(i));
				// Every item receives the same ad unit ID and ad type from the response, since the
				// element JSON does not supply them.
				nativeAd.setAdUnitId(response.getAdunitId());
				nativeAd.setAdType(response.getAdType());
				nativeAdList.add(nativeAd);
			}
		} catch (JSONException e) {
			YJAdLogger.warning("Failed to parse JSON");
			YJAdLogger.warning(e.toString());
			return null;
		}

		return nativeAdList;
	}

	private static YJNativeAdData parseNativeAd(JSONObject obj)
			throws JSONException {
		YJAdLogger.debug("[ PARSE NATIVE AD DATA ]");

		YJNativeAdData adData = new YJNativeAdData();

		adData.setTitle(JsonParseUtil.getStringOrDefault(obj, "title"));
		YJAdLogger.debug("Title : " + adData.getTitle());
		adData.setDescription(JsonParseUtil.getStringOrDefault(obj, "description"));
		YJAdLogger.debug("Description : " + adData.getDescription());
		adData.setDisplayUrl(JsonParseUtil.getStringOrDefault(obj, "display_url"));
		YJAdLogger.debug("Display url : " + adData.getDisplayUrl());

		// Standard and low images are optional and independent; a missing "image", "standard" or
		// "low" object leaves those URL and size fields unset.
		JSONObject imageObj = JsonParseUtil.getJSONObjectOrNull(obj, "image");
		if (imageObj != null) {
			JSONObject standardObj = JsonParseUtil.getJSONObjectOrNull(imageObj,
					"standard");
			if (standardObj != null) {
				adData.setStandardImageUrl(JsonParseUtil.getStringOrDefault(
						standardObj, "url"));
				YJAdLogger.debug("Standard img url : "
						+ adData.getStandardImageUrl());
				adData.setStandardImageWidth(JsonParseUtil.getIntOrDefault(
						standardObj, "width"));
				YJAdLogger.debug("Standard img width : "
						+ adData.getStandardImageWidth());
				adData.setStandardImageHeight(JsonParseUtil.getIntOrDefault(
						standardObj, "height"));
				YJAdLogger.debug("Standard img height : "
						+ adData.getStandardImageHeight());
			}

			JSONObject lowObj = JsonParseUtil.getJSONObjectOrNull(imageObj, "low");
			if (lowObj != null) {
				adData.setLowImageUrl(JsonParseUtil.getStringOrDefault(lowObj,
						"url"));
				YJAdLogger.debug("Low img url : " + adData.getLowImageUrl());
				adData.setLowImageWidth(JsonParseUtil.getIntOrDefault(lowObj,
						"width"));
				YJAdLogger.debug("Low img width : " + adData.getLowImageWidth());
				adData.setLowImageHeight(JsonParseUtil.getIntOrDefault(lowObj,
						"height"));
				YJAdLogger.debug("Low img height : "
						+ adData.getLowImageHeight());
			}
		}

		// The text and opt-out URL are set only when an "imark" object is present.
		JSONObject imarkObj = JsonParseUtil.getJSONObjectOrNull(obj, "imark");
		if (imarkObj != null) {
			adData.setImarkText(JsonParseUtil.getStringOrDefault(imarkObj, "text"));
			YJAdLogger.debug("Imark text : " + adData.getImarkText());
			adData.setImarkOptoutUrl(JsonParseUtil.getStringOrDefault(imarkObj,
					"optout_url"));
			YJAdLogger.debug("Imark optout url : "
					+ adData.getImarkOptoutUrl());
		}

		adData.setPrincipal(JsonParseUtil.getStringOrDefault(obj, "principal"));
		YJAdLogger.debug("Principal : " + adData.getPrincipal());
		adData.setRank(JsonParseUtil.getIntOrDefault(obj, "rank"));
		YJAdLogger.debug("Rank : " + adData.getRank());
		// The rating is read as a double, unlike the integer fields above.
		adData.setAppRating(JsonParseUtil.getDoubleOrDefault(obj, "app_rating"));
		YJAdLogger.debug("Rating : " + adData.getAppRating());
		adData.setImpsUrl(JsonParseUtil.getStringOrDefault(obj, "imps_url"));
		YJAdLogger.debug("Imps url : " + adData.getImpsUrl());
		// Only the landing page URL goes through escapeUrl; the impression URL and the other URLs
		// are stored as given.
		adData.setLpUrl(escapeUrl(JsonParseUtil.getStringOrDefault(obj, "lp_url")));
		YJAdLogger.debug("LandingPage url : " + adData.getLpUrl());
		adData.setPackageName(JsonParseUtil.getStringOrDefault(obj,
				"android_package_name"));
		YJAdLogger.debug("Package name : " + adData.getPackageName());
		adData.setDesignCode(JsonParseUtil.getStringOrDefault(obj, "design_code"));
		YJAdLogger.debug("Design Code : " + adData.getDesignCode());

		return adData;
	}

	/**
	 * URL中の「{」「}」「|」をパーセントエンコードする
	 */
	private static String escapeUrl(String url) {
		// A null URL is passed through as null.
		if (url == null) {
			return null;
		}
		String ret = url;
		// replaceAll takes a regex, so the characters are escaped; for example, "a{b}|c" becomes
		// "a%7Bb%7D%7Cc", and any percent sign already in the URL is left as it is.
		ret = ret.replaceAll("\\{", "%7B");
		ret = ret.replaceAll("\\}", "%7D");
		ret = ret.replaceAll("\\|", "%7C");
		return ret;
	}
}
