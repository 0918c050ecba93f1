// Stand-in for a missing class of the in-tree weltalin ad SDK (no registry serves the SDK);
// reads optional values of an ad JSON: a missing or null key gives the default
// (null, -1, -1.0, false); a value of the wrong type throws JSONException.
package jp.co.weltalin.android.ads.sharedlib.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON 解析の補助。
 */
public class JsonParseUtil {

    private static boolean absent(JSONObject obj, String key) {
        return obj == null || !obj.has(key) || obj.isNull(key);
    }

    public static String getStringOrDefault(JSONObject obj, String key) throws JSONException {
        return absent(obj, key) ? null : obj.getString(key);
    }

    public static int getIntOrDefault(JSONObject obj, String key) throws JSONException {
        return absent(obj, key) ? -1 : obj.getInt(key);
    }

    public static double getDoubleOrDefault(JSONObject obj, String key) throws JSONException {
        return absent(obj, key) ? -1.0 : obj.getDouble(key);
    }

    public static boolean getBooleanOrDefault(JSONObject obj, String key) throws JSONException {
        return absent(obj, key) ? false : obj.getBoolean(key);
    }

    public static JSONObject getJSONObjectOrNull(JSONObject obj, String key) throws JSONException {
        return absent(obj, key) ? null : obj.getJSONObject(key);
    }

    public static JSONArray getJSONArrayOrNull(JSONObject obj, String key) throws JSONException {
        return absent(obj, key) ? null : obj.getJSONArray(key);
    }
}
