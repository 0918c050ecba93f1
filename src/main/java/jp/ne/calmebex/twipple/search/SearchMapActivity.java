/*
 * Shows a map centred on the device's position and pins nearby tweets. Each location fix is stored
 * and passed to update(), which centres the map and replaces the running SearchNearTweetThread.
 * Results return through the handler and become one icon overlay per tweet not yet in tweetMap. A
 * touch overlay lets the user pan: dragging stops the search, and on release the map centre is
 * copied into the stored location and update() is scheduled 1.5 seconds later. A watchdog thread
 * toasts through the handler if no fix arrives within the configured timeout, and onDestroy stops
 * the listener, watchdog, search and timer.
 */
package jp.ne.calmebex.twipple.search;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.readystatesoftware.mapviewballoons.BalloonItemizedOverlay;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.ne.calmebex.twipple.ImageUtil;
import jp.ne.calmebex.twipple.R;
import jp.ne.calmebex.twipple.TitlebarCreatorSimple;
import jp.ne.calmebex.twipple.TweetBean;
import jp.ne.calmebex.twipple.common.MyLog;
import jp.ne.calmebex.twipple.common.TrackingUtil;
import jp.ne.calmebex.twipple.common.TwippleUtils;
import jp.ne.calmebex.twipple.tweet.detail.TweetDetailActivity;

import twitter4j.GeoLocation;
import twitter4j.Status;

public class SearchMapActivity extends MapActivity implements LocationListener{

	/**
	 * Must match the whole string: an optional prefix, an optional colon and one optional space,
	 * then two decimal numbers split by one space or comma. For "home: 35.68,139.76", group 1 is
	 * 35.68 and group 2 is 139.76. "35, 139" fails because it has no decimal points. "35.68,
	 * 139.76" fails because the separator is a single character.
	 */
	private static final Pattern REGEX_STRING_LOCATION = Pattern.compile(".*?:?\\s?(\\-?[0-9]+\\.[0-9]+)[\\s,](\\-?[0-9]+\\.[0-9]+)", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.UNICODE_CASE);

	/**
	 * Values for Message.arg1, which the handler switches on; obj then holds the toast text
	 * (MSG_TOAST_ERROR) or the found statuses (MSG_SET_RESULT).
	 */
	protected static final int MSG_TOAST_ERROR = 99;

	static final int PROFILE_ICON_SIZE = 48;

	public static final int MSG_SET_RESULT = 1;

	/**
	 * GeoPoint takes integer microdegrees, so degrees are multiplied by this and truncated:
	 * 35.681236 becomes 35681236 and -0.1278 becomes -127800.
	 */
	private static final int GEO_GAIN = 1000000;

	/**
	 * Delay between the user releasing a panned map and the re-search; another pan within it
	 * cancels the pending run.
	 */
	private static final long SEARCH_TIMER_MILL_SEC = 1500;

	private MapController controller;
	private MapView mv;
	private List<Overlay> overlays;
	/**
	 * Ids of every tweet already handled across all searches, so repeated results never add a
	 * second marker; entries are never removed.
	 */
	private HashMap<Long, twitter4j.Status> tweetMap = new HashMap<Long, Status>();

	/**
	 * The touch overlay replaces this rather than reusing it, because a cancelled Timer rejects
	 * new schedules.
	 */
	private Timer timer = new Timer();

	private int gpsIntervalMsec;
	private int gpsIntervalMeter;
	/**
	 * Null until the first fix. After that it is the provider's Location object, overwritten in
	 * place with the map centre after a pan and replaced on each new fix.
	 */
	private Location location;

	private final static int ZOOM_LEVEL = 15;
	
	/**
	 * 現在地の取得に制限時間内に失敗した場合に動くためのThread
	 */
	private Thread locationNotificationThread = null;

	private final static int PATTERN = Pattern.MULTILINE | Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE;
	private SearchNearTweetThread searchThread;

	@Override
	protected void onStart() {
		TrackingUtil.trackViewEvent(this);
		
		super.onStart();
	}

