package jp.ne.calmebex.twipple.widget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * Test host part: Robolectric's widget manager takes updates by widget id only; the home screen also takes
 * an update for every widget of a provider, as the app sends it.
 */
@Implements(AppWidgetManager.class)
public class ShadowProviderWidgetUpdates extends ShadowAppWidgetManager {

    @Implementation
    protected void updateAppWidget(ComponentName provider, RemoteViews views) {
        updateAppWidget(getAppWidgetIds(provider), views);
    }
}
