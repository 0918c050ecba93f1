package jp.ne.calmebex.twipple.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;

import jp.ne.calmebex.twipple.R;
import jp.ne.calmebex.twipple.SplashActivity;
import jp.ne.calmebex.twipple.twitter.StandIn;

/**
 * The home-screen widget: placed, it binds its five buttons; each button opens the start screen on its link.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowProviderWidgetUpdates.class, ShadowImplicitServiceContext.class })
public class TwippleWidgetTest {

    @Test
    public void buttonsOpenTheirScreens() throws Exception {
        Application app = (Application) StandIn.reset();
        StandIn.signIn(app, StandIn.ALICE, "alice");
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int id = widgets.createWidget(TwippleWidget.class, R.layout.appwidget);
        // The home screen asks the placed widget for its content.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(app, TwippleWidget.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { id }));
        ShadowLooper.idleMainLooper();
        run(shadowOf(app).getNextStartedService());
        shadowOf(app).clearStartedServices();

        // button, link, and the one extra the start screen gets with it
        Object[][] buttons = { { R.id.widget_home_image_button, "http://mobile.twitter.com/", null, null },
                { R.id.widget_mention_image_button, "http://mobile.twitter.com/replies", null, null },
                { R.id.widget_message_image_button, "http://mobile.twitter.com/inbox", null, null },
                { R.id.widget_list_image_button, "twipple:///list", "ScreenName", "alice" },
                { R.id.widget_post_image_button, "twipple:///post", "EXTRA_NEW_TWEET", "" } };
        for (Object[] button : buttons) {
            widgets.getViewFor(id).findViewById((Integer) button[0]).performClick();
            run(shadowOf(app).getNextStartedService());
            Intent opened = shadowOf(app).getNextStartedActivity();
            assertEquals(SplashActivity.class.getName(), opened.getComponent().getClassName());
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertEquals(button[1], opened.getDataString());
            if (button[2] == null) {
                assertNull(opened.getExtras());
            } else {
                assertEquals(button[3], opened.getStringExtra((String) button[2]));
            }
        }
    }

    /** Starts the service as Android does for the intent: resolved through the manifest. */
    private static void run(Intent intent) {
        ResolveInfo service = RuntimeEnvironment.getApplication().getPackageManager().resolveService(intent, 0);
        assertEquals(TwippleWidgetService.class.getName(), service.serviceInfo.name);
        Robolectric.buildService(TwippleWidgetService.class, intent).create().startCommand(0, 1);
    }
}