	@Override
	protected void onCreate(Bundle icicle) {
		TwippleUtils.setTheme(this);
		
		super.onCreate(icicle);
		
		Resources res = this.getResources();
		// Both limits come from string resources and go to requestLocationUpdates; parseInt throws
		// if either string is not a whole number.
		gpsIntervalMsec = Integer.parseInt(res.getString(R.string.gps_interval_msec));
		gpsIntervalMeter = Integer.parseInt(res.getString(R.string.gps_min_meter));

		TwippleUtils.requestWindowFeature(this);
		setContentView(R.layout.search_near_tweet);

		TitlebarCreatorSimple titlebarCreator = new TitlebarCreatorSimple(this,
					R.layout.title_bar_simple);
		titlebarCreator.setTitleText(getString(R.string.search_menu_search_near));

		mv = (MapView) this.findViewById(R.id.map_view);
		controller = mv.getController();
		mv.setBuiltInZoomControls(true);
		mv.setClickable(true);

		controller.setZoom(ZOOM_LEVEL);

		overlays = mv.getOverlays();

		// Added before any icon overlay, so it is first in the list; it only watches gestures and
		// still passes them on to the map.
		TouchEventOverlay touchOverlay = new TouchEventOverlay(mv);
		overlays.add(touchOverlay);

		addLocation();
		// update searches only once location is set, and that happens in onLocationChanged.
		update();
	}

