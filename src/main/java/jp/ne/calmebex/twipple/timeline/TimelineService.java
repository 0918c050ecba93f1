/*
 * Keeps an inexact repeating alarm that broadcasts to TimelineAutoUpdateReceiver at the configured
 * auto-update period, and offers static fetch helpers for timelines keyed by belong id: 1 home, 2
 * mentions, 3 received messages, 4 sent messages, plus user lists keyed by list id. Each fetch
 * adds its id to a shared synchronized list for its duration, so isProcessingGetTimeline can
 * answer from any thread. A fetch reads the two newest stored tweet ids from Dao and passes them
 * to TwitterTimelineUtil. For ids 1 to 3 it then counts new rows, and when there are any it
 * assembles a notification from the title, message, URI and sound helpers and posts it through
 * doNotify.
 */
package jp.ne.calmebex.twipple.timeline;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import jp.ne.calmebex.twipple.Dao;
import jp.ne.calmebex.twipple.R;
import jp.ne.calmebex.twipple.SplashActivity;
import jp.ne.calmebex.twipple.TweetBean;
import jp.ne.calmebex.twipple.UserInfoManager;
import jp.ne.calmebex.twipple.common.MyLog;
import jp.ne.calmebex.twipple.setting.SettingReader;
import jp.ne.calmebex.twipple.twitter.TwitterHelper;

import twitter4j.TwitterException;
import twitter4j.UserList;

public class TimelineService extends Service {
	public static final String ACTION = "Timeline Timer Service";
	
	public static final String EXTRA_INTERVAL = "interval";
	public static final String EXTRA_UPDATE_COUNT_ID = "update_count";
	public static final String EXTRA_BELONG_ID = "belongId";
	
	/** タイムライン取得中リスト */
	private static List<Long> processingGetTimeline = Collections.synchronizedList(new ArrayList<Long>());
	
	/**
	 * Kept so stoplTimer can cancel the alarm later; a null alarmManager means no alarm is
	 * currently registered.
	 */
	private AlarmManager alarmManager = null;
	private PendingIntent pendingIntent = null;
	
    @Override
      public IBinder onBind(Intent intent) {
        return null;
      }
	
    @Override
      public void onStart(Intent intent, int startId) {
        // The setting is in minutes and is converted to milliseconds, e.g. 5 becomes 5 * 60 * 1000
        // = 300000.
        long interval = SettingReader.getInstance(getApplication()).getAutoUpdatePeriod() * 60 * 1000;
        
    	// onStart can run again for each start request; startlTimer cancels any earlier alarm
    	// first, so repeated starts do not stack alarms.
    	startlTimer(interval);
  	}
    
    @Override
    public void onDestroy() {
       stoplTimer();
    }
    
	/**
	 * Cancels the previous alarm, builds the broadcast PendingIntent (request code 0 with
	 * FLAG_UPDATE_CURRENT, so repeated calls address the same pending broadcast), and only after a
	 * java.util.Timer delay of one interval registers the repeating alarm.
	 */
	private void startlTimer(final long interval) {
      stoplTimer();
      
      Context context = getApplicationContext();
      Intent intent = new Intent(context, TimelineAutoUpdateReceiver.class);
      
      alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
      pendingIntent = PendingIntent.getBroadcast(context,
              0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

      // Captured before the delay, so the alarm's first trigger time is the moment startlTimer
      // ran, not the moment the task runs one interval later.
      final long elapsedRealtime = SystemClock.elapsedRealtime();
      TimerTask task = new TimerTask() {
    	  public void run() {
    		  // The fields are read when the task runs, not when it was created; if stoplTimer ran
    		  // during the delay, alarmManager is null and no alarm gets registered.
    		  AlarmManager manager = alarmManager;
    		  PendingIntent operation = pendingIntent;
    		  if (manager != null) {
    			  manager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
                          elapsedRealtime, interval, operation);
    		  }
    	  }
      };

      // 遅延時間に間隔を指定
      new Timer().schedule(task, interval);
    }
    
    /**
     * Cancels with the stored PendingIntent and clears only alarmManager; calling it when no alarm
     * exists does nothing.
     */
    private void stoplTimer() {
    	if (alarmManager != null) {
    		alarmManager.cancel(pendingIntent);
    		alarmManager = null;
    	}
    }
    
    /**
     * ホームのタイムライン取得。
     * 
     * @param context コンテキスト
     * @return 新規ツイート数
     * @throws TwitterException 情報取得エラー
     */
	public static int getTweetsHomeTimeline(Context context, long accountId) throws TwitterException {
		// Uses belong id 1 with the configured tweet count; the accountId argument is not passed
		// on, and the account comes from TwitterHelper inside getTweetsTimeline.
		return getTweetsTimeline(context, 1L, SettingReader.getInstance(context).getNumberOfTweets());
	}
	
