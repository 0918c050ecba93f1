// Stand-in for a missing class of the in-tree weltalin ad SDK (no registry serves the SDK);
// the user's age, gender and area sent with an ad request, in that order.
package jp.co.weltalin.android.ads.sharedlib.data;

/**
 * リクエストに付加するユーザー属性（年齢層・性別・居住地）。
 */
public class SdkData {
    private String firstValue;
    private String secondValue;
    private String thirdValue;

    public String getFirstValue() {
        return firstValue;
    }

    public void setFirstValue(String firstValue) {
        this.firstValue = firstValue;
    }

    public String getSecondValue() {
        return secondValue;
    }

    public void setSecondValue(String secondValue) {
        this.secondValue = secondValue;
    }

    public String getThirdValue() {
        return thirdValue;
    }

    public void setThirdValue(String thirdValue) {
        this.thirdValue = thirdValue;
    }
}
