/*
 * Decides which screen the app opens first, then hands off and closes itself. onCreate seeds or
 * migrates default preferences, installs a crash handler, applies theme and design, and shows the
 * splash image. It then either runs AuAuthentication (when the au_market string is "true") or
 * calls showFirstActivity. Background threads report back by posting a Message whose arg1 carries
 * one of the MSG_* codes to handler, which runs on the UI thread and does the navigation. Thread t
 * and the isSleeping flag are shared with onPause so a pending delayed start can be interrupted.
 * The chain for a returning user is showFirstActivity, then MSG_INITITEM, then defaultStart, then
 * MSG_DEFAULT_START.
 */
package jp.ne.calmebex.twipple;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.view.Window;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import jp.ne.calmebex.twipple.common.MyLog;
import jp.ne.calmebex.twipple.common.TrackingUtil;
import jp.ne.calmebex.twipple.common.TwippleUtils;
import jp.ne.calmebex.twipple.gcm.GcmRegisterService;
import jp.ne.calmebex.twipple.profile.FollowerListActivity;
import jp.ne.calmebex.twipple.profile.FriendsListActivity;
import jp.ne.calmebex.twipple.profile.ProfileActivity;
import jp.ne.calmebex.twipple.setting.AuAuthentication;
import jp.ne.calmebex.twipple.setting.SettingReader;
import jp.ne.calmebex.twipple.timeline.TimelineFavoriteTweetsActivity;
import jp.ne.calmebex.twipple.timeline.TimelineService;
import jp.ne.calmebex.twipple.timeline.TimelineUserActivity;
import jp.ne.calmebex.twipple.timeline.TimelineUtil;
import jp.ne.calmebex.twipple.timeline.TwitterTimelineUtil;
import jp.ne.calmebex.twipple.timeline.tab.TwippleMainActivity;
import jp.ne.calmebex.twipple.tweet.TweetPostActivity;
import jp.ne.calmebex.twipple.tweet.detail.KeywordUtil;
import jp.ne.calmebex.twipple.tweet.detail.TweetDetailActivity;
import jp.ne.calmebex.twipple.twitter.TwitterHelper;

import net.adways.appdriver.sdk.AppDriverTracker;

import twitter4j.Twitter;
import twitter4j.TwitterException;

/**
 * 最初に表示する画面を決定するActivity
 *
 */
public class SplashActivity extends Activity {

	/**
	 * 次のActivityを開始する
	 */
	private static final int MSG_DEFAULT_START = 3;

	/**
	 * handleMessage compares these codes with msg.arg1, not msg.what. This one is posted by
	 * showAgreementPage's thread once its delay has passed.
	 */
	private static final int MSG_SHOW_AGREE_PAGE = 2;

	/**
	 * 認証エラー発生
	 */
	private static final int MSG_AUTH_ERROR = 0;

	/**
	 * 認証処理終了
	 */
	private static final int MSG_INITITEM = 1;

	/**
	 * Holds the most recent delay thread started by showAgreementPage or defaultStart, so that
	 * onPause can interrupt it. It stays null until one of those runs.
	 */
	Thread t;

	public static final String URL_MENTION = "http://mobile.twitter.com/replies";
	public static final String URL_HOME = "http://mobile.twitter.com/";
	public static final String URL_INBOX = "http://mobile.twitter.com/inbox";
	public static final String URL_NEW_TWEET = "twipple:///post";
	public static final String URL_TREND = "twipple://twipple_trend";
	public static final String URL_REWARD = "twipple://twipple_reward";

	public static final String URL_LIST = "twipple:///list";

	/**
	 * MEDIA_TYPE
	 */
	private static final String MEDIA_TYPE_PHOTO = "image";
	
