package jp.ne.calmebex.twipple.twitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.ne.calmebex.twipple.Dao;
import jp.ne.calmebex.twipple.timeline.TwitterTimelineUtil;
import jp.ne.calmebex.twipple.tweet.TweetPostUtil;
import twitter4j.TwitterException;

/**
 * The Twitter jobs against the stand-in API (stubs/server) that no screen's test takes: follows loaded into the
 * Dao, and the errors the callers handle (posting, timelines, messages, lists and search: the screens' tests;
 * sign-in: setting/AccountListActivityTest).
 */
@RunWith(RobolectricTestRunner.class)
public class TwitterHelperTest {

    private Context ctx;

    @Before
    public void setUp() throws Exception {
        ctx = StandIn.reset();
    }

    @Test
    public void theSameTextPostedTwiceIsRefusedAsADuplicate() throws Exception {
        StandIn.signIn(ctx, StandIn.ALICE, "alice");
        String text = StandIn.unique("Hello from the test ");

        assertEquals(TweetPostUtil.ResultTw.SUCCESS,
                TwitterHelper.getInstance().updateStatus(ctx, text, 0, true, null, null).getTwitterResult());
        // The same text again is refused by Twitter as a duplicate, which the app tells apart.
        assertEquals(TweetPostUtil.ResultTw.FAILURE_DAB,
                TwitterHelper.getInstance().updateStatus(ctx, text, 0, true, null, null).getTwitterResult());
    }

    @Test
    public void directMessageToSomeoneWhoDoesNotFollowIsRefused() throws Exception {
        StandIn.signIn(ctx, StandIn.BOB, "bob");
        // Dave does not follow Bob, so Bob cannot write to him.
        assertFalse(TweetPostUtil.directMesasge(ctx, "dave", StandIn.unique("See you at six ")));
    }

    @Test
    public void followAndUnfollowChangeTheFriendIds() throws Exception {
        StandIn.signIn(ctx, StandIn.CAROL, "carol");
        TwitterHelper.getInstance().getTwitter(ctx).createFriendship("dave");
        TwitterTimelineUtil.getFriendUserIDs(ctx, true);
        assertTrue(Dao.getInstance(ctx).getFriendsIds(StandIn.CAROL).contains((int) StandIn.DAVE));

        TwitterHelper.getInstance().getTwitter(ctx).destroyFriendship("dave");
        TwitterTimelineUtil.getFriendUserIDs(ctx, true);
        assertFalse(Dao.getInstance(ctx).getFriendsIds(StandIn.CAROL).contains((int) StandIn.DAVE));
    }

    @Test
    public void missingStatusIsATwitterExceptionWithItsMessage() throws Exception {
        StandIn.signIn(ctx, StandIn.ALICE, "alice");
        try {
            TwitterHelper.getInstance().getStatus(ctx, 1L);
            fail();
        } catch (TwitterException e) {
            assertEquals(404, e.getStatusCode());
            assertTrue(TwitterHelper.getInstance().getTwitterErrorMessage(ctx, e).contains("404"));
        }
    }
}
