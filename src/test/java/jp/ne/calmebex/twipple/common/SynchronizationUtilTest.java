/*
 * Each test signs dave in, then drives SynchronizationUtil and checks the outcome in the local Dao
 * and, for mutes, in the server's own list read through getRequest. The pattern is to write
 * through sync, delete the local copy, then fetch again, proving the server kept the item. The
 * sync calls finish asynchronously, so most checks are StandIn.waitFor polls.
 */
package jp.ne.calmebex.twipple.common;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import jp.ne.calmebex.twipple.Dao;
import jp.ne.calmebex.twipple.R;
import jp.ne.calmebex.twipple.setting.FilterBean;
import jp.ne.calmebex.twipple.setting.FilterBean.HideCategory;
import jp.ne.calmebex.twipple.tweet.Draft;
import jp.ne.calmebex.twipple.twitter.StandIn;

/**
 * Muted users and drafts kept per account on the sync server (the stand-in on cdn.example).
 */
@RunWith(RobolectricTestRunner.class)
public class SynchronizationUtilTest {

    private Activity activity;
    private SynchronizationUtil sync;

    @Before
    public void setUp() throws Exception {
        StandIn.signIn(StandIn.reset(), StandIn.DAVE, "dave");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        sync = SynchronizationUtil.getInstance(activity);
    }

    private String serverMutes() {
        // Returns the raw response for the mute list; tests look for the screen name in double
        // quotes inside it.
        return sync.getRequest(activity, activity.getString(R.string.get_mute_users_url));
    }

    @Test
    public void mutedUserIsAddedGotBackAndRemoved() throws Exception {
        final String name = "carol";
        // A USER filter for this name with all five flags true.
        sync.addMuteUsers(activity, name, "1003", new FilterBean(HideCategory.USER, name, true, true, true, true, true));
        assertTrue(StandIn.waitFor(() -> Dao.getInstance(activity).getMutedScreenNames().contains(name)));
        // This check is not polled: it relies on the upload being done once the local filter
        // exists.
        assertTrue(serverMutes().contains("\"" + name + "\""));

        // Lost on this device, the server's list brings it back.
        Dao.getInstance(activity).deleteFilter(HideCategory.USER, name);
        sync.getMuteUsers(activity);
        assertTrue(StandIn.waitFor(() -> Dao.getInstance(activity).getMutedScreenNames().contains(name)));

        sync.removeMuteUsers(activity, name);
        // Polled, because the removal reaches the server asynchronously.
        assertTrue(StandIn.waitFor(() -> !serverMutes().contains("\"" + name + "\"")));
    }

    @Test
    public void draftIsUploadedAndListedBack() throws Exception {
        final String text = StandIn.unique("Draft about tea ");
        final Draft draft = new Draft(text, "dave", Draft.DraftType.DRAFT_TWEET, null, 0L, null, null, null, null, null,
                false, true, null);
        // The draft object receives its key when the upload completes, so the wait below ends at
        // that point.
        sync.updateDraft(activity, draft, "value=" + text + "&new=true");
        assertTrue(StandIn.waitFor(() -> draft.getKey() != null));

        Dao.getInstance(activity).deleteDraftByKey(draft.getKey());
        sync.getAllDrafts(activity);
        assertTrue(StandIn.waitFor(() -> {
            for (Draft d : Dao.getInstance(activity).getDrafts("dave")) {
                // Both text and key must match, so another of dave's drafts cannot satisfy the
                // wait.
                if (text.equals(d.getDraft()) && draft.getKey().equals(d.getKey())) {
                    return true;
                }
            }
            return false;
        }));
    }

    @Test
    public void longJapaneseDraftIsListedBackIntact() throws Exception {
        // About 4 KB of three-byte characters: the list response crosses several 1024-byte reads.
        final String text = StandIn.unique("お茶の下書き") + " " + "日本語の長い下書きです。".repeat(120);
        final Draft draft = new Draft(text, "dave", Draft.DraftType.DRAFT_TWEET, null, 0L, null, null, null, null, null,
                false, true, null);
        // Encoded here, unlike the ASCII draft above, because the text is non-ASCII.
        sync.updateDraft(activity, draft, "value=" + Uri.encode(text) + "&new=true");
        assertTrue(StandIn.waitFor(() -> draft.getKey() != null));

        Dao.getInstance(activity).deleteDraftByKey(draft.getKey());
        sync.getAllDrafts(activity);
        assertTrue(StandIn.waitFor(() -> {
            for (Draft d : Dao.getInstance(activity).getDrafts("dave")) {
                if (draft.getKey().equals(d.getKey())) {
                    // A draft with the right key but altered text makes this poll false; if that
                    // persists, waitFor fails on timeout.
                    return text.equals(d.getDraft());
                }
            }
            return false;
        }));
    }
}
