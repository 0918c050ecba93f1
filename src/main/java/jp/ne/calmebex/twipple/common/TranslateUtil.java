/*
 * Hands text to a translation app by finding its ACTION_SEND text/plain activity through the
 * PackageManager and starting it with an explicit intent. Usage is tracked under PAGE_TRANSLATION
 * before the lookup. When no resolved activity belongs to the translate package, nothing is
 * started and no error is raised. Exceptions from startActivity propagate to the caller through
 * the throws clause.
 */
package jp.ne.calmebex.twipple.common;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

public class TranslateUtil {
    public static final String GOOGLE_TRANSLATE_CLASS_NAME = "com.google.android.apps.translate.TranslateActivity";
    public static final String GOOGLE_TRANSLATE_PACKAGE_NAME = "com.google.android.apps.translate";
    public static final String GOOGLE_TRANSLATE_DOWNLOAD_PAGE = "market://details?id=com.google.android.apps.translate";
    public static void translate(Activity activity, String text) throws Exception {
    	TrackingUtil.trackViewEvent(activity.getApplicationContext(), TrackingUtil.PAGE_TRANSLATION);
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("text/plain");
        PackageManager pm = activity.getPackageManager();
        // Flags 0 lists every matching activity, not only those that declare the default category.
        List<ResolveInfo> appInfoList = pm.queryIntentActivities(intent, 0);
        // Google Translate アプリの起動処理
        for (ResolveInfo ri : appInfoList) {
            if (ri.activityInfo.packageName.equals(GOOGLE_TRANSLATE_PACKAGE_NAME)) {
                Intent i = new Intent();
                i.setAction("android.intent.action.SEND");
                i.setType("text/plain");
                i.setPackage(GOOGLE_TRANSLATE_PACKAGE_NAME);
                // The class name comes from the resolved activity rather than
                // GOOGLE_TRANSLATE_CLASS_NAME, so the explicit target matches whatever activity
                // the installed package declares.
                i.setClassName(GOOGLE_TRANSLATE_PACKAGE_NAME, ri.activityInfo.name);
                i.putExtra(Intent.EXTRA_TEXT, text);
                activity.startActivity(i);
            }
        }
    }
}
