/*
 * setUp discards the Dao singleton so that each test starts from a new instance. status builds
 * twitter4j statuses from JSON, store writes them for one account, and timeline reads them back as
 * TweetBeans through the same cursor the app uses. Each test writes through Dao and then reads
 * back, either directly, through that cursor or through the hashtag content provider.
 */
package jp.ne.calmebex.twipple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.SearchManager;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import jp.ne.calmebex.twipple.setting.FilterBean;
import jp.ne.calmebex.twipple.tweet.Draft;
import jp.ne.calmebex.twipple.tweet.HashTagIncrementalSearchProvider;
import twitter4j.Status;
import twitter4j.TwitterObjectFactory;

/**
 * Dao over a real SQLite file: timelines filled from twitter4j statuses made from JSON, drafts,
 * filters, hashtag suggestions, unread counts and the schema upgrade.
 */
@RunWith(RobolectricTestRunner.class)
public class DaoTest {

    /**
     * Every status written through store belongs to this one account id.
     */
    private static final long ACCOUNT = 1001L;

    private Context ctx;
    private Dao dao;

    @Before
    public void setUp() throws Exception {
        // Must come before getInstance; otherwise the instance from the previous test would be
        // returned.
        resetDao();
        ctx = RuntimeEnvironment.getApplication();
        dao = Dao.getInstance(ctx);
    }

    private static void resetDao() throws Exception {
        // Clears the private static instance field by reflection so that the next getInstance
        // builds a new Dao. It fails with NoSuchFieldException if the field is renamed.
        Field f = Dao.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
    }

    private static Status status(long id, String screenName, String text) throws Exception {
        // Defaults the hour to 1.
        return status(id, screenName, text, 1);
    }

    /** A status posted at the given hour of the same day. */
    private static Status status(long id, String screenName, String text, int hour) throws Exception {
        // The user id is the status id plus 5000, so 101 gets user 6101. The hour is zero-padded,
        // so 3 becomes "03:00:00". The profile image URL ends in "_normal".
        return TwitterObjectFactory.createStatus("{\"id\":" + id + ",\"text\":\"" + text + "\","
                + "\"source\":\"<a href=\\\"http://web.example\\\">web</a>\","
                + "\"created_at\":\"Wed Dec 16 " + (hour < 10 ? "0" : "") + hour + ":00:00 +0000 2026\","
                + "\"user\":{\"id\":" + (id + 5000) + ",\"screen_name\":\"" + screenName + "\",\"name\":\""
                + screenName + "\",\"profile_image_url\":\"http://img.example/" + screenName + "_normal.png\"}}");
    }

    private void store(int belong, Status... statuses) {
        // Both id arguments are 0, the plain case that the gap test contrasts with its non-zero
        // values.
        dao.insertStatus(Arrays.asList(statuses), belong, ACCOUNT, 0, 0, Dao.TWEET_READ_STATUS_UNREAD, null);
    }

    private List<TweetBean> timeline(int belong) {
        // Rows are read in the cursor's order and turned into beans by position, and the cursor is
        // closed before returning.
        Cursor c = dao.getTweetCursor(ctx, ACCOUNT, belong, new ArrayList<String>(), null);
        List<TweetBean> beans = new ArrayList<TweetBean>();
        for (int i = 0; i < c.getCount(); i++) {
            beans.add(dao.getTweetBean(c, i));
        }
        c.close();
        return beans;
    }

    @Test
    public void statusesFromJsonComeBackAsBeansOfTheirTimeline() throws Exception {
        store(Dao.TWEET_BELONG_HOME, status(101, "bob", "first"), status(102, "carol", "second"));
        store(Dao.TWEET_BELONG_MENTION, status(103, "dave", "@alice hi"));

        List<TweetBean> home = timeline(Dao.TWEET_BELONG_HOME);
        assertEquals(2, home.size());
        // Both statuses have the same time, so 102 leading shows that the timeline runs from the
        // higher id down.
        assertEquals(102, home.get(0).getId());
        assertEquals("carol", home.get(0).getScreenName());
        assertEquals("first", home.get(1).getText());

        // The mention timeline holds only what was stored under its own belong value.
        List<TweetBean> mention = timeline(Dao.TWEET_BELONG_MENTION);
        assertEquals(1, mention.size());
        assertEquals("@alice hi", mention.get(0).getText());
    }

    @Test
    public void trimmingHomeKeepsTheSameStatusInMentions() throws Exception {
        Status mention = status(101, "bob", "@alice old", 1);
        store(Dao.TWEET_BELONG_HOME, mention, status(102, "carol", "newer", 2), status(103, "dave", "newest", 3));
        // Id 101 now sits in both the home and the mention timeline.
        store(Dao.TWEET_BELONG_MENTION, mention);

        // Keep the newest one: the row at offset 1 (102) sets the threshold, so 101 leaves home.
        dao.deleteOldTimelineByBelongID(ACCOUNT, Dao.TWEET_BELONG_HOME, 1);

        // 101 has left home, leaving 102 and 103.
        assertEquals(2, timeline(Dao.TWEET_BELONG_HOME).size());
        List<TweetBean> mentions = timeline(Dao.TWEET_BELONG_MENTION);
        assertEquals(1, mentions.size());
        // Trimming one timeline does not touch the same id in another.
        assertEquals(101, mentions.get(0).getId());
    }

