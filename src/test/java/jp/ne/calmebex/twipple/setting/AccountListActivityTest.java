/*
 * Checks adding an account through the OAuth browser round trip, switching the current account,
 * and deleting accounts until none remain. setUp resets shared singletons and prepares the action
 * menu data. storeAccounts saves bob and then alice, so alice is current. position finds an
 * account's row once the list has loaded, and delete picks an item from that row's menu dialog.
 */
package jp.ne.calmebex.twipple.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.HttpURLConnection;
import java.net.URL;

import jp.ne.calmebex.twipple.AgreePageActivity;
import jp.ne.calmebex.twipple.Dao;
import jp.ne.calmebex.twipple.UserBean;
import jp.ne.calmebex.twipple.UserInfoManager;
import jp.ne.calmebex.twipple.menu.ActionDataStore;
import jp.ne.calmebex.twipple.timeline.TimelineTestSupport;
import jp.ne.calmebex.twipple.timeline.tab.TwippleMainActivity;
import jp.ne.calmebex.twipple.twitter.StandIn;
import jp.ne.calmebex.twipple.twitter.TwitterHelper;

/** Accounts against the Twitter stand-in (seed users alice 1001 and bob 1002). */
@RunWith(RobolectricTestRunner.class)
public class AccountListActivityTest {

    private Context ctx;

    @Before
    public void setUp() throws Exception {
        // Drops cached state from earlier tests before the application context is taken.
        TimelineTestSupport.resetSingletons();
        ctx = RuntimeEnvironment.getApplication();
        // The main screen sets up the action menu before any account screen opens.
        ActionDataStore.getInstance().initData(Robolectric.buildActivity(Activity.class).setup().get());
    }

    @Test
    public void aNewAccountSignsInThroughTheOAuthCallback() throws Exception {
        // The controller is kept, not just the activity, so the OAuth callback can later be
        // delivered with newIntent.
        ActivityController<AccountListActivity> c = Robolectric.buildActivity(AccountListActivity.class).setup();
        // A one-element array lets the lambda below keep the intent it found.
        final Intent[] browser = new Intent[1];
        // With no stored account, opening the screen is enough to start a view intent toward the
        // authorisation page.
        assertTrue(StandIn.waitFor(() -> (browser[0] = shadowOf(c.get()).getNextStartedActivity()) != null));
        assertEquals(Intent.ACTION_VIEW, browser[0].getAction());

        // The browser: the stand-in approves bob and redirects to the app's callback.
        HttpURLConnection http = (HttpURLConnection) new URL(browser[0].getDataString() + "&screen_name=bob").openConnection();
        // Redirects are not followed, so the app callback in the Location header can be read
        // instead of being fetched.
        http.setInstanceFollowRedirects(false);
        String callback = http.getHeaderField("Location");
        // The callback uses the app's own scheme, which only the app can handle.
        assertTrue(callback.startsWith("twippleapp://mainactivity?"));

        // Delivers the callback to the running screen as the browser redirect would.
        c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(callback)));
        // Once the callback is handled, the single account appears in the list and bob becomes
        // current.
        assertTrue(StandIn.waitFor(() -> c.get().getListAdapter().getCount() == 1));
        assertEquals("bob", TwitterHelper.getInstance().getScreenName(ctx));
    }

    @Test
    public void choosingAnotherAccountMakesItCurrentAndRestartsTheMainScreen() throws Exception {
        storeAccounts();
        AccountListActivity a = Robolectric.buildActivity(AccountListActivity.class).setup().get();
        shadowOf(a.getListView()).performItemClick(position(a, "bob"));
        // The wait's result is not checked here; the assertions that follow fail if the screen did
        // not finish.
        StandIn.waitFor(a::isFinishing);

        assertEquals("bob", TwitterHelper.getInstance().getScreenName(ctx));
        // Switching accounts reports RESULT_ACCOUNT_CHANGED and starts the main screen again.
        assertEquals(AccountListActivity.RESULT_ACCOUNT_CHANGED, shadowOf(a).getResultCode());
        assertEquals(TwippleMainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void deletingTheCurrentAccountSwitchesAndDeletingTheLastOneShowsTheAgreementPage() throws Exception {
        storeAccounts();
        AccountListActivity a = Robolectric.buildActivity(AccountListActivity.class).setup().get();
        // Alice is current, so deleting her makes bob current and leaves one row.
        delete(a, "alice");
        assertEquals("bob", TwitterHelper.getInstance().getScreenName(ctx));
        assertEquals(1, a.getListAdapter().getCount());

        delete(a, "bob");
        // Deleting the last account finishes the screen and starts the agreement page.
        assertTrue(a.isFinishing());
        assertEquals(AgreePageActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    /** bob, then alice, who is current: stored as a sign-in stores them. */
    private void storeAccounts() throws Exception {
        // Bob is stored first and alice second, so the later login makes alice current.
        for (String[] u : new String[][] {{"1002", "bob"}, {"1001", "alice"}}) {
            UserInfoManager.getInsrance().setUserInfo(ctx, u[0], u[1], u[0] + "-accounttest", "secret",
                    "https://pbs.twimg.com/profile_images/" + u[0] + "/" + u[1] + "_normal.png", true, "consumer", "consumersecret");
            TwitterHelper.getInstance().login(ctx, u[1]);
            // Stores each user's profile from the server so the list has a row per account.
            Dao.getInstance(ctx).insertUserInfo(TwitterHelper.getInstance().getTwitter(ctx).showUser(Long.parseLong(u[0])));
        }
    }

    private static int position(AccountListActivity a, String screenName) throws Exception {
        // Waits for the rows to load before searching them.
        StandIn.waitFor(() -> a.getListAdapter().getCount() > 0);
        ListAdapter adapter = a.getListAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (screenName.equals(((UserBean) adapter.getItem(i)).getScreenName())) {
                return i;
            }
        }
        // An account with no row fails the test with its screen name.
        throw new AssertionError(screenName);
    }

    /** Long press on the account, then "delete" in its menu. */
    private static void delete(AccountListActivity a, String screenName) throws Exception {
        int pos = position(a, screenName);
        // Calls the menu hook directly with menu info whose position and id are both the row
        // position; the screen shows the menu as a dialog, which the next line reads.
        a.onCreateContextMenu(null, a.getListView(), new AdapterView.AdapterContextMenuInfo(null, pos, pos));
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(1);
        StandIn.waitFor(() -> true);
    }
}
