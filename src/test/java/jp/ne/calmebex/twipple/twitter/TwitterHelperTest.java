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

import java.util.ArrayList;
import java.util.List;

import jp.ne.calmebex.twipple.Dao;
import jp.ne.calmebex.twipple.TweetBean;
import jp.ne.calmebex.twipple.timeline.TwitterTimelineUtil;
import jp.ne.calmebex.twipple.tweet.TweetPostUtil;
import twitter4j.TwitterException;
import twitter4j.UserList;

/**
 * The Twitter jobs against the stand-in API (stubs/server): posting, timelines loaded into the Dao, messages,
 * follows, lists, search, and the errors the callers handle (sign-in: setting/AccountListActivityTest).
 */
@RunWith(RobolectricTestRunner.class)
public class TwitterHelperTest {

    private Context ctx;

    @Before
    public void setUp() throws Exception {
        ctx = StandIn.reset();
    }

    @Test
    public void postedStatusShowsInTheHomeTimelineInTheDao() throws Exception {
        StandIn.signIn(ctx, StandIn.ALICE, "alice");
        String text = StandIn.unique("Hello from the test ");

        assertEquals(TweetPostUtil.ResultTw.SUCCESS,
                TwitterHelper.getInstance().updateStatus(ctx, text, 0, true, null, null).getTwitterResult());
        List<TweetBean> tweets = new ArrayList<TweetBean>();
        TwitterTimelineUtil.getHomeTimeline(ctx, StandIn.ALICE, 20, 0, 0, 0, tweets);

        TweetBean posted = find(tweets, text);
        assertEquals("alice", posted.getScreenName());
        assertEquals(text, Dao.getInstance(ctx).getTweet(posted.getId()).getText());
        // The same text again is refused by Twitter as a duplicate, which the app tells apart.
        assertEquals(TweetPostUtil.ResultTw.FAILURE_DAB,
                TwitterHelper.getInstance().updateStatus(ctx, text, 0, true, null, null).getTwitterResult());
    }

    @Test
    public void replyShowsInTheMentionsOfTheOneRepliedTo() throws Exception {
        StandIn.signIn(ctx, StandIn.BOB, "bob");
        List<TweetBean> bobs = new ArrayList<TweetBean>();
        TwitterTimelineUtil.getUserTimeline(ctx, StandIn.BOB, 20, 0, 0, "bob", bobs);
        StandIn.signIn(ctx, StandIn.CAROL, "carol");
        String text = StandIn.unique("@bob agreed ");
        TwitterHelper.getInstance().updateStatus(ctx, text, bobs.get(0).getId(), true, null, null);

        StandIn.signIn(ctx, StandIn.BOB, "bob");
        List<TweetBean> mentions = new ArrayList<TweetBean>();
        TwitterTimelineUtil.getMentionTimeline(ctx, StandIn.BOB, 20, 0, 0, 0, mentions);
        assertEquals(bobs.get(0).getId(), find(mentions, text).getInReplyToStatusId());
    }

    @Test
    public void directMessageRoundTrip() throws Exception {
        StandIn.signIn(ctx, StandIn.ALICE, "alice");
        String text = StandIn.unique("See you at six ");
        assertTrue(TweetPostUtil.directMesasge(ctx, "bob", text));
        List<TweetBean> sent = new ArrayList<TweetBean>();
        TwitterTimelineUtil.getSentMessageTimeline(ctx, StandIn.ALICE, 20, 0, 0, sent);
        find(sent, text);

        StandIn.signIn(ctx, StandIn.BOB, "bob");
        List<TweetBean> received = new ArrayList<TweetBean>();
        TwitterTimelineUtil.getReceiveMessageTimeline(ctx, StandIn.BOB, 20, 0, 0, received);
        assertEquals("alice", find(received, text).getScreenName());
        // Dave does not follow Bob, so Bob cannot write to him.
        assertFalse(TweetPostUtil.directMesasge(ctx, "dave", text));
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
    public void listGetsAMemberAndItsStatuses() throws Exception {
        StandIn.signIn(ctx, StandIn.BOB, "bob");
        String name = StandIn.unique("l");
        TwitterHelper.getInstance().addList(ctx, name, "people", true);
        UserList list = null;
        for (UserList l : TwitterHelper.getInstance().getTwitter(ctx).getUserLists("bob")) {
            if (l.getName().equals(name)) {
                list = l;
            }
        }
        TwitterHelper.getInstance().getTwitter(ctx).createUserListMember(list.getId(), StandIn.CAROL);

        List<TweetBean> tweets = new ArrayList<TweetBean>();
        TwitterTimelineUtil.getListTimeline(ctx, StandIn.BOB, 20, 0, 0, 0, list, tweets);
        assertFalse(tweets.isEmpty());
        for (TweetBean t : tweets) {
            assertEquals("carol", t.getScreenName());
        }
        TwitterHelper.getInstance().removeList(ctx, list.getId());
    }

    @Test
    public void searchFindsAPostedWord() throws Exception {
        StandIn.signIn(ctx, StandIn.CAROL, "carol");
        String word = StandIn.unique("zebra");
        TwitterHelper.getInstance().updateStatus(ctx, "A " + word + " crossed the road", 0, true, null, null);

        List<TweetBean> found = new ArrayList<TweetBean>();
        TwitterTimelineUtil.getSearchTimeline(ctx, StandIn.CAROL, 20, 0, 0, 0, null, word, found);
        assertEquals(1, found.size());
        assertEquals("A " + word + " crossed the road", found.get(0).getText());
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

    private static TweetBean find(List<TweetBean> tweets, String text) {
        for (TweetBean t : tweets) {
            if (text.equals(t.getText())) {
                return t;
            }
        }
        throw new AssertionError("not found: " + text);
    }
}
