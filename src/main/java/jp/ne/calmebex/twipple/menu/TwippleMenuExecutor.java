/*
 * Routes menu selections, chosen by integer id, to concrete actions. These include opening screens
 * with the selected item as an intent extra, copying or sharing text, editing local filters and
 * drafts, and making Twitter4J API calls off the UI thread. executeMenu works on a TweetBean.
 * executeSubMenu takes an Object whose real type (String, UserList, SavedSearch, HashTag or Draft)
 * is fixed by the id and is cast without a type check. Most network actions are inner AsyncTasks:
 * the constructor shows a progress indicator, doInBackground calls the API, and onPostExecute
 * updates the local Dao, shows a toast, refreshes the calling activity and hides the indicator.
 */
package jp.ne.calmebex.twipple.menu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.ClipboardManager;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import jp.ne.calmebex.twipple.Dao;
import jp.ne.calmebex.twipple.MyApplication;
import jp.ne.calmebex.twipple.R;
import jp.ne.calmebex.twipple.TitlebarCreatorSimple;
import jp.ne.calmebex.twipple.TweetBean;
import jp.ne.calmebex.twipple.UserInfoManager;
import jp.ne.calmebex.twipple.common.InstapaperUtil;
import jp.ne.calmebex.twipple.common.LineUtil;
import jp.ne.calmebex.twipple.common.MyLog;
import jp.ne.calmebex.twipple.common.OfflineDataBean;
import jp.ne.calmebex.twipple.common.ReadItLaterUtil;
import jp.ne.calmebex.twipple.common.SynchronizationUtil;
import jp.ne.calmebex.twipple.common.TranslateUtil;
import jp.ne.calmebex.twipple.common.TwippleUtils;
import jp.ne.calmebex.twipple.list.EditListActivity;
import jp.ne.calmebex.twipple.list.EditListMemberActivity;
import jp.ne.calmebex.twipple.profile.ProfileActivity;
import jp.ne.calmebex.twipple.setting.AccountBean;
import jp.ne.calmebex.twipple.setting.FilterBean;
import jp.ne.calmebex.twipple.setting.InstapaperLoginActivity;
import jp.ne.calmebex.twipple.setting.ReadItLaterLoginActivity;
import jp.ne.calmebex.twipple.setting.SettingReader;
import jp.ne.calmebex.twipple.timeline.TimelineActivityBase;
import jp.ne.calmebex.twipple.timeline.TimelineActivityCommonBase;
import jp.ne.calmebex.twipple.timeline.TimelineConversationActivity;
import jp.ne.calmebex.twipple.timeline.TimelineOptionsMenu;
import jp.ne.calmebex.twipple.timeline.TimelineUtil;
import jp.ne.calmebex.twipple.timeline.multireply.TwippleMainActivity;
import jp.ne.calmebex.twipple.timeline.tab.ListSelectActivity;
import jp.ne.calmebex.twipple.timeline.tab.SearchMenuActivity;
import jp.ne.calmebex.twipple.timeline.tab.TimelineMentionActivity;
import jp.ne.calmebex.twipple.timeline.tab.TimelineSearchActivity;
import jp.ne.calmebex.twipple.tweet.Draft;
import jp.ne.calmebex.twipple.tweet.HashTag;
import jp.ne.calmebex.twipple.tweet.TweetPostActivity;
import jp.ne.calmebex.twipple.tweet.detail.TweetDetailActivity;
import jp.ne.calmebex.twipple.twitter.TwitterHelper;
import jp.ne.calmebex.twipple.util.LinkMaker;

import twitter4j.SavedSearch;
import twitter4j.TwitterException;
import twitter4j.UserList;

/**
 * Keeps no per-call state in its own fields, so the one shared instance can serve every activity.
 * All per-call data lives in method arguments or in the task objects each case creates.
 */
public class TwippleMenuExecutor {
	
	/**
	 * Every id constant in this class is a distinct value in 401–413 or 423–471, because callers
	 * pick an action by id alone. A new id must not reuse an existing value, or two actions would
	 * collide. The tweet ids from 401 to 413, plus 434, 447–449, 467 and 471, are handled by
	 * executeMenu; the link ids 439–446 are handled by executeSubMenu.
	 */
	public static final int TWEET_MENU_REPLY 			= 401;
	public static final int TWEET_MENU_QUOTE			= 402;
	public static final int TWEET_MENU_FAVORITE 		= 403;
	public static final int TWEET_MENU_REPLY_ALL		= 404;
	public static final int TWEET_MENU_RETWEET			= 405;
	public static final int TWEET_MENU_TRANSLATE		= 406;
	public static final int TWEET_MENU_DELETE			= 407;
	public static final int TWEET_MENU_CONVERSATION		= 408;
	public static final int TWEET_USER_MENU_DM	 		= 409;
	public static final int TWEET_MENU_ADD_FAVORITE		= 410;
	public static final int TWEET_MENU_REM_FAVORITE		= 411;
	public static final int TWEET_MENU_REM_DM	 		= 412;
	public static final int TWEET_MENU_CANCEL_RETWEET	= 413;
	public static final int TWEET_MENU_CANCEL_RETWEET_SOURCE	= 434;
	public static final int TWEET_MENU_OPEN_LINK	    = 439;
	public static final int TWEET_MENU_URL_COPY		    = 440;
	public static final int TWEET_MENU_INSTAPATER		= 441;
	public static final int TWEET_MENU_READ_IT_LATER	= 442;
	public static final int TWEET_MENU_SEND_EMAIL		= 443;
	public static final int TWEET_MENU_URL_SHARE		= 444;
	public static final int TWEET_MENU_DELETE_HASH_TAG	= 445;
	public static final int TWEET_MENU_DELETE_DRAFT		= 446;
	public static final int TWEET_MENU_MULTI_REPLY		= 447;
	public static final int TWEET_MENU_USER_PROFILE		= 448;
	public static final int TWEET_MENU_TWEET_SHARE		= 449;
	public static final int TWEET_MENU_ONEWAY_EDIT		= 450;
	public static final int TWEET_MENU_FOLLOW_ALL		= 451;
	public static final int TWEET_MENU_LINE		        = 467;
	public static final int TWEET_MENU_QUOTE_RETWEET	= 471;
	
	/**
	 * executeMenu handles the user and client ids by adding a hide filter built from the selected
	 * tweet.
	 */
	public static final int FILTER_MENU_DELTE		    = 452;
	public static final int FILTER_MENU_USER_ADD		= 453;
	public static final int FILTER_MENU_CLIENT_ADD		= 454;
	
	public static final int POST_MENU_IMAGE		        = 455;
	public static final int POST_MENU_USER			    = 456;
	public static final int POST_MENU_GEO               = 457;
	public static final int POST_MENU_SHORTEN_URL       = 458;
	public static final int POST_MENU_SHORTEN_URL_CANCEL= 459;
	public static final int POST_MENU_HASH_TAG          = 460;
	
	/**
	 * Handled by executeSubMenu, where the Object argument must be the current search query
	 * String.
	 */
	public static final int TIMELINE_MENU_HIDE_OTHER_LANG	= 461;
	public static final int TIMELINE_MENU_SHOW_OTHER_LANG	= 462;
	public static final int TIMELINE_MENU_HIDE_RT	= 463;
	public static final int TIMELINE_MENU_SHOW_RT	= 464;
	
	public static final int POST_MENU_CHECKIN = 465;
	
	public static final int SEARCH_BY_TWITTER_OFFICIAL = 466;

	/**
	 * Handled by executeSubMenu. Depending on the id, the Object argument is a String, a
	 * SavedSearch or a UserList.
	 */
	public static final int TIMELINE_MENU_UNVISIBLE		= 423;
	public static final int TIMELINE_MENU_VISIBLE	    = 424;
	public static final int TIMELINE_SAVE_SEARCH_MEMO	= 425;
	public static final int TIMELINE_SHOW_LIST_MEMBER   = 426;
	public static final int TIMELINE_SUBSCRIBE_LIST 	= 427;
	public static final int TIMELINE_CANCEL_SUBSCRIBE_LIST = 428;
	public static final int TIMELINE_REM_SEARCH_MEMO	= 429;
	public static final int TIMELINE_EDIT_LIST 	        = 430;
	public static final int TIMELINE_EDIT_LIST_MEMBER  	= 431;
	public static final int TIMELINE_REM_LIST	        = 432;
	public static final int TIMELINE_REM_LIST_MEMBER	= 433;
	public static final int TIMELINE_SHOW_LISTSELECT	= 435;
	public static final int TIMELINE_SHOW_SEARCH      	= 436;
	