    /**
     * メンションのタイムライン取得。
     * 
     * @param context コンテキスト
     * @return 新規ツイート数
     * @throws TwitterException 情報取得エラー
     */
	public static int getTweetsMentionTimeline(Context context, long accountId) throws TwitterException {
		return getTweetsTimeline(context, 2L, 
				SettingReader.getInstance(context).getNumberOfTweets());
	}
	
    /**
     * ダイレクトメッセージ(受信)のタイムライン取得。
     * 
     * @param context コンテキスト
     * @return 新規ツイート数
     * @throws TwitterException 情報取得エラー
     */
	public static int getTweetsReceiveMessageTimeline(Context context, long accountId) throws TwitterException {
		// Received messages are fetched, up to 200, only when the current user is OAuth; otherwise
		// nothing is requested and 0 new items is reported.
		if (UserInfoManager.getInsrance().getCurrentUserInfo(context).isOAuth()) {
			return getTweetsTimeline(context, 3L, 200);
		} else {
			return 0;
		}
	}
	
	/**
	 * Returns whether the timeline with the given belong id is currently being fetched.
	 * @param belongId 所属ID
	 * @return true while fetching
	 */
	public static boolean isProcessingGetTimeline(long belongId) {
		// The long is boxed, so contains compares by value; the result is true while at least one
		// fetch for this id is running.
		return processingGetTimeline.contains(belongId);
	}
	
    /**
     * ダイレクトメッセージ(送信)のタイムライン取得。
     * 
     * @param context コンテキスト
     * @return 新規ツイート数
     * @throws TwitterException 情報取得エラー
     */
	public static int getTweetsSentMessageTimeline(Context context, long accountId) throws TwitterException {
		return getTweetsTimeline(context, 4L, 200);
	}
	
    /**
     * タイムライン取得。
     * 
     * @param context コンテキスト
     * @return 新規ツイート数
     * @throws TwitterException 情報取得エラー
     */
	public static int getTweetsTimeline(Context context, long belongId, int getNumberOfTweets) throws TwitterException {
		MyLog.d("Twipple", "processingGetTimeline: " + processingGetTimeline.size());
		// Added before the try block so the finally clause always has a matching entry to remove,
		// even if the fetch throws.
		processingGetTimeline.add(belongId);
		try {
			long accountId = TwitterHelper.getInstance().getId(context);
			Dao dao = Dao.getInstance(context);
			// Position 0 is the newest stored tweet and position 1 the second newest; both bound
			// the request made in getTimelineData.
			long latestId = dao.getTweetIdByPosition(0, belongId, accountId, null);
			long sinceId = dao.getTweetIdByPosition(1, belongId, accountId, null);
			List<TweetBean> tweets = getTimelineData(context, accountId, belongId, getNumberOfTweets, sinceId, latestId);

			int cnt = 0;
			// The stored-row count is queried only when the fetch returned something, so an empty
			// fetch reports 0 and never notifies.
			if (tweets.size() != 0) {
				cnt = dao.getTweetCount(context, belongId, accountId, latestId);
			}
		
			// 新着通知を行う
			if (cnt > 0 && (belongId == 1L || 
					belongId == 2L ||
					belongId == 3L)) {
				int unreadCnt = dao.getUnreadTweetCount(context, belongId, accountId);
			
				// Produces text like "@name " followed by the localized title for the timeline.
				String title = "@" + TwitterHelper.getInstance().getScreenName(context) + " " +
						getNotifyTitle(context, belongId);
				String msg = getNofityMessage(context, belongId, cnt, unreadCnt);
				String uri = getNotifyUri(belongId);
				String sountUrlStr = getNotifySound(context, belongId);
				doNotify(context, belongId, uri, title, msg, sountUrlStr, unreadCnt);
			}
			return cnt;
		} finally {
			// Passing the long boxes it to Long, so List.remove(Object) is chosen and the id is
			// removed by value, not used as an index. Only one occurrence is removed, so overlapping
			// fetches of the same id each remove their own entry, also when the fetch throws.
			processingGetTimeline.remove(belongId);
		}
	}

	/**
	 * List variant: the list id stands in for the belong id in both the processing list and the
	 * Dao lookups; it neither counts new rows nor notifies, and returns nothing.
	 */
	public static void getTweetsTimeline(Context context, UserList userList, int getNumberOfTweets) throws TwitterException {
		MyLog.d("Twipple", "processingGetTimeline: " + processingGetTimeline.size());
		processingGetTimeline.add(Long.valueOf(userList.getId()));
		try {
			long accountId = TwitterHelper.getInstance().getId(context);
			Dao dao = Dao.getInstance(context);
			long latestId = dao.getTweetIdByPosition(0, userList.getId(), accountId, null);
			long sinceId = dao.getTweetIdByPosition(1, userList.getId(), accountId, null);
			List<TweetBean> tweets = new ArrayList<TweetBean>(getNumberOfTweets);

			TwitterTimelineUtil.getListTimeline(context, accountId, getNumberOfTweets, 0L, sinceId, latestId, userList, tweets);
		} finally {
			// Long.valueOf makes remove(Object) take the id by value instead of treating it as an
			// index.
			processingGetTimeline.remove(Long.valueOf(userList.getId()));
		}
	}
	
