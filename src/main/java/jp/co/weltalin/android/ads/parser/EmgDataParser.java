/*
 * Parses the emergency ad array in an AdResponse into a map keyed by each item's position. Each
 * element gives HTML, an impression URL, a position and a status. An empty array gives null rather
 * than an empty map. Any JSONException from an element aborts the parse.
 */
package jp.co.weltalin.android.ads.parser;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import jp.co.weltalin.android.ads.data.EmgAdItem;
import jp.co.weltalin.android.ads.sharedlib.request.AdResponse;
import jp.co.weltalin.android.ads.sharedlib.util.JsonParseUtil;
import jp.co.weltalin.android.ads.sharedlib.util.YJAdLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 緊急広告の解析クラス
 */
public class EmgDataParser {

	/**
	 * 緊急広告の解析処理
	 *
	 * @param response 広告レスポンス
	 * @return ポジションをキーとした緊急広告のMap。広告が0件の場合null
	 * @throws JSONException 解析に失敗した場合
	 */
	public static Map<String, EmgAdItem> parseEmgData(AdResponse response) throws JSONException {

		String json = response.getAds();
		// Unlike AdDataParser, which returns null, an empty ads string here is reported by
		// throwing JSONException.
		if(TextUtils.isEmpty(json)) {
			throw new JSONException("AD JSON is null");
		}

		JSONArray ydata = new JSONArray(json);

		Map<String, EmgAdItem> emgItemMap = null;

		// Callers must handle null for an empty array, because an empty map is never returned.
		if(ydata.length() == 0) {
			emgItemMap = null;
		} else {
			emgItemMap = new HashMap<String, EmgAdItem>();
			for(int i = 0; i < ydata.length(); i++) {
				EmgAdItem emgItem = parseEmg(ydata.getJSONObject(i));
				// When two items share a position, the later one in the array replaces the earlier
				// one in the map.
				emgItemMap.put(emgItem.getPosition(), emgItem);
			}
		}

		return emgItemMap;
	}

	/**
	 * 緊急広告アイテム解析処理
	 *
	 * @param obj 緊急広告のJSONオブジェクト
	 * @return 緊急広告のオブジェクト
	 * @throws JSONException 解析に失敗した場合
	 */
	private static EmgAdItem parseEmg(JSONObject obj) throws JSONException {

		YJAdLogger.debug("[ PARSE EMG DATA ]");

		EmgAdItem emgItem = new EmgAdItem();

		emgItem.setHtml(JsonParseUtil.getStringOrDefault(obj, "adhtml"));
		YJAdLogger.debug("AD Html : " + emgItem.getHtml());

		emgItem.setImpsUrl(JsonParseUtil.getStringOrDefault(obj, "imps_url"));
		YJAdLogger.debug("Imps url : " + emgItem.getImpsUrl());

		emgItem.setPosition(JsonParseUtil.getStringOrDefault(obj, "position"));
		YJAdLogger.debug("Position : " + emgItem.getPosition());

		emgItem.setStatus(JsonParseUtil.getStringOrDefault(obj, "status"));
		YJAdLogger.debug("Status : " + emgItem.getStatus());

		return emgItem;
	}
}
