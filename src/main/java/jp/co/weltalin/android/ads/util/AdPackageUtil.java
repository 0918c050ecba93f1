/*
 * Pulls package names out of ads in two list forms and reads a package list off a single item.
 * Both list methods skip null or empty names, keep input order and keep duplicates.
 */
package jp.co.weltalin.android.ads.util;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import jp.co.weltalin.android.ads.data.AdItem;
import jp.co.weltalin.android.ads.data.AppAdItem;
import jp.co.weltalin.android.ads.data.PackageListAdItem;
import jp.co.weltalin.android.ads.data.YJNativeAdData;

/**
 * 広告ユーティリティ
 */
public class AdPackageUtil {

    /**
     * 広告からパッケージ名のリストを取得します。<br>
     * アプリ広告の場合にのみパッケージ名が含まれます。
     * @param ads 広告のリスト
     * @return パッケージ名のリスト
     */
    public static List<String> extractPackageNames(final List<YJNativeAdData> ads) {
        final List<String> packageNames = new ArrayList<String>();

        // A null list or a null element throws here. The result is never null, so an empty input
        // gives an empty list.
        for(YJNativeAdData ad: ads) {
            String packageName = ad.getPackageName();
            if(!TextUtils.isEmpty(packageName)) {
                packageNames.add(packageName);
            }
        }

        return packageNames;
    }

    /**
     * 広告からパッケージ名のリストを取得します。<br>
     * アプリ広告の場合にのみパッケージ名が含まれます。
     * @param ads 広告のリスト
     * @return パッケージ名のリスト、存在しない場合はnull
     */
    public static List<String> collectPackageNames(final List<AdItem> ads) {
        final List<String> packageNames = new ArrayList<String>();

        for(AdItem ad: ads) {
            if(ad instanceof AppAdItem) {
                String packageName = ((AppAdItem) ad).getPackageName();
                if(!TextUtils.isEmpty(packageName)) {
                    packageNames.add(packageName);
                }
            }
        }

        // Unlike extractPackageNames, an empty result becomes null, so callers must check for
        // null. Items that are not AppAdItem are skipped, and so are null items.
        return packageNames.size() == 0 ? null : packageNames;
    }

    /**
     * パッケージ一覧に含まれるパッケージ名を取得します。
     * @param ad アイテム
     * @return 一覧がない場合はnull
     */
    public static List<String> getPackageNames(final AdItem ad) {
        // instanceof is false for null, so a null item returns null rather than throwing.
        if(ad instanceof PackageListAdItem) {
            return ((PackageListAdItem) ad).getPackageNames();
        }

        return null;
    }
}
