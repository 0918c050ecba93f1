// Stand-in for a missing class of the in-tree weltalin ad SDK (no registry serves the SDK);
// a YDN banner.
package jp.co.weltalin.android.ads.data;

/**
 * YDNバナー1件分のデータ。
 */
public class YdnBannerItem extends AdItem {
}
