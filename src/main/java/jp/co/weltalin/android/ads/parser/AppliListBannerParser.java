/*
 * Turns a JSON array of app-list banners into PackageListAdItem objects, one per element, in array
 * order. Fields match the single app banner, except that "android_package_name" holds an array of
 * objects, each naming one package. A JSONException from any element or package entry aborts the
 * whole parse.
 */
package jp.co.weltalin.android.ads.parser;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import jp.co.weltalin.android.ads.data.AdItem;
import jp.co.weltalin.android.ads.data.PackageListAdItem;
import jp.co.weltalin.android.ads.sharedlib.util.JsonParseUtil;
import jp.co.weltalin.android.ads.sharedlib.util.YJAdLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * アプリリストバナーの解析クラス
 */
public class AppliListBannerParser {

	/**
	 * アプリリストバナーの解析処理
	 *
	 * @param json アプリリストバナーのJSON配列
	 * @return アプリリストバナー要素のリスト
	 * @throws JSONException 解析に失敗した場合
	 */
	public static List<AdItem> parseAppliListBanners(String json) throws JSONException {

		List<AdItem> appliListItems = new ArrayList<AdItem>();

		JSONArray appliListArray = new JSONArray(json);

		for(int i = 0; i < appliListArray.length(); i++) {
			appliListItems.add(parseAppliListBanner(appliListArray.getJSONObject(i)));
		}

		return appliListItems;
	}

	/**
	 * アプリリストバナー要素の解析処理
	 *
	 * @param obj 単一のアプリリストバナーのJSONオブジェクト
	 * @return アプリリストバナー要素のオブジェクト
	 * @throws JSONException 解析に失敗した場合
	 */
	private static PackageListAdItem parseAppliListBanner(JSONObject obj) throws JSONException {

		YJAdLogger.debug("[ PARSE APPLI LIST BANNER DATA ]");

		PackageListAdItem appliListItem = new PackageListAdItem();

		appliListItem.setHtml(JsonParseUtil.getStringOrDefault(obj, "adhtml"));
		YJAdLogger.debug("AD html : " + appliListItem.getHtml());

		// Width and height are read only when both "image" and "image.banner" are present.
		JSONObject imageObj = JsonParseUtil.getJSONObjectOrNull(obj, "image");
		if(imageObj != null) {
			JSONObject bannerObj = JsonParseUtil.getJSONObjectOrNull(imageObj, "banner");
			if(bannerObj != null) {
				appliListItem.setWidth(JsonParseUtil.getIntOrDefault(bannerObj, "width"));
				YJAdLogger.debug("Banner width : " + appliListItem.getWidth());
				appliListItem.setHeight(JsonParseUtil.getIntOrDefault(bannerObj, "height"));
				YJAdLogger.debug("Banner height : " + appliListItem.getHeight());
			}
		}

		appliListItem.setOrder(JsonParseUtil.getIntOrDefault(obj, "order"));
		YJAdLogger.debug("Order : " + appliListItem.getOrder());

		// When the package array is absent, setPackageNames is never called, so the item keeps its
		// constructed value.
		JSONArray packageNameArray = JsonParseUtil.getJSONArrayOrNull(obj, "android_package_name");
		if(packageNameArray != null) {
			List<String> packageNameList = new ArrayList<String>();
			for(int i = 0; i < packageNameArray.length(); i++) {
				// Each entry must be an object with a "package_name" key; getJSONObject or
				// getString throws otherwise, and that fails the whole list.
				JSONObject packageObj = packageNameArray.getJSONObject(i);
				final String packageName = packageObj.getString("package_name");
				// Empty names are dropped: [{"package_name":"a"},{"package_name":""}] yields
				// ["a"].
				if(!TextUtils.isEmpty(packageName)) packageNameList.add(packageName);
			}

			appliListItem.setPackageNames(packageNameList);
			YJAdLogger.debug("Package name : " + appliListItem.getPackageNames().toString());
		}

		appliListItem.setStatus(JsonParseUtil.getStringOrDefault(obj, "status"));
		YJAdLogger.debug("Status : " + appliListItem.getStatus());

		return appliListItem;
	}
}
