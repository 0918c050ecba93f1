/*
 * Reads the platform's default WebView user agent once, caches it in a static field, and hands it
 * out with an SDK version appended. Until initUserAgent has stored a non-empty agent, getUserAgent
 * returns Constants.EMPTY; it does the same for an empty version and never fetches on its own. The
 * fetch uses the API 17 static call when available. On older levels it builds a WebSettings object
 * by reflection with a null view, and falls back to creating a WebView when reflection fails.
 */
package jp.co.weltalin.android.ads.sharedlib.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.lang.reflect.Constructor;

public class UserAgentProvider {

    /**
     * The empty string marks "not yet fetched", so a fetch that yields an empty value is tried
     * again on the next initUserAgent.
     */
    private static String userAgent = "";

    public static synchronized void initUserAgent(Context context) {
        ensureUserAgent(context);
    }

    public synchronized static String getUserAgent(String version) {
        if (TextUtils.isEmpty(userAgent) || TextUtils.isEmpty(version)) {
            return Constants.EMPTY;
        } else {
            return buildUserAgent(version);
        }
    }

    private static void ensureUserAgent(Context context) {
        if ("".equals(userAgent)) {
            userAgent = fetchUserAgent(context);
        }
    }

    private static String fetchUserAgent(Context context) {
        String newUserAgent = "";
        if (Build.VERSION.SDK_INT >= 17) {
            newUserAgent = ApiLevel17UserAgent.getDefaultUserAgent(context);

        } else {
            try {
                Constructor<? extends WebSettings> constructor;

                if (Build.VERSION.SDK_INT >= 16) {
                    constructor = getWebSettingsConstructor();

                } else {
                    constructor = WebSettings.class.getDeclaredConstructor(Context.class, WebView.class);
                }

                // Access is opened for this one instantiation and closed again in finally, even
                // when newInstance throws.
                constructor.setAccessible(true);
                try {
                    WebSettings settings = constructor.newInstance(context, null);
                    newUserAgent = settings.getUserAgentString();
                } finally {
                    constructor.setAccessible(false);
                }
            } catch (Exception e) {
                // Any reflection failure, such as a ClassNotFoundException for the API 16 classes,
                // ends up here.
                newUserAgent = new WebView(context).getSettings().getUserAgentString();
            }
        }
        return newUserAgent;
    }

    private static Constructor<? extends WebSettings> getWebSettingsConstructor()
            throws ClassNotFoundException, NoSuchMethodException {
        Class<? extends WebSettings> webSettingsClass =
                Class.forName("android.webkit.WebSettingsClassic").asSubclass(WebSettings.class);
        Class<?> webViewClassicClass = Class.forName("android.webkit.WebViewClassic");
        return webSettingsClass.getDeclaredConstructor(Context.class, webViewClassicClass);
    }

    private static String buildUserAgent(String sdkVersion) {
        // Joins the cached agent, a space, a fixed token and the version; for example, version
        // "1.0" appends " YJAd-ANDROID/1.0".
        return userAgent + " YJAd-ANDROID/" + sdkVersion;
    }

    @TargetApi(17)
    private static class ApiLevel17UserAgent {
        private static String getDefaultUserAgent(Context context) {
            return WebSettings.getDefaultUserAgent(context);
        }
    }
}
