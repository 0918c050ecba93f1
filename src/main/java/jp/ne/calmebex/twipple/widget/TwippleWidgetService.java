/*
 * Binds the home-screen widget's five buttons and reacts to taps on them. Each start picks the
 * free or pro set of action strings and runs the click handler whose action equals the incoming
 * intent's action. It then rebuilds every button's PendingIntent with those same actions and
 * pushes the views to the widget. A start whose action matches no button, such as the one from the
 * widget provider's update, only refreshes the bindings. Each click handler records a tracking
 * event and opens the splash activity in a new task, with a URI that names the screen to show.
 */
package jp.ne.calmebex.twipple.widget;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.widget.RemoteViews;

import jp.ne.calmebex.twipple.R;
import jp.ne.calmebex.twipple.SplashActivity;
import jp.ne.calmebex.twipple.common.MyLog;
import jp.ne.calmebex.twipple.common.TrackingUtil;
import jp.ne.calmebex.twipple.common.TwippleUtils;
import jp.ne.calmebex.twipple.twitter.TwitterHelper;

/**
 * ウィジェットのボタンがクリックされたときに起動するクラス.
 */
public class TwippleWidgetService extends Service {
	// PendingIntentのリクエストコード
	public static final int WIDGET_TIMELINE_REQUEST_CODE = 0;
	public static final int WIDGET_MENTION_REQUEST_CODE = 1;
	public static final int WIDGET_DM_REQUEST_CODE = 2;
	public static final int WIDGET_LIST_REQUEST_CODE = 3;
	public static final int WIDGET_TWEET_REQUEST_CODE = 4;
	
	// フリー版
	public static final String WIDGET_TIMELINE_BUTTON_CLICK = "WIDGET_TIMELINE_BUTTON_CLICK";
	public static final String WIDGET_MENTION_BUTTON_CLICK = "WIDGET_MENTION_BUTTON_CLICK";
	public static final String WIDGET_DM_BUTTON_CLICK = "WIDGET_DM_BUTTON_CLICK";
	public static final String WIDGET_LIST_BUTTON_CLICK = "WIDGET_LIST_BUTTON_CLICK";
	public static final String WIDGET_TWEET_BUTTON_CLICK = "WIDGET_TWEET_BUTTON_CLICK";
	// プロ版
	public static final String PRO_WIDGET_TIMELINE_BUTTON_CLICK = "PRO_WIDGET_TIMELINE_BUTTON_CLICK";
	public static final String PRO_WIDGET_MENTION_BUTTON_CLICK = "PRO_WIDGET_MENTION_BUTTON_CLICK";
	public static final String PRO_WIDGET_DM_BUTTON_CLICK = "PRO_WIDGET_DM_BUTTON_CLICK";
	public static final String PRO_WIDGET_LIST_BUTTON_CLICK = "PRO_WIDGET_LIST_BUTTON_CLICK";
	public static final String PRO_WIDGET_TWEET_BUTTON_CLICK = "PRO_WIDGET_TWEET_BUTTON_CLICK";
    
