/*
 * Exercises the filter screens. open taps a row of the FilterActivity expandable list and builds
 * the FilterDetailActivity it starts; save presses the set button and hands the detail's result
 * code back to the list; texts reads the stored filters of a category from Dao. Keyword filters
 * are added, edited and deleted locally. User mutes picked in FilterUserSelectActivity go to the
 * backend and come back after the local row is removed. The last test stores home statuses in Dao
 * and checks that filter rows reduce the tweet count of the home timeline only.
 */
package jp.ne.calmebex.twipple.setting;

import static jp.ne.calmebex.twipple.twitter.StandIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ExpandableListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import jp.ne.calmebex.twipple.Dao;
import jp.ne.calmebex.twipple.R;
import jp.ne.calmebex.twipple.setting.FilterBean.HideCategory;
import jp.ne.calmebex.twipple.timeline.TimelineTestSupport;
import jp.ne.calmebex.twipple.twitter.TwitterHelper;

import twitter4j.Status;
import twitter4j.Twitter;

/** Filters of the signed-in stand-in account alice; muted users are synced with the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FilterActivityTest {

    /**
     * Group positions in the expandable list: keywords are group 0 and users are group 2.
     */
    private static final int WORDS = 0;
    private static final int USERS = 2;

    private Context ctx;

    @Before
    public void setUp() throws Exception {
        ctx = TimelineTestSupport.signIn();
    }

    @Test
    public void aKeywordFilterIsAddedEditedAndDeleted() throws Exception {
        FilterActivity filters = Robolectric.buildActivity(FilterActivity.class).setup().get();
        // With no keywords yet, child 0 of the keyword group adds one; opening the same position
        // again after saving edits that keyword, so the list still holds a single text.
        FilterDetailActivity detail = open(filters, WORDS, 0);
        ((EditText) detail.findViewById(R.id.filter_input_view)).setText("spoiler");
        save(filters, detail);
        assertEquals(list("spoiler"), texts(HideCategory.WORD));

        detail = open(filters, WORDS, 0);
        ((EditText) detail.findViewById(R.id.filter_input_view)).setText("spoilers");
        save(filters, detail);
        assertEquals(list("spoilers"), texts(HideCategory.WORD));

        // Flat position 1 is the first row under the keyword header at position 0; the dialog's
        // first item deletes it.
        filters.onItemLongClick(filters.getExpandableListView(), null, 1, 0);
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
        assertEquals(list(), texts(HideCategory.WORD));
    }

    @Test
    public void aKeywordOfOnlySpacesIsRefusedLikeEmptyInput() throws Exception {
        FilterActivity filters = Robolectric.buildActivity(FilterActivity.class).setup().get();
        FilterDetailActivity detail = open(filters, WORDS, 0);
        ((EditText) detail.findViewById(R.id.filter_input_view)).setText("   ");
        // Clicked directly instead of through save, because save asserts that the screen finishes;
        // here blank input must keep the screen open and store nothing.
        detail.findViewById(R.id.filter_set_btn).performClick();
        assertFalse(detail.isFinishing());
        assertEquals(list(), texts(HideCategory.WORD));
    }

    @Test
    public void aPickedUserIsMutedOnTheBackendAndSyncedBack() throws Exception {
        FilterActivity filters = Robolectric.buildActivity(FilterActivity.class).setup().get();
        FilterDetailActivity detail = open(filters, USERS, 0);
        detail.findViewById(R.id.filter_input_view_user).performClick();
        Intent pick = shadowOf(detail).getNextStartedActivity();
        FilterUserSelectActivity picker = Robolectric.buildActivity(FilterUserSelectActivity.class, pick).setup().get();
        // Waits until the user list has loaded more than one row before the first row is picked.
        assertTrue(waitFor(() -> picker.getListAdapter() != null && picker.getListAdapter().getCount() > 1));
        shadowOf(picker.getListView()).performItemClick(0);
        String picked = shadowOf(picker).getResultIntent().getStringExtra(FilterDetailActivity.EXTRA_SELECTED_USER);
        // Robolectric does not pass results between activities, so the picker's result intent is
        // handed to the detail screen by hand.
        shadowOf(detail).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        assertEquals(picked, ((EditText) detail.findViewById(R.id.filter_input_view)).getText().toString());
        save(filters, detail);
        // The user filter is stored only after the backend mute call returns, so the test polls
        // for it.
        assertTrue(waitFor(() -> texts(HideCategory.USER).contains(picked)));

        // Another copy of the app: the mute comes back from the backend.
        Dao.getInstance(ctx).deleteFilter(HideCategory.USER, picked);
        // The removed Dao row was the only local trace, so the wait below passes only if this new
        // screen's sync restores it.
        ActivityController<FilterActivity> again = Robolectric.buildActivity(FilterActivity.class).setup();
        assertTrue(waitFor(() -> texts(HideCategory.USER).contains(picked)));

        // groupStart(USERS) + 1 = 5 is the first row under the users header; once deleted there,
        // the row must stay gone even after the screen syncs with the backend.
        again.get().onItemLongClick(again.get().getExpandableListView(), null, groupStart(USERS) + 1, 0);
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
        assertTrue(waitFor(() -> !texts(HideCategory.USER).contains(picked)));
    }

    @Test
    public void filtersHideMatchingTweetsOnlyInTheTimelinesTheyAreSetFor() throws Exception {
        Twitter twitter = TwitterHelper.getInstance().getTwitter(ctx);
        List<Status> home = twitter.getHomeTimeline();
        Dao dao = Dao.getInstance(ctx);
        // The same statuses are stored in both home and mention, so one set of filters can be
        // compared across the two timelines.
        dao.insertStatus(home, Dao.TWEET_BELONG_HOME, 1001L, 0, 0, Dao.TWEET_READ_STATUS_UNREAD, null);
        dao.insertStatus(home, Dao.TWEET_BELONG_MENTION, 1001L, 0, 0, Dao.TWEET_READ_STATUS_UNREAD, null);
        int coffee = 0;
        int carolWithoutCoffee = 0;
        for (Status s : home) {
            boolean hasCoffee = s.getText().toLowerCase().contains("coffee");
            coffee += hasCoffee ? 1 : 0;
            // Carol's tweets that mention coffee are already counted once, so only her other
            // tweets are added; this avoids a double count when both filters match one tweet.
            carolWithoutCoffee += !hasCoffee && s.getUser().getScreenName().equals("carol") ? 1 : 0;
        }
        // Makes sure the timeline has something for each filter to hide; otherwise the counts
        // below would pass trivially.
        assertTrue(coffee > 0 && carolWithoutCoffee > 0);

        // Words match case-insensitively inside the text; both filters are set for home only.
        dao.insertFilter(HideCategory.WORD, "COFFEE", 0L, true, false, false, false);
        dao.insertFilter(HideCategory.USER, "carol", 1003L, true, false, false, false);
        // For example, with 10 home tweets, 3 of them containing coffee and 2 more by carol, the
        // home count must be 5, while mention still counts all 10 because both filters are set for
        // home only.
        assertEquals(home.size() - coffee - carolWithoutCoffee, dao.getTweetCount(ctx, Dao.TWEET_BELONG_HOME, 1001L, 0));
        assertEquals(home.size(), dao.getTweetCount(ctx, Dao.TWEET_BELONG_MENTION, 1001L, 0));
    }

    /** Taps a row of the filter list and returns the detail screen it opens. */
    private static FilterDetailActivity open(FilterActivity filters, int group, int child) {
        ExpandableListView list = filters.getExpandableListView();
        // Calls the click handler directly; the started intent is read from the shadow and built
        // into a live detail screen.
        filters.onChildClick(list, null, group, child, 0);
        Intent i = shadowOf(filters).getNextStartedActivity();
        return Robolectric.buildActivity(FilterDetailActivity.class, i).setup().get();
    }

    private static void save(FilterActivity filters, FilterDetailActivity detail) {
        detail.findViewById(R.id.filter_set_btn).performClick();
        assertTrue(detail.isFinishing());
        // Hands the detail's result back to the list as the platform would, reusing the detail's
        // own intent and passing no data.
        shadowOf(filters).receiveResult(detail.getIntent(), shadowOf(detail).getResultCode(), null);
    }

    /** The flat position of a group's header: each group before it has its children plus the header. */
    private static int groupStart(int group) {
        // Returns 4 for USERS and 0 for any other group; the first row under the users header is
        // therefore at 5, the position used when the mute is deleted.
        return group == USERS ? 2 + 2 : 0;
    }

    private List<String> texts(HideCategory category) {
        List<String> texts = new ArrayList<String>();
        // Reads straight from Dao, so the lists reflect what was stored rather than what the
        // screen shows.
        for (FilterBean f : Dao.getInstance(ctx).getFilter(category)) {
            texts.add(f.getText());
        }
        return texts;
    }

    private static List<String> list(String... s) {
        return java.util.Arrays.asList(s);
    }
}
