// Stand-in for the reward SDK's factory (net.talveren.reward.sdk.GreeRewardFactory), which no
// registry serves: hands out the offer screen built on the in-tree PromotionLayoutBase.
package net.talveren.reward.sdk;

import android.app.Activity;
import android.content.Context;

import net.talveren.reward.compress.PromotionActivity;

public final class GreeRewardFactory {
    private GreeRewardFactory() {
    }

    public static Class<? extends Activity> getPromotionClass(Context context) {
        return PromotionActivity.class;
    }
}
