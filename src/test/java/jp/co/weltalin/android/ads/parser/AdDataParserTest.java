/*
 * Feeds hand-written JSON to AdDataParser and NativeAdParser and checks the items they build. The
 * checks cover list order following the input, rank and status landing in order and status, and
 * absent image sizes reading as -1. They also cover unknown types or broken JSON giving null. One
 * test then runs the parsed app banners through InstalledAppChecker.
 */
package jp.co.weltalin.android.ads.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import jp.co.weltalin.android.ads.data.AdItem;
import jp.co.weltalin.android.ads.data.AppAdItem;
import jp.co.weltalin.android.ads.data.YJNativeAdData;
import jp.co.weltalin.android.ads.data.YdnBannerItem;
import jp.co.weltalin.android.ads.sharedlib.request.AdResponse;
import jp.co.weltalin.android.ads.util.InstalledAppChecker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The in-tree parsers turn ad JSON into items with their rank (order) and type (status).
 */
@RunWith(RobolectricTestRunner.class)
public class AdDataParserTest {

    /** App banners keep order and status; the install check picks the first "isad" app not installed. */
    @Test
    public void appliBannersKeepOrderAndStatus() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The first app carries this test app's own package name, so the install check sees it as
        // installed. The second is "noad". The third is the only "isad" entry that is not
        // installed, so it is the one expected at the end.
        String json = "[{\"adhtml\":\"<a>1</a>\",\"order\":3,\"android_package_name\":\"" + context.getPackageName()
                + "\",\"status\":\"isad\"},"
                + "{\"adhtml\":\"<a>2</a>\",\"order\":1,\"android_package_name\":\"com.example.two\",\"status\":\"noad\"},"
                + "{\"adhtml\":\"<a>3</a>\",\"order\":2,\"android_package_name\":\"com.example.three\",\"status\":\"isad\","
                + "\"image\":{\"banner\":{\"width\":320,\"height\":50}}}]";

        List<AdItem> ads = AdDataParser.parseAds(json, "appli_banner");

        assertEquals(3, ads.size());
        // The list keeps input order, not the order values: index 2 holds order 2 and index 1
        // holds order 1.
        AppAdItem third = (AppAdItem) ads.get(2);
        assertEquals(2, third.getOrder());
        assertEquals("isad", third.getStatus());
        assertEquals("com.example.three", third.getPackageName());
        assertEquals(320, third.getWidth());
        assertEquals(1, ads.get(1).getOrder());
        assertEquals("noad", ads.get(1).getStatus());
        // The first entry has no image object, so its width reads as -1.
        assertEquals(-1, ads.get(0).getWidth());

        List<AppAdItem> apps = new ArrayList<AppAdItem>();
        for (AdItem ad : ads) {
            apps.add((AppAdItem) ad);
        }
        // Empties the checker's cache first so that earlier lookups cannot change the pick.
        InstalledAppChecker.clearCache();
        // assertSame demands the very object parsed above, not an equal copy.
        assertSame(third, InstalledAppChecker.findNotInstalledItem(context, apps));
    }

    /** A YDN banner takes its rank from "rank"; an unknown type gives no list. */
    @Test
    public void ydnBannerRankAndUnknownType() throws Exception {
        String json = "[{\"adhtml\":\"<b>ad</b>\",\"rank\":7,\"status\":\"isad\"}]";

        YdnBannerItem item = (YdnBannerItem) AdDataParser.parseAds(json, "ydn_banner").get(0);

        // The "rank" value 7 is reported through getOrder.
        assertEquals(7, item.getOrder());
        assertEquals("isad", item.getStatus());
        assertEquals(-1, item.getHeight());
        // The same JSON parsed as "native_infeed" by AdDataParser yields null rather than an empty
        // list.
        assertNull(AdDataParser.parseAds(json, "native_infeed"));
    }

    /** Native ads carry rank and the response's type; the landing URL is escaped; bad JSON gives null. */
    @Test
    public void nativeAdsTakeRankAndType() {
        String json = "[{\"title\":\"T\",\"rank\":2,\"app_rating\":4.5,\"lp_url\":\"http://x/?a={b}|c\","
                + "\"image\":{\"standard\":{\"url\":\"http://x/i.png\",\"width\":100,\"height\":80}}}]";
        // Only the unit id, the type and the JSON matter to these checks. Each item's ad type
        // comes from this response, not from the JSON.
        AdResponse response = new AdResponse("unit-1", "native_infeed", json, null, "tid", null, null);

        YJNativeAdData ad = NativeAdParser.parseNativeAds(response).get(0);

        assertEquals(2, ad.getRank());
        assertEquals("native_infeed", ad.getAdType());
        assertEquals("unit-1", ad.getAdUnitId());
        assertEquals(4.5, ad.getAppRating(), 0.0);
        assertEquals(80, ad.getStandardImageHeight());
        // Characters outside a URL's safe set are percent-encoded: "{" becomes %7B, "}" becomes
        // %7D and "|" becomes %7C, while ":", "/", "?" and "=" stay as they are.
        assertEquals("http://x/?a=%7Bb%7D%7Cc", ad.getLpUrl());
        // A lone "{" is not valid JSON, and the parser returns null instead of throwing.
        assertNull(NativeAdParser.parseNativeAds(new AdResponse("u", "native_infeed", "{", null, null, null, null)));
    }
}
