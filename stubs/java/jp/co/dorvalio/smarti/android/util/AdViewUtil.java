// Stand-in for a missing class of the in-tree dorvalio banner SDK (no registry serves the SDK);
// keeps the AdView's settings in a Properties and builds its request. The ad server is not
// rebuilt: a request finds no banner and the AdView takes its own "no ad" path.
package jp.co.dorvalio.smarti.android.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Properties;
import java.util.UUID;

/**
 * AdView の設定と広告リクエストの補助。
 */
public class AdViewUtil {
    static final String ADSERVER = "ADSERVER";
    static final String SITE = "SITE";
    static final String AREA = "AREA";
    static final String AAMSZ = "AAMSZ";
    static final String CL = "CL";
    static final String CPC = "CPC";
    static final String ROTATION_NUM = "ROTATION_NUM";
    static final String ROTATION_INTERVAL = "ROTATION_INTERVAL";
    static final String ADDEDPARAMS = "ADDEDPARAMS";
    static final String OFFLINE_MESSAGE = "OFFLINE_MESSAGE";
    static final String FONTCOLOR = "FONTCOLOR";
    static final String BACKGROUNDCOLOR1 = "BACKGROUNDCOLOR1";
    static final String BACKGROUNDCOLOR2 = "BACKGROUNDCOLOR2";
    static final String FOOTER = "FOOTER";
    static final String BORDER = "BORDER";
    static final String BORDERCOLOR = "BORDERCOLOR";
    static final String LANG = "LANG";
    static final String GMS = "GMS";
    static final String GUID = "GUID";
    static final String PAGEID = "PAGEID";
    static final String AD_WIDTH = "AD_WIDTH";

    private static final String[] ATTRIBUTE_KEYS = {ADSERVER, SITE, AREA, AAMSZ, CPC, ROTATION_NUM,
            ROTATION_INTERVAL, ADDEDPARAMS, OFFLINE_MESSAGE, FONTCOLOR, BACKGROUNDCOLOR1, BACKGROUNDCOLOR2, FOOTER,
            BORDER, BORDERCOLOR};

    /** 既定の設定。広告サーバーは未指定。 */
    public static Properties getConfig() {
        Properties config = new Properties();
        config.setProperty(ADSERVER, "");
        config.setProperty(CPC, "0");
        config.setProperty(ROTATION_NUM, "1");
        config.setProperty(ROTATION_INTERVAL, "30");
        config.setProperty(OFFLINE_MESSAGE, "0");
        config.setProperty(AD_WIDTH, "320");
        return config;
    }

    /** XML の属性（名前空間なし、キーの小文字名）を設定に読み込む。 */
    public static Properties getAttributeSettings(AttributeSet attributeSet, Properties config) {
        for (String key : ATTRIBUTE_KEYS) {
            String value = attributeSet.getAttributeValue(null, key.toLowerCase(Locale.US));
            if (value != null && value.length() > 0) {
                config.setProperty(key, value);
                if (key.equals(AAMSZ)) {
                    config.setProperty(CL, value);
                }
            }
        }
        return config;
    }

    public static void initView(WebView view) {
        view.getSettings().setJavaScriptEnabled(true);
        view.setBackgroundColor(Color.TRANSPARENT);
        view.setHorizontalScrollBarEnabled(false);
        view.setVerticalScrollBarEnabled(false);
    }

    public static void setAdserver(String value, Properties config) {
        config.setProperty(ADSERVER, value);
    }

    public static void setSite(String value, Properties config) {
        config.setProperty(SITE, value);
    }

    public static void setArea(String value, Properties config) {
        config.setProperty(AREA, value);
    }

    public static void setAamsz(String value, Properties config) {
        config.setProperty(AAMSZ, value);
    }

    public static void setCl(String value, Properties config) {
        config.setProperty(CL, value);
    }

    public static void setCpc(String value, Properties config) {
        config.setProperty(CPC, value);
    }

    public static void setRotationNum(String value, Properties config) {
        config.setProperty(ROTATION_NUM, value);
    }

    /** @param value ローテーション間隔（秒） */
    public static void setRotationInterval(String value, Properties config) {
        config.setProperty(ROTATION_INTERVAL, value);
    }

    public static void setAddedparams(String value, Properties config) {
        config.setProperty(ADDEDPARAMS, value);
    }

