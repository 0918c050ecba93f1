/*
 * Each test writes an Instapaper user name and password into the default shared preferences, runs
 * InstapaperUtil.exec on one URL, and waits for the toast that reports the outcome. With the right
 * password the toast is the registration message; with a wrong one it is the error format filled
 * with the HTTP status 403.
 */
package jp.ne.calmebex.twipple.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import jp.ne.calmebex.twipple.R;
import jp.ne.calmebex.twipple.twitter.StandIn;

/**
 * Adding a page to Instapaper (the stand-in on www.instapaper.com) with the account from the settings.
 */
@RunWith(RobolectricTestRunner.class)
public class InstapaperUtilTest {

    private Activity activity;

    @Before
    public void setUp() throws Exception {
        StandIn.reset();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private String addWithPassword(String password) throws Exception {
        // commit writes synchronously, so exec reads these values.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString("option_cooperation_service_instapaper_user_key", "reader@example.com")
                .putString("option_cooperation_service_instapaper_key_password_key", password).commit();
        new InstapaperUtil().exec(activity, "http://news.example/article/1001.html");
        // exec finishes off the test thread; the toast is the only sign that it is done.
        assertTrue(StandIn.waitFor(() -> ShadowToast.getLatestToast() != null));
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void addsAUrl() throws Exception {
        assertEquals(activity.getString(R.string.option_cooperation_service_regist), addWithPassword("secret"));
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        assertEquals(String.format(activity.getString(R.string.option_cooperation_service_regist_error_format), "403"),
                addWithPassword("wrong"));
    }
}
