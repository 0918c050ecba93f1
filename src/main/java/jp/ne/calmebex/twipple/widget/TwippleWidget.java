/*
 * Home-screen widget provider: each update request records a view event, then starts the widget
 * service, which rebuilds the button bindings and pushes them to the widget.
 */
package jp.ne.calmebex.twipple.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

import jp.ne.calmebex.twipple.common.TrackingUtil;

/**
 * ホームスクリーンに設置するウィジェット.
 * 各種ボタンを実装
 */
public class TwippleWidget extends AppWidgetProvider {
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// トラッキング処理
		TrackingUtil.trackViewEvent(context, "TwippleWidget");
		// アップデート処理
		Intent serviceIntent = new Intent(context, TwippleWidgetService.class);
		// The started service has no action on its intent, so it only refreshes the buttons and
		// opens no screen.
		context.startService(serviceIntent);
	}
}