    public static void setOfflineMessage(String value, Properties config) {
        config.setProperty(OFFLINE_MESSAGE, value);
    }

    public static void setFontColor(String value, Properties config) {
        config.setProperty(FONTCOLOR, value);
    }

    public static void setBackgroundColor1(String value, Properties config) {
        config.setProperty(BACKGROUNDCOLOR1, value);
    }

    public static void setBackgroundColor2(String value, Properties config) {
        config.setProperty(BACKGROUNDCOLOR2, value);
    }

    public static void setFooter(String value, Properties config) {
        config.setProperty(FOOTER, value);
    }

    public static void setBorder(String value, Properties config) {
        config.setProperty(BORDER, value);
    }

    public static void setBorderColor(String value, Properties config) {
        config.setProperty(BORDERCOLOR, value);
    }

    public static void setLang(View view, Properties config) {
        config.setProperty(LANG, view.getResources().getConfiguration().locale.getLanguage());
    }

    /** 広告IDは得られないため空。 */
    public static void setGms(Context context, Properties config) {
        config.setProperty(GMS, "");
    }

    /** 端末ごとの GUID（初回に生成して保存）。 */
    public static void setGUID(Context context, Properties config) {
        SharedPreferences sp = context.getSharedPreferences("dorvalio_adview", Context.MODE_PRIVATE);
        String guid = sp.getString(GUID, null);
        if (guid == null) {
            guid = UUID.randomUUID().toString();
            sp.edit().putString(GUID, guid).commit();
        }
        config.setProperty(GUID, guid);
    }

    /** 端末既定の User-Agent のまま使う。 */
    public static void setUserAgent(WebSettings settings) {
    }

    public static void setPageid(Properties config) {
        config.setProperty(PAGEID, Long.toString(System.currentTimeMillis()));
    }

    public static boolean isCpc(Properties config) {
        return isOn(config.getProperty(CPC));
    }

    public static boolean getOfflineMessage(Properties config) {
        return isOn(config.getProperty(OFFLINE_MESSAGE));
    }

    public static int getAdWidth(Properties config) {
        return parseInt(config.getProperty(AD_WIDTH), 320);
    }

    /** @return ローテーション間隔（ミリ秒） */
    public static int getRotationInterval(Properties config) {
        return parseInt(config.getProperty(ROTATION_INTERVAL), 30) * 1000;
    }

    /** 通信の設定（User-Agent）。 */
    public static String getHttpClient(String userAgent, Properties config) {
        return userAgent;
    }

    /** @return リクエスト URL。広告サーバーが未指定なら null */
    public static String getRequestUrl(Properties config) {
        String server = config.getProperty(ADSERVER);
        if (server == null || server.length() == 0) {
            return null;
        }
        Uri.Builder b = Uri.parse(server).buildUpon();
        String[] keys = {SITE, AREA, CL, CPC, ROTATION_NUM, LANG, GMS, GUID, PAGEID};
        for (String key : keys) {
            String value = config.getProperty(key);
            if (value != null && value.length() > 0) {
                b.appendQueryParameter(key.toLowerCase(Locale.US), value);
            }
        }
        String url = b.build().toString();
        String added = config.getProperty(ADDEDPARAMS);
        if (added != null && added.length() > 0) {
            url += (url.indexOf('?') < 0 ? "?" : "&") + added;
        }
        return url;
    }

    /**
     * 広告を取得する。広告サーバーはないため、常に空のリスト（広告なし）。
     * @param userAgent getHttpClient の戻り値
     */
    public static ArrayList<AdBanner> getAdHtml(String userAgent, String url, int dpi, Properties config) throws Exception {
        return new ArrayList<AdBanner>();
    }

    /** 背景色（BACKGROUNDCOLOR1、未指定なら透明）を設定する。 */
    public static void setBackground(View view, Properties config, int adType) {
        int color = Color.TRANSPARENT;
        String value = config.getProperty(BACKGROUNDCOLOR1);
        if (value != null && value.length() > 0) {
            try {
                color = Color.parseColor(value.startsWith("#") ? value : "#" + value);
            } catch (IllegalArgumentException e) {
                color = Color.TRANSPARENT;
            }
        }
        view.setBackgroundColor(color);
    }

    private static boolean isOn(String value) {
        return "1".equals(value) || "true".equalsIgnoreCase(value);
    }

    private static int parseInt(String value, int def) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return def;
        }
    }
}
