/*
 * Turns a JSON array of YDN banners into YdnBannerItem objects, one per element, in array order.
 * Each element gives HTML, an optional banner width and height, a rank and a status. These items
 * are what YdnBannerViewFactory renders, and it uses the width and height as dp. A JSONException
 * from any element aborts the whole parse.
 */
package jp.co.weltalin.android.ads.parser;

import java.util.ArrayList;
import java.util.List;

import jp.co.weltalin.android.ads.data.AdItem;
import jp.co.weltalin.android.ads.data.YdnBannerItem;
import jp.co.weltalin.android.ads.sharedlib.util.JsonParseUtil;
import jp.co.weltalin.android.ads.sharedlib.util.YJAdLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * YDNバナーの解析クラス
 */
public class YdnBannerParser {

	/**
	 * YDNバナーの解析処理
	 *
	 * @param json YDNバナーのJSON配列
	 * @return YDNバナー要素のリスト
	 * @throws JSONException 解析に失敗した場合
	 */
	public static List<AdItem> parseYdnBanners(String json) throws JSONException {

		List<AdItem> ydnBanners = new ArrayList<AdItem>();

		JSONArray ydnBannerArray = new JSONArray(json);

		for(int i = 0; i < ydnBannerArray.length(); i++) {
			ydnBanners.add(parseYdnBanner(ydnBannerArray.getJSONObject(i)));
		}

		return ydnBanners;
	}

	/**
	 * YDNバナー要素の解析処理
	 *
	 * @param obj 単一のYDNバナーのJSONオブジェクト
	 * @return YDNバナー要素のオブジェクト
	 * @throws JSONException 解析に失敗した場合
	 */
	private static YdnBannerItem parseYdnBanner(JSONObject obj) throws JSONException {

		YJAdLogger.debug("[ PARSE YDN BANNER DATA ]");

		YdnBannerItem ydnItem = new YdnBannerItem();

		ydnItem.setHtml(JsonParseUtil.getStringOrDefault(obj, "adhtml"));
		YJAdLogger.debug("AD html : " + ydnItem.getHtml());

		JSONObject imageObj = JsonParseUtil.getJSONObjectOrNull(obj, "image");
		if(imageObj != null) {
			// Width and height are set only when both "image" and "image.banner" exist;
			// YdnBannerViewFactory treats negative values as invalid.
			JSONObject bannerObj = JsonParseUtil.getJSONObjectOrNull(imageObj, "banner");
			if(bannerObj != null) {
				ydnItem.setWidth(JsonParseUtil.getIntOrDefault(bannerObj, "width"));
				YJAdLogger.debug("Banner width : " + ydnItem.getWidth());
				ydnItem.setHeight(JsonParseUtil.getIntOrDefault(bannerObj, "height"));
				YJAdLogger.debug("Banner height : " + ydnItem.getHeight());
			}
		}

		// The item's order is filled from the "rank" key, whereas the app banner parsers read
		// "order".
		ydnItem.setOrder(JsonParseUtil.getIntOrDefault(obj, "rank"));
		YJAdLogger.debug("Rank : " + ydnItem.getOrder());
		// YdnBannerViewFactory builds a view only when this status equals "isad".
		ydnItem.setStatus(JsonParseUtil.getStringOrDefault(obj, "status"));
		YJAdLogger.debug("Status : " + ydnItem.getStatus());

		return ydnItem;
	}
}