    @Test
    public void loadingAnOlderPageKeepsTheGapMarkersOfAnotherAccount() throws Exception {
        long other = 1004L;
        // The other account stored 101, then fetched 110: a gap marker at 110 marks 102..109 as missing.
        dao.insertStatus(Arrays.asList(status(101, "bob", "a")), Dao.TWEET_BELONG_HOME, other, 0, 0,
                Dao.TWEET_READ_STATUS_UNREAD, null);
        // The fifth argument, 101, ties this fetch to the earlier newest id. That is what adds the
        // marker counted below: two statuses plus one marker make 3.
        dao.insertStatus(Arrays.asList(status(110, "bob", "b")), Dao.TWEET_BELONG_HOME, other, 0, 101,
                Dao.TWEET_READ_STATUS_UNREAD, null);
        assertEquals(3, dao.getTweetCount(Dao.TWEET_BELONG_HOME, other));

        // This account holds 120 and loads the page older than it, which spans id 110.
        store(Dao.TWEET_BELONG_HOME, status(120, "carol", "c"));
        // The fourth argument, 120, makes this an older-page load for this account. The page
        // reaches below 110, the other account's marker id.
        dao.insertStatus(Arrays.asList(status(105, "dave", "d")), Dao.TWEET_BELONG_HOME, ACCOUNT, 120, 0,
                Dao.TWEET_READ_STATUS_UNREAD, null);

        // Still 3: this account's load leaves the other account's marker in place.
        assertEquals(3, dao.getTweetCount(Dao.TWEET_BELONG_HOME, other));
    }

    @Test
    public void draftsRoundTrip() throws Exception {
        // The first call inserts. The second call below is given the draft read back with its id
        // and updates the same row, as the count of 1 shows.
        dao.insertOrUpdateDraft(ctx, new Draft("not yet", "alice"));
        List<Draft> drafts = dao.getDrafts("alice");
        assertEquals(1, drafts.size());
        assertEquals("not yet", drafts.get(0).getDraft());

        Draft d = drafts.get(0);
        d.setDraft("edited");
        dao.insertOrUpdateDraft(ctx, d);
        assertEquals("edited", dao.getDrafts("alice").get(0).getDraft());
        assertEquals(1, dao.getDraftsCount("alice"));

        // The id read back from the database identifies the row to remove.
        dao.deleteDraft(d.getId());
        assertTrue(dao.getDrafts("alice").isEmpty());
    }

    @Test
    public void userFilterRoundTripsAndHidesTheUserFromHomeOnly() throws Exception {
        store(Dao.TWEET_BELONG_HOME, status(101, "bob", "kept"), status(102, "carol", "muted"));
        store(Dao.TWEET_BELONG_MENTION, status(103, "carol", "@alice still here"));

        // The flags make this a home filter but not a mention filter, as the asserts below read
        // back.
        dao.insertFilter(new FilterBean(FilterBean.HideCategory.USER, "carol", true, false, false, false, true));
        Collection<FilterBean> filters = dao.getFilter(FilterBean.HideCategory.USER);
        assertEquals(1, filters.size());
        FilterBean f = filters.iterator().next();
        assertEquals("carol", f.getText());
        assertTrue(f.isHomeFilter());
        assertFalse(f.isMentionFilter());

        List<TweetBean> home = timeline(Dao.TWEET_BELONG_HOME);
        // carol's 102 is hidden from home, leaving only bob's tweet.
        assertEquals(1, home.size());
        assertEquals("bob", home.get(0).getScreenName());
        // carol's mention 103 still shows, since the filter is not a mention filter.
        assertEquals(1, timeline(Dao.TWEET_BELONG_MENTION).size());

        dao.deleteFilter(FilterBean.HideCategory.USER, "carol");
        // With the filter gone, both home tweets show again.
        assertEquals(2, timeline(Dao.TWEET_BELONG_HOME).size());
    }

    @Test
    public void unreadCountsDropAsTweetsAreMarkedRead() throws Exception {
        store(Dao.TWEET_BELONG_HOME, status(101, "bob", "a"), status(102, "bob", "b"), status(103, "bob", "c"));
        assertEquals(3, dao.getUnreadTweetCount(ctx, Dao.TWEET_BELONG_HOME, ACCOUNT));
        // Unread counts are kept per timeline, and nothing was stored under mentions.
        assertEquals(0, dao.getUnreadTweetCount(ctx, Dao.TWEET_BELONG_MENTION, ACCOUNT));

        dao.asReadTweet(ACCOUNT, Dao.TWEET_BELONG_HOME, 102);
        // Unread falls from 3 to 1, so marking 102 also marked the older 101 and left only 103
        // unread.
        assertEquals(1, dao.getUnreadTweetCount(ctx, Dao.TWEET_BELONG_HOME, ACCOUNT));
        assertEquals(1, dao.getTweetCount(ctx, Dao.TWEET_BELONG_HOME, ACCOUNT, 102));

        dao.asReadTweet(ACCOUNT, Dao.TWEET_BELONG_HOME);
        // The two-argument form marks the whole home timeline read.
        assertEquals(0, dao.getUnreadTweetCount(ctx, Dao.TWEET_BELONG_HOME, ACCOUNT));
    }

