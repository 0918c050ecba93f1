/*
 * Drives the design settings flow end to end against the backend's design catalogue. openCategory
 * starts the settings screen, waits until SettingReader holds the catalogue JSON, taps a category
 * row and returns the Intent that screen would start; each test then builds that Intent into the
 * table or list screen. Applying a design is checked through the default preference
 * option_display_design_key and through SettingReader's text colour. Purchase state is read from
 * the "design" shared preferences, which use product and package names as keys.
 */
package jp.ne.calmebex.twipple.setting;

import static jp.ne.calmebex.twipple.twitter.StandIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import jp.ne.calmebex.twipple.R;
import jp.ne.calmebex.twipple.timeline.TimelineTestSupport;

/**
 * The design catalogue of the backend stand-in (stubs/server/data/site.json): category "Colours" holds the
 * free design "sky", category "Night" the paid design "night" (product "design_night", package
 * "design_pack_night").
 */
@RunWith(RobolectricTestRunner.class)
public class DesignSettingActivityTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        // Signs in before the application is fetched, so the settings screens start with an
        // account in place.
        TimelineTestSupport.signIn();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void aFreeDesignFromTheCatalogueIsDownloadedAndApplied() throws Exception {
        // Read before any design is chosen, so the test can show that applying sky changes the
        // colour rather than matching it by chance.
        int whiteText = SettingReader.getInstance(app).getTextColor();
        DesignSelectTableActivity table = Robolectric.buildActivity(DesignSelectTableActivity.class,
                openCategory(1, DesignSelectTableActivity.class)).setup().get();
        // The first cell of the table's first row is taken as the sky design.
        TableRow row = (TableRow) ((TableLayout) table.findViewById(R.id.design_table)).getChildAt(0);
        row.getChildAt(0).findViewById(R.id.design_table_image).performClick();

        // The download runs asynchronously and the table only finishes once the design is stored,
        // so waitFor polls isFinishing.
        assertTrue(waitFor(table::isFinishing));
        assertEquals("sky", PreferenceManager.getDefaultSharedPreferences(app).getString("option_display_design_key", null));
        int skyText = SettingReader.getInstance(app).getTextColor();
        assertEquals(android.graphics.Color.rgb(30, 30, 30), skyText);
        assertTrue(skyText != whiteText);
    }

    @Test
    public void aPaidDesignIsOfferedForPurchaseAndStaysUnbought() throws Exception {
        DesignSelectListActivity list = Robolectric.buildActivity(DesignSelectListActivity.class,
                openCategory(2, DesignSelectListActivity.class)).setup().get();
        ListView rows = (ListView) list.findViewById(R.id.design_list);
        // populateItems lays out the adapter's rows so that getChildAt returns real row views;
        // without it the ListView has no children.
        shadowOf(rows).populateItems();
        assertEquals("0.99", ((Button) rows.getChildAt(0).findViewById(R.id.design_list_price_button)).getText().toString());

        // Idling the main looper lets any posted purchase handling run before the checks, so a
        // paid design must leave the screen open and the product flag unset.
        shadowOf(rows).performItemClick(0);
        ShadowLooper.idleMainLooper();
        assertFalse(list.isFinishing());
        assertFalse(app.getSharedPreferences("design", 0).getBoolean("design_night", false));
    }

    @Test
    public void anOwnedPackageMakesItsPaidDesignsApplicable() throws Exception {
        // The package is marked as owned before the list opens, so the list sees it when it builds
        // its rows.
        app.getSharedPreferences("design", 0).edit().putBoolean("design_pack_night", true).commit();
        DesignSelectListActivity list = Robolectric.buildActivity(DesignSelectListActivity.class,
                openCategory(2, DesignSelectListActivity.class)).setup().get();
        // The list has marked the paid design itself as owned from its package flag, which is why
        // the button reads as purchased and a tap applies the design.
        assertTrue(app.getSharedPreferences("design", 0).getBoolean("design_night", false));
        ListView rows = (ListView) list.findViewById(R.id.design_list);
        shadowOf(rows).populateItems();
        assertEquals(list.getString(R.string.design_purchased_button),
                ((Button) rows.getChildAt(0).findViewById(R.id.design_list_price_button)).getText().toString());

        shadowOf(rows).performItemClick(0);
        assertTrue(waitFor(list::isFinishing));
        assertEquals("night", PreferenceManager.getDefaultSharedPreferences(app).getString("option_display_design_key", null));
    }

    /**
     * Opens the design settings, waits for the catalogue and taps the n-th category row (0 is the built-in
     * simple colours); returns the screen it starts.
     */
    private Intent openCategory(int n, Class<? extends Activity> expected) throws Exception {
        Intent start = new Intent(app, DesignSettingActivity.class).putExtra("SelectedDesignName", "");
        DesignSettingActivity a = Robolectric.buildActivity(DesignSettingActivity.class, start).setup().get();
        // The categories only exist once the catalogue is loaded, so rows are collected only after
        // getCurrentJson is non-null.
        assertTrue(waitFor(() -> SettingReader.getInstance(app).getCurrentJson() != null));
        List<DesignCategoryPreference> rows = new ArrayList<DesignCategoryPreference>();
        ListAdapter adapter = a.getPreferenceScreen().getRootAdapter();
        // Only DesignCategoryPreference items are kept, so n counts category rows and skips any
        // other entries of the screen.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof DesignCategoryPreference) {
                rows.add((DesignCategoryPreference) adapter.getItem(i));
            }
        }
        Preference row = rows.get(n);
        // Calls the row's click listener directly, as a tap would; the shadow records the next
        // started activity instead of launching it.
        row.getOnPreferenceClickListener().onPreferenceClick(row);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }
}
