/*
 * Turns a JSON array of premium banners into PremiumBannerItem objects, one per element, in array
 * order. The HTML, height and PR flag come from "image.banner", the link URL from the first "link"
 * entry, and the impression URL and status from the top level. A JSONException from any element
 * aborts the whole parse.
 */
package jp.co.weltalin.android.ads.parser;

import java.util.ArrayList;
import java.util.List;

import jp.co.weltalin.android.ads.data.AdItem;
import jp.co.weltalin.android.ads.data.PremiumBannerItem;
import jp.co.weltalin.android.ads.sharedlib.util.JsonParseUtil;
import jp.co.weltalin.android.ads.sharedlib.util.YJAdLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * プレミアムバナーの解析クラス
 */
public class PremiumBannerParser {

	/**
	 * プレミアムバナーの解析処理
	 *
	 * @param json プレミアムバナーのJSON配列
	 * @return プレミアムバナー要素のリスト
	 * @throws JSONException 解析に失敗した場合
	 */
	public static List<AdItem> parsePremiumBanners(String json) throws JSONException {

		List<AdItem> premiumBanners = new ArrayList<AdItem>();

		JSONArray premiumArray = new JSONArray(json);

		for(int i = 0; i < premiumArray.length(); i++) {
			premiumBanners.add(parsePremiumBanner(premiumArray.getJSONObject(i)));
		}

		return premiumBanners;
	}

	/**
	 * プレミアムバナー要素の解析処理
	 *
	 * @param obj 単一のプレミアムバナーのJSONオブジェクト
	 * @return プレミアムバナー要素のオブジェクト
	 * @throws JSONException 解析に失敗した場合
	 */
	private static PremiumBannerItem parsePremiumBanner(JSONObject obj) throws JSONException {

		YJAdLogger.debug("[ PARSE PREMIUM BANNER DATA ]");

		PremiumBannerItem premiumItem = new PremiumBannerItem();

		JSONObject imageObj = JsonParseUtil.getJSONObjectOrNull(obj, "image");
		if(imageObj != null) {
			JSONObject bannerObj = JsonParseUtil.getJSONObjectOrNull(imageObj, "banner");
			if(bannerObj != null) {
				// This format takes its HTML from "portrait" inside image.banner, not from a
				// top-level "adhtml", and it reads no width.
				premiumItem.setHtml(JsonParseUtil.getStringOrDefault(bannerObj, "portrait"));
				YJAdLogger.debug("Banner portrait : " + premiumItem.getHtml());
				premiumItem.setHeight(JsonParseUtil.getIntOrDefault(bannerObj, "height"));
				YJAdLogger.debug("Banner height : " + premiumItem.getHeight());
				// The PR flag is read as a boolean from the same banner object.
				premiumItem.setPr(JsonParseUtil.getBooleanOrDefault(bannerObj, "pr"));
				YJAdLogger.debug("Banner pr : " + premiumItem.isPr());
			}
		}

		JSONArray linkArray = JsonParseUtil.getJSONArrayOrNull(obj, "link");
		if(linkArray != null) {
			// Only the first link is used; an empty "link" array makes getJSONObject(0) throw, and
			// that fails the whole list.
			JSONObject linkObj = linkArray.getJSONObject(0);
			premiumItem.setLinkUrl(JsonParseUtil.getStringOrDefault(linkObj, "url"));
			YJAdLogger.debug("Link url : " + premiumItem.getLinkUrl());
		}

		premiumItem.setImpsUrl(JsonParseUtil.getStringOrDefault(obj, "imps_url"));
		YJAdLogger.debug("Imps url : " + premiumItem.getImpsUrl());
		premiumItem.setStatus(JsonParseUtil.getStringOrDefault(obj, "status"));
		YJAdLogger.debug("Status : " + premiumItem.getStatus());

		return premiumItem;
	}
}
