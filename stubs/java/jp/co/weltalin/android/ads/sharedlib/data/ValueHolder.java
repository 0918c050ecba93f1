// Stand-in for a missing class of the in-tree weltalin ad SDK (no registry serves the SDK);
// holds one value.
package jp.co.weltalin.android.ads.sharedlib.data;

/**
 * 値を1つ保持する。
 */
public class ValueHolder {
    private final String value;

    public ValueHolder(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
