/*
 * Shows one tweet location on a Google Maps MapView. onCreate reads integer latitude and longitude
 * extras from the launching intent, centers the map there at zoom 17, and puts a single marker on
 * it through TweetMapOverlay. onStart records a view event.
 */
package jp.ne.calmebex.twipple.tweet.detail;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;

import jp.ne.calmebex.twipple.R;
import jp.ne.calmebex.twipple.TitlebarCreatorSimple;
import jp.ne.calmebex.twipple.common.TrackingUtil;
import jp.ne.calmebex.twipple.common.TwippleUtils;

public class TweetMapActivity extends MapActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Theme and window feature are set before super.onCreate and setContentView, because
		// Android requires window features to be requested before content is set.
		TwippleUtils.setTheme(this);
		TwippleUtils.requestWindowFeature(this);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.tweet_map);

		final TitlebarCreatorSimple titlebarCreator = new TitlebarCreatorSimple(TweetMapActivity.this, R.layout.title_bar_simple);
		titlebarCreator.setTitleText(TweetMapActivity.this.getString(R.string.map_title));

		MapView view = (MapView) findViewById(R.id.tweet_map);
		view.setBuiltInZoomControls(true);

		Intent intent = getIntent();
		// GeoPoint takes coordinates in microdegrees. A missing extra defaults to 0, which centers
		// the map on latitude 0, longitude 0.
		GeoPoint point = new GeoPoint(intent.getIntExtra("Location_latitude",0), intent.getIntExtra("Location_longitude", 0));
		view.getController().setCenter(point);
		view.getController().setZoom(17);

		Drawable drawable = getResources().getDrawable(android.R.drawable.ic_notification_overlay);
		TweetMapOverlay overlay = new TweetMapOverlay(drawable, point);
		view.getOverlays().add(overlay);
	}
	@Override
	protected boolean isRouteDisplayed() {
		// MapActivity requires this method; false reports that no route is drawn.
		return false;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		TrackingUtil.trackViewEvent(this);
		super.onStart();
	}

}