	/**
	 * The belong id serves as both the PendingIntent request code and the notification id, so each
	 * timeline has a single notification slot and a new notification for the same id replaces the
	 * old one.
	 */
	private static void doNotify(Context context, long id, String url, String title, String msg, 
			final String soundUrl, int unreadCnt) {
		SettingReader settingReader = SettingReader.getInstance(context);
		
        // 通知作成
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		// The small icon is set always: a notification without one is rejected.
		builder.setSmallIcon(R.drawable.icon_notice);
		// When the service notification setting is off, the notification is still posted, but it
		// carries only the small icon, sound and defaults, with no title, text or tap action.
		if (settingReader.serviceNotifyEnable()) {
	        // The timeline URI is carried as data on a VIEW intent aimed explicitly at
	        // SplashActivity.
	        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url), context, SplashActivity.class);
	        PendingIntent contentIntent =
	            PendingIntent.getActivity(
	            		            context,
	            		            (int)id,
	            		            intent,
	            		            Intent.FLAG_ACTIVITY_NEW_TASK);
	        
	        builder.setContentIntent(contentIntent);
	        // Shows the unread count, not the number of newly fetched items.
	        builder.setNumber(unreadCnt);
	        builder.setTicker(msg);
	        builder.setContentTitle(title);
	        builder.setContentText(msg);
	        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_notice));
	        builder.setAutoCancel(true);
		}
        
        // サウンド
        if (settingReader.soundNotifyEnable() && soundUrl.length() != 0) {
	        Uri soundUri = Uri.parse(soundUrl);
	        builder.setSound(soundUri);
        }
        
        // バイブ/ライト
        int defaults = 0;
        // Vibration and lights are considered only when ANDROID_ID is non-null; e.g. with both
        // enabled, defaults becomes DEFAULT_VIBRATE | DEFAULT_LIGHTS.
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidId != null) {
	        if (settingReader.viberationNotifyEnable()) {
	        	defaults = defaults | Notification.DEFAULT_VIBRATE;
	        }
	        if (settingReader.lightNotifyEnable()) {
	        	defaults = defaults | Notification.DEFAULT_LIGHTS;
	        }
        }
        // DEFAULT_SOUND is never included, so the only sound is the one set from the sound URL.
        builder.setDefaults(defaults);

        Notification notification = builder.build();

        // 通知
        NotificationManager notificationManager =
      	    (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);

        notificationManager.notify((int)id, notification);
      }
	
	/**
	 * タイムラインデータ取得。
	 * @param context コンテキスト
	 * @param accountId アカウントID
	 * @param belongId 所属ID
	 * @param numberOfTweets 取得件数
	 * @param sinceId 2番目に新しいツイートのID
	 * @param latestId 最新ツイートのID
	 * @return 取得したツイート
	 * @throws TwitterException 情報取得エラー
	 */
	private static List<TweetBean> getTimelineData(Context context, long accountId, long belongId, int numberOfTweets, long sinceId, long latestId) 
			throws TwitterException {
		// TwitterTimelineUtil fills this list; an id outside 1 to 4 leaves it empty, and the
		// caller then reports 0.
		List<TweetBean> list = new ArrayList<TweetBean>(numberOfTweets);
		
		switch((int)belongId) {
		case 1: // ホームタイムライン
			TwitterTimelineUtil.getHomeTimeline(context, accountId, numberOfTweets, 0, sinceId, latestId, list);
			break;
		case 2: // メンション
			TwitterTimelineUtil.getMentionTimeline(context, accountId, numberOfTweets, 0, sinceId, latestId, list);
			break;
		case 3: // 受信メッセージ
			// The message timelines take only sinceId; latestId is not passed for them.
			TwitterTimelineUtil.getReceiveMessageTimeline(context, accountId, numberOfTweets, 0, sinceId, list);
			break;
		case 4: // 送信メッセージ
			TwitterTimelineUtil.getSentMessageTimeline(context, accountId, numberOfTweets, 0, sinceId, list);
			break;
		}
		
		return list;
	}
	
	/**
	 * 通知タイトル取得。
	 * @param context コンテキスト
	 * @param belongId 所属ID
	 * @return 通知タイトル
	 */
	private static String getNotifyTitle(Context context, long belongId) {
		
		// An id outside 1 to 3 logs an error and yields an empty title.
		int resId;
		switch((int)belongId) {
		case 1: // ホームタイムライン
			resId = R.string.nofity_new_tweet_title;
			break;
		case 2: // メンション
			resId = R.string.nofity_new_mention_title;
			break;
		case 3: // 受信メッセージ
			resId = R.string.nofity_new_receive_message_title;
			break;
		default:
			MyLog.e("Twipple", "getNofityTitle Message Error.");
			return "";
		}

		return context.getString(resId);
	}
	
	/**
	 * 通知URI取得。
	 * @param belongId 所属ID
	 * @return 通知URI
	 */
	private static String getNotifyUri(long belongId) {
		
		// An id outside 1 to 3 logs an error and returns the empty string, which doNotify still
		// parses as the intent's data.
		String url = "";
		switch((int)belongId) {
		case 1: // ホームタイムライン
			url = "http://mobile.twitter.com/";
			break;
		case 2: // メンション
			url = "http://mobile.twitter.com/replies";
			break;
		case 3: // 受信メッセージ
			url = "http://mobile.twitter.com/inbox";
			break;
		default:
			MyLog.e("Twipple", "getNotifyUri Message Error.");
		}

		return url;
	}
	
	/**
	 * Home and mentions share the tweet sound, both message ids use the message sound, and any
	 * other id falls back to the tweet sound.
	 */
	public static String getNotifySound(Context context, long belongId) {
		
		String url;
		switch((int)belongId) {
		case 1: // ホームタイムライン
			url = SettingReader.getInstance(context).getTweetNotificationSoundUrl();
			break;
		case 2: // メンション
			url = SettingReader.getInstance(context).getTweetNotificationSoundUrl();
			break;
		case 3: // 受信メッセージ
			url = SettingReader.getInstance(context).getDmNotificationSoundUrl();
			break;
		case 4: // 送信メッセージ
			url = SettingReader.getInstance(context).getDmNotificationSoundUrl();
			break;
		default:
			url = SettingReader.getInstance(context).getTweetNotificationSoundUrl();
			break;
		}

		return url;
	}
	
	/**
	 * Notify Message 取得。
	 * @param context コンテキスト
	 * @param belongId 所属ID
	 * @param newCnt 新着件数
	 * @param unreadCnt 未読件数
	 * @return Notify Message
	 */
	private static String getNofityMessage(Context context, long belongId, int newCnt, int unreadCnt) {
		
		// In each template "$1" becomes the new count and "$2" the unread count; String.replace is
		// literal, so e.g. new 3 and unread 10 turn "$1" into "3" and "$2" into "10".
		String ret = "";
		
		switch((int)belongId) {
		case 1: // ホームタイムライン
			ret = context.getString(R.string.nofity_new_tweet_message);
			ret = ret.replace("$1", String.valueOf(newCnt));
			ret = ret.replace("$2", String.valueOf(unreadCnt));
			break;
		case 2: // メンション
			ret = context.getString(R.string.nofity_new_mention_message);
			ret = ret.replace("$1", String.valueOf(newCnt));
			ret = ret.replace("$2", String.valueOf(unreadCnt));
			break;
		case 3: // 受信メッセージ
			ret = context.getString(R.string.nofity_new_receive_message_message);
			ret = ret.replace("$1", String.valueOf(newCnt));
			ret = ret.replace("$2", String.valueOf(unreadCnt));
			break;
		default:
			MyLog.e("Twipple", "getNofityMessage Message Error.");
			return "";
		}

		return ret;
	}
	
	/**
	 * Toast Message 取得。
	 * @param activity アクティビティ
	 * @param newCnt 新着メッセージ件数
	 * @param belongId  所属ID
	 * @return Toast Message
	 */
	public static String getToastMessage(Activity activity, int newCnt, long belongId) {
		
		// Only mentions and received messages have their own text; every other id, including list
		// ids, gets the home text, and only "$1" is replaced with the new count.
		String ret = "";
		
		MyLog.d("Twipple", "getToastMessage activity:" + activity + " belongId:" + belongId + " newCnt:" + newCnt);
		
		switch((int)belongId) {
		case 2: // メンション
			ret = activity.getString(R.string.toast_new_mention_message);
			ret = ret.replace("$1", String.valueOf(newCnt));
			break;
		case 3: // 受信メッセージ
			ret = activity.getString(R.string.toast_new_receive_message_message);
			ret = ret.replace("$1", String.valueOf(newCnt));
			break;
		case 1: // ホームタイムライン
		default:
			ret = activity.getString(R.string.toast_new_tweet_message);
			ret = ret.replace("$1", String.valueOf(newCnt));
			break;
		}

		return ret;

	}
}
