// Stand-in for a missing class of the in-tree weltalin ad SDK (no registry serves the SDK);
// an app banner with its one package name.
package jp.co.weltalin.android.ads.data;

/**
 * アプリバナー1件分のデータ。
 */
public class AppAdItem extends AdItem {
    private String packageName;

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }
}