	/**
	 * TWEET_DETAIL_COPY is handled in executeMenu and copies the tweet text to the clipboard.
	 */
	public static final int TWEET_DETAIL_COPY           = 437;
	public static final int TWEET_DETAIL_URL            = 438;
	
	/**
	 * Handled by executeSubMenu with the Object argument cast to the text String to pass on.
	 */
	public static final int NEWS_ACTION_NEW_TWEET      = 468;
	public static final int NEWS_ACTION_EVERNOTE       = 469;
	public static final int NEWS_ACTION_LINE           = 470;
	
	/**
	 * Appended to a search query to drop retweets. The leading space keeps it separate from the
	 * last word, e.g. "android" becomes "android -RT".
	 */
	public static final String EXCLUDE_RT_PARAM = " -RT";

	/**
	 * Base of the web search used by SEARCH_BY_TWITTER_OFFICIAL; the URL-encoded query is appended
	 * directly after the trailing slash.
	 */
	private static final String searchUrl = "https://mobile.twitter.com/search/";

	/**
	 * Created eagerly when the class loads, so getInstance never returns null and needs no
	 * locking.
	 */
	private static TwippleMenuExecutor executor = new TwippleMenuExecutor();
	
	/**
	 * Private so that the shared instance is the only one. The inner task classes are non-static,
	 * so they too can only be created through that instance.
	 */
	private TwippleMenuExecutor() {
	}
	
	/**
	 * Returns the same object on every call.
	 */
	public static TwippleMenuExecutor getInstance() {
		return executor;
	}


