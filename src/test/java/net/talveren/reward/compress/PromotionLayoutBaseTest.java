package net.talveren.reward.compress;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The reward-offer screen as the app opens it: the offer page is asked for with the app's values.
 */
@RunWith(RobolectricTestRunner.class)
public class PromotionLayoutBaseTest {

    private static String offerUrl(Intent extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PromotionActivity.class).putExtras(extras);
        PromotionActivity activity = Robolectric.buildActivity(PromotionActivity.class, intent).setup().get();
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        WebView offers = ((PromotionLayout) content.getChildAt(0)).promotionWebView;
        return shadowOf(offers).getLastLoadedUrl();
    }

    /** The offer list ("i") carries media id and identifier; the item is sent only with a price. */
    @Test
    public void offerPageCarriesTheAppsValues() {
        String url = offerUrl(new Intent().putExtra("MEDIA_ID", 5).putExtra("IDENTIFIER", "GREE_1001_android")
                .putExtra("ITEM_IDENTIFIER", "item1"));

        assertTrue(url, url.startsWith(PromotionUtils.getBaseUrl() + "3.0.1i?"));
        assertTrue(url, url.contains("&identifier=GREE_1001_android&") && url.contains("&media_id=5&"));
        assertFalse(url, url.contains("item_identifier"));

        url = offerUrl(new Intent().putExtra("MEDIA_ID", 5).putExtra("ITEM_IDENTIFIER", "item1").putExtra("ITEM_PRICE", 100));
        assertTrue(url, url.contains("item_identifier=item1&") && url.contains("item_price=100"));
    }
}
