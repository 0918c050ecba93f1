// Stand-in for a missing class of the in-tree weltalin ad SDK (no registry serves the SDK);
// an app list banner with its package names.
package jp.co.weltalin.android.ads.data;

import java.util.List;

/**
 * アプリリストバナー1件分のデータ。
 */
public class PackageListAdItem extends AdItem {
    private List<String> packageNames;

    public List<String> getPackageNames() {
        return packageNames;
    }

    public void setPackageNames(List<String> packageNames) {
        this.packageNames = packageNames;
    }
}
