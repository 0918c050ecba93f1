// Stand-in for a missing class of the in-tree weltalin ad SDK (no registry serves the SDK);
// the user's age, gender and area for an ad request, in that order. The ad server is not
// rebuilt and no request sends them, so they are not kept.
package jp.co.weltalin.android.ads.sharedlib.data;

/**
 * リクエストに付加するユーザー属性（年齢層・性別・居住地）。
 */
public class SdkData {
    public void setFirstValue(String firstValue) {
    }

    public void setSecondValue(String secondValue) {
    }

    public void setThirdValue(String thirdValue) {
    }
}
