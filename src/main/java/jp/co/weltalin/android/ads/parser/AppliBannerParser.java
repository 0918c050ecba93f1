/*
 * Turns a JSON array of app banners into AppAdItem objects, one per element, in array order. Each
 * element supplies HTML, an optional banner width and height, an order, a single package name and
 * a status. A JSONException from any element aborts the whole parse.
 */
package jp.co.weltalin.android.ads.parser;

import java.util.ArrayList;
import java.util.List;

import jp.co.weltalin.android.ads.data.AdItem;
import jp.co.weltalin.android.ads.data.AppAdItem;
import jp.co.weltalin.android.ads.sharedlib.util.JsonParseUtil;
import jp.co.weltalin.android.ads.sharedlib.util.YJAdLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * アプリバナーの解析クラス
 */
public class AppliBannerParser {

	/**
	 * アプリバナーの解析処理
	 *
	 * @param json アプリバナーのJSON配列
	 * @return アプリバナー要素のリスト
	 * @throws JSONException 解析に失敗した場合
	 */
	public static List<AdItem> parseAppliBanners(String json) throws JSONException {

		List<AdItem> appliItems = new ArrayList<AdItem>();

		// The string must be a JSON array, and every element must be an object, or getJSONObject
		// throws.
		JSONArray appliArray = new JSONArray(json);

		for(int i = 0; i < appliArray.length(); i++) {
			appliItems.add(parseAppliBanner(appliArray.getJSONObject(i)));
		}

		return appliItems;
	}

	/**
	 * アプリバナー要素の解析処理
	 *
	 * @param obj 単一のアプリバナーのJSONオブジェクト
	 * @return アプリバナー要素のオブジェクト
	 * @throws JSONException 解析に失敗した場合
	 */
	private static AppAdItem parseAppliBanner(JSONObject obj) throws JSONException {

		YJAdLogger.debug("[ PARSE APPLI BANNER DATA ]");

		AppAdItem appliItem = new AppAdItem();

		appliItem.setHtml(JsonParseUtil.getStringOrDefault(obj, "adhtml"));
		YJAdLogger.debug("AD html : " + appliItem.getHtml());

		// Width and height are set only when both "image" and "image.banner" exist; otherwise the
		// item keeps whatever values it was constructed with.
		JSONObject imageObj = JsonParseUtil.getJSONObjectOrNull(obj, "image");
		if(imageObj != null) {
			JSONObject bannerObj = JsonParseUtil.getJSONObjectOrNull(imageObj, "banner");
			if(bannerObj != null) {
				appliItem.setWidth(JsonParseUtil.getIntOrDefault(bannerObj, "width"));
				YJAdLogger.debug("Banner width : " + appliItem.getWidth());
				appliItem.setHeight(JsonParseUtil.getIntOrDefault(bannerObj, "height"));
				YJAdLogger.debug("Banner height : " + appliItem.getHeight());
			}
		}

		// Here the order comes from the "order" key, whereas the YDN banner parser reads its order
		// from "rank".
		appliItem.setOrder(JsonParseUtil.getIntOrDefault(obj, "order"));
		YJAdLogger.debug("Order : " + appliItem.getOrder());
		// In this format "android_package_name" is a single string; the list banner format uses an
		// array of objects under the same key.
		appliItem.setPackageName(JsonParseUtil.getStringOrDefault(obj, "android_package_name"));
		YJAdLogger.debug("Package name : " + appliItem.getPackageName());
		appliItem.setStatus(JsonParseUtil.getStringOrDefault(obj, "status"));
		YJAdLogger.debug("Status : " + appliItem.getStatus());

		return appliItem;
	}
}