	/**
	 * Runs the action for a tweet-level menu id. tweet is used by almost every branch, so it must
	 * be non-null for those ids. titlebarCreator must be non-null for the branches that start a
	 * task, because each task constructor calls it at once. An id not listed here falls to default
	 * and does nothing.
	 */
	public void executeMenu(int id, final Activity activity, final TitlebarCreatorSimple titlebarCreator, final TweetBean tweet) {
		
		MyLog.d("Twipple", "executeMenu id=" + id);
		Dao dao = null;
		String loginUserScreenName = null;
		
		switch (id) {
			// The four compose actions differ only in the extra key under which the Serializable
			// tweet is handed to TweetPostActivity.
			case TWEET_MENU_REPLY: {
				Intent intent = new Intent(activity, TweetPostActivity.class);
				intent.putExtra("EXTRA_REPLY_TO", tweet);
				activity.startActivity(intent);
				break;
			}
			case TWEET_MENU_QUOTE: {
				Intent intent = new Intent(activity, TweetPostActivity.class);
				intent.putExtra("EXTRA_REPLY_RT", tweet);
				activity.startActivity(intent);
				break;
			}
			case TWEET_MENU_QUOTE_RETWEET: {
				Intent intent = new Intent(activity, TweetPostActivity.class);
				intent.putExtra("EXTRA_QUOTE_RT", tweet);
				activity.startActivity(intent);
				break;
			}
			case TWEET_MENU_REPLY_ALL: {
				Intent intent = new Intent(activity, TweetPostActivity.class);
				intent.putExtra("EXTRA_REPLY_TO_ALL", tweet);
				activity.startActivity(intent);
				break;
			}
			// From Honeycomb on, plain execute() runs AsyncTasks one after another on a single
			// thread. executeOnExecutor with THREAD_POOL_EXECUTOR lets this task run alongside
			// others. Older versions take plain execute(), which the pattern repeats in every
			// case.
			case TWEET_MENU_RETWEET: {
				Log.d("TwippleMenuExecutor", "SetRetweetTask execute");
				if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB){
					new SetRetweetTask(activity, titlebarCreator, tweet, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{});
				}
				else{
					new SetRetweetTask(activity, titlebarCreator, tweet, true).execute();
				}
				break;
			}
			case TWEET_MENU_TRANSLATE: {
				try {
					// getApplicationInfo throws NameNotFoundException when the translation app's
					// package is not installed. The catch below therefore acts as the "not
					// installed" branch, and no task is started in that case.
					PackageManager pm = activity.getPackageManager();
					pm.getApplicationInfo("com.google.android.apps.translate", 0);
					Log.d("TwippleMenuExecutor", "SetTranslationTask execute");
					if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB){
						new SetTranslationTask(activity, tweet).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{});
					}
					else{
						new SetTranslationTask(activity, tweet).execute();
					}
				} catch (PackageManager.NameNotFoundException e) {
					// Offers to open the store page for the missing app through LinkMaker. The
					// negative button only closes the dialog. The dialog is built on
					// TimelineUtil.getPopupActivity(activity) rather than on activity itself.
					new AlertDialog.Builder(TimelineUtil.getPopupActivity(activity))
							.setMessage(
									R.string.google_translate_app_download_confirm_dialog)
							.setPositiveButton(
									R.string.google_translate_app_download_button,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											LinkMaker
													.setActionViewForAu(
															activity,
															"market://details?id=com.google.android.apps.translate");
										}
									})
							.setNegativeButton(
									R.string.google_translate_app_cancel_button,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											//キャンセルの場合は何もしない
										}
									}).create().show();
				}
				break;
			}
			// Deletes the tweet's own id; the false flag makes DeleteTweetTask show the plain
			// delete messages instead of the retweet-cancel ones.
			case TWEET_MENU_DELETE: {
				Log.d("TwippleMenuExecutor", "DeleteTweetTask execute");
				if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB){
					new DeleteTweetTask(activity, titlebarCreator, tweet.getId(), false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{});
				}
				else{
					new DeleteTweetTask(activity, titlebarCreator, tweet.getId(), false).execute();
				}
				break;
			}
			case TWEET_MENU_CONVERSATION: {
				Intent intent = new Intent(activity, TimelineConversationActivity.class);
				intent.putExtra("TweetDetail", tweet);
				activity.startActivity(intent);
				break;
			}
			
			// Works out whom the reply DM goes to. If the selected DM was sent by the logged-in
			// user, the other party is dmuserScreenName. A null there means the DM was to oneself,
			// so the user's own name is used. Otherwise the sender is the recipient. Example:
			// login "me", DM from "me" to "you" gives "you"; DM from "you" gives "you".
			case TWEET_USER_MENU_DM: {
				Intent intent = new Intent(activity, TweetPostActivity.class);
				loginUserScreenName = TwitterHelper.getInstance().getScreenName(activity);
				String dmUser;
				if(tweet.getScreenName().equals(loginUserScreenName)){
					//自分が送信したDMの場合は、DMの受信先に設定する
					dmUser = tweet.getDmuserScreenName();
					if(dmUser == null){//自分宛のDM
						dmUser = loginUserScreenName;
					}
				}
				else{
					dmUser = tweet.getScreenName();
				}
				intent.putExtra("EXTRA_DIRECT_MESSAGE", dmUser);
				activity.startActivity(intent);
				break;
			}
			// The same SetFavoriteTask is used for add (true here) and remove (false below); the
			// flag picks both the API call and the toast text.
			case TWEET_MENU_ADD_FAVORITE: {
				Log.d("TwippleMenuExecutor", "SetFavoriteTask execute");
				if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB){
					new SetFavoriteTask(activity, titlebarCreator, tweet, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{});
				}
				else{
					new SetFavoriteTask(activity, titlebarCreator, tweet, true).execute();
				}
				
				break;
			}
			case TWEET_MENU_REM_FAVORITE: {
				Log.d("TwippleMenuExecutor", "SetFavoriteTask execute");
				if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB){
					new SetFavoriteTask(activity, titlebarCreator, tweet, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{});
				}
				else{
					new SetFavoriteTask(activity, titlebarCreator, tweet, false).execute();
				}
				break;
			}
			// DeleteDmTask removes the DM through the API and then drops its local row; see that
			// task.
			case TWEET_MENU_REM_DM: {
				Log.d("TwippleMenuExecutor", "DeleteDmTask execute");
				if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB){
					new DeleteDmTask(activity, titlebarCreator, tweet).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{});
				}
				else{
					new DeleteDmTask(activity, titlebarCreator, tweet).execute();
				}
				break;
			}
			// Passes the selected tweet itself with false, so SetRetweetTask destroys the status
			// with tweet.getId(). The tweet chosen must therefore be the user's own retweet
			// status. The next case covers picking the original tweet.
			case TWEET_MENU_CANCEL_RETWEET: {
				Log.d("TwippleMenuExecutor", "SetRetweetTask execute");
				if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB){
					new SetRetweetTask(activity, titlebarCreator, tweet, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{});
				}
				else{
					new SetRetweetTask(activity, titlebarCreator, tweet, false).execute();
				}
				break;
			}
			case TWEET_MENU_CANCEL_RETWEET_SOURCE: {
				// When the original tweet is selected, the id of the user's own retweet of it is
				// taken from the local database, keyed by the original id and the login user id.
				long loingUserId = TwitterHelper.getInstance().getId(activity.getApplicationContext());
				dao = Dao.getInstance(activity.getApplicationContext());
				long retweetId = dao.getRetweetedByMeMyTweetIdFromOrgTweetId(tweet.getId(), loingUserId);
				MyLog.d("Twipple", "get tweetId" + tweet.getId() + "retweetId=" + retweetId);
				// A result of 0 means no matching retweet is stored. In that case nothing is sent
				// and no message is shown. Otherwise DeleteTweetTask runs with isRetweet true, so
				// the retweet record is cleaned up too.
				if( retweetId != 0){
					//DBから取得したretweetIdが０じゃなければtweetIdを指定してデリートタスク実行
					Log.d("TwippleMenuExecutor", "DeleteTweetTask execute");
					if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB){
						new DeleteTweetTask(activity, titlebarCreator, retweetId, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{});
					}
					else{
						new DeleteTweetTask(activity, titlebarCreator, retweetId, true).execute();
					}
				}
				break;
			}
			//ツイートコピー
			case TWEET_DETAIL_COPY:{
				// Copies the text with short URLs expanded when available; getTextToPass decides
				// which text.
				ClipboardManager cm = (ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE);
				cm.setText(getTextToPass(tweet));
				break;
			}
			case TWEET_MENU_MULTI_REPLY:{
				// Adds the tweet to the reply list kept on the Application object, so it outlives
				// this activity. The list is shared by every screen. The main activity is then
				// started with the id of the tab child that is currently shown, taken from the
				// main tab activity's LocalActivityManager.
				MyApplication app = (MyApplication)activity.getApplication();
				app.addReplyTweet(tweet);
				Intent intent = new Intent(activity, TwippleMainActivity.class);	
                intent.putExtra("child_activity", 
            			TimelineUtil.getMainTabActivity(activity).getLocalActivityManager().getCurrentId() );
                activity.startActivity(intent);
				break;
			}
			
			case TWEET_MENU_USER_PROFILE:{
				Intent intent = new Intent(activity, ProfileActivity.class);
				intent.putExtra("ScreenName", tweet.getScreenName());
				activity.startActivity(intent);
				break;
			}
			case TWEET_MENU_TWEET_SHARE:{
				//文字列を作成
				String[] shareText = makeShareText(activity,tweet);
				// Sends a plain-text share with the subject and body from makeShareText, as index
				// 0 and 1 of the returned array; the system chooser picks the receiving app.
				Intent i = new Intent(Intent.ACTION_SEND);
		        i.setType("text/plain");

		        //件名を設定
		           i.putExtra(Intent.EXTRA_SUBJECT, shareText[0]);
		             //本文設定
		           i.putExtra(Intent.EXTRA_TEXT, shareText[1]);
		        activity.startActivity(i);
		        break;
			}
			case  TWEET_MENU_LINE: {
				// Hands the whole TweetBean to LineUtil, unlike NEWS_ACTION_LINE, which passes an
				// encoded String.
				LineUtil.callLine(activity, tweet);
				break;
			}
			// Hides a user. When called from TimelineMentionActivity the filter is built with its
			// second flag true, elsewhere false. The other flags are the same in both cases.
			case FILTER_MENU_USER_ADD:{
				FilterBean filter;
				if (activity instanceof TimelineMentionActivity) {
					filter = new FilterBean(FilterBean.HideCategory.USER, tweet.getScreenName(),
							true, true, true, true, true);
				} else {
					filter = new FilterBean(FilterBean.HideCategory.USER, tweet.getScreenName(),
							true, false, true, true, true);
				}
				// When online, SynchronizationUtil calls the mute API and takes the filter along.
				// When offline, the filter is stored locally right away and the mute is queued for
				// later sync.
				if (TwippleUtils.isNetworkConnected(activity)) {
					//通信可能なのでMute APIのコールを行う。
					SynchronizationUtil sync = SynchronizationUtil
							.getInstance(activity);
					sync.addMuteUsers(activity, tweet.getScreenName(),
							String.valueOf(tweet.getUserId()), filter);
				} else {
					// The toast reports that the server save failed, yet the filter still takes
					// effect locally at once.
					Toast.makeText(activity, R.string.failed_to_save_user_list,
							Toast.LENGTH_SHORT).show();
					// Sets the hidden user's numeric id on the filter before insertFilter stores
					// it, since that id is known from the tweet.
					filter.setHiddenUserId(tweet.getUserId());
					//フィルタリングを追加
					Dao.getInstance(activity).insertFilter(filter);
					//Twitter APIの同期は後ほど
					OfflineDataBean data = new OfflineDataBean(
							0,
							Long.valueOf(
							UserInfoManager.getInsrance().getCurrentUserInfo(activity).getId())
							.longValue(),
							OfflineDataBean.OfflineDataType.OFFLINE_MUTE_USER,
							tweet.getScreenName(),
							OfflineDataBean.OfflineAction.ADD,
							String.valueOf(tweet.getUserId()));
					// Queues an ADD mute for the current account, keyed by screen name and
					// carrying the user id as a string, so it can be sent once the network is
					// back. The leading 0 is passed as the first constructor argument.
					Dao.getInstance(activity).insertOrUpdateOfflineMutedUser(data);
					// Only TimelineActivityBase screens reload their cursor so that the hidden
					// user's tweets disappear at once; other screens are left as they are.
					if (activity instanceof TimelineActivityBase) {
						((TimelineActivityBase) activity).updateCursor();
					}
				}
				break;
			}
			case FILTER_MENU_CLIENT_ADD:{
				// The tweet source is HTML markup around the client name.
				// Html.fromHtml(...).toString() strips the tags, so a source like <a
				// href="...">SomeClient</a> becomes "SomeClient". That plain name is both the
				// filter key and its text.
				String clientStr = Html.fromHtml(tweet.getSource()).toString();
				FilterBean filter = new FilterBean(FilterBean.HideCategory.CLIENT, clientStr,
						true, false, true, true, true);
				filter.setText(clientStr);
				//フィルタリングを追加
				Dao.getInstance(activity).insertFilter(filter);
				
				// The client filter is only stored locally; unlike the user filter it has no
				// server sync or offline queue. The toast inserts the client name into the
				// resource's format pattern.
				Toast.makeText(activity,
						String.format(activity.getString(R.string.filter_setting_toast_message), clientStr),
						Toast.LENGTH_LONG).show();
				break;
			}
			default:
				break;
		}
	}

	/**
	 * 
	 * @param id
	 * @param activity
	 * @param titlebarCreator
	 * @param tweet タイトルバーに依存する場合は、Stringとして渡すこと
	 */
	public void executeSubMenu(int id, final Activity activity, final TitlebarCreatorSimple titlebarCreator, final Object tweet) {
		
		// Assigned only in the hashtag branch.
		Dao dao;
				
		// The id fixes what tweet must be: a String for search-memo save, re-searches, links, web
		// search and news actions; a SavedSearch for memo removal; a UserList for list actions; a
		// HashTag; or a Draft. A mismatched type throws ClassCastException at the cast. An unknown
		// id matches no case and does nothing.
		switch (id) {
			// Saves the query String as a saved search on the server; see SaveSearchMemoTask for
			// the limit case.
			case TIMELINE_SAVE_SEARCH_MEMO: {
				Log.d("TwippleMenuExecutor", "SaveSearchMemoTask execute");
				if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB){
					new SaveSearchMemoTask(activity, titlebarCreator, (String) tweet).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{});
				}
				else{
					new SaveSearchMemoTask(activity, titlebarCreator, (String) tweet).execute();
				}
				break;
			}
			// The SavedSearch object is needed rather than its text, because deletion goes by its
			// numeric id.
			case TIMELINE_REM_SEARCH_MEMO: {
				Log.d("TwippleMenuExecutor", "DeleteSearchMemoTask execute");
				if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB){
					new DeleteSearchMemoTask(activity, titlebarCreator, (SavedSearch) tweet).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{});
				}
				else{
					new DeleteSearchMemoTask(activity, titlebarCreator, (SavedSearch) tweet).execute();
				}
				break;
			}
	    	// Started for a result with request code 0, so the calling activity's onActivityResult
	    	// can tell this edit apart from the member screens, which use code 3.
	    	case TIMELINE_EDIT_LIST:{
				Intent intent = new Intent(activity, EditListActivity.class);
				intent.putExtra("EXTRA_STRING_EDIT_LIST", (UserList) tweet);
				activity.startActivityForResult(intent, 0);
				break;
			}
	    	// Passes the list and its owner's screen name; this case builds the intent from the
	    	// application context, while the next one uses the activity, and both use request code
	    	// 3.
	    	case TIMELINE_SHOW_LIST_MEMBER: {
	    		Intent intent = new Intent(activity.getApplicationContext(), EditListMemberActivity.class);
	    		intent.putExtra("EXTRA_STRING_EDIT_LIST", (UserList)tweet);
	    		intent.putExtra("EXTRA_STRING_EDIT_SCREEN_NAME", ((UserList)tweet).getUser().getScreenName());
	    		activity.startActivityForResult(intent, 3);
	    		break;
	    	}
	    	case TIMELINE_EDIT_LIST_MEMBER: {
	    		Intent intent = new Intent(activity, EditListMemberActivity.class);
	    		intent.putExtra("EXTRA_STRING_EDIT_LIST", (UserList)tweet);
	    		intent.putExtra("EXTRA_STRING_EDIT_SCREEN_NAME", ((UserList)tweet).getUser().getScreenName());
	    		activity.startActivityForResult(intent, 3);
	    		break;
	    	}
	    	// Asks for confirmation using the list name inserted into the resource's format
	    	// pattern. DeleteListTask is created only when OK is pressed, so no loading dialog
	    	// appears before the user agrees. Cancel does nothing.
	    	case TIMELINE_REM_LIST: {
	    		String msgStr = activity.getString(R.string.list_menu_delete_list_confirm);
	    		String msg = String.format(msgStr, ((UserList)tweet).getName());
	    		new AlertDialog.Builder(TimelineUtil.getPopupActivity(activity))
	    		.setTitle(R.string.list_menu_delete_list)
	    		.setMessage(msg)
	    		.setPositiveButton(R.string.option_button_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Log.d("TwippleMenuExecutor", "DeleteListTask execute");
						if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB){
							new DeleteListTask(activity, (UserList) tweet).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{});
						}
						else{
							new DeleteListTask(activity, (UserList) tweet).execute();
						}
					}
				})
				.setNegativeButton(R.string.option_button_cansel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				})
				.show();
	    		break;
	    	}
	    	// The instanceof test only guards the log line. The cast below runs either way, and
	    	// the list is passed as the execute parameter, so it arrives as userList[0] in
	    	// doInBackground.
	    	case TIMELINE_CANCEL_SUBSCRIBE_LIST: {
				if(tweet instanceof UserList){
					Log.d("TwippleMenuExecutor", "CancelSubscribeListTask execute");
				}
				
	    		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB){
	    			new CancelSubscribeListTask(activity, titlebarCreator).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (UserList) tweet);
	     	   }
	     	   else{
	     		   new CancelSubscribeListTask(activity, titlebarCreator).execute((UserList) tweet);
	     	   }
	    		break;
	    	}
	    	// Same structure as the cancel case above, with SubscribeListTask and the subscribe
	    	// API.
	    	case TIMELINE_SUBSCRIBE_LIST: {
				if(tweet instanceof UserList){
					Log.d("TwippleMenuExecutor", "SubscribeListTask execute");
				}
				
	    		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB){
	    			new SubscribeListTask(activity, titlebarCreator).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (UserList) tweet);
	     	   }
	     	   else{
	     		   new SubscribeListTask(activity, titlebarCreator).execute((UserList) tweet);
	     	   }
	    		break;
	    	}
			// tweet is the URL String; LinkMaker opens it in a viewer.
			case TWEET_MENU_OPEN_LINK:{
				String url = (String) tweet;
				LinkMaker.setActionViewForAu(activity, url);
				break;
			}
			case TWEET_MENU_URL_COPY:{
				ClipboardManager cm = (ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE);
				String url = (String) tweet;
				cm.setText(url);
				break;
			}
			// Shares the URL String as plain text in EXTRA_TEXT.
			case TWEET_MENU_URL_SHARE:{
				Intent intent = new Intent(Intent.ACTION_SEND, Uri.parse((String) tweet));
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, (String) tweet);
				activity.startActivity(intent);
				break;
			}
			// An empty stored InstapaperUser means no account is set up. The login screen is
			// opened instead, and the URL is not saved on this call. Otherwise InstapaperUtil
			// saves the URL String.
			case TWEET_MENU_INSTAPATER:{
				if(SettingReader.getInstance(activity).getInstapaperUser().length() == 0){
					Intent intent = new Intent(activity, InstapaperLoginActivity.class);
					activity.startActivity(intent);
				}
				else{
					InstapaperUtil util = new InstapaperUtil();
					util.exec(activity, (String) tweet);
				}
				break;
			}
			// Same check as the case above, using the stored ReadItLater user and its own login
			// screen.
			case TWEET_MENU_READ_IT_LATER:{
				if(SettingReader.getInstance(activity).getReadItLaterUser().length() == 0){
					Intent intent = new Intent(activity, ReadItLaterLoginActivity.class);
					activity.startActivity(intent);
				}
				else{
					ReadItLaterUtil util = new ReadItLaterUtil();
					util.exec(activity, (String) tweet);
				}
				break;
			}
			// ACTION_SENDTO with a bare "mailto:" URI limits the choice to mail apps. The
			// recipient is left empty and the URL goes in the body.
			case TWEET_MENU_SEND_EMAIL:{
				Intent intent = new Intent(Intent.ACTION_SENDTO);
				intent.setData(Uri.parse("mailto:"));
				intent.putExtra(Intent.EXTRA_TEXT, (String) tweet);
				activity.startActivity(intent);
				break;
			}
			// Removes the HashTag from the local history table only; no network call is made.
			case TWEET_MENU_DELETE_HASH_TAG:{
				dao = Dao.getInstance(activity);
				dao.deleteHashTagHistory((HashTag)tweet);
				break;
			}
			case TWEET_MENU_DELETE_DRAFT:{
				// When online, removeDraft is called with the draft id. When offline, the
				// server-side deletion is queued if the draft has a server key. Either way the
				// local draft row is then removed directly.
				if(TwippleUtils.isNetworkConnected(activity)){
					//通信可能なのでDraft APIのコールを行う。
					SynchronizationUtil sync = SynchronizationUtil.getInstance(activity);
					sync.removeDraft(activity, ((Draft) tweet).getId());
				}
				else{
					//通信不能なので、バックグラウンドで同期させるためローカルに保持する。
					Toast.makeText(activity, R.string.failed_to_save_draft, Toast.LENGTH_SHORT).show();
					// The queued entry carries "key=" plus the draft key as its payload, with the
					// DELETE action and the current user id, so the sync step can tell the server
					// which draft to delete.
					if(((Draft) tweet).getKey() != null){//WebAPIを利用しない下書きの場合はパラメータがnullのため
						OfflineDataBean data = new OfflineDataBean(0, TwitterHelper.getInstance().getId(activity), OfflineDataBean.OfflineDataType.OFFLINE_DRAFT, "key="+((Draft) tweet).getKey(), OfflineDataBean.OfflineAction.DELETE, null);
						Dao.getInstance(activity).insertOrUpdateOfflineDraft(data);
					}
					else{//下書きをキャンセルするために直接消す
						Dao.getInstance(activity).deleteOfflineDataById(((Draft) tweet).getId());
					}
					//ローカルの下書きは直接削除
					Dao.getInstance(activity).deleteDraft(((Draft) tweet).getId());
				}
				break;
			}
			// TimelineOptionsMenu opens the list selection screen; no argument from tweet is used.
			case TIMELINE_SHOW_LISTSELECT:{
				TimelineOptionsMenu.startActivityListSelectActivity(activity);
				break;
			}
			case TIMELINE_SHOW_SEARCH:{
				TimelineOptionsMenu.startActivitySearchMenuActivity(activity);
				break;
			}
			// The hide-other-language setting is saved before the re-search starts, so the new
			// search already reads it. The query String is passed unchanged.
			case TIMELINE_MENU_HIDE_OTHER_LANG:{
				TimelineUtil.setHideDifferenceLangTweet(activity, true);
				Log.d("TwippleMenuExecutor", "ResearchTask execute");
				if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB){
					new ResearchTask(activity, titlebarCreator, (String)tweet).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{});
				}
				else{
					new ResearchTask(activity, titlebarCreator, (String)tweet).execute();
				}
				break;
			}
			// The mirror of the case above: it clears the setting and then re-searches.
			case TIMELINE_MENU_SHOW_OTHER_LANG:{
				TimelineUtil.setHideDifferenceLangTweet(activity, false);
				Log.d("TwippleMenuExecutor", "ResearchTask execute");
				if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB){
					new ResearchTask(activity, titlebarCreator, (String)tweet).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{});
				}
				else{
					new ResearchTask(activity, titlebarCreator, (String)tweet).execute();
				}
				break;
			}
			//RT除外
			case TIMELINE_MENU_HIDE_RT:{
				// Saves the hide-RT setting, then re-searches with " -RT" added only if the query
				// has none yet. Example: "android" is searched as "android -RT", while "android
				// -RT" stays as it is, so the suffix is never doubled.
				TimelineUtil.setHideRT(activity, true);
				if(((String)tweet).lastIndexOf(EXCLUDE_RT_PARAM) == -1){
					Log.d("TwippleMenuExecutor", "ResearchTask execute");
					if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB){
						new ResearchTask(activity, titlebarCreator, (String)tweet + EXCLUDE_RT_PARAM).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{});
					}
					else{
						new ResearchTask(activity, titlebarCreator, (String)tweet + EXCLUDE_RT_PARAM).execute();
					}
				}
				else{
					Log.d("TwippleMenuExecutor", "ResearchTask execute");
					if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB){
						new ResearchTask(activity, titlebarCreator, (String)tweet).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{});
					}
					else{
						new ResearchTask(activity, titlebarCreator, (String)tweet).execute();
					}
				}
				break;
			}
			// Clears the hide-RT setting and re-searches with the query cut at the last " -RT".
			// Example: "android -RT" becomes "android". Any text after the last " -RT" is dropped
			// too, so "a -RT b" becomes "a". A query without the suffix is searched unchanged.
			case TIMELINE_MENU_SHOW_RT:{
				TimelineUtil.setHideRT(activity, false);
				if(((String)tweet).lastIndexOf(EXCLUDE_RT_PARAM) == -1){
					Log.d("TwippleMenuExecutor", "ResearchTask execute");
					if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB){
						new ResearchTask(activity, titlebarCreator, (String)tweet).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{});
					}
					else{
						new ResearchTask(activity, titlebarCreator, (String)tweet).execute();
					}
				}
				else{
					Log.d("TwippleMenuExecutor", "ResearchTask execute");
					if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB){
						new ResearchTask(activity, titlebarCreator, ((String)tweet).substring(0, ((String)tweet).lastIndexOf(EXCLUDE_RT_PARAM))).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{});
					}
					else{
						new ResearchTask(activity, titlebarCreator, ((String)tweet).substring(0, ((String)tweet).lastIndexOf(EXCLUDE_RT_PARAM))).execute();
					}
				}
				break;
			}
			// URLEncoder form-encodes the query with UTF-8, turning spaces into '+'. For example
			// "a b" is appended as "a+b" to searchUrl. The UnsupportedEncodingException cannot
			// occur for UTF-8, which every Java platform supports, so only a stack trace is
			// printed.
			case SEARCH_BY_TWITTER_OFFICIAL:{
				try {
					String encStr = URLEncoder.encode((String) tweet, "UTF-8");
				    LinkMaker.setActionViewForAu(activity, searchUrl + encStr);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			break;
			}
			// Opens the compose screen with the text preset as the message.
			case NEWS_ACTION_NEW_TWEET: {
				Intent intentPostTweet = new Intent(activity, TweetPostActivity.class);
				intentPostTweet.putExtra("EXTRA_STRING_MESSAGE", (String)tweet);
				activity.startActivity(intentPostTweet);
				break;
			}
			// Sends the text to another app through a note-creation intent action; no receiver
			// check is made before starting it.
			case NEWS_ACTION_EVERNOTE: {
				Intent intentNewEvernote = new Intent("com.evernote.action.CREATE_NEW_NOTE");
				intentNewEvernote.putExtra(Intent.EXTRA_TEXT, (String)tweet);
				activity.startActivity(intentNewEvernote);
				break;
			}
	    	case NEWS_ACTION_LINE:{
	    		// callLine inserts the text as it is, so it is URL-encoded here.
	    		LineUtil.callLine(activity, Uri.encode((String)tweet));
	    		break;
	    	}
		}
		
	}
	
    private String[] makeShareText(Activity activity,TweetBean tweet){
        // frmはつぶやきへのリンク作成用
        MessageFormat frm = new MessageFormat(
                "http://twitter.com/{0}/status/{1}");

        // The subject is a fixed resource string, so every share gets the same subject line.
        String subject = activity.getString(R.string.tweet_share_subject);
        String tweetText = getTextToPass(tweet);
        // Example: screen name "someuser", id 123 and text "hi" give "@someuser:\n\nhi\n\n--\n"
        // followed by the status link ending in "/someuser/status/123". The id goes through
        // String.valueOf because MessageFormat would format a Long with grouping separators, e.g.
        // 1234567 as "1,234,567", and so break the link.
        String text = "@" + tweet.getScreenName() + ":\n\n" + tweetText + "\n\n--\n"
                + frm.format(new Object[] { tweet.getScreenName(),
                        String.valueOf(tweet.getId()) } );
        return new String[] {subject, text};
    }

	/**
	 * Runs TranslateUtil.translate on the tweet text off the UI thread. Any exception, not only
	 * network ones, makes the result false, and a toast then reports the error.
	 */
	public class SetTranslationTask extends AsyncTask<Void, Void, Boolean> {
		
		private Activity activity;
		private TweetBean tweet;

		public SetTranslationTask(Activity activity, TweetBean tweet) {
			this.activity = activity;
			this.tweet = tweet;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean success = false;
			try {
				TranslateUtil.translate(activity, tweet.getText());
				success = true;
			} catch (Exception e) {
				e.printStackTrace();
			}

			return success;
		}

		protected void onPostExecute(Boolean success) {
			if (!success) {
				Toast.makeText(activity, R.string.tweet_menu_translation_error, Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * Deletes a DM by tweet id. The constructor shows the titlebar progress, so the task must be
	 * created on the UI thread; onPostExecute hides it again after every outcome.
	 */
	public class DeleteDmTask extends AsyncTask<Void, Void, Boolean> {
		
		private Activity activity;
		private TitlebarCreatorSimple titlebarCreator;
		private TweetBean tweet;

		public DeleteDmTask(Activity activity, TitlebarCreatorSimple titlebarCreator, TweetBean tweet) {
			this.activity = activity;
			this.tweet = tweet;
			this.titlebarCreator = titlebarCreator;
			titlebarCreator.setProgressDialogVisible(View.VISIBLE);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			Boolean success = false;
			try {
				// The DM's id is stored in the TweetBean's id, so tweet.getId() is the value given
				// to destroyDirectMessage.
				TwitterHelper.getInstance().getTwitter(activity).destroyDirectMessage(tweet.getId());
				success = true;
			} catch (TwitterException e) {
				MyLog.e("Twipple", e.getMessage());
			}
			return success;
		}
		
		protected void onPostExecute(Boolean success) {

			if (success) {
				Toast.makeText(activity.getApplicationContext(), R.string.tweet_menu_destroy_dm_success, Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(activity.getApplicationContext(), R.string.tweet_menu_destroy_dm_failure, Toast.LENGTH_LONG).show();
			}
			// The local row is deleted whether or not the API call worked. Timeline screens are
			// then refreshed so the list matches the database.
			Dao.getInstance(activity.getApplicationContext()).deleteTweet(tweet.getId());
			if(activity instanceof TimelineActivityCommonBase) {
				((TimelineActivityCommonBase)activity).updateTimeline();
			} 

			titlebarCreator.setProgressDialogVisible(View.GONE);
		}

	}
	
	/**
	 * Destroys the status with delTweetId. isRetweet only changes the bookkeeping and messages
	 * afterwards: when true, the id is the user's own retweet, and the retweeted-by-me record is
	 * cleaned up as well.
	 */
	public class DeleteTweetTask extends AsyncTask<Void, Void, Boolean> {
		
		private Activity activity;
		private TitlebarCreatorSimple titlebarCreator;
		private long delTweetId;
		private boolean isRetweet;

		public DeleteTweetTask(Activity activity, TitlebarCreatorSimple titlebarCreator, long delTweetId, boolean isRetweet) {
			this.activity = activity;
			this.delTweetId = delTweetId;
			this.isRetweet = isRetweet;
			this.titlebarCreator = titlebarCreator;
			titlebarCreator.setProgressDialogVisible(View.VISIBLE);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean success = false;
			try {
				TwitterHelper.getInstance().getTwitter(activity).destroyStatus(delTweetId);
				success = true;
			} catch (TwitterException e) {
				MyLog.e("Twipple", e.getMessage());
			}
			return success;
		}

		protected void onPostExecute(Boolean success) {

			// In retweet mode, success removes the retweeted-by-me row for this id and the login
			// user. This is what lets the original tweet show as not retweeted again.
			if(isRetweet) {
				if (success) {
					Dao.getInstance(activity.getApplicationContext()).deleteRetweetedByMe(delTweetId, TwitterHelper.getInstance().getId(activity.getApplicationContext()));
					Toast.makeText(activity.getApplicationContext(), 
							activity.getResources().getString(R.string.tweet_menu_cancel_retweet_success), Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(activity.getApplicationContext(), 
							activity.getResources().getString(R.string.tweet_menu_cancel_retweet_failure), Toast.LENGTH_LONG).show();
				}
				// Both modes delete the local tweet row whatever the result. The calling screen is
				// refreshed afterwards: timelines reload, and the detail screen clears its retweet
				// state in retweet mode.
				Dao.getInstance(activity.getApplicationContext()).deleteTweet(delTweetId);
				if(activity instanceof TimelineActivityCommonBase) {
					((TimelineActivityCommonBase)activity).updateTimeline();
				} else if(activity instanceof TweetDetailActivity) {
					((TweetDetailActivity)activity).updateRetweetStatus(false);
				}
			} else {
				if (success) {
					Toast.makeText(activity.getApplicationContext(), R.string.tweet_menu_destroy_status_success, Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(activity.getApplicationContext(), R.string.tweet_menu_destroy_status_failure, Toast.LENGTH_LONG).show();
				}
				Dao.getInstance(activity.getApplicationContext()).deleteTweet(delTweetId);
				if(activity instanceof TimelineActivityCommonBase) {
					((TimelineActivityCommonBase)activity).updateTimeline();
				} 
			}

			titlebarCreator.setProgressDialogVisible(View.GONE);
		}

	}
	
	/**
	 * Subscribes the login user to the list given as the only execute parameter (userList[0]). On
	 * success the list is also stored locally under the login user's id and name.
	 */
	public class SubscribeListTask extends AsyncTask<UserList, Void, Boolean> {
		
		private Activity activity;
		private TitlebarCreatorSimple titlebarCreator;
		
		public SubscribeListTask(Activity activity, TitlebarCreatorSimple titlebarCreator) {
			this.activity = activity;
			this.titlebarCreator = titlebarCreator;
			titlebarCreator.setProgressDialogVisible(View.VISIBLE);
		}
		
		@Override
		protected Boolean doInBackground(UserList... userList) {
			boolean success = false;
	        // The login name and id are read once on the background thread, before the API call.
	        // They are the account the local list row is stored under.
	        String loginUserName = TwitterHelper.getInstance().getScreenName(activity.getApplicationContext());
	        long loginUserId = TwitterHelper.getInstance().getId(activity.getApplicationContext());
	        
			try {
				TwitterHelper.getInstance().getTwitter(activity.getApplicationContext()).createUserListSubscription( userList[0].getId() );
				List<UserList> list = new ArrayList<UserList>();
				list.add(userList[0]);
				// The local insert comes after the API call, so a failed subscription leaves the
				// database untouched. The 1 is passed as insertList's second argument.
				Dao.getInstance(activity.getApplicationContext()).insertList( list, 1, loginUserId, loginUserName );
				success = true;
				MyLog.d("Twipple", "subscribe listID:" + userList[0].getId());
			} catch (TwitterException e) {
				MyLog.e("Twipple", e.getMessage());
			}
			return success;
		}
		
		protected void onPostExecute(Boolean success) {

			if (success) {
				Toast.makeText(activity.getApplicationContext(), R.string.timeline_subscribe_list_success, Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(activity.getApplicationContext(), R.string.timeline_subscribe_list_failure, Toast.LENGTH_LONG).show();
			}

			titlebarCreator.setProgressDialogVisible(View.GONE);
		}
		
		
	}
	
	/**
	 * Unsubscribes from userList[0]. How progress is shown depends on the caller:
	 * ListSelectActivity gets its own loading dialog, timeline screens get the titlebar indicator,
	 * and any other activity gets neither.
	 */
	public class CancelSubscribeListTask extends AsyncTask<UserList, Void, Boolean> {
		
		private Activity activity;
		private TitlebarCreatorSimple titlebarCreator;
		private String loginUserName;
		
		public CancelSubscribeListTask(Activity activity, TitlebarCreatorSimple titlebarCreator) {
			this.activity = activity;
			this.titlebarCreator = titlebarCreator;
			if(activity instanceof ListSelectActivity) {
			    ((ListSelectActivity) activity).showLoadingDialog(activity
	                    .getString(R.string.list_menu_executing));
			} else if(activity instanceof TimelineActivityCommonBase){
			    titlebarCreator.setProgressDialogVisible(View.VISIBLE);
			}

		}
		
		@Override
		protected Boolean doInBackground(UserList... userList) {
			// Kept in a field as the account the local list row is deleted under.
			loginUserName = TwitterHelper.getInstance().getScreenName(activity.getApplicationContext());
			boolean success = false;
			try {
				TwitterHelper.getInstance().getTwitter(activity.getApplicationContext()).destroyUserListSubscription(userList[0].getId());
				// The local delete runs only after the API call succeeds, because the exception
				// skips it.
				Dao.getInstance(activity.getApplicationContext()).deleteList(loginUserName, userList[0].getId());
				success = true;
				MyLog.d("Twipple", "unsubscribe listID:" + userList[0].getId());
			} catch (TwitterException e) {
				MyLog.e("Twipple", e.getMessage());
			}
			return success;
		}
		
		protected void onPostExecute(Boolean success) {

			if (success) {
				Toast.makeText(activity.getApplicationContext(), R.string.timeline_cancel_subscribe_success, Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(activity.getApplicationContext(), R.string.timeline_cancel_subscribe_failure, Toast.LENGTH_LONG).show();
			}

			// Timeline screens set RESULT_OK so the screen that opened them can tell a list
			// changed. ListSelectActivity closes its dialog and reloads subscriptions from the
			// network, so the removed list drops out.
			if(activity instanceof TimelineActivityCommonBase) {
				activity.setResult(Activity.RESULT_OK);
				titlebarCreator.setProgressDialogVisible(View.GONE);
			} else if(activity instanceof ListSelectActivity) {
                ((ListSelectActivity) activity).hideLoadingDialog();
                ((ListSelectActivity) activity).getSubscribeFromNW();
            }
			
			
			
		}
		
		
	}
	
	/**
	 * Deletes a list the user owns through TwitterHelper.removeList and then removes it from the
	 * local database. It is started only from the confirmation dialog in executeSubMenu.
	 */
	class DeleteListTask extends AsyncTask<Void, Void, Boolean> {
		
        private Activity activity;
        
        private UserList list;
        private String loginUserName;

        /**
         * コンストラクタ
         */
        public DeleteListTask(Activity activity, UserList list) {
            this.activity = activity;
            this.list = list;
            // Only ListSelectActivity gets a loading dialog; from other screens the task runs with
            // no progress shown.
            if(activity instanceof ListSelectActivity) {
                ((ListSelectActivity) activity).showLoadingDialog(activity
                        .getString(R.string.list_menu_executing));
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            loginUserName = TwitterHelper.getInstance().getScreenName(
                    activity.getApplicationContext());
            Boolean success = false;
            
            try {
                // As in CancelSubscribeListTask, the local delete is skipped when the remote
                // removal throws.
                TwitterHelper.getInstance().removeList(
                        activity.getApplicationContext(), list.getId());
                Dao.getInstance(activity.getApplicationContext())
                        .deleteList(loginUserName, list.getId());
                success = true;
            } catch (TwitterException e) {
                MyLog.d("Twipple",e.getMessage());
            }
            
            return success;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // The dialog is closed before the result is handled, so it never stays open after a
            // failure.
            if(activity instanceof ListSelectActivity) {
                ((ListSelectActivity) activity).hideLoadingDialog();
            }
            // Success shows no toast; ListSelectActivity reloads its own lists from the network
            // instead. Failure shows an error toast on any screen.
            if(success) {
                if(activity instanceof ListSelectActivity) {
                    ((ListSelectActivity) activity).getMyListFromNW();
                }
            } else {
                Toast.makeText(activity.getApplicationContext(), R.string.list_menu_delete_list_error,
                        Toast.LENGTH_LONG).show();
            }
            
        }

    }
	
	/**
	 * Creates a saved search from searchText. On failure it picks the message from the HTTP status
	 * of the caught exception.
	 */
	public class SaveSearchMemoTask extends AsyncTask<Void, Void, Boolean> {
		
		private Activity activity;
		private String searchText;
		private TitlebarCreatorSimple titlebarCreator;
		/**
		 * Carries the TwitterException from doInBackground to onPostExecute, which runs later on
		 * the UI thread.
		 */
		private TwitterException e;

		public SaveSearchMemoTask(Activity activity, TitlebarCreatorSimple titlebarCreator, String searchText) {
			this.activity = activity;
			this.searchText = searchText;
			this.titlebarCreator = titlebarCreator;
			titlebarCreator.setProgressDialogVisible(View.VISIBLE);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean success = false;
			// Reset on each run so that no error from an earlier run can be seen.
			e = null;
			try {
				TwitterHelper.getInstance().getTwitter(activity.getApplicationContext()).createSavedSearch(searchText);
				success = true;
			} catch (TwitterException e) {
				// The catch parameter shadows the field, so this.e is needed to store it.
				this.e = e;
				MyLog.e("Twipple", e.getMessage());
			}
			return success;
		}
		
		protected void onPostExecute(Boolean success) {
				
			// doInBackground returns false only from its TwitterException catch, which also sets
			// e, so e is non-null in the else branch.
			if (success) {
				Toast.makeText(activity.getApplicationContext(), R.string.search_save_success, Toast.LENGTH_LONG).show();
				// RESULT_OK tells the screen that opened this one that the saved searches changed.
				activity.setResult(Activity.RESULT_OK);
			} else {
				//制限オーバーの場合は、「新規保存に失敗しました。制限件数を超えています」を出力
				if(e.getStatusCode() == TwitterException.FORBIDDEN){
					// Status 403 (TwitterException.FORBIDDEN) is the only status given its own
					// message; all other failures share the generic one.
					Toast.makeText(activity.getApplicationContext(), R.string.search_save_failure_cause_limit, Toast.LENGTH_LONG).show();
				}
				else{
					Toast.makeText(activity.getApplicationContext(), R.string.search_save_failure, Toast.LENGTH_LONG).show();
				}
			}

			titlebarCreator.setProgressDialogVisible(View.GONE);
		}


	}
	
	/**
	 * Deletes a saved search by its id. Progress UI depends on the caller: SearchMenuActivity's
	 * content fragment shows a loading dialog, and timeline screens use the titlebar indicator.
	 */
	public class DeleteSearchMemoTask extends AsyncTask<Void, Void, Boolean> {
		
		private Activity activity;
		private SavedSearch delSearch;
		private TitlebarCreatorSimple titlebarCreator;

		public DeleteSearchMemoTask(Activity activity, TitlebarCreatorSimple titlebarCreator, SavedSearch delText) {
			this.activity = activity;
			this.delSearch = delText;
			this.titlebarCreator = titlebarCreator;
			// Other activity types get no progress indicator. onPostExecute likewise only acts on
			// the same two types.
			if(activity instanceof SearchMenuActivity) {
                ((SearchMenuActivity) activity).getContentFragment().showLoadingDialog(activity
                        .getString(R.string.list_menu_executing));
            } else if(activity instanceof TimelineActivityCommonBase){
                titlebarCreator.setProgressDialogVisible(View.VISIBLE);
            }
			
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean success = false;
			try {
				TwitterHelper.getInstance().getTwitter(activity.getApplicationContext()).destroySavedSearch(delSearch.getId());
				success = true;
			} catch (TwitterException e) {
				MyLog.e("Twipple", e.getMessage());
			}
			return success;
		}
		
		protected void onPostExecute(Boolean success) {

			if (success) {
				Toast.makeText(activity.getApplicationContext(), R.string.search_memo_del_success, Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(activity.getApplicationContext(), R.string.search_memo_del_failure, Toast.LENGTH_LONG).show();
			}
			
			// SearchMenuActivity closes its dialog and reloads its submenu so the deleted entry
			// disappears. Timeline screens set RESULT_OK and hide the titlebar progress.
			if(activity instanceof SearchMenuActivity){
				((SearchMenuActivity) activity).getContentFragment().hideLoadingDialog();
				((SearchMenuActivity) activity).getContentFragment().getSubMenu();
			}
			else if(activity instanceof TimelineActivityCommonBase){
				((TimelineActivityCommonBase)activity).setResult(Activity.RESULT_OK);
				titlebarCreator.setProgressDialogVisible(View.GONE);
			}
			
		}
	}
	
	/**
	 * Retweets the tweet (retweet true) or deletes the status with tweet's id (false). Afterwards
	 * it updates the local retweeted-by-me record and refreshes the caller.
	 */
	public class SetRetweetTask extends AsyncTask<Void, Void, Boolean> {
		
		private Activity activity;
		private TweetBean tweet;
		private boolean retweet;
		/**
		 * Holds the new retweet status returned by the API. It is set only when a retweet
		 * succeeds, and onPostExecute reads it only in that case.
		 */
		private twitter4j.Status retweetT;
		private TitlebarCreatorSimple titlebarCreator;

		public SetRetweetTask(Activity activity, TitlebarCreatorSimple titlebarCreator, TweetBean tweet, boolean retweet) {
			this.retweet = retweet;
			this.tweet = tweet;
			this.activity = activity; 
			this.titlebarCreator = titlebarCreator;
			titlebarCreator.setProgressDialogVisible(View.VISIBLE);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			Boolean success = false;
			// retweetStatus returns the created retweet, whose id differs from the original tweet
			// id. Both ids are needed later to link them in the database.
			if(retweet) {
				try {
					retweetT = TwitterHelper.getInstance().getTwitter(activity).retweetStatus(tweet.getId());
					success = true;
				} catch (TwitterException e) {
					MyLog.e("Twipple", e.getMessage());
				}
			} else {
				// In cancel mode tweet.getId() is deleted directly, with no lookup of a separate
				// retweet id.
				try {
					//いきなりIDでデリートする
					TwitterHelper.getInstance().getTwitter(activity).destroyStatus(tweet.getId());
					success = true;
				} catch (TwitterException e) {
					MyLog.e("Twipple", e.getMessage());
				}
			}
			return success;
		}
		
		protected void onPostExecute(Boolean success) {

			if(retweet) {
				if (success) {
					
					MyLog.d("Twipple", "sourceid=" + tweet.getId() + " retweetid=" + retweetT.getId());
					// Stores the returned retweet together with the original id, the new retweet
					// id and the login user id. TWEET_MENU_CANCEL_RETWEET_SOURCE later finds the
					// retweet from the original id through this record.
					Dao.getInstance(activity.getApplicationContext()).insertOrUpdateRetweetedByMe(retweetT, tweet.getId(), retweetT.getId(), TwitterHelper.getInstance().getId(activity.getApplicationContext()));
					Toast.makeText(activity.getApplicationContext(), 
							activity.getResources().getString(R.string.tweet_retweet_success), Toast.LENGTH_LONG).show();
					if(activity instanceof TimelineActivityCommonBase) {
						((TimelineActivityCommonBase)activity).updateTimeline();
					} else if(activity instanceof TweetDetailActivity) {
						((TweetDetailActivity)activity).updateRetweetStatus(retweet);
					}
				} else {
					Toast.makeText(activity.getApplicationContext(), 
							activity.getResources().getString(R.string.tweet_retweet_failure), Toast.LENGTH_LONG).show();
				}
			} else {
				if (success) {
					// Removes the retweeted-by-me record and the local tweet row for the destroyed
					// id, then refreshes the caller with false.
					Dao.getInstance(activity.getApplicationContext()).deleteRetweetedByMe(tweet.getId(), TwitterHelper.getInstance().getId(activity.getApplicationContext()));
					Toast.makeText(activity.getApplicationContext(), 
							activity.getResources().getString(R.string.tweet_menu_cancel_retweet_success), Toast.LENGTH_LONG).show();
					Dao.getInstance(activity.getApplicationContext()).deleteTweet(tweet.getId());
					if(activity instanceof TimelineActivityCommonBase) {
						((TimelineActivityCommonBase)activity).updateTimeline();
					} else if(activity instanceof TweetDetailActivity) {
						((TweetDetailActivity)activity).updateRetweetStatus(retweet);
					}
					
				} else {
					Toast.makeText(activity.getApplicationContext(), 
							activity.getResources().getString(R.string.tweet_menu_cancel_retweet_failure), Toast.LENGTH_LONG).show();
				}
			}
			titlebarCreator.setProgressDialogVisible(View.GONE);
		}
	}
	
	/**
	 * Adds or removes a favorite. The local favorite flag is updated in the database on the
	 * background thread, right after the API call succeeds. The TweetBean itself is updated later
	 * on the UI thread.
	 */
	public class SetFavoriteTask extends AsyncTask<Void, Void, Boolean> {
		
		private Activity activity;
		private TweetBean tweet;
		private boolean favorite;
		private TitlebarCreatorSimple titlebarCreator;

		public SetFavoriteTask(Activity activity, TitlebarCreatorSimple titlebarCreator, TweetBean tweet, boolean favorite) {
			this.favorite = favorite;
			this.tweet = tweet;
			this.activity = activity;
			this.titlebarCreator = titlebarCreator;
			titlebarCreator.setProgressDialogVisible(View.VISIBLE);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			Boolean success = false;
			if(favorite) {
				try {
					TwitterHelper.getInstance().getTwitter(activity).createFavorite(tweet.getId());
					// Runs only if createFavorite did not throw, so a failed request leaves the
					// stored flag unchanged.
					Dao.getInstance(activity.getApplicationContext()).setFavoriteState(tweet.getId(), true);
					success = true;
				} catch (TwitterException e) {
					MyLog.e("Twipple", e.getMessage());
				}
			} else {
				try {
					TwitterHelper.getInstance().getTwitter(activity).destroyFavorite(tweet.getId());
					Dao.getInstance(activity.getApplicationContext()).setFavoriteState(tweet.getId(), false);
					// When a favorite is removed, the tweet is also dropped from the current
					// account's stored favorites list. The account comes from UserInfoManager, and
					// its id string is parsed with Long.valueOf.
					AccountBean accountBean = UserInfoManager.getInsrance().getCurrentUserInfo(activity);

					Dao.getInstance(activity.getApplicationContext()).deleteOneFavoriteTweet(Long.valueOf(accountBean.getId()), tweet.getId(), accountBean.getScreenName());
					success = true;
				} catch (TwitterException e) {
					MyLog.e("Twipple", e.getMessage());
				}
			}
			return success;
		}
		
		protected void onPostExecute(Boolean success) {

			if(favorite) {
				if (success) {
					// Only the in-memory bean changes here, so screens holding this TweetBean see
					// the new state.
					tweet.setFavorited(true);
				} else {
					Toast.makeText(activity.getApplicationContext(), 
							activity.getResources().getString(R.string.tweet_add_favorite_failure), Toast.LENGTH_LONG).show();
				}
			} else {
				if (success) {
					tweet.setFavorited(false);
				} else {
					Toast.makeText(activity.getApplicationContext(), 
							activity.getResources().getString(R.string.tweet_remove_favorite_failure), Toast.LENGTH_LONG).show();
				}
			}
			// The caller is refreshed after both success and failure. The detail screen is told
			// the requested state, not the outcome.
			if(activity instanceof TimelineActivityCommonBase)
				((TimelineActivityCommonBase)activity).updateTimeline();
			else if(activity instanceof TweetDetailActivity)
				((TweetDetailActivity)activity).updateFavoriteStatus(favorite);
			titlebarCreator.setProgressDialogVisible(View.GONE);
		}
		
		
	}

	
	/**
	 * Re-runs the search on the calling screen with searchWord. The activity must be a
	 * TimelineSearchActivity, or the casts in doInBackground and onPostExecute throw
	 * ClassCastException.
	 */
	class ResearchTask extends AsyncTask<Void, Void, Boolean> {
		
		private Activity activity;
		private TitlebarCreatorSimple titlebarCreator;
		private String searchWord;

		public ResearchTask(Activity activity, TitlebarCreatorSimple titlebarCreator, final String searchWord) {
			this.activity = activity;
			this.searchWord = searchWord;
			this.titlebarCreator = titlebarCreator;
			titlebarCreator.setProgressDialogVisible(View.VISIBLE);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// research runs on the background thread and its boolean result becomes the task
			// result.
			return ((TimelineSearchActivity)activity).research(searchWord);
		}
		
		protected void onPostExecute(Boolean success) {
			// The cursor is reloaded only when research reports success; the progress indicator is
			// hidden in both cases.
			if(success) {
				((TimelineSearchActivity)activity).updateCursor();
			}
			titlebarCreator.setProgressDialogVisible(View.GONE);
		}
	}
	
	/**
	 * Returns the text with short URLs expanded when that text is non-null and non-empty, or the
	 * raw tweet text otherwise. The clipboard copy and makeShareText both use it, so they always
	 * pass the same text.
	 */
	private String getTextToPass(TweetBean tweet){
		String content = "";
		// An empty expanded text counts as missing, so "" falls back to getText().
		if(tweet.getTextExpanded() != null && tweet.getTextExpanded().length() != 0){
			//短縮URLが展開されているばあいは展開されたつぶやきを渡す
			content = tweet.getTextExpanded();
		}
		else{
			content = tweet.getText();
		}
		return content;
	}

}