	@Override
	protected void onDestroy() {
		// Tears down each source of later work in turn: location callbacks, the timeout watchdog,
		// a running search and any pending delayed re-search.
		LocationManager locman = (LocationManager) this.getSystemService(LOCATION_SERVICE);
		// 現在値取得用リスナー解除
		locman.removeUpdates(this);

		if (this.locationNotificationThread != null) {
			this.locationNotificationThread.interrupt();
			this.locationNotificationThread = null;
		}

		if (searchThread != null) {
			if (searchThread.isAlive()) {
				searchThread.setStop();
			}
		}

		timer.cancel();

		super.onDestroy();
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	private void addLocation() {

		LocationManager locman = (LocationManager) this.getSystemService(LOCATION_SERVICE);

		// LocationListenerを登録
		Criteria criteria = new Criteria();
		// With an empty Criteria and enabledOnly true, any enabled provider may be chosen; null
		// means none is enabled.
		String provider = locman.getBestProvider(criteria, true);

		if (provider == null) {
			// 有効なPROVIDERがない場合何もせずで終了
			Toast.makeText(this, R.string.tweet_post_twitter_device_location_disable_title, Toast.LENGTH_LONG).show();
		} else {
			locman.requestLocationUpdates(provider, gpsIntervalMsec, gpsIntervalMeter, this);

			// 位置情報の取得に失敗した場合の通知用スレッド
			if (locationNotificationThread == null) {
				// Created at most once per activity. It sleeps for the configured timeout, and
				// then, if no fix has been stored and it was not stopped, it sends a toast through
				// the handler, because Toast must be shown from the UI thread.
				locationNotificationThread = new Thread() {
					private volatile boolean stop = false;
					@Override
					public void run() {
						long sleepMsec = Integer.parseInt(getResources().getString(R.string.geo_location_timeout_msec));
						try {
							Thread.sleep(sleepMsec);
						} catch (InterruptedException  e) {
							e.printStackTrace();
						}
						if (location == null) {
							if (!stop)
								sendToastError(getResources().getString(R.string.tweet_post_twitter_location_timeout));
						}
					}

					@Override
					public void interrupt() {
						// Only sets the flag: the sleep still runs to its end, and the flag then
						// suppresses the toast.
						stop = true;
					}
				};
				locationNotificationThread.start();
			}
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		// Stores the fix for update and for the watchdog's null check, then re-centres and
		// searches again on every fix.
		this.location = location;
		MyLog.i("Twipple", "update location Latitude:" + location.getLatitude() + " Longitude:" + location.getLongitude());
		update();
	}

	@Override
	public void onProviderDisabled(String provider) {
		MyLog.i("Twipple", "onProviderDisabled");
	}

	@Override
	public void onProviderEnabled(String provider) {
		MyLog.i("Twipple", "onProviderEnabled");
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		MyLog.i("Twipple", "onStatusChanged");
	}

	/**
	 * 現在地を中心にして周辺ツイートの検索スレッドを開始する
	 */
	private void update() {
		// locationが取れるまで処理を行わない
		if (this.location != null) {
			// Converts degrees to the microdegrees GeoPoint needs; see GEO_GAIN for a worked
			// value.
			GeoPoint point = new GeoPoint((int)(location.getLatitude() * GEO_GAIN), (int)(location.getLongitude() * GEO_GAIN));
			MyLog.d("Twipple", "setCenter:" + point);
			controller.setCenter(point);

			// Only one search runs at a time: a live older thread is asked to stop before its
			// replacement starts around the current location.
			if (searchThread != null) {
				if (searchThread.isAlive()) {
					searchThread.setStop();
				}
			}
			// The thread gets handler, whose MSG_SET_RESULT case adds the icons on the UI thread.
			searchThread = new SearchNearTweetThread(getApplicationContext(), handler, location);
			searchThread.start();
			MyLog.d("Twipple", "start thread:" + searchThread);
		}
	}

	/**
	 * アイコンを追加する
	 *
	 * @param arrayList 追加するツイート
	 */
	private void addIcons(List<twitter4j.Status> arrayList) {

		// The id goes into tweetMap before setOverlay, so a tweet with no usable location is also
		// remembered and is not parsed again when later results repeat it.
		for (twitter4j.Status tw: arrayList) {
			if (!tweetMap.containsKey(tw.getId())) {
				tweetMap.put(tw.getId(), tw);
				setOverlay(tw);
			}
		}

		// Redraws the map once for the whole batch instead of once per tweet.
		mv.invalidate();
	}

	/**
	 * Toast表示をするためHandler経由でメッセージを送る
	 *
	 */
	private void sendToastError(String error) {
		// The watchdog thread calls this, so the text travels to the UI thread in obj, with arg1
		// as the message kind.
		Message msg = new Message();
		msg.arg1 = MSG_TOAST_ERROR;
		msg.obj = error;
		handler.sendMessage(msg);
	}

	/**
	 * Holds exactly one tweet item, whose marker is that tweet's icon. setOverlay makes one of
	 * these per tweet, because an itemized overlay has a single default marker.
	 */
	private class IconOverlay extends BalloonItemizedOverlay<OverlayItem> {

		private ArrayList<TweetOverlayItem> m_overlays = new ArrayList<TweetOverlayItem>();
		private Context context;

		public IconOverlay(Drawable defaultMarker, MapView mapView) {
			// boundCenter places the marker's centre on the geo point, not its bottom edge.
			super(boundCenter(defaultMarker), mapView);
			context = mapView.getContext();
		}

		@Override
		public void draw(Canvas canvas, MapView mapview, boolean shadow) {
			// Always passes false, so the marker is drawn without a shadow.
			super.draw(canvas, mapview, false);
		}

		public void addOverlay(TweetOverlayItem overlay) {
			m_overlays.add(overlay);
			// populate makes the overlay read its items again through size and createItem; without
			// it the new item is not shown.
			populate();
		}

		@Override
		protected OverlayItem createItem(int i) {
			return m_overlays.get(i);
		}

		@Override
		public int size() {
			return m_overlays.size();
		}

		@Override
		protected boolean onBalloonTap(int index) {
			// Tapping the balloon opens TweetDetailActivity, with the tapped status wrapped as a
			// TweetBean under the "TweetDetail" extra.
			Status tw = m_overlays.get(index).getTw();
			TweetBean tb = new TweetBean(tw);
			
			Intent intent = new Intent(context, TweetDetailActivity.class);
			intent.putExtra("TweetDetail", tb);
			intent.addFlags(400);
			startActivity(intent);

			return true;
		}
	}

	private void setOverlay(Status tw) {
		// Uses the tweet's geotag first, then coordinates parsed from the author's profile
		// location; a tweet with neither gets no marker.
		GeoLocation loc = tw.getGeoLocation();

		if (loc == null) {
			String locationString = tw.getUser().getLocation();
			loc = getLocationFromLocationString(locationString);

			if (loc == null) {
				return;
			}
		}

		Bitmap icon = null;
		try {
			// SearchNearTweetThread has already fetched the icon off the UI thread; only the cache
			// is read here.
			if (ImageUtil.isExistCacheProfileImageFile(this, tw.getUser().getProfileImageURL())) {
				icon = ImageUtil.getImage(this, tw.getUser().getProfileImageURL());
			}
		} catch (Exception e) {
			// 画像の読み込みもしくは取得に失敗したときはデフォルトのアイコンを使う
			ImageUtil.getImageFailure(getApplicationContext(), tw.getUser().getProfileImageURL());
		} catch (OutOfMemoryError e) {
			ImageUtil.getImageFailure(getApplicationContext(), tw.getUser().getProfileImageURL());
		}

		// Falls back to noimage_mapicon when the icon is not cached or loading failed, including
		// on out of memory.
		Drawable d;
		if (icon == null) {
			d = this.getResources().getDrawable(R.drawable.noimage_mapicon);
		} else {
			d = new BitmapDrawable(icon);
		}

		TweetOverlayItem overlay = new TweetOverlayItem(new GeoPoint((int)(loc.getLatitude() * GEO_GAIN), (int)(loc.getLongitude() * GEO_GAIN)), tw.getUser().getScreenName(), tw.getText());
		overlay.setTw(tw);

		IconOverlay iconOverlay = new IconOverlay(d, mv);
		iconOverlay.addOverlay(overlay);
		// The marker is centred on its point, so half its height puts the balloon above the icon's
		// top edge; a 48-pixel icon gives an offset of 24.
		iconOverlay.setBalloonBottomOffset(d.getIntrinsicHeight() / 2);
		overlays.add(iconOverlay);
		MyLog.d("Twipple", "number of tweets with location:" + overlays.size());
	}

	/**
	 * locationという表記で入ってきた文字列から位置情報を切り出す
	 *
	 * @param str 位置情報の入っている文字列
	 * @return 切り出した位置情報
	 */
	private GeoLocation getLocationFromLocationString(String str) {
		GeoLocation result = null;

		if (str != null) {

			Matcher m = REGEX_STRING_LOCATION.matcher(str);
			if (m.matches() && m.groupCount() == 2) {
				try {
					String latitude = m.group(1);
					String longitude = m.group(2);
					result = new GeoLocation(Double.parseDouble(latitude), Double.parseDouble(longitude));
					MyLog.d("Twipple", "getLocationFromLocationString:" + latitude + ", " + longitude + " => " + result + "(" + str + ")");
				} catch (Exception e) {
					MyLog.e("Twipple", "regex failed:" + str);
				}
			}
		}

		return result;
	}

	/**
	 * Watches drags so that panning the map starts a new search around the new centre; slided
	 * records whether the finger moved since the last release or cancel.
	 */
	private class TouchEventOverlay extends Overlay {
		private boolean slided;
		private MapView mv;

		public TouchEventOverlay(MapView mv) {
			this.mv = mv;
		}

		@Override
		public boolean onTouchEvent(MotionEvent event, MapView mapView) {
			MyLog.d("Twipple", "onTouchEvent called");

			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				MyLog.d("Twipple", "ACTION_DOWN");
				break;
			case MotionEvent.ACTION_MOVE:
				MyLog.d("Twipple", "ACTION_MOVE. slided=true");
				slided = true;
				// Dragging stops both the pending delayed re-search and the current search at
				// once.
				timer.cancel();

				if (searchThread != null) {
					searchThread.setStop();
				}
				break;
			case MotionEvent.ACTION_UP:
				MyLog.d("Twipple", "ACTION_UP. slided=false");
				if (location == null) {
					MyLog.i("Twipple", "Location is null. waiting for location update.");
					break;
				}

				if (slided) {
					GeoPoint g = mv.getMapCenter();
					// Converts the map centre back from microdegrees, e.g. 35681236 / 1E6 =
					// 35.681236, into the stored location, so update searches where the user
					// panned to.
					location.setLatitude(g.getLatitudeE6() / 1E6);
					location.setLongitude(g.getLongitudeE6() / 1E6);

					// A cancelled Timer cannot take new tasks, so a fresh one is made before
					// scheduling.
					timer.cancel();
					timer = new Timer();
					TimerTask task = new TimerTask(){
						@Override
						public void run() {
							// A TimerTask runs on the timer's own thread, but update moves the map
							// and starts the search, so it is posted to the UI thread.
							runOnUiThread(new Runnable() {
								public void run() {
									update();
								}
							});
						}
					};
					timer.schedule(task, SEARCH_TIMER_MILL_SEC);
				}
				slided = false;
				break;
			case MotionEvent.ACTION_CANCEL:
				MyLog.d("Twipple", "ACTION_CANCEL. slided=false");
				slided = false;
				if (searchThread != null) {
					searchThread.setStop();
				}
				break;
			}
			// Returning super's result leaves the event for the map to handle as well.
			return super.onTouchEvent(event, mapView);
		}
	}

	/**
	 * Built while the activity is constructed on the main thread, so handleMessage runs there and
	 * may touch views.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			MyLog.d("Twipple","handleMessage");
			switch (msg.arg1) {

			case MSG_SET_RESULT:
			{
				// For MSG_SET_RESULT, obj holds the list of found statuses.
				@SuppressWarnings("unchecked")
				List<Status> tweets = (List<Status>)msg.obj;
				addIcons(tweets);
			}
			break;

			case MSG_TOAST_ERROR:
				Toast.makeText(SearchMapActivity.this, msg.obj.toString(), Toast.LENGTH_LONG).show();
				break;
			}
		}
	};

	/**
	 * An OverlayItem that also carries its status, so a balloon tap can open the tweet it belongs
	 * to.
	 */
	private class TweetOverlayItem extends OverlayItem {

		private Status tw;
		public TweetOverlayItem(GeoPoint geopoint, String title, String snippet) {
			super(geopoint, title, snippet);
		}

		public void setTw(Status tw) {
			this.tw = tw;
		}

		public Status getTw() {
			return tw;
		}
	}
}