	/**
	 * Built on the thread that constructs the activity, so handleMessage runs on the UI thread.
	 * Any arg1 that matches none of the four codes falls through to defaultStart.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			Resources res = getResources();
			if (msg.arg1 == MSG_INITITEM) {
				// When the launch intent carries a data URI, IntentAnalysis picks the target
				// screen from its string. Without one, the delayed default start runs.
				Uri uri = getIntent().getData();
				if (uri != null) {
					String url = uri.toString();
					MyLog.i("Twipple", "recieve intent:" + uri);
					new IntentAnalysis(SplashActivity.this).toScreenForData(url);
				} else {
					defaultStart();
				}

			} else if (msg.arg1 == MSG_AUTH_ERROR) {
				// An auth error only shows a toast. Nothing navigates away and the activity is not
				// finished here.
				Toast.makeText(SplashActivity.this,
						res.getString(R.string.option_account_auth_error),
						Toast.LENGTH_LONG).show();
			} else if (msg.arg1 == MSG_SHOW_AGREE_PAGE) {
				Intent intent = new Intent(SplashActivity.this, AgreePageActivity.class);
				
				MyLog.d("Twipple", "start AgreePageActivity and finish(SplashActivity)");
				startActivity(intent);
				SplashActivity.this.finish();
	       	 } else if (msg.arg1 == MSG_DEFAULT_START) {
				
				//SettingReader から自動更新設定値を取得し有効の時にTimelineServiceを開始する
				SettingReader sr = SettingReader.getInstance(SplashActivity.this);
				// The auto-refresh service is started only when the user setting enables it.
				if (sr.isAutoUpdateEnabled()) {
					Intent intent = new Intent(SplashActivity.this,
							TimelineService.class);
					startService(intent);	// 自動取得フラグが有効のため自動取得開始
				}
				
				//自動更新中フラグをfalseにする
				TwippleUtils.setInitUpdateState(SplashActivity.this, false);
				
				// Home is started before finish(), so the task is never left without a visible
				// activity.
				startHomeTimeLine();		// 初期化完了のタイミングでホームをセットする
				finish();					// 前の画面を終了する
				
				// A non-empty "twipple" preference file is the same test showFirstActivity uses to
				// tell a returning user from a first launch.
				SharedPreferences sp = getSharedPreferences("twipple",
						Activity.MODE_PRIVATE);
				if( sp!=null && sp.getAll().size()>0 ) {
					// 初回ログインでなく任意のユーザでログイン済みの場合
					// かつ現在のユーザのタイムラインを取得中でない場合は自動更新を行う
					if( UserInfoManager.getInsrance().currentUserExists(SplashActivity.this)){
						// The flag was cleared a few statements earlier, so this branch normally
						// runs. Setting it true before the fetch marks an initial update as in
						// progress while getAllNewTimeline runs.
						if (!TwippleUtils.getInitUpdateState(SplashActivity.this)) {
							//【ローカルトースト】メッセージ表示： 最新情報を取得しています
							TimelineUtil.showTimelineToast(
									SplashActivity.this, getString(R.string.timeline_toast_getting_latest_informaiton));
							
							//自動更新中フラグをtrueにする
							TwippleUtils.setInitUpdateState(SplashActivity.this, true);
							try {
								// A TwitterException is only printed. Home has already been
								// started, so the user still lands on the timeline.
								TwippleUtils.getAllNewTimeline(SplashActivity.this, 
										TwitterHelper.getInstance().getId(SplashActivity.this));
							} catch (TwitterException e) {
								e.printStackTrace();
							}
						}
					}
				}
				
				// 広告ブロックしていたらスルー
				if( !TwippleUtils.isAdBlock(SplashActivity.this) ) {
					// Order matters: the old keyword links are deleted before the new ones are
					// saved. Both run off the UI thread.
					new Thread() {
						public void run() {
							// キーワードリンクを削除してリンクを貼り直す
							KeywordUtil.deleteKeywordLinks(getApplicationContext());
							KeywordUtil.saveKeywordLinks(getApplicationContext());
						}
					}.start();
				}

				//---RT済みリストを読み込む---
				new Thread() {
					public void run() {
						// Runs on its own thread so the database and network work in
						// loadRetweetedByMe does not block the handler.
						loadRetweetedByMe();
					}
				}.start();

				// 起動時にFriend一覧を取得する
				new Thread() {
					public void run() {
						// Independent of the other two threads. There is no ordering among them.
						loadFriendIds();
					}
				}.start();
			} else {
				defaultStart();
			}
		};
	};

	/**
	 * Order of steps: preferences are seeded before anything reads settings, and the crash handler
	 * is installed early. setTheme comes before super.onCreate, and requestWindowFeature must
	 * precede setContentView.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState){
		
		getPreviousSetting();
		MyLog.d("thanhdkn", "splash created");
		
		//エラー処理
		Thread.setDefaultUncaughtExceptionHandler(new MyUncaughtExceptionHandler());
		
		//ネットワークはスレッド内でしか使えない、という制約を止める
		if( TwippleUtils.isNewerHoneycomb()) {
			// Turns off every StrictMode thread check on this thread, including the ones for
			// network and disk access, from Honeycomb onward.
			StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
					.permitAll().build());
		}

		TwippleUtils.loadResouce(this);
		
		setTheme(R.style.AgreePageTheme);
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// Clears any search keyword and user list left displayed from a previous session.
		TimelineUtil.setDisplayedSearchKeyword(getApplicationContext(), "");
		TimelineUtil.setDisplayedUserlist(getApplicationContext(), null);
		
		((MyApplication)getApplication()).setBaseColor(SettingReader.getInstance(getApplicationContext()).getBaseColor());
		SettingReader.getInstance(getApplicationContext()).setCurrentDesign(
				SettingReader.getInstance(getApplicationContext()).readDesignfile(getApplicationContext()));

		TwippleUtils.createNomedia(getApplicationContext());
		
		// インテントにデータがある場合はスプラッシュ画面を表示しない（初回起動時を除く）
		SharedPreferences sp = getSharedPreferences("twipple",
				Activity.MODE_PRIVATE);
		MyLog.d("Twipple", "sp.getAll().size():" + sp.getAll().size());
		// When the layout is skipped, the activity has no content view at all and only routes the
		// URI through the handler.
		if( getIntent().getData()==null ||
			sp==null || sp.getAll().size()==0 ) {
			setContentView(R.layout.splash);
			ImageView imageView = (ImageView) findViewById(R.id.splashImage);
			if( TwippleUtils.isPro(this) ) {
				imageView.setImageResource(R.drawable.flash_pro);
			}else {
				imageView.setImageResource(R.drawable.flash);
			}
		}
		
		// The AppDriver reward tracker is requested only for the non-pro build, using the site id
		// and key from resources.
		if (! TwippleUtils.isPro(this)) {
			AppDriverTracker.requestAppDriver(this, getResources().getInteger(R.integer.appdriver_reward_siteid), getString(R.string.appdriver_reward_sitekey));
		}
		
		// Only one branch starts navigation. In the AuAuthentication branch, showFirstActivity is
		// not called here.
		if (getString(R.string.au_market).equals("true")) {
            AuAuthentication auAuth = new AuAuthentication(this);
            auAuth.authentication();
        } else {
            showFirstActivity();
        }

        // GCM registration runs on Froyo and newer, whichever branch above was taken.
        if (TwippleUtils.isNewerFroyo()) {
            startGcmRegisterService();
        }

	}

    @Override
    protected void onDestroy(){
    	MyLog.d("thanhdkn", "splash destroyed");
    	super.onDestroy();
    }
	
	/**
	 * Routes in this order. With no saved "twipple" preferences, the agreement page is shown after
	 * a delay. With no current user, home opens directly. A SEND intent goes to the tweet
	 * composer. Anything else checks the Twitter client on a background thread and reports through
	 * handler.
	 */
	public void showFirstActivity() {
		SharedPreferences sp = getSharedPreferences("twipple",
				Activity.MODE_PRIVATE);
        if( sp==null || sp.getAll().size()==0 ) {
			// 初回ログインを表示
			showAgreementPage();
		} else {
			if (! UserInfoManager.getInsrance().currentUserExists(SplashActivity.this)) {
				startHomeTimeLine();
			} else {
					// SENDインテントを受け取ったときの処理"android.intent.action.SEND"
					if ("android.intent.action.SEND".equals(getIntent()
							.getAction())) {
	
						MyLog.d("Twipple", "recieve Intent.ACTION_SEND.");
						
						// An EXTRA_STREAM extra plus a MIME type starting with "image" counts as a
						// photo share. For example, "image/jpeg" takes this path and "text/plain"
						// takes the text path.
						if(getIntent().hasExtra(android.content.Intent.EXTRA_STREAM) && getIntent().getType().startsWith(MEDIA_TYPE_PHOTO)) {
							MyLog.d("Twipple", "intent.getType():" + getIntent().getType() );
							// 画像付きツイートを処理可能
							startNewTweet(getIntent());
						}else{
							Bundle bundle = getIntent().getExtras();
							String str = "";
							// Without EXTRA_TEXT, an empty string is passed on as the shared URL.
							if (bundle.containsKey(android.content.Intent.EXTRA_TEXT)) {
								str = bundle.getCharSequence(
										android.content.Intent.EXTRA_TEXT).toString().toString();
							}
							//共有によるつぶやきの投稿処理
							startTweetPostUrlShare(str);
						}
					} else {
						MyLog.d("Twipple", "not first login");
						// getTwitter runs off the UI thread. A null client becomes MSG_AUTH_ERROR
						// and any other value becomes MSG_INITITEM.
						new Thread() {
							public void run() {
								Message msg = new Message();
								
								Twitter t = TwitterHelper.getInstance().getTwitter(SplashActivity.this);
								msg.arg1 = (t != null) ? MSG_INITITEM : MSG_AUTH_ERROR;
								
								handler.sendMessage(msg);
							}
						}.start();
						
					}

			}
		}
	}
	