    /**
     * Start-only service: returning null means no client can bind to it.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
     
    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);

		MyLog.d("Twipple", "TwippleWidgetService onStart");

        // A null intent skips the whole update and leaves the widget's previous bindings in place.
        if(intent != null) {
        	ComponentName thisWidget = new ComponentName(this, TwippleWidget.class);
            AppWidgetManager manager = AppWidgetManager.getInstance(this);
            // A fresh RemoteViews from the widget layout; it is filled in below and sent as a
            // whole, so every binding is set again on each start.
            RemoteViews views = new RemoteViews(getPackageName(),
                    R.layout.appwidget);
            
            // ウィジェットボタンの呼び分け
            String widgetTimelineButtonClick;
            String widgetMentionButtonClick;
            String widgetDmButtonClick;
            String widgetListButtonClick;
            String widgetTweetButtonClick;
            // The chosen action set drives both the dispatch below and the actions put into the
            // new PendingIntents, which keeps the two in step.
            if (TwippleUtils.isPro(this)) {
            	widgetTimelineButtonClick = PRO_WIDGET_TIMELINE_BUTTON_CLICK;
            	widgetMentionButtonClick = PRO_WIDGET_MENTION_BUTTON_CLICK;
            	widgetDmButtonClick = PRO_WIDGET_DM_BUTTON_CLICK;
            	widgetListButtonClick = PRO_WIDGET_LIST_BUTTON_CLICK;
            	widgetTweetButtonClick = PRO_WIDGET_TWEET_BUTTON_CLICK;
            } else {
            	widgetTimelineButtonClick = WIDGET_TIMELINE_BUTTON_CLICK;
            	widgetMentionButtonClick = WIDGET_MENTION_BUTTON_CLICK;
            	widgetDmButtonClick = WIDGET_DM_BUTTON_CLICK;
            	widgetListButtonClick = WIDGET_LIST_BUTTON_CLICK;
            	widgetTweetButtonClick = WIDGET_TWEET_BUTTON_CLICK;
            }
            
    		// ボタン・クリック処理作成
        	if (widgetTimelineButtonClick.equals(intent.getAction())) {
        		timelineButtonClick(views);
        	} else if (widgetMentionButtonClick.equals(intent.getAction())) {
        		mentionButtonClick(views);
        	} else if (widgetDmButtonClick.equals(intent.getAction())) {
        		dmButtonClick(views);
        	} else if (widgetListButtonClick.equals(intent.getAction())) {
        		listButtonClick(views);
        	} else if (widgetTweetButtonClick.equals(intent.getAction())) {
        		tweetButtonClick(views);
        	}
            
    		// ホームイメージ
            Intent homeIntent = new Intent();
            // The intent carries only an action, so the platform picks the service that receives
            // the tap from that action string.
            homeIntent.setAction(widgetTimelineButtonClick);
            // Flags of 0 return an existing PendingIntent with the same request code and an equal
            // intent rather than creating a new one.
            PendingIntent pendTimelineIntent = PendingIntent.getService(this, WIDGET_TIMELINE_REQUEST_CODE, homeIntent, 0);
            views.setOnClickPendingIntent(R.id.widget_home_image_button, pendTimelineIntent);

    		// メンションイメージ
            Intent mentionIntent = new Intent();
            mentionIntent.setAction(widgetMentionButtonClick);
            PendingIntent pendMentionIntent = PendingIntent.getService(this, WIDGET_MENTION_REQUEST_CODE, mentionIntent, 0);
            views.setOnClickPendingIntent(R.id.widget_mention_image_button, pendMentionIntent);

            // DMイメージ
            Intent dmIntent = new Intent();
            dmIntent.setAction(widgetDmButtonClick);
            PendingIntent pendDmIntent = PendingIntent.getService(this, WIDGET_DM_REQUEST_CODE, dmIntent, 0);
            views.setOnClickPendingIntent(R.id.widget_message_image_button, pendDmIntent);

            // Listイメージ
            Intent listIntent = new Intent();
            listIntent.setAction(widgetListButtonClick);
            PendingIntent pendlistIntent = PendingIntent.getService(this, WIDGET_LIST_REQUEST_CODE, listIntent, 0);
            views.setOnClickPendingIntent(R.id.widget_list_image_button, pendlistIntent);

            // tweetイメージ
            Intent tweetIntent = new Intent();
            tweetIntent.setAction(widgetTweetButtonClick);
            PendingIntent pendtweetIntent = PendingIntent.getService(this, WIDGET_TWEET_REQUEST_CODE, tweetIntent, 0);
            views.setOnClickPendingIntent(R.id.widget_post_image_button, pendtweetIntent);
            
            // Updating through the ComponentName applies the views to every placed instance of
            // this widget at once, not to a single appWidgetId.
            manager.updateAppWidget(thisWidget, views);
        }
    }
	
	/**
	 * ホームのボタンがタップされたときの処理.
	 * Twipple復帰時にホーム画面をオープン
	 * @param view		アップデート対象の ビューオブジェクト
	 */
	public void timelineButtonClick(RemoteViews view) {
		
		// The tracking event is recorded before the launch, so it is sent even if the activity
		// start fails.
		TrackingUtil.trackViewEvent(this);
	    
        Uri uri = Uri.parse("http://mobile.twitter.com/");
		// Explicit intent to the splash activity; the data URI tells it which screen to open, here
		// the home timeline.
		Intent intent = new Intent(Intent.ACTION_VIEW, uri, this, SplashActivity.class);
		// A Service has no activity task of its own, so starting an activity from it requires
		// FLAG_ACTIVITY_NEW_TASK; without it startActivity throws.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);		// 新しいタスクで起動
		startActivity(intent);
	}
	
