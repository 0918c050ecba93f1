/*
 * Builds an info feed of two categories in JSON, converts it with item 1 marked read, and checks
 * what is kept and what is counted. Items hidden in the free build, past their end date or aimed
 * at version 9.9 drop out, and a category left with no shown item drops too.
 */
package jp.ne.calmebex.twipple.info;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The unread count of the information badge: only shown items that were not read count.
 */
@RunWith(RobolectricTestRunner.class)
public class InfoConvertorTest {

    private static String item(int id, String end, int freeDisplay, String targetVersion) {
        // Only the id, end date, free flag and target version vary; every other display flag is 1
        // and the body is the id plus .html.
        return "{\"id\":" + id + ",\"title\":\"t" + id + "\",\"type\":0,\"date\":\"20261201\",\"start_datetime\":\"\","
                + "\"end_datetime\":\"" + end + "\",\"free_display\":" + freeDisplay + ",\"pro_display\":1,"
                + "\"au_display\":1,\"amazon_free_display\":1,\"amazon_pro_display\":1,"
                + "\"target_version\":\"" + targetVersion + "\",\"body\":\"" + id + ".html\"}";
    }

    @Test
    public void badgeCountsShownUnreadItemsOnly() throws Exception {
        String json = "{\"category\":[{\"name\":\"News\",\"item\":["
                + item(1, "", 1, "") + ","          // read
                + item(2, "", 1, "") + ","          // unread
                + item(3, "", 0, "") + ","          // hidden in the free build
                + item(4, "20200101000000", 1, "") + "," // ended
                + item(5, "", 1, "9.9") + ","       // for later versions only
                + item(6, "", 1, "") + "]},"        // unread
                + "{\"name\":\"Empty\",\"item\":[" + item(7, "", 0, "") + "]}]}";
        InfoConvertor convertor = new InfoConvertor(RuntimeEnvironment.getApplication());
        // The read-id string pairs 1 with a non-numeric entry, and 1 is the only feed id in it.
        List<InfoCategory> list = convertor.convert(json, convertor.getIdList("1, x"));

        assertEquals(1, list.size());
        // Items 1, 2 and 6 remain, so 2 and 6 are the unread ones counted next.
        assertEquals(3, list.get(0).getInfoList().size());
        assertEquals(2, convertor.getNewInfoNum(list));
        assertEquals(1, convertor.getNewInfoNum(list, 2));
        assertEquals("1,2,6", convertor.getIdsStr(Arrays.asList(1), list));
    }
}
