/*
 * Checks auto-update through TimelineAutoUpdateReceiver and TimelineService. The receiver fetches
 * a new mention of the signed-in account and posts notification 2. The running flag for timeline 2
 * is cleared both after a successful fetch and after a fetch that fails with 401. Each test signs
 * alice in first.
 */
package jp.ne.calmebex.twipple.timeline;

import static jp.ne.calmebex.twipple.timeline.TimelineTestSupport.twitterOf;
import static jp.ne.calmebex.twipple.timeline.TimelineTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNotificationManager;

import jp.ne.calmebex.twipple.UserInfoManager;
import jp.ne.calmebex.twipple.twitter.TwitterHelper;

import twitter4j.TwitterException;

/** Auto-update: the alarm's receiver fetches new mentions and posts a notification. */
@RunWith(RobolectricTestRunner.class)
public class TimelineServiceTest {

    /**
     * Application context of the signed-in account, set before every test.
     */
    private Context ctx;

    @Before
    public void setUp() throws Exception {
        ctx = TimelineTestSupport.signIn();
    }

    @Test
    public void autoUpdateFetchesNewMentionsAndNotifies() throws Exception {
        // User 1003 mentions alice with a unique text, so there is always a new mention to notify.
        twitterOf(1003).updateStatus("@alice auto update " + System.nanoTime());
        // The receiver is called directly, with the intent an alarm broadcast would carry.
        new TimelineAutoUpdateReceiver().onReceive(ctx, new Intent(ctx, TimelineAutoUpdateReceiver.class));

        final ShadowNotificationManager notifications =
                Shadows.shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE));
        // The notification is posted after a background fetch, so the test polls until id 2
        // appears.
        assertTrue(waitFor(() -> notifications.getNotification(2) != null));
        Notification mention = notifications.getNotification(2);
        assertNotNull(mention.getSmallIcon());
        // The notification title must start with the account's @name.
        assertTrue(mention.extras.getString(Notification.EXTRA_TITLE).startsWith("@alice"));
        assertNotNull(mention.contentIntent);
        // Once the fetch is done, timeline 2 must no longer be marked as running.
        assertFalse(TimelineService.isProcessingGetTimeline(2));
    }

    @Test
    public void aFailedFetchDoesNotStayMarkedAsRunning() throws Exception {
        // an account whose token the stand-in does not know
        UserInfoManager.getInsrance().setUserInfo(ctx, "1001", "alice", "unknown-token", "secret", null, true,
                "consumer", "consumersecret");
        // Logging in again makes the helper use the unknown token just stored.
        TwitterHelper.getInstance().login(ctx, "alice");
        try {
            // The call must throw; fail() catches the case where it returns normally.
            TimelineService.getTweetsMentionTimeline(ctx, 1001);
            fail();
        } catch (TwitterException expected) {
            assertEquals(401, expected.getStatusCode());
        }
        // The flag must be cleared even though the fetch threw.
        assertFalse(TimelineService.isProcessingGetTimeline(2));
    }
}