	/**
	 * メンションのボタンがタップされたときの処理.
	 * Twipple復帰時にメンション画面をオープン
	 * @param view		アップデート対象の ビューオブジェクト
	 */
	private void mentionButtonClick(RemoteViews view) {

		TrackingUtil.trackViewEvent(this);
		
        // Same launch path as the home button; only the URI differs and selects the replies
        // screen.
        Uri uri = Uri.parse("http://mobile.twitter.com/replies");
		Intent intent = new Intent(Intent.ACTION_VIEW, uri, this, SplashActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);		// 新しいタスクで起動
		startActivity(intent);
	}
	
	/**
	 * DMのボタンがタップされたときの処理.
	 * Twipple復帰時にDM画面をオープン
	 * @param view		アップデート対象の ビューオブジェクト
	 */
	private void dmButtonClick(RemoteViews view) {
		
		TrackingUtil.trackViewEvent(this);
		
	    // Same launch path again; this URI selects the direct-message inbox.
	    Uri uri = Uri.parse("http://mobile.twitter.com/inbox");
		Intent intent = new Intent(Intent.ACTION_VIEW, uri, this, SplashActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);		// 新しいタスクで起動
		startActivity(intent);
	}

	/**
	 * リストのボタンがタップされたときの処理.
	 * Twipple復帰時にリスト画面をオープン
	 * @param view		アップデート対象の ビューオブジェクト
	 */
	private void listButtonClick(RemoteViews view) {
		
		TrackingUtil.trackViewEvent(this);
		
	    // The list screen is reached through the app's own scheme rather than a web URI, and this
	    // launch also carries the account's screen name.
	    Uri uri = Uri.parse("twipple:///list");
		Intent intent = new Intent(Intent.ACTION_VIEW, uri, this, SplashActivity.class);
		
		// ユーザースクリーン名追加
		TwitterHelper twHelper = TwitterHelper.getInstance();
		// The screen name comes from the shared TwitterHelper instance and is sent under the
		// ScreenName extra key.
		String userName = twHelper.getScreenName(this);	
		intent.putExtra("ScreenName", userName);
		
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);		// 新しいタスクで起動
		startActivity(intent);
	}

	/**
	 * つぶやきのボタンがタップされたときの処理.
	 * つぶやき投稿画面をオープン
	 * @param view		アップデート対象の ビューオブジェクト
	 */
	private void tweetButtonClick(RemoteViews view) {
		
		TrackingUtil.trackViewEvent(this);
		
	    // The post screen is also reached through the app's own scheme, with the EXTRA_NEW_TWEET
	    // extra added alongside the URI.
	    Uri uri = Uri.parse("twipple:///post");
		Intent intent = new Intent(Intent.ACTION_VIEW, uri, this, SplashActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);		// 新しいタスクで起動
		
		intent.putExtra("EXTRA_NEW_TWEET", "");	// 通常投稿

		startActivity(intent);
	}
}
