// Stand-in for a missing class of the in-tree weltalin ad SDK (no registry serves the SDK);
// shared constants.
package jp.co.weltalin.android.ads.sharedlib.util;

/**
 * 定数。
 */
public class Constants {
    public static final String EMPTY = "";
}