	@Override
	protected void onStart() {

		// The view event is tracked on every start, before the superclass call.
		TrackingUtil.trackViewEvent(this);
		
		super.onStart();
	}

	/**
	 * The activity finishes whenever it is returned to after being stopped, so the splash screen
	 * never shows a second time.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		this.finish();
	}
	
	/**
	 * Set true by each delay thread and never reset. After the first such thread starts, every
	 * onPause interrupts t. If that thread is still sleeping, it finishes the activity instead of
	 * posting its message. If the message was already sent, the interrupt has no effect.
	 */
	boolean isSleeping;
	@Override
	protected void onPause() {
		if( isSleeping ) {
			t.interrupt();
		}
		super.onPause();
	}

	/**
	 * The wait comes from the first_login_wait_msec string resource, which must parse as a decimal
	 * integer. If the user leaves during the wait, onPause interrupts the sleep and the activity
	 * finishes without opening AgreePageActivity.
	 */
	private void showAgreementPage() {
		t = new Thread() {
			public void run() {
				try {
					SplashActivity.this.isSleeping = true;
					
					sleep(Integer.parseInt(getString(R.string.first_login_wait_msec)));
					Message msg = new Message();
					msg.arg1 = MSG_SHOW_AGREE_PAGE;
						
					handler.sendMessage(msg);
					MyLog.d("Twipple", "first start.");
				} catch (InterruptedException e) {
					SplashActivity.this.finish();
					e.printStackTrace();
				}
			}
		};
		t.start();
	}

