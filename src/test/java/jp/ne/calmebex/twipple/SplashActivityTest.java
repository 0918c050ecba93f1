/*
 * Each test walks the app's own navigation in Robolectric, building every screen from the intent
 * the previous screen started instead of opening screens directly. nextStarted waits out work done
 * off the main thread by idling the main looper and sleeping in turns. resolved turns an implicit
 * intent into an explicit one through the package manager, so the manifest's filters decide which
 * screen is built. Both tests call StandIn.reset before building any screen. The second test also
 * changes the JVM default locale and puts it back in a finally block.
 */
package jp.ne.calmebex.twipple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import jp.ne.calmebex.twipple.setting.AccountListActivity;
import jp.ne.calmebex.twipple.timeline.tab.TimelineHomeActivity;
import jp.ne.calmebex.twipple.timeline.tab.TwippleMainActivity;
import jp.ne.calmebex.twipple.twitter.StandIn;

/** The start: the first run from the launcher to a signed-in account, against the Twitter stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    /** Idles the main looper while the app's worker threads run, until the activity starts another. */
    static Intent nextStarted(Activity activity) throws InterruptedException {
        // 100 rounds with a 100 ms sleep cap the wait at about ten seconds. A null return means
        // nothing was started in that time, and callers then fail, either by assertion or by
        // dereferencing the null.
        for (int i = 0; i < 100; i++) {
            // Idling first lets results that worker threads posted to the main thread run before
            // the queue of started activities is checked.
            ShadowLooper.idleMainLooper();
            // Robolectric's getNextStartedActivity removes the intent it returns, so each call
            // yields the next start, or null once the queue is empty.
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(100);
        }
        return null;
    }

    /** Resolves an implicit intent through the package manager, as Android would. */
    static Intent resolved(Intent intent) {
        // resolveActivity returns the best match, or null when no filter matches; a null fails the
        // assertion below with the intent in its message.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        assertNotNull("nothing handles " + intent, info);
        // The copy keeps the action, data and extras, and setClassName makes it explicit so
        // Robolectric can build exactly the activity the system would pick.
        return new Intent(intent).setClassName(info.activityInfo.packageName, info.activityInfo.name);
    }

    @Test
    public void firstRunShowsAgreementPageThenSignsInThroughOAuth() throws Exception {
        StandIn.reset();
        // Built with ACTION_MAIN and CATEGORY_LAUNCHER, so SplashActivity receives the same kind
        // of intent a launcher tap sends.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), SplashActivity.class.getName());
        // setup drives the activity through create, start, resume and visible, so start-up work
        // has begun before the wait below.
        Activity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        Intent agree = nextStarted(splash);
        // On a first run, with no account yet, the splash screen goes to the agreement page.
        assertEquals(AgreePageActivity.class.getName(), agree.getComponent().getClassName());

        Activity agreePage = Robolectric.buildActivity(AgreePageActivity.class, agree).setup().get();
        ((Button) agreePage.findViewById(R.id.agreePageLoginButton)).performClick();
        Intent login = resolved(shadowOf(agreePage).getNextStartedActivity());
        assertEquals("twipple:///login", login.getDataString());
        assertEquals(AgreePageActivity.class.getName(), login.getComponent().getClassName());

        // AgreePageActivity built from the login intent only forwards: it starts
        // TwippleMainActivity and finishes, as the asserts below check.
        Activity forwarder = Robolectric.buildActivity(AgreePageActivity.class, login).setup().get();
        Intent main = shadowOf(forwarder).getNextStartedActivity();
        assertEquals(TwippleMainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(forwarder.isFinishing());

        // The main screen sends a user without an account to the account screen, which starts OAuth at once.
        Activity home = Robolectric.buildActivity(TwippleMainActivity.class, main).setup().get();
        Intent accountScreen = nextStarted(home);
        assertEquals(AccountListActivity.class.getName(), accountScreen.getComponent().getClassName());
        // The controller is kept because the OAuth callback is delivered later to this same
        // instance through newIntent.
        ActivityController<AccountListActivity> accounts = Robolectric.buildActivity(AccountListActivity.class, accountScreen).setup();
        Intent browser = nextStarted(accounts.get());
        assertNotNull(browser);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());

        // The browser's part: the stand-in approves and redirects to the app's callback.
        HttpURLConnection c = (HttpURLConnection) new URL(browser.getDataString()).openConnection();
        // With redirects off, the 3xx response stays readable, so its Location header gives the
        // callback URL the browser would have followed.
        c.setInstanceFollowRedirects(false);
        String callback = c.getHeaderField("Location");
        c.disconnect();
        assertTrue(callback, callback.startsWith("twippleapp://mainactivity"));
        // Resolving the callback proves the manifest maps the twippleapp scheme to
        // AccountListActivity.
        Intent back = resolved(new Intent(Intent.ACTION_VIEW, Uri.parse(callback)));
        assertEquals(AccountListActivity.class.getName(), back.getComponent().getClassName());
        // newIntent hands the callback to the already running AccountListActivity through
        // onNewIntent, instead of building a second instance.
        accounts.newIntent(back);
        // The account is stored off the main thread. The loop polls for up to about ten seconds,
        // idling the looper so any results posted back get handled.
        for (int i = 0; i < 100 && !UserInfoManager.getInsrance().currentUserExists(accounts.get()); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(UserInfoManager.getInsrance().currentUserExists(accounts.get()));

        // Back on the main screen, the home tab shows the timeline of the account just signed in.
        accounts.get().finish();
        // A fresh main screen built from the same intent now finds an account, so it shows its
        // tabs instead of sending the user to the account screen.
        TwippleMainActivity again = Robolectric.buildActivity(TwippleMainActivity.class, main).setup().get();
        final TimelineHomeActivity homeTab = (TimelineHomeActivity) again.getCurrentActivity();
        // The home tab counts as loaded only when its adapter exists and holds at least one row.
        assertTrue(StandIn.waitFor(() -> homeTab.getListAdapter() != null && homeTab.getListAdapter().getCount() > 0));
    }

    @Test
    public void laterRunGoesStraightHomeAndShowsEachAnnouncementOnce() throws Exception {
        Context ctx = StandIn.reset();
        // With bob signed in beforehand, the splash screen skips the agreement page, as the first
        // assert of each run expects.
        StandIn.signIn(ctx, StandIn.BOB, "bob");
        // The start-up announcements are shown in a Japanese locale only.
        Locale before = Locale.getDefault();
        // Locale.setDefault changes JVM-wide state; the finally block restores it so later tests
        // see the previous locale.
        Locale.setDefault(Locale.JAPAN);
        try {
            List<String> titles = new ArrayList<>();
            // Three launches: the first two must each show a different announcement, and the third
            // must not repeat either of them.
            for (int run = 0; run < 3; run++) {
                Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                        .setClassName(ctx, SplashActivity.class.getName());
                Activity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
                Intent main = nextStarted(splash);
                assertEquals(TwippleMainActivity.class.getName(), main.getComponent().getClassName());
                // The extra child_activity names the tab to open, matched here against the home
                // tab's label string.
                assertEquals(ctx.getString(R.string.tab_home), main.getStringExtra("child_activity"));
                assertTrue(splash.isFinishing());
                // Clearing the recorded dialogs makes getLatestAlertDialog report only a dialog
                // shown by this launch.
                ShadowAlertDialog.reset();
                Robolectric.buildActivity(TwippleMainActivity.class, main).setup();
                // The wait's result is ignored: on the third run no dialog may come, and after the
                // timeout the lookup below gives null.
                StandIn.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
                AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
                titles.add(shown == null ? null : String.valueOf(shadowOf(shown).getTitle()));
            }
            // The order is checked: the dialog titled "What's new in 1.0" comes on the first
            // launch, "Service notice" on the second.
            assertEquals(Arrays.asList("What's new in 1.0", "Service notice"), titles.subList(0, 2));
            // The third launch passes with no dialog at all, or with one whose title differs from
            // both earlier titles.
            assertTrue(titles.get(2) == null || !titles.subList(0, 2).contains(titles.get(2)));
        } finally {
            Locale.setDefault(before);
        }
    }
}
