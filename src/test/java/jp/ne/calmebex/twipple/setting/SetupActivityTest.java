/*
 * Checks the main settings screen: values set through its preferences are read back by
 * SettingReader, pausing the screen starts TimelineService, and three support entries open their
 * screens. choose, check and accepts stand in for the list, check box and text dialogs. Each first
 * asks the preference's change listener, so a preference whose listener refuses a value keeps its
 * old one, as it would with a real dialog.
 */
package jp.ne.calmebex.twipple.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Locale;

import jp.ne.calmebex.twipple.R;

import jp.ne.calmebex.twipple.timeline.TimelineService;
import jp.ne.calmebex.twipple.timeline.TimelineTestSupport;

@RunWith(RobolectricTestRunner.class)
public class SetupActivityTest {

    @Before
    public void setUp() throws Exception {
        // Singletons are reset before each test, so SettingReader reads this test's preferences
        // rather than values cached by an earlier test.
        TimelineTestSupport.resetSingletons();
    }

    @Test
    public void savedPreferencesAreReadBackAndAutoUpdateRestartsTheService() {
        ActivityController<SetupActivity> c = Robolectric.buildActivity(SetupActivity.class).setup();
        SetupActivity a = c.get();
        choose((ListPreference) a.findPreference("option_auto_update_period_key"), "30");
        choose((ListPreference) a.findPreference("option_number_of_tweets_key"), "100");
        // The icon size list value "4" is expected to read back as IconSize.BIG.
        choose((ListPreference) a.findPreference("option_display_icon_size_key"), "4");
        choose((ListPreference) a.findPreference("option_cooperation_service_twipple_photo_compress_key"), "0.9");
        check((CheckBoxPreference) a.findPreference("option_auto_notification_method_sound_key"), true);
        check((CheckBoxPreference) a.findPreference("option_draft_key"), false);
        EditTextPreference bitly = (EditTextPreference) a.findPreference("option_cooperation_service_bitly_user_key");
        // The text is only set if the change listener accepts it, as the edit dialog would do.
        if (accepts(bitly, "bob")) {
            bitly.setText("bob");
        }

        Application app = RuntimeEnvironment.getApplication();
        SettingReader sr = SettingReader.getInstance(app);
        assertEquals(30, sr.getAutoUpdatePeriod());
        assertEquals(100, sr.getNumberOfTweets());
        assertEquals(SettingReader.IconSize.BIG, sr.getIconSize());
        assertEquals(0.9f, sr.getTwipplePhotoCompress(), 0.0001f);
        assertTrue(sr.soundNotifyEnable());
        assertFalse(sr.confirmBackupTweetEnabled());
        assertEquals("bob", sr.getBitlyUser());

        // Services started while the screen was set up are cleared, so the next started service
        // can only be the one started by pause.
        shadowOf(app).clearStartedServices();
        // Pausing the screen must start TimelineService again; this is how the changed auto-update
        // period takes effect.
        c.pause();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(TimelineService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void theLicenceFullVersionAndHowToScreensOpen() throws Exception {
        Locale old = Locale.getDefault();
        // The default locale is switched to Japan for the screens opened here and restored in the
        // finally block, so later tests in the same JVM keep their locale.
        Locale.setDefault(Locale.JAPAN);
        try {
            SetupActivity a = Robolectric.buildActivity(SetupActivity.class).setup().get();
            Activity licence = open(a, "option_support_twipple_key");
            assertTrue(((TextView) licence.findViewById(R.id.version)).getText().toString().startsWith("Version:"));
            assertTrue(open(a, "option_get_full_version_screen_key") instanceof GetFullFeaturedVersion);
            assertTrue(open(a, "option_support_twipple_how_to_use_key") instanceof ShowsHowToUseTwippleActivity);
        } finally {
            Locale.setDefault(old);
        }
    }

    /** Taps a settings entry and starts the screen it asks for. */
    @SuppressWarnings("unchecked")
    private static Activity open(SetupActivity a, String key) throws Exception {
        Preference p = a.findPreference(key);
        // A disabled entry would not react to a tap, so it must be enabled for the click below to
        // mean anything.
        assertTrue(p.isEnabled());
        p.getOnPreferenceClickListener().onPreferenceClick(p);
        Intent i = shadowOf(a).getNextStartedActivity();
        // The class name comes from the started intent, so the cast to Class<Activity> is
        // unchecked; building that class starts the same screen a tap would.
        Class<Activity> cls = (Class<Activity>) Class.forName(i.getComponent().getClassName());
        return Robolectric.buildActivity(cls, i).setup().get();
    }

    /** What the list dialog does with the user's choice. */
    private static void choose(ListPreference p, String value) {
        if (accepts(p, value)) {
            p.setValue(value);
        }
    }

    private static boolean accepts(Preference p, Object value) {
        Preference.OnPreferenceChangeListener l = p.getOnPreferenceChangeListener();
        // With no listener any value is accepted; otherwise the listener decides, and it may run
        // its own side effects just as it would on a real change.
        return l == null || l.onPreferenceChange(p, value);
    }

    private static void check(CheckBoxPreference p, boolean value) {
        if (accepts(p, value)) {
            p.setChecked(value);
        }
    }
}