	/**
	 * Even with sleep(0), the MSG_DEFAULT_START work is sent through the handler from a worker
	 * thread. It therefore runs as a separate UI-thread message after the current one.
	 */
	protected void defaultStart() {
		trackingDefaultStart();
		t = new Thread() {
			public void run() {
				try {
					SplashActivity.this.isSleeping = true;
					sleep(0);
					Message msg = new Message();
					msg.arg1 = MSG_DEFAULT_START;
						
					handler.sendMessage(msg);
					MyLog.d("Twipple", "default start.");
				} catch (InterruptedException e) {
					SplashActivity.this.finish();
					e.printStackTrace();
				}
			}
		};
		t.start();
	}

	/**
	 * Logs a "NewInstall" event once per newly reached week since first boot. Example: first_boot
	 * 10 days ago gives 864,000,000 / 604,800,000 = 1. With a stored passed_week of 0, the event
	 * "1Weeks" is sent and 1 is stored. Later launches in that week send nothing. Skipped weeks
	 * are not back-filled: a jump from 0 to 3 logs only "3Weeks".
	 */
	private void trackingDefaultStart() {
		
		try {
			//トラッキング
			SharedPreferences sp = getSharedPreferences("tracking", 
					Activity.MODE_PRIVATE);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
			Date currentDate = new Date(); 
			String firstBootDateStr = sp.getString("first_boot", "");
			// An empty first_boot, the default, means no tracking. This method only reads that key
			// and never writes it.
			if (firstBootDateStr.length() != 0) {
				Date firstBootDate = sdf.parse(firstBootDateStr);
				
				long currentTime = currentDate.getTime();		// オープンした時間
				long firstBootTime = firstBootDate.getTime();	// 初回起動日の時間
				// The value is 604,800,000 ms, which still fits in an int, so the int
				// multiplication does not overflow.
				long weekTime = (1000 * 60 * 60 * 24 * 7);		// 一週間の時間（ミリ秒）
				int passedWeeks = (int)((currentTime - firstBootTime) / weekTime);	// 経過週
				int lastUpdatePassedWeeks = sp.getInt("passed_week", 0);	// 最後に起動時に保存した経過週
				
				if (passedWeeks > lastUpdatePassedWeeks) {
					TrackingUtil.trackEvent(this, "NewInstall", passedWeeks + "Weeks", sdf.format(currentDate));
					
					SharedPreferences.Editor edit = sp.edit();
					edit.putInt("passed_week", passedWeeks);
					edit.commit();
				}
			}
			
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	/**
	 * RT済みのリストを取得しておく
	 */
	private void loadRetweetedByMe() {
		// Runs only when the database holds no rows for this account. A placeholder row (null, 0,
		// 0) is inserted first, and then up to get_number_of_retweeted_by_me of the user's
		// retweets are fetched and cached. Any later launch with a non-zero count skips the fetch.
		MyLog.d("Twipple", "loadRetweetedByMe start.");
		
		// ログインしていない場合は取得しない
		if (TwitterHelper.getInstance().isLogin()) {
			try {
				long accountId = TwitterHelper.getInstance().getId(this);
				Dao dao = Dao.getInstance(this);
				int cnt = dao.getRetweetedByMeCont(accountId);
				if (cnt == 0) {
					// 初回取得は1回空を入れて取得させる
					dao.insertOrUpdateRetweetedByMe(null, 0, 0, accountId);
					// RT済みのツイートを取得してDBにキャッシュする
					TwitterTimelineUtil.getRetweetedByMeFromUserTimelineAndSaveCache(
							getApplicationContext(),
							accountId,
							Integer.valueOf(getResources().getString(R.string.get_number_of_retweeted_by_me)),
							0, 0, null);
				}
			} catch (TwitterException e) {
				MyLog.e("Twipple", "TwitterException: " + e.getLocalizedMessage());
				e.printStackTrace();
			}
		}
	}

	/**
	 * The "no_friends_mention" filter is stored as a string. Boolean.valueOf yields true only for
	 * "true", ignoring case, so any other or missing value skips caching the friend ids.
	 */
	private void loadFriendIds() {
		if (TwitterHelper.getInstance().isLogin()){

			SharedPreferences sp = getApplicationContext().getSharedPreferences("filter", Activity.MODE_PRIVATE);
			boolean noFriendFilterEnabled = Boolean.valueOf((sp.getString("no_friends_mention", "false")));	//「双方向フォロー」
			
			//フレンドの一覧をキャッシュする
			if (noFriendFilterEnabled) {
				TwitterTimelineUtil.getFriendUserIDs(getApplicationContext(), false);
			}
		}
	}

	/**
	 * TwippleMainActivity chooses its tab from the "child_activity" extra. Home, direct message,
	 * mention, list and search all open it with a different tab string.
	 */
	protected void startHomeTimeLine() {
		MyLog.d("Twipple", "startHomeTimeLine");

		Intent intent = new Intent(getApplication(),
				TwippleMainActivity.class);
	 	intent.putExtra("child_activity", getString(R.string.tab_home));
		startActivity(intent);
	}

	protected void startUserTimeLine(String screenName) {
		MyLog.d("Twipple", "startUserTimeLine");
		Intent intent = new Intent(this, TimelineUserActivity.class);
		intent.putExtra("EXTRA_SCREEN_NAME_QUERY", screenName);
		startActivity(intent);
	}

	protected void startDirectMessage(boolean showSentBox) {
		MyLog.d("Twipple", "startDirectMessage showSentBox:" + showSentBox);
		Intent intent = new Intent(getApplication(),
				TwippleMainActivity.class);
		intent.putExtra("child_activity", getString(R.string.tab_message));
		startActivity(intent);
	}

	protected void startMention() {
		MyLog.d("Twipple", "startMention");
		Intent intent = new Intent(getApplication(),
				TwippleMainActivity.class);
		intent.putExtra("child_activity", getString(R.string.tab_mention));
		startActivity(intent);
	}

	protected void startList() {
		MyLog.d("Twipple", "startList");
		Intent intent = new Intent(getApplication(),
				TwippleMainActivity.class);
		intent.putExtra("child_activity", getString(R.string.tab_list));
		startActivity(intent);
	}

	/**
	 * All extras of the share intent, such as EXTRA_STREAM, are copied into the composer intent. A
	 * null argument opens an empty composer.
	 */
	protected void startNewTweet(Intent photoShareIntent) {
		MyLog.d("Twipple", "startNewTweet");
		Intent intent = new Intent(this, TweetPostActivity.class);
		
		if( photoShareIntent!=null)
			intent.putExtras(photoShareIntent);
		startActivity(intent);
	}

	// 新規の呟きウィンドウを開くActivity
	protected void startNewTweetWithInitialValue(String initialValue) {
		MyLog.d("Twipple", "startNewTweetWithInitialValue");
		Intent intent = new Intent(this, TweetPostActivity.class);
		if (initialValue != null)
			intent.putExtra("EXTRA_STRING_HASH_TAG", initialValue);
		startActivity(intent);
	}

	/**
	 * The status is fetched before the detail screen opens. On a TwitterException, a toast is
	 * shown and this activity finishes without navigating.
	 */
	protected void startTweetDetail(String screenName, long statusID) {
		MyLog.d("Twipple", "startTweetDetail screenName:" + screenName + " statusID:" + statusID);
		TweetBean tb = null;
		
		try {
			tb = TwitterHelper.getInstance().getStatus(this, statusID);
		} catch (TwitterException e) {
			Toast.makeText(this,
					getResources().getString(R.string.tweet_detail_error),
					Toast.LENGTH_LONG).show();
			e.printStackTrace();
			finish();
			return;
		}
		
		Intent intent = new Intent(this, TweetDetailActivity.class);
		intent.putExtra("TweetDetail", tb);
		startActivity(intent);
	}
	
	/**
	 * Each of message and imagepath is added as an extra only when it is non-null.
	 */
	protected void startTweetPost(String message, String imagepath) {
		Intent intent = new Intent(this, TweetPostActivity.class);
		if (message != null)
			intent.putExtra("EXTRA_STRING_MESSAGE", message);
		if (imagepath != null)
			intent.putExtra("EXTRA_STRING_IMAGE_PATH", imagepath);
		startActivity(intent);
	}
	
	protected void startTweetPostUrlShare(String url) {
		Intent intent = new Intent(this, TweetPostActivity.class);
		intent.putExtra("EXTRA_STRING_SHARE_URL", url);
		startActivity(intent);
	}
	
	protected void startTweetPost(TweetBean tb) {
		Intent intent = new Intent(this, TweetPostActivity.class);
		intent.putExtra("EXTRA_REPLY_TO", tb);
		startActivity(intent);
	}

	protected void startSearch(String query) {
		Intent intent = new Intent(getApplication(),
				TwippleMainActivity.class);
		intent.putExtra("child_activity", getString(R.string.tab_search));
		intent.putExtra("EXTRA_KEY_QUERY", query);
		startActivity(intent);
	}

	protected void startFavorite(String screenName) {
		Intent intent = new Intent(this, TimelineFavoriteTweetsActivity.class);
		intent.putExtra("EXTRA_SCREEN_NAME_QUERY", screenName);
		startActivity(intent);
	}

	protected void startFollowings(String screenName) {
		Intent intent = new Intent(this, FriendsListActivity.class);
		intent.putExtra("EXTRA_SELECTED_SCREEN_NAME", screenName);
		startActivity(intent);
	}

	protected void startFollowers(String screenName) {
		Intent intent = new Intent(this, FollowerListActivity.class);
		intent.putExtra("EXTRA_SELECTED_SCREEN_NAME", screenName);
		startActivity(intent);
	}

	protected void startProfile(String screenName) {
		Intent intent = new Intent(this, ProfileActivity.class);
		intent.putExtra("ScreenName", screenName);
		startActivity(intent);
	}

	// ダイレクトメッセージ作成画面へ遷移
	protected void startDM(String screenName) {
		Intent intent = new Intent(this, TweetPostActivity.class);
		intent.putExtra("EXTRA_DIRECT_MESSAGE", screenName);
		startActivity(intent);
	}

    private void startGcmRegisterService() {
        Intent intent = new Intent(this, GcmRegisterService.class);
        startService(intent);
    }
	
	/**
	 * With existing "twipple" preferences, only missing keys are filled: design "2" (black), sound
	 * on, interval "5". On first install, design "1" (white), sound off and interval "15" are
	 * written unconditionally.
	 */
	@SuppressWarnings("deprecation")
	private void getPreviousSetting() {
    	SharedPreferences sp = getSharedPreferences("twipple", Activity.MODE_PRIVATE);
    	if( sp!=null && sp.getAll().size()!=0 ) {
    		MyLog.d("thanhdkn", "VERSION UP");
    		SharedPreferences sp_new = PreferenceManager.getDefaultSharedPreferences(this);
    		SharedPreferences.Editor e = sp_new.edit();
    		if (!sp_new.contains("option_display_design_key")) {
    			MyLog.d("thanhdkn", "DESIGN = 2");
    			
    			//デザイン
    			e.putString("option_display_design_key", "2");
    			e.putString("option_display_design_name_key", getString(R.string.option_display_design_black_title));
    		}
    		
    		if (!sp_new.contains("option_auto_notification_method_sound_key")) {
    			MyLog.d("thanhdkn", "SOUND ON");
    			
    			//サウンド
    			e.putBoolean("option_auto_notification_method_sound_key", true);
    		}
    		
    		if (!sp_new.contains("option_auto_update_period_key")) {
    			MyLog.d("thanhdkn", "INTERVAL = 5");
    			
    			//自動更新間隔
    			e.putString("option_auto_update_period_key", "5");
    		}
    		MyLog.d("thanhdkn", "COMMIT");
    		e.commit();
    	} else {
    		MyLog.d("thanhdkn", "FIRST INSTALL");
    		SharedPreferences sp_new = PreferenceManager.getDefaultSharedPreferences(this);
    		SharedPreferences.Editor e = sp_new.edit();
    		
    		//デザイン
			e.putString("option_display_design_key", "1");
			e.putString("option_display_design_name_key", getString(R.string.option_display_design_white_title));
    		
    		//サウンド
			e.putBoolean("option_auto_notification_method_sound_key", false);
    		
    		//自動更新間隔
			e.putString("option_auto_update_period_key", "15");
			
			e.commit();
    	}
	
	}
	
	// Uncaught例外ハンドラ
	class MyUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
		/**
		 * The handler this one passes crashes on to on newer API levels.
		 */
		private Thread.UncaughtExceptionHandler defaultUEH;
		
		public MyUncaughtExceptionHandler() {
			// Captures whatever default handler is installed at construction time. Each onCreate
			// installs a new instance, which takes over the handler the previous instance wrapped
			// instead of wrapping that instance.
			defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
			if (defaultUEH instanceof MyUncaughtExceptionHandler) {
				defaultUEH = ((MyUncaughtExceptionHandler) defaultUEH).defaultUEH;
			}
        }
		
        /**
         * First prints the trace and saves it to a file. For a SQLiteException whose message
         * contains "no such column", the database is restored first. The finally block always
         * hands the crash on, even when logging or restoring throws: to defaultUEH above API level
         * 7, or else the app is exited.
         */
        public void uncaughtException(Thread th, Throwable t) {
        	
        	MyLog.d("Twipple", "API LEVEL=" + Build.VERSION.SDK_INT);
        	try{
				try {
	        		t.printStackTrace();

	        		// DBのカラムが存在しない場合はDBを復元する
	        		if(     (t instanceof SQLiteException) 
	        			&&  (t.getLocalizedMessage().contains("no such column")) ) {

	        			MyLog.d("Twipple", "##DB RESTORE## message: " + t.getMessage());
	        			Dao.getInstance(getApplicationContext()).restoreDB();
	        		}

	    			saveState(t);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
        	} finally {
        		// 新しいOSではシステムのハンドラに渡し、古いOSではアプリを終了する
        		if (7 < Build.VERSION.SDK_INT) {
        			defaultUEH.uncaughtException(th, t);
        		} else {
        			((MyApplication)getApplication()).exitApplication(SplashActivity.this);
        		}
        	}
        }
        
    	// スタックトレースをファイルに保存する
    	private void saveState(Throwable e) throws FileNotFoundException {
    		// FileOutputStream without append truncates the file, so twipple_stacktrace.txt holds
    		// only the latest crash.
    		File twippleDir = TwippleUtils.getSDcardTwippleDir(getApplicationContext());
    		String path = twippleDir.getPath() + File.separator + "twipple_stacktrace.txt";
    		PrintWriter pw = new PrintWriter(new FileOutputStream(new File(path)));
    		e.printStackTrace(pw);
    		pw.close();
    	}
	}

}
