/*
 * Runs CacheActivity under Robolectric after filling the caches it should empty: the Dao holds a
 * home timeline, the file depository holds a downloaded picture and the timeline state holds a
 * search keyword. Pressing OK must empty all three and record the clearing in SettingUtil.
 * Pressing cancel must close the screen and leave the data.
 */
package jp.ne.calmebex.twipple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.ne.calmebex.twipple.setting.SettingReader;
import jp.ne.calmebex.twipple.setting.SettingUtil;
import jp.ne.calmebex.twipple.timeline.TimelineUtil;
import jp.ne.calmebex.twipple.timeline.TwitterTimelineUtil;
import jp.ne.calmebex.twipple.twitter.StandIn;

/**
 * The cache screen (opened from the settings): asks, then clears the cached tweets, pictures and timeline state.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CacheActivityTest {

    @Test
    public void clearsTheCachesOnOk() throws Exception {
        Context ctx = StandIn.reset();
        StandIn.signIn(ctx, StandIn.ALICE, "alice");
        List<TweetBean> home = new ArrayList<TweetBean>();
        TwitterTimelineUtil.getHomeTimeline(ctx, StandIn.ALICE, 20, 0, 0, 0, home);
        // The first tweet's id is kept so that its row can be looked up again after clearing.
        long cached = home.get(0).getId();
        assertNotNull(Dao.getInstance(ctx).getTweet(cached));
        String picture = "http://pbs.twimg.com/profile_images/1002/p0_bigger.png";
        ImageUtil.makeTweetImageFromNet(ctx, picture, true);
        // The picture is located the same way the app stores it: the setting's file depository
        // plus the converted file name.
        File file = new File(SettingReader.getInstance(ctx).getFileDepository(ctx), ImageUtil.convertTweetImageFilename(picture));
        assertTrue(file.length() > 0);
        // Gives the timeline state a value to lose, so the emptiness check at the end means
        // something.
        TimelineUtil.setDisplayedSearchKeyword(ctx, "kept until cleared");

        CacheActivity a = Robolectric.buildActivity(CacheActivity.class).setup().get();
        // The activity shows its confirmation dialog during setup, so that dialog is the latest
        // one once the activity is built.
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(a.getString(R.string.option_reload_all_confirm), Shadows.shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The activity finishes only after the clearing, which may not be done when performClick
        // returns, so the test waits for isFinishing.
        assertTrue(StandIn.waitFor(a::isFinishing));

        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(Dao.getInstance(ctx).getTweet(cached));
        assertFalse(file.exists());
        assertTrue(ctx.getSharedPreferences("timeline", Context.MODE_PRIVATE).getAll().isEmpty());
        assertTrue(SettingUtil.cacheCleared(ctx));
    }

    @Test
    public void cancelClosesWithoutClearing() throws Exception {
        Context ctx = StandIn.reset();
        StandIn.signIn(ctx, StandIn.ALICE, "alice");
        // The result list is null because only the rows this call stores matter; the final count
        // check needs them.
        TwitterTimelineUtil.getHomeTimeline(ctx, StandIn.ALICE, 20, 0, 0, 0, null);

        CacheActivity a = Robolectric.buildActivity(CacheActivity.class).setup().get();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Running the main looper lets the click's work, including finish, take effect before the
        // checks.
        ShadowLooper.idleMainLooper();
        assertTrue(a.isFinishing());
        assertFalse(SettingUtil.cacheCleared(ctx));
        // The count read back must not be zero, which shows that cancel cleared nothing.
        assertFalse(Dao.getInstance(ctx).getTweetCount(1, StandIn.ALICE) == 0);
    }
}