    @Test
    public void refreshKeepsOnlyUsersWhoseTweetsAreCached() throws Exception {
        Status bob = status(101, "bob", "a");
        Status carol = status(102, "carol", "b");
        store(Dao.TWEET_BELONG_HOME, bob, carol);
        dao.insertUserInfo(bob.getUser());
        dao.insertUserInfo(carol.getUser());
        // zed's status is never stored, so zed has a user row but no cached tweet.
        dao.insertUserInfo(status(103, "zed", "not cached").getUser());

        dao.refreshDB(ctx);

        assertTrue(dao.getUserInfo("bob") != null);
        assertTrue(dao.getUserInfo("carol") != null);
        // After the refresh, user rows without a cached tweet are gone and the others stay.
        assertTrue(dao.getUserInfo("zed") == null);
    }

    @Test
    public void hashTagSuggestionsMatchThePrefixLiterallyNewestFirst() throws Exception {
        dao.insertHashTagHistory("android");
        // The pause gives "andy" a later insert time than "android", which fixes the newest-first
        // order.
        Thread.sleep(5);
        dao.insertHashTagHistory("andy");
        // A "5%" prefix would match "50x" if % acted as a wildcard; the final check expects no
        // rows.
        dao.insertHashTagHistory("50x");
        dao.insertHashTagHistory("ruby");

        Robolectric.setupContentProvider(HashTagIncrementalSearchProvider.class, "HashTagIncrementalSearch");
        // %23 decodes to "#", so the query is for "#and". It matches the stored "android" and
        // "andy" but not "50x" or "ruby", and each suggestion comes back with a leading "#".
        Uri uri = Uri.parse("content://HashTagIncrementalSearch/" + SearchManager.SUGGEST_URI_PATH_QUERY + "/%23and");
        Cursor c = ctx.getContentResolver().query(uri, null, null, null, null);
        assertEquals(2, c.getCount());
        c.moveToFirst();
        assertEquals("#andy", c.getString(c.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1)));
        c.moveToNext();
        assertEquals("#android", c.getString(c.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1)));
        c.close();

        // % is matched as itself, not as a wildcard.
        assertEquals(0, dao.getHashTagHistorySuggestion("5%").getCount());
    }

    @Test
    public void upgradeFromVersion15AddsTheQuoteColumnsTimelinesNeed() throws Exception {
        // Take the current schema back to version 15: no offline queue, filter user id, draft key
        // or quote-RT columns.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(ctx.getDatabasePath("twipple.db").getPath(), null,
                SQLiteDatabase.OPEN_READWRITE);
        for (String column : new String[] { Dao.COLUMN_STATUS_QUOTE_RT_FLG, Dao.COLUMN_STATUS_QUOTE_RT_STATUS_ID,
                Dao.COLUMN_STATUS_QUOTE_RT_DISPLAY_URL, Dao.COLUMN_STATUS_QUOTE_RT_RAW_URL,
                Dao.COLUMN_STATUS_IS_PROTECTED_QUOTE_RT }) {
            db.execSQL("alter table " + Dao.TABLE_STATUS + " drop column " + column);
        }
        db.execSQL("alter table " + Dao.TABLE_FILTER + " drop column " + Dao.COLUMN_FILTER_HIDDEN_USER_ID);
        db.execSQL("alter table " + Dao.TABLE_DRAFT + " drop column \"" + Dao.COLUMN_DRAFT_KEY + "\"");
        db.execSQL("drop table " + Dao.TABLE_OFFLINE_DATA);
        // With the file at version 15, the Dao opened below finds an older schema to bring
        // forward.
        db.setVersion(15);
        db.close();
        // The database is closed and the singleton dropped, so getInstance reopens the changed
        // file instead of reusing the open connection.
        resetDao();

        dao = Dao.getInstance(ctx);
        store(Dao.TWEET_BELONG_HOME, status(101, "bob", "after upgrade"));
        // Reading the status back goes through the quote columns that were dropped, so this checks
        // that the upgrade restored them.
        assertEquals("after upgrade", timeline(Dao.TWEET_BELONG_HOME).get(0).getText());
        dao.insertOrUpdateDraft(ctx, new Draft("kept", "alice"));
        // Drafts go through the table whose key column was dropped.
        assertEquals(1, dao.getDrafts("alice").size());
    }
}
