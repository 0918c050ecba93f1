/*
 * openList signs in and starts the main screen through TimelineTestSupport, then builds
 * InfoActivity and polls until its expandable list has an adapter, which comes only after the
 * backend JSON is loaded. openItem finds a child by title, fires the click a tap would, and builds
 * InfoDetailActivity from the intent it started. The tests cover the categories and their order,
 * the detail page and its button, the result that marks an item read, the reward offer intent, and
 * the read ids saved on pause. The controller field keeps the list screen so tests can pause it or
 * pass it results.
 */
package jp.ne.calmebex.twipple.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.ne.calmebex.twipple.R;

import net.talveren.reward.compress.PromotionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import jp.ne.calmebex.twipple.timeline.TimelineTestSupport;

/**
 * The information list and detail screens against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class InfoActivityTest {

    /**
     * Set by openList; openItem and the tests read the list screen through it.
     */
    private ActivityController<InfoActivity> controller;

    private ExpandableListView openList() throws Exception {
        // The information screen is reached from the main screen's action menu, which the main screen sets up.
        TimelineTestSupport.signIn();
        TimelineTestSupport.startMain(null);
        controller = Robolectric.buildActivity(InfoActivity.class).setup();
        ExpandableListView lv = (ExpandableListView) controller.get().findViewById(android.R.id.list);
        // 200 rounds of 50 ms cap the wait at about ten seconds.
        for (int i = 0; i < 200 && lv.getExpandableListAdapter() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue("list not loaded", lv.getExpandableListAdapter() != null);
        return lv;
    }

    /** Taps the item with this title and opens the detail screen the list starts. */
    private InfoDetailActivity openItem(ExpandableListView lv, String title) {
        ExpandableListAdapter adapter = lv.getExpandableListAdapter();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                if (((Info) adapter.getChild(g, c)).getTitle().equals(title)) {
                    // The view passed is null and the id is the child position, so the click
                    // handler must work from positions alone.
                    controller.get().onChildClick(lv, null, g, c, c);
                    Intent next = shadowOf(controller.get()).getNextStartedActivity();
                    assertEquals(InfoDetailActivity.class.getName(), next.getComponent().getClassName());
                    return Robolectric.buildActivity(InfoDetailActivity.class, next).setup().get();
                }
            }
        }
        // Reached only when no child in any group has this title.
        throw new AssertionError("no item " + title);
    }

    @Test
    public void listShowsTheCategoriesOfTheBackend() throws Exception {
        ExpandableListView lv = openList();
        ExpandableListAdapter adapter = lv.getExpandableListAdapter();
        assertEquals("News", ((InfoCategory) adapter.getGroup(0)).getCategoryName());
        assertEquals(2, adapter.getChildrenCount(0));
        // sorted by id, newest first
        assertEquals("New design: Sky", ((Info) adapter.getChild(0, 0)).getTitle());
        // By the time the list is loaded, InfoActivity has set RESULT_OK as its result.
        assertEquals(Activity.RESULT_OK, shadowOf(controller.get()).getResultCode());
    }

    @Test
    public void itemOpensItsDetailWithItsBodyPage() throws Exception {
        InfoDetailActivity detail = openItem(openList(), "Drafts now sync between devices");
        assertEquals("Drafts now sync between devices",
                ((TextView) detail.findViewById(R.id.Title)).getText().toString());
        WebView body = (WebView) detail.findViewById(R.id.Body);
        // The body page is the info_body_prefix string followed by the item's page name, here
        // "1.html".
        assertEquals(detail.getString(R.string.info_body_prefix) + "1.html", shadowOf(body).getLastLoadedUrl());
        // This item is plain news and has no button, unlike the reward item.
        assertEquals(View.GONE, detail.findViewById(R.id.Button).getVisibility());

        // The back press sets the result intent. Robolectric does not deliver it, so it is passed
        // to onActivityResult by hand with the list's request code.
        detail.onBackPressed();
        Intent result = shadowOf(detail).getResultIntent();
        controller.get().onActivityResult(InfoActivity.REQ_CODE_INFO_DATA, Activity.RESULT_OK, result);
        // The opened item sits at group 0, child 1. The list view is looked up again before its
        // adapter is read.
        assertFalse(((Info) lv(controller).getExpandableListAdapter().getChild(0, 1)).isNew());
    }

    private static ExpandableListView lv(ActivityController<InfoActivity> c) {
        return (ExpandableListView) c.get().findViewById(android.R.id.list);
    }

    @Test
    public void rewardOfferOpensThroughTheRewardService() throws Exception {
        InfoDetailActivity detail = openItem(openList(), "New design: Sky");
        Button button = (Button) detail.findViewById(R.id.Button);
        assertEquals("Use it", button.getText().toString());
        button.performClick();
        Intent offer = shadowOf(detail).getNextStartedActivity();
        assertEquals(PromotionActivity.class.getName(), offer.getComponent().getClassName());
        // The item id and name are carried as extras for the reward screen.
        assertEquals("design_sky", offer.getStringExtra("ITEM_IDENTIFIER"));
        assertEquals("Sky", offer.getStringExtra("ITEM_NAME"));
        // Only the fixed start of IDENTIFIER is checked.
        assertTrue(offer.getStringExtra("IDENTIFIER").startsWith("GREE_"));
        // Building PromotionActivity from the intent checks that it starts without throwing.
        Robolectric.buildActivity(PromotionActivity.class, offer).setup();
    }

    @Test
    public void shownItemsNoLongerCountForTheBadge() throws Exception {
        openList();
        InfoConvertor convertor = new InfoConvertor(controller.get());
        // Reads the same JSON directly, apart from the screen's adapter.
        String json = new jp.ne.calmebex.twipple.JSONReader().read(controller.get(),
                controller.get().getString(R.string.info_json_url));
        // With no read ids yet, two items count as new.
        assertEquals(2, convertor.getNewInfoNum(convertor.convert(json, new ArrayList<Integer>())));

        // Pausing makes InfoActivity save the ids it showed, under info_already_read_id in the
        // "updatemessage" preferences.
        controller.pause();
        String readIds = controller.get().getSharedPreferences("updatemessage", Activity.MODE_PRIVATE)
                .getString("info_already_read_id", "");
        // getIdList parses the saved string back into ids; converting with them leaves no item
        // counted as new.
        List<InfoCategory> again = convertor.convert(json, convertor.getIdList(readIds));
        assertEquals(0, convertor.getNewInfoNum(again));
    }
}
