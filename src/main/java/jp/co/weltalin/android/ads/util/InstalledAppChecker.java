/*
 * Decides which apps are installed by checking package names against a cached list of installed
 * packages from PackageManager. The cache is a static list shared by the public methods. Each of
 * them is synchronized on the class and fills the cache on first use, and clearCache drops it so
 * the next call queries again. filterInstalledPackages keeps installed names, and
 * filterInstalledAds keeps ads whose app is not installed or has no name. findNotInstalledItem
 * picks the first "isad" item that is not installed.
 */
package jp.co.weltalin.android.ads.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import jp.co.weltalin.android.ads.data.AppAdItem;
import jp.co.weltalin.android.ads.data.YJNativeAdData;
import jp.co.weltalin.android.ads.sharedlib.util.YJAdLogger;

/**
 * インストール済みアプリをチェックします。
 * このクラス内のAPIはすべて同期的に動作します。<br>
 * <br>
 * インストール済みパッケージの一覧はキャッシュされるため1度目の呼び出しの場合は負荷が高いです。
 * キャッシュは{@link #clearCache()}でクリアできます。
 */
public class InstalledAppChecker {
    /**
     * Null means not loaded. isInstalled reads this without a check, so it relies on the caller
     * having loaded it first.
     */
    private static List<String> installedPackages = null;

    /**
     * インストール済みパッケージを読み込んでキャッシュします。
     * @param context コンテキスト
     */

    public synchronized static void loadInstalledPackages(final Context context) {
        // Flag 0 asks for basic ApplicationInfo of every installed package; this is the costly
        // step the cache avoids repeating.
        List<ApplicationInfo> infos = queryInstalledApplications(context);

        List<String> installedPackages = new ArrayList<String>();
        for(ApplicationInfo info : infos) {
            installedPackages.add(info.packageName);
        }

        // The list is built in a local and assigned once at the end, so the field never holds a
        // half-filled list.
        InstalledAppChecker.installedPackages = installedPackages;
    }

    /**
     * {@link #loadInstalledPackages(Context)}で読み込んだキャッシュをクリアします。
     */
    public synchronized static void clearCache() {
        installedPackages = null;
    }

    /**
     * 渡したパッケージ名の内インストール済みのパッケージ名のみをリストを返却します。
     * @param context コンテキスト
     * @param packageNames パッケージ名のリスト
     * @return パッケージ名のリスト
     */
    public synchronized static List<String> filterInstalledPackages(final Context context, final List<String> packageNames) {
        // Lazy load: only the first call pays for the query. An app installed or removed later is
        // not seen until clearCache.
        if(installedPackages == null) {
            loadInstalledPackages(context);
        }

        YJAdLogger.debug("[ INSTALL CHECK ]");

        List<String> uninstalledPackages = new ArrayList<String>();
        for(String packageName : packageNames) {
            if(TextUtils.isEmpty(packageName)) {
                YJAdLogger.debug("package_name is null");
                continue;
            }

            // Installed names are the ones kept: input [a, b] with only a installed returns [a].
            // Null or empty names are dropped.
            if(isInstalled(packageName)) {
                uninstalledPackages.add(packageName);
                YJAdLogger.debug("o " + packageName);
            } else {
                YJAdLogger.debug("x " + packageName);
            }
        }

        return uninstalledPackages;
    }

    /**
     * 未インストールと判定されたアプリをフィルタリングして返却します。
     * @param context コンテキスト
     * @param ads 広告
     * @return 広告
     */
    public synchronized static List<YJNativeAdData> filterInstalledAds(final Context context, final List<YJNativeAdData> ads) {
        if(installedPackages == null) {
            loadInstalledPackages(context);
        }

        YJAdLogger.debug("[ INSTALL CHECK ]");

        List<YJNativeAdData> uninstalledAds = new ArrayList<YJNativeAdData>();
        for(YJNativeAdData ad : ads) {
            // Null ads are dropped, but an ad without a package name is kept, so ads that are not
            // app ads pass through.
            if(ad == null) {
                continue;
            }

            String packageName = ad.getPackageName();
            if(TextUtils.isEmpty(packageName)) {
                YJAdLogger.debug("package_name is null");

                uninstalledAds.add(ad);
                continue;
            }

            if(isInstalled(ad.getPackageName())) {
                YJAdLogger.debug("o " + packageName);
            } else {
                uninstalledAds.add(ad);
                YJAdLogger.debug("x " + packageName);
            }
        }

        return uninstalledAds;
    }


    /**
     * 未インストールのAdItemを選択して返します。
     * typeがisadのもののなかから未インストールのものを返します。
     * パッケージ名が空の場合はそのAdItemを返します。
     * すべてインストール済みの場合はnullを返します。
     * @param context コンテキスト
     * @param list AdItemリスト
     * @return 未インストールのAdItem、存在しない場合はnull
     */
    public synchronized static AppAdItem findNotInstalledItem(final Context context, final List<AppAdItem> list) {
        YJAdLogger.debug("[ START INSTALL CHECK ]");

        if(installedPackages == null) {
            loadInstalledPackages(context);
        }

        YJAdLogger.debug("[ INSTALL CHECK ]");

        AppAdItem result = null;

        // Only items of status "isad" are checked. The first
        // match wins, so list order decides which item is picked.
        for(int i = 0; i < list.size(); ++i) {
            AppAdItem item = list.get(i);

            // Items with any other status, including null, are skipped; calling equals on the
            // literal avoids dereferencing a null status.
            if("isad".equals(item.getStatus())) {
                String packageName = item.getPackageName();
                // An "isad" item without a package name is picked at once, since it cannot be
                // checked.
                if(TextUtils.isEmpty(packageName)) {
                    result = item;
                    YJAdLogger.debug("package_name is null");
                    break;
                }

                if(!isInstalled(packageName)) {
                    result = item;
                    YJAdLogger.debug("Selected : " + packageName);
                    break;
                }
            }
        }

        // The result is null both for an empty list and when nothing qualified. This line is
        // logged for any non-empty list with no pick, including one with no "isad" items at all.
        if(result == null && list.size() >= 1) {
            YJAdLogger.debug("All app is installed");
        }

        return result;
    }

    private static boolean isInstalled(final String packageName) {
        return installedPackages.contains(packageName);
    }

    // get the application info from context
    private static List<ApplicationInfo> queryInstalledApplications(final Context context){
        return context.getPackageManager().getInstalledApplications(0);
    }
}
