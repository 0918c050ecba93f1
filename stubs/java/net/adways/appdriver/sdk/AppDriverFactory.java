// Stand-in for the AppDriver SDK (net.adways.appdriver.sdk.AppDriverFactory), a reward-ad service
// which no registry serves: its offer screen is AppDriverPromotionActivity, which has no offers.
package net.adways.appdriver.sdk;

import android.app.Activity;
import android.content.Context;

public final class AppDriverFactory {
    private AppDriverFactory() {
    }

    public static Class<? extends Activity> getPromotionClass(Context context) {
        return AppDriverPromotionActivity.class;
    }
}
