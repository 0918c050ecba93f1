/*
 * Composes and sends a tweet, reply, quote or direct message, can also post to Facebook, and
 * handles image attachments, location and drafts. onCreate reads the launching intent's extras to
 * pick a title and prefill the text, then wires the buttons. User actions update the shared
 * EditText and the fields previewList, uploadedImageList, mediaURLList, location and the
 * twitterEnable/facebookEnable pair. Uploads and posts run on plain background threads that report
 * back through handler messages keyed on arg1; handleMessage then updates the UI, starts a
 * TimelineUpdateTask or removes the server draft. When images must be uploaded first,
 * confirmImageUpload's OK button starts the upload, and only after every image succeeds does
 * MSG_ALL_PHOTOS_UPLOADED call tweetOrDm.
 */
package jp.ne.calmebex.twipple.tweet;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.ne.calmebex.twipple.ColorBaseActivity;
import jp.ne.calmebex.twipple.Dao;
import jp.ne.calmebex.twipple.GetImageDialog;
import jp.ne.calmebex.twipple.ImageUtil;
import jp.ne.calmebex.twipple.R;
import jp.ne.calmebex.twipple.TitlebarCreatorSimple;
import jp.ne.calmebex.twipple.TweetBean;
import jp.ne.calmebex.twipple.UserBean;
import jp.ne.calmebex.twipple.common.MyLog;
import jp.ne.calmebex.twipple.common.OfflineDataBean;
import jp.ne.calmebex.twipple.common.SynchronizationUtil;
import jp.ne.calmebex.twipple.common.TrackingUtil;
import jp.ne.calmebex.twipple.common.TwippleUtils;
import jp.ne.calmebex.twipple.setting.FacebookSessionStatusCallback;
import jp.ne.calmebex.twipple.setting.SettingReader;
import jp.ne.calmebex.twipple.twitter.TwitterHelper;
import jp.ne.calmebex.twipple.ui.RetweetView;
import jp.ne.calmebex.twipple.util.CheckProtectedUserLoader;
import jp.ne.calmebex.twipple.util.LinkMaker;

import twitter4j.GeoLocation;
import twitter4j.MediaEntity;
import twitter4j.TwitterException;
import twitter4j.User;

/**
 * Acts as the click listener for most buttons, as the LocationListener registered in addLocation,
 * and as a TextWatcher so that every edit recomputes the remaining count through updateCount.
 */
public class TweetPostActivity extends ColorBaseActivity implements View.OnClickListener, LocationListener, TextWatcher {
	/**
	 * Opened by the settings button of the dialog addLocation shows when the logged-in user has
	 * geo turned off.
	 */
	private static final String TWITTER_SETTING_URL = "https://twitter.com/settings/account";
	/**
	 * Intent extra keys read by onCreate. When several are present, the first matching branch
	 * wins, in this order: REPLY_TO, REPLY_TO_USER, REPLY_RT, QUOTE_RT, REPLY_TO_ALL,
	 * DIRECT_MESSAGE, MESSAGE or IMAGE_PATH, Intent.EXTRA_STREAM, SHARE_URL, MULTI_REPLY,
	 * HASH_TAG.
	 */
	public static final String EXTRA_STRING_MESSAGE = "EXTRA_STRING_MESSAGE";
	public static final String EXTRA_STRING_HASH_TAG = "EXTRA_STRING_HASH_TAG";
	public static final String EXTRA_STRING_MULTI_REPLY = "EXTRA_STRING_MULTI_REPLY";
	public static final String EXTRA_STRING_IMAGE_PATH = "EXTRA_STRING_IMAGE_PATH";
	public static final String EXTRA_STRING_SHARE_URL = "EXTRA_STRING_SHARE_URL";
	public static final String EXTRA_STRING_URL = "EXTRA_STRING_URL";
	public static final String EXTRA_STRING_NEW_TWEET = "EXTRA_NEW_TWEET";
	public static final String EXTRA_STRING_REPLY_ID_LIST = "EXTRA_STRING_REPLY_ID_LIST";
	public static final String EXTRA_STRING_REPLY_TO = "EXTRA_REPLY_TO";
	public static final String EXTRA_STRING_REPLY_TO_USER = "EXTRA_REPLY_TO_USER";
	public static final String EXTRA_STRING_REPLY_RT = "EXTRA_REPLY_RT";
	public static final String EXTRA_STRING_QUOTE_RT = "EXTRA_QUOTE_RT";
	public static final String EXTRA_STRING_REPLY_TO_ALL = "EXTRA_REPLY_TO_ALL";
	public static final String EXTRA_STRING_DIRECT_MESSAGE = "EXTRA_DIRECT_MESSAGE";
	/**
	 * onCreate converts this once through dip2pixel into offsetBaseTweet, the pixel amount
	 * scrollToHideBaseTweet subtracts from the reply text's height.
	 */
	private static final int OFFSET_BASE_TWEET_DIP = 10;
	private static final String RETWEET_FORMAT = " RT @%s: %s";
	public static final String CHECKIN_HASH = " #tspot";
	private static final int CHECKIN_URL_LENGTH = 28+CHECKIN_HASH.length();
	/**
	 * Both are parsed from string resources in onCreate and passed to requestLocationUpdates as
	 * the minimum distance and minimum time between updates. Integer.parseInt throws if a resource
	 * is not a plain integer.
	 */
	private int gpsIntervalMeter;
	private int gpsIntervalMsec;
	protected static final int TCO_HTTPS_URL_LENGTH = 23;
	protected static final int TCO_HTTP_URL_LENGTH = 22;
	/**
	 * Decides whether the Geo button or menu item calls addLocation or removeLocation. addLocation
	 * sets it only when geo is allowed; removeLocation always clears it.
	 */
	private boolean withLocation = false;
	/**
	 * replaceUrl fills the two lists in matching order when it shortens. A second press uses them
	 * to swap each shortened URL back to its original. clearTweet resets both.
	 */
	private List<String>originalURLList = new ArrayList<String>();
	private List<String>shortenURLList = new ArrayList<String>();
	/**
	 * Best fix received so far; only onLocationChanged assigns it. postTweetTask turns it into a
	 * GeoLocation and backupTweet stores its coordinates, so a non-null value is what attaches a
	 * location.
	 */
	private Location location;
	private TitlebarCreatorSimple titlebarCreator;
	//ページ復帰時にカーソルをどこに動かすか
	private int cursorPosition = 0;
	private static final int MAX_GEOCORDER_RESULT = 1;
	/**
	 * Y of the last ACTION_DOWN on the ScrollView. On ACTION_UP, a larger Y (a downward drag)
	 * triggers an auto-scroll.
	 */
	private float touchY = 0;
	/**
	 * The back key saves a draft only while this is true. postDmTask clears it once a DM attempt
	 * ends, so leaving afterwards saves nothing.
	 */
	private boolean backup = true;
	//メニュー表示有無に使用するフラグ
	private boolean menuShown = false;
	/**
	 * Set when the user opens the web settings from the geo-disabled dialog. The next addLocation
	 * then refetches the user from Twitter before re-reading the cached geo flag.
	 */
	private boolean needReloadLoginUser = false;
	/**
	 * Reset to false by confirmImageUpload and set true only by that dialog's OK button. The
	 * callers check it right after showing the dialog, while it is still false, so they return;
	 * the post then goes on through MSG_ALL_PHOTOS_UPLOADED.
	 */
	private boolean tweetAllowed = false;
	private boolean onConfirmingUpload = false;//画像のアップロードを確認中か否か
	/**
	 * True when the image service setting is TWIPPLE_PHOTO. Each picked image is then confirmed
	 * and uploaded at once. Otherwise images wait until send, and updateCount reserves room for
	 * them.
	 */
	private boolean immediatelyUpload = false;//画像を即時アップロードするか
	/**
	 * Set by MSG_PHOTO_UPLOADED. sendTweetButtonClick skips the upload prompt when it is true, and
	 * backupTweet then saves the draft without local image paths.
	 */
	private boolean imageUploaded = false;
	private static final String TWITTER_ENABLE = "TWITTER_ENABLE";
	private static final String FACEBOOK_ENABLE = "FACEBOOK_ENABLE";

    /**
     * The Facebook publish permission that hasPublishPermission checks and the Facebook toggle
     * requests when it is missing.
     */
    private static final List<String> PERMISSIONS = Arrays.asList("publish_actions");
	public static final int FLAG_TOP_CURSOR = 102;
	/**
	 * Message codes carried in Message.arg1, not Message.what; handleMessage switches on arg1.
	 * Each sendMessage helper near the end builds one of them.
	 */
	public static final int MSG_TWEET_POSTED = 3;
	public static final int MSG_PHOTO_UPLOADED = 2;
	public static final int MSG_ALL_PHOTOS_UPLOADED = 5;
	public static final int MSG_DIRECTMESSAGE_POSTED = 4;
	public static final int MSG_AUTO_SCROLL = 7;
	public static final int MSG_DISMISS_PROGRESS = 6;
	public static final int MSG_TOAST = 99;
	public static final int MSG_SHOW_LOADING_PROGRESS = 8;
	public static final int MSG_DISMISS_LOADING_PROGRESS = 9;
	/**
	 * Request codes for startActivityForResult. onActivityResult branches on USER, HASHTAG,
	 * IMAGE_PREVIEW and GET_DRAFT_ON_RESULT, as well as GetImageDialog.REQ_CODE_GET_IMAGE.
	 */
	public static final int REQ_CODE_NONE = -1;
	public static final int REQ_CODE_USER = 2;
	public static final int REQ_CODE_GEO = 3;
	public static final int REQ_CODE_SHORT_URL = 4;
	public static final int REQ_CODE_LIBRARY = 5;
	public static final int REQ_CODE_HASHTAG = 6;
	public static final int REQ_CODE_IMAGE_PREVIEW = 7;
	public static final int REQ_CODE_GET_DRAFT_ON_RESULT = 8;
	public static final int REQ_CODE_GET_DRAFT_NOT_ON_RESULT = 11;
	public static final int REQ_CODE_IMAGE_POST = 10;
	/**
	 * Bundle keys used by onSaveInstanceState and onRestoreInstanceState. IMAGE_UPLOADED_KEY holds
	 * the uploadedImageList array, while IMAGE_UPLODAED_KEY holds the imageUploaded boolean; they
	 * are separate keys.
	 */
	private static final String NEED_RELOAD_LOGIN_USER_KEY = "NEED_RELOAD_LOGIN_USER_KEY";
	private static final String IMAGE_IMMEDIATELY_UPLOAD_KEY = "IMAGE_IMMEDIATELY_UPLOAD_KEY";
	private static final String IMAGE_PREVIEW_KEY = "IMAGE_PREVIEW_KEY";
	private static final String IMAGE_UPLOADED_KEY = "IMAGE_UPLOADED_KEY";
	private static final String MEDIA_IMAGE_KEY = "MEDIA_IMAGE_KEY";
	private static final String IMAGE_UPLODAED_KEY = "IMAGE_UPLODAED_KEY";
	private static final String CURSOR_POSITION_KEY = "CURSOR_POSITION_KEY";
	private static final String DM_TO_KEY = "DM_TO_KEY";
	private static final String DRAFT_ID_KEY = "DRAFT_ID_KEY";
	private static final String REPLY_SCREEN_NAME_KEY = "REPLY_SCREEN_NAME_KEY";
	private static final String REPLY_TWEET_KEY = "REPLY_TWEET_KEY";
	private static final String REPLY_TWEET_ID_KEY = "REPLY_TWEET_ID_KEY";
	private static final String ON_CONFIRMING_IMAGE_UPLOAD_KEY = "ON_CONFIRMING_IMAGE_UPLOAD_KEY";
	/**
	 * The send and camera checks block on previewList.size() > 4, so a fifth image is refused.
	 * isNotLimitTwitterImgs uses < 4, so the add-image controls are turned off once four are
	 * attached.
	 */
	public static final int TWITTER_IMG_UPLOAD_LIMIT = 4;
	/**
	 * Delay before the auto-scroll that onWindowFocusChanged queues, so the ScrollView has its
	 * height when setBaseTweet measures it.
	 */
	private static final int DELAY_SHOW_REPLY_TWEET_MSEC = 800;
    /**
     * Shared by image upload, tweet and DM. On a successful post it is handed to
     * TimelineUpdateTask instead of being dismissed here. hideProgressDialog nulls it.
     */
    private ProgressDialog progressDialog = null;
    private ProgressDialog loadingProgressDialog = null;
	private Button titleNewTweetButton = null;
	/**
	 * Local image paths in display order. For Uri picks these are the compressed JPEG files from
	 * ImageUtil. refreshPreview rebuilds the preview views from this list.
	 */
	private ArrayList<String> previewList = null;
	/**
	 * Paths whose upload returned a URL. updateCount stops reserving room for them, and
	 * clearImagePreview and TweetPostUtil.deleteUploadedImageFile use it to find files to delete.
	 */
	private ArrayList<String> uploadedImageList = null;
	private String replyBaseTweet = null;
	private String replyToScreenName = null;
	/**
	 * Server key of the restored draft. When it is null or empty, backupTweet sends new=true
	 * instead of updating by key.
	 */
	private String draftKey = null;
	/**
	 * Non-empty means DM mode: tweetOrDm sends a direct message to this screen name, and
	 * updateButton hides the Twitter/Facebook toggles.
	 */
	private String dmTo;
	private Resources res;
	private boolean isQuoteRetweet;
    private Thread locationNotificationThread = null;
    private String actexp = null;
    /**
     * Media URLs returned by uploads, in upload order. backupTweet sends them comma-joined as the
     * image parameter.
     */
    private ArrayList<String>mediaURLList = null;
    private int calledAct = 0;
	private String takeOnDate = null;

	/**
	 * Extends the shared Facebook callback. A token update after a permission request turns
	 * Facebook on; any other state only redraws the toggles with the current flags.
	 */
	private Session.StatusCallback statusCallback = new FacebookSessionStatusCallback(this) {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			super.call(session, state, exception);
			switch (state) {
				case OPENED_TOKEN_UPDATED:
					handlePendingAction();
					break;
				default:
					updateButton(twitterEnable, facebookEnable);
					break;
			}
		}
	};
	/**
	 * Target switches. Only updateButton writes them while the toggles are shown; when the session
	 * is closed or in DM mode it forces Twitter on and Facebook off.
	 */
	private boolean facebookEnable = false;
	private boolean twitterEnable = true;
	private boolean isDirectMessage = false;
	private boolean urlShorten = false;
	private UiLifecycleHelper uiHelper;
	
    /**
     * Passes true for Facebook so updateButton turns the toggle on and stores true in the field.
     * Runs when the session reports OPENED_TOKEN_UPDATED, typically after the publish permission
     * request.
     */
    private void handlePendingAction() {
		boolean facebookEnable = true;
		updateButton(twitterEnable, facebookEnable);
	}

	/**
	 * False when there is no active session or when the session lacks publish_actions. The
	 * Facebook toggle then asks for the permission instead of switching on.
	 */
	private boolean hasPublishPermission() {
	    Session session = Session.getActiveSession();
	    return session != null && session.getPermissions().containsAll(PERMISSIONS);
	}
    /**
     * Id of the tweet being replied to, passed to TweetPostUtil.tweet. The draft-restore branch
     * treats only positive values as a reply.
     */
    private long replyId;
	/**
	 * Nonzero when the text came from a draft. After a successful tweet, DM or Facebook-only post,
	 * that draft is removed on the server through SynchronizationUtil.
	 */
	private int draftID = 0;
	/**
	 * True when the image service setting is TWITTER, meaning images go with the tweet itself
	 * rather than being uploaded and inserted as URLs.
	 */
	private boolean isTwitter = false;
	/**
	 * Blocks repeated presses of the send button. Set before posting and cleared in handleMessage
	 * once MSG_TWEET_POSTED or MSG_DIRECTMESSAGE_POSTED arrives.
	 */
	private boolean isPosting = false;
	private int offsetBaseTweet;
    /**
     * Created while the activity is constructed on the main thread, so background upload and post
     * threads use it to run UI work there.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
			// Every message, whatever its code, first hides the title bar spinner.
			titlebarCreator.setProgressDialogVisible(View.GONE);
    		MyLog.d("Twipple", "handleMessage:"+msg);
            switch (msg.arg1) {
                case MSG_PHOTO_UPLOADED:
                	// The URL returned by one upload. The cursor moves to the end first so
                	// appendText adds the URL after the existing text.
                	String mediaUrl = (String)msg.obj;
                	EditText editText = (EditText)findViewById(R.id.TweetEditText);
            		editText.setSelection(editText.length());
            		if(mediaUrl != null){
            			appendText(mediaUrl);
            		}
                	imageUploaded = true;
                	break;
                case MSG_ALL_PHOTOS_UPLOADED:
                	// The upload dialog is hidden and any error from that is swallowed, so the
                	// post still starts.
                	try {
						hideProgressDialog();
					} catch (Exception e) {
					}
                	// The only point where a tweet held back for image upload is finally sent,
                	// after startUploadAllPhotos reports that every image succeeded.
                	tweetOrDm();
                	break;
                case MSG_TWEET_POSTED:
                	// The background thread builds the result; its Twitter outcome decides the
                	// toast. The Facebook outcome is only consulted for NO_POST.
                	TweetPostResult result = (TweetPostResult)msg.obj;
                	switch (result.getTwitterResult().getTwitterResult()) {
                	case SUCCESS:
                		Log.d("TweetPostActivity", "TimelineUpdateTask execute");
        				// From API 11, executeOnExecutor runs the refresh on the thread pool,
        				// since plain execute() may queue behind other AsyncTasks. The still-open
        				// progressDialog is handed to the task.
        				if(Build.VERSION.SDK_INT >= 11){
                			 new TimelineUpdateTask(TweetPostActivity.this, progressDialog, false, TimelineUpdateTask.UpdateType.TWEET, true)
                			 .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        				}else{
        					 new TimelineUpdateTask(TweetPostActivity.this, progressDialog, false, TimelineUpdateTask.UpdateType.TWEET, true).execute();
        				}
        				// Send message to delete draft in server.
		        		if (draftID != 0) {
							SynchronizationUtil.getInstance(TweetPostActivity.this).removeDraft(TweetPostActivity.this, draftID);
		        		}
        				break;
					// Each failure dismisses the dialog and shows a toast but keeps the activity
					// open, so the text can be edited and sent again.
					case FAILURE:
						hideProgressDialog();
						Toast.makeText(TweetPostActivity.this, R.string.tweet_post_tweet_error, Toast.LENGTH_LONG).show();
						break;
					case FAILURE_DAB:
						hideProgressDialog();
						Toast.makeText(TweetPostActivity.this, R.string.tweet_post_daplication_error, Toast.LENGTH_LONG).show();
						break;
					case FAILURE_LIMIT:
						hideProgressDialog();
						Toast.makeText(TweetPostActivity.this, R.string.tweet_post_limit_error, Toast.LENGTH_LONG).show();
						break;
					// NO_POST means Twitter was switched off. The screen closes, and any draft is
					// removed, only when the Facebook post succeeded.
					case NO_POST:
						hideProgressDialog();
						if (result.getFacebookResult() == TweetPostUtil.ResultFb.SUCCESS) {
							if (draftID != 0) {
								SynchronizationUtil.getInstance(TweetPostActivity.this).removeDraft(TweetPostActivity.this, draftID);
							}
							finish();
						}
						break;
					}
                	// Runs for every outcome: uploaded image files are deleted and isPosting is
                	// cleared so the send button works again.
                	TweetPostUtil.deleteUploadedImageFile(uploadedImageList);
                	isPosting = false;
        			break;
                case MSG_DIRECTMESSAGE_POSTED:
                	// The boolean from postDmTask. On success, the draft is removed and a DM
                	// timeline refresh inherits the progress dialog.
                	boolean success = (Boolean)msg.obj;
                	if(success){
                		if (draftID != 0) {
							SynchronizationUtil.getInstance(TweetPostActivity.this).removeDraft(TweetPostActivity.this, draftID);
                		}
                		Log.d("TweetPostActivity", "TimelineUpdateTask execute");
        				if(Build.VERSION.SDK_INT >= 11){
        					new TimelineUpdateTask(TweetPostActivity.this, progressDialog, true, TimelineUpdateTask.UpdateType.DM, true)
                			.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        				}else{
        					new TimelineUpdateTask(TweetPostActivity.this, progressDialog, true, TimelineUpdateTask.UpdateType.DM, true).execute();
        				}
                	}else{
                		hideProgressDialog();
                		Toast.makeText(TweetPostActivity.this, R.string.tweet_post_tweet_error, Toast.LENGTH_LONG).show();
                	}
                	TweetPostUtil.deleteUploadedImageFile(uploadedImageList);
                	isPosting = false;
                	break;
                // Waits for layout: setBaseTweet stretches the editor to the ScrollView height
                // before the scroll that moves the reply text out of view.
                case MSG_AUTO_SCROLL:
                    setBaseTweet();
                    scrollToHideBaseTweet();
                    break;
                case MSG_DISMISS_PROGRESS:
                	// Sent after single-photo uploads or a failed batch upload. The orientation is
                	// unlocked here because lockDisplayOrientation ran when the upload started.
                	hideProgressDialog();
                	cancelLockDisplayOrientation();
                	break;
                case MSG_TOAST:
                	Toast.makeText(TweetPostActivity.this, msg.obj.toString(), Toast.LENGTH_LONG).show();
                	break;
                case MSG_SHOW_LOADING_PROGRESS:
        			// Each show message creates a new dialog. isDestroyed exists only from API 17,
        			// so older devices use isFinishing to avoid showing on a dead window.
        			loadingProgressDialog = new ProgressDialog(TweetPostActivity.this);
        			loadingProgressDialog.setMessage(getString(R.string.loading));
        			if (Build.VERSION.SDK_INT < 17 && ! isFinishing() || 
        					Build.VERSION.SDK_INT >= 17 && ! isDestroyed()) {
        				if (!loadingProgressDialog.isShowing()) {
        					loadingProgressDialog.show();
        				}
        			}
                	break;
                case MSG_DISMISS_LOADING_PROGRESS:
        			// Needs an earlier MSG_SHOW_LOADING_PROGRESS to have created
        			// loadingProgressDialog.
        			if (! isFinishing()) {
        				if (loadingProgressDialog.isShowing()) {
        					loadingProgressDialog.dismiss();
        				}
        			}
                	break;
            }    		
        }
    };
	@Override
	public void onCreate(Bundle savedInstanceState) {
		MyLog.d("Twipple", "onCreate "+getClass().getName());
		// The theme must be applied before super.onCreate and setContentView so that the inflated
		// views use it.
		TwippleUtils.setTheme(this);
		super.onCreate(savedInstanceState);
		// The Facebook lifecycle helper must see every lifecycle call. onSaveInstanceState,
		// onPause, onResume, onDestroy and onActivityResult all forward to it.
		uiHelper = new UiLifecycleHelper(this, statusCallback);
		uiHelper.onCreate(savedInstanceState);
		isTwitter = SettingReader.getInstance(getApplicationContext()).getImageService(
						getApplicationContext()).equals(SettingReader.ImageService.TWITTER);
		// A session that is only CREATED (not opened) clears the stored Facebook access token
		// preference.
		if (Session.getActiveSession().getState() == SessionState.CREATED) {
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
			editor.remove("option_cooperation_service_facebook_access_token_key");
			editor.commit();
		}
		
		TwippleUtils.requestWindowFeature(this);
		setContentView(R.layout.tweet_post);
		
		titlebarCreator = new TitlebarCreatorSimple(this, R.layout.title_bar_tweet_post);
		
		titleNewTweetButton = (Button) findViewById(R.id.TitleSendTweetButton);
		titleNewTweetButton.setOnClickListener(this);

		Button menuSwitchButton = (Button) findViewById(R.id.MenuSwitchButton);
		menuSwitchButton.setOnClickListener(this);
		// The tab bar starts open in portrait and closed in landscape. setTabBarVisible applies
		// the flag right away.
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
			menuShown = true;
		}else{
			menuShown = false;
		}
		setTabBarVisible();
		
		this.res = getResources();
		// Parsed once here for addLocation; a non-numeric resource would throw during onCreate.
		String gpsIntervalMsecStr = res.getString(R.string.gps_interval_msec);
		gpsIntervalMsec = Integer.parseInt(gpsIntervalMsecStr);
		String gpsMinMeterStr = res.getString(R.string.gps_min_meter);
		gpsIntervalMeter = Integer.parseInt(gpsMinMeterStr);
		
		View v = findViewById(R.id.ClearButton);
		v.setOnClickListener(this);
		
		Intent extrai = getIntent();

		//DM対応
		if(extrai.hasExtra(EXTRA_STRING_DIRECT_MESSAGE)){
			// In DM mode the camera button only looks disabled and gets no click listener, so
			// images cannot be added from it.
			LinearLayout ll = (LinearLayout)findViewById(R.id.CameraButton);
			ImageView image = (ImageView)ll.findViewById(R.id.CameraButtonImage);
			image.setImageResource(R.drawable.write_window_button_01_disabled);
			TextView text = (TextView)ll.findViewById(R.id.CameraButtonText);
			text.setTextColor(Color.GRAY);
			isDirectMessage = true;
		}else{
			v = findViewById(R.id.CameraButton);
			v.setOnClickListener(this);
		}
		
		// A draft passed in by the caller is restored before the reply and quote branches below,
		// which can still overwrite its text and title.
		if (extrai.hasExtra("EXTRA_SELECTED_DRAFT")) {
			Draft d = (Draft)extrai.getSerializableExtra("EXTRA_SELECTED_DRAFT");
			restoreTweet(d);
		}
		
		v = findViewById(R.id.UserButton);
		v.setOnClickListener(this);

		v = findViewById(R.id.GeoButton);
		v.setOnClickListener(this);

		v = findViewById(R.id.URLShortenerButton);
		v.setOnClickListener(this);

		v = findViewById(R.id.HashTagButton);
		v.setOnClickListener(this);
		
		SettingReader setting = SettingReader.getInstance(getApplicationContext());

		SettingReader.FontSize font = setting.getFontSize();
		
		// Only TWIPPLE_PHOTO switches to immediate upload; onRestoreInstanceState may overwrite
		// this after a recreation.
		if(setting.getImageService(this) == SettingReader.ImageService.TWIPPLE_PHOTO){
			immediatelyUpload = true;
		}
		EditText ed = (EditText)findViewById(R.id.TweetEditText);
		ed.addTextChangedListener(this);
		
		
		// Stays 0 if the font setting matches none of the five sizes; each size maps to its own
		// dimension resource converted by TwippleUtils.convertPixel.
		float bodyFont = 0;
		// 設定画面のフォントサイズ設定を反映する。
		if (font.equals(SettingReader.FontSize.VERYSMALL)) {
			bodyFont = TwippleUtils.convertPixel(this, getResources().getDimension(R.dimen.tweet_post_verysmall_edittext_font_size));
		} else if (font.equals(SettingReader.FontSize.SMALL)) {
			bodyFont = TwippleUtils.convertPixel(this, getResources().getDimension(R.dimen.tweet_post_small_edittext_font_size));
		} else if (font.equals(SettingReader.FontSize.NORMAL)) {
			bodyFont = TwippleUtils.convertPixel(this, getResources().getDimension(R.dimen.tweet_post_medium_edittext_font_size));
		} else if (font.equals(SettingReader.FontSize.BIG)) {
			bodyFont = TwippleUtils.convertPixel(this, getResources().getDimension(R.dimen.tweet_post_large_edittext_font_size));
		} else if (font.equals(SettingReader.FontSize.VERYBIG)){
			bodyFont = TwippleUtils.convertPixel(this, getResources().getDimension(R.dimen.tweet_post_verylarge_edittext_font_size));
		}
		ed.setTextSize(bodyFont);
		
		EditText editText = (EditText)findViewById(R.id.TweetEditText);
		TweetBean tweet = null;
		// Start of the extras chain: only the first matching extra prepares the text and title.
		// Every branch that sets tweet also lets the later block show that tweet's text as the
		// reply base.
		if(extrai.hasExtra(EXTRA_STRING_REPLY_TO)){
			tweet = (TweetBean)extrai.getSerializableExtra(EXTRA_STRING_REPLY_TO);
			replyToScreenName = tweet.getScreenName();
			titlebarCreator.setTitleText(String.format(getResources().getString(R.string.tweet_post_reply), "@"+replyToScreenName));
			if(!extrai.hasExtra(EXTRA_STRING_MULTI_REPLY)){
	    		// A single reply gives "@name ". With EXTRA_STRING_MULTI_REPLY, every screen name
	    		// in the array is prefixed, as in "@a @b ".
	    		editText.setText(getReplyString(replyToScreenName));	
			}else{
				editText.setText(getReplyString(extrai.getStringArrayExtra(EXTRA_STRING_MULTI_REPLY)));
			}
		}else if(extrai.hasExtra(EXTRA_STRING_REPLY_TO_USER)){
			replyToScreenName = extrai.getStringExtra(EXTRA_STRING_REPLY_TO_USER);
			MyLog.d("Twipple", "onCreate replyToScreenName:"+replyToScreenName);
			titlebarCreator.setTitleText(String.format(getResources().getString(R.string.tweet_post_reply_user), "@"+replyToScreenName));
			editText.setText(getReplyString(replyToScreenName));
		}else if(extrai.hasExtra(EXTRA_STRING_REPLY_RT)){
			tweet = (TweetBean)extrai.getSerializableExtra(EXTRA_STRING_REPLY_RT);
			titlebarCreator.setTitleText(String.format(String.format(getResources().getString(R.string.tweet_post_quote), "@"+tweet.getScreenName())));
			editText.setText(getRTString(tweet));
		}else if(extrai.hasExtra(EXTRA_STRING_QUOTE_RT)){
			// A quote keeps the editor empty and shows the quoted tweet in RetweetView.
			// postTweetTask adds the status link when posting, and CheckProtectedUserLoader
			// rechecks the protected state.
			isQuoteRetweet = true;
			tweet = (TweetBean)extrai.getSerializableExtra(EXTRA_STRING_QUOTE_RT);
			titlebarCreator.setTitleText(String.format(String.format(getResources().getString(R.string.tweet_post_quote), "@"+tweet.getScreenName())));
			RetweetView rv = (RetweetView)findViewById(R.id.retweet_view);
			rv.setEntity(tweet, tweet.isProtectedQuoteRT());
			CheckProtectedUserLoader.newInstance(this, tweet, rv).execute();
		}else if(extrai.hasExtra(EXTRA_STRING_REPLY_TO_ALL)){
			tweet = (TweetBean)extrai.getSerializableExtra(EXTRA_STRING_REPLY_TO_ALL);
			titlebarCreator.setTitleText(getString(R.string.tweet_post_reply_all));
			// TwippleUtils.getUserAll collects the users to address; getReplyAllString joins them
			// with single spaces and a trailing space is added.
			appendText(getReplyAllString(TwippleUtils.getUserAll(getApplicationContext(), tweet))+" ");
		}else if(extrai.hasExtra(EXTRA_STRING_DIRECT_MESSAGE)){
			dmTo = extrai.getStringExtra(EXTRA_STRING_DIRECT_MESSAGE);
			titlebarCreator.setTitleText(String.format(getResources().getString(R.string.tweet_post_direct_message), "@"+dmTo));
		}else if(extrai.hasExtra(EXTRA_STRING_MESSAGE)
				|| extrai.hasExtra(EXTRA_STRING_IMAGE_PATH)){
			titlebarCreator.setTitleText(getString(R.string.tweet_post));
			String message = extrai.getStringExtra(EXTRA_STRING_MESSAGE);
			String imagepath = extrai.getStringExtra(EXTRA_STRING_IMAGE_PATH);
			if(message != null && message.length()>0){
	    		appendText(message);
	    	}
			if(imagepath != null && imagepath.length() > 0){
				File file = new File(imagepath);
				// When savedInstanceState is not null the image was already kept in the restored
				// preview list, so it is skipped here to avoid adding it twice.
				if(file.exists() && savedInstanceState == null){//savedInstanceStateを渡してあるときに処理すると二重に写真が追加されるので処理しない
					processImageUri(Uri.fromFile(file));
				}else{
					Toast.makeText(this, R.string.tweet_post_picture_upload_error, Toast.LENGTH_LONG).show();
				}
			}
		}else if(extrai.hasExtra(Intent.EXTRA_STREAM)){
			titlebarCreator.setTitleText(getString(R.string.tweet_post));
			Uri photoShareUri = Uri.parse(extrai.getExtras().get(Intent.EXTRA_STREAM).toString());
			//写真投稿時に開く画面のテキスト追加
			if(extrai.hasExtra(Intent.EXTRA_TEXT)){
				 editText.setText(extrai.getStringExtra(Intent.EXTRA_TEXT));
			}
			// Same guard as the image-path branch: a recreated activity does not process the
			// shared stream again.
			if(savedInstanceState == null) processImageUri(photoShareUri);
		}else if(extrai.hasExtra(EXTRA_STRING_SHARE_URL)){
			titlebarCreator.setTitleText(getString(R.string.tweet_post));
			String url = extrai.getStringExtra(EXTRA_STRING_SHARE_URL);
    		appendText(url);
		}else if(extrai.hasExtra(EXTRA_STRING_MULTI_REPLY)){
			String users = extrai.getStringExtra(EXTRA_STRING_MULTI_REPLY);
			appendText(users);
		}else if(extrai.hasExtra(EXTRA_STRING_HASH_TAG)){//ハッシュタグ投稿
			titlebarCreator.setTitleText(getString(R.string.tweet_post));
			String tagStr = extrai.getStringExtra(EXTRA_STRING_HASH_TAG);
			appendText(" "+tagStr);
		}else{
			titlebarCreator.setTitleText(getString(R.string.tweet_post));
			// This exact flags value on a plain launch opens the image picker dialog at once.
			if (extrai.getFlags() == 0x0a) {
				GetImageDialog getImageDialog = new GetImageDialog(this);
				getImageDialog.showDialog();
			}
		}
		// An RT keeps its text inline, so it gets no reply base. Every other tweet-carrying extra
		// records the text and id, which makes posts replies.
		if(tweet != null){
			if(!extrai.hasExtra(EXTRA_STRING_REPLY_RT)){
				replyBaseTweet = tweet.getText();
				replyId = tweet.getId();
				showReplyBaseTweet();
			}
		} else {
			showReplyBaseTweet();
		}
		// For RT, share, hashtag, message extras or the FLAG_TOP_CURSOR flag, the cursor goes to
		// the start so the user types before the inserted text; otherwise it goes to the end.
		if(extrai.hasExtra(EXTRA_STRING_REPLY_RT)
				|| extrai.hasExtra(EXTRA_STRING_SHARE_URL)
				|| extrai.hasExtra(EXTRA_STRING_HASH_TAG)
				|| extrai.getFlags() == FLAG_TOP_CURSOR
				|| extrai.hasExtra(EXTRA_STRING_MESSAGE)){
			setCursorPosition(0);
		}else{
			setCursorPosition(editText.length());			
		}
		// onRestoreInstanceState is called here so the restored fields exist before the upload
		// prompt is shown again. The framework's own later call skips the preview rebuild because
		// previewList is then non-null.
		if (savedInstanceState != null) {
			onRestoreInstanceState(savedInstanceState);
			if (onConfirmingUpload) {
				if (immediatelyUpload) {
					// With immediate upload, the prompt comes back for the last added image;
					// otherwise it offers to upload the whole list.
					confirmImageUpload(previewList.get(previewList.size() - 1));
				} else {
					confirmImageUpload();
				}
			}
		}
		updateCount();
		offsetBaseTweet = dip2pixel(OFFSET_BASE_TWEET_DIP);
		// Loads drafts now and registers offline-saved drafts with the server 5000 ms later on the
		// main handler.
		SynchronizationUtil.getInstance(this).getAllDrafts(this);
		handler.postDelayed(new Runnable() {
			public void run() {
				MyLog.d("thanh2018", "timeline.handler start delay");
				SynchronizationUtil.getInstance(TweetPostActivity.this).registerOfflineDrafts(
					TweetPostActivity.this);
			}
		}, 5000);
		updateDraftButton();
	    updateButton(twitterEnable, facebookEnable);
		// With Facebook off: turns it on directly if the publish permission is already granted,
		// otherwise asks for it, and statusCallback turns it on once the token updates. With
		// Facebook on, it simply turns it off.
		View.OnClickListener fbListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!facebookEnable) {
					if (hasPublishPermission()) {
						updateButton(twitterEnable, true);
					} else {
						Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(TweetPostActivity.this, PERMISSIONS);
						Session.getActiveSession().requestNewPublishPermissions(newPermissionsRequest);
					}
				} else {
					updateButton(twitterEnable, !facebookEnable);
				}
			}
		};
		View.OnClickListener twListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				twitterEnable = !twitterEnable;
			    updateButton(twitterEnable, facebookEnable);
			}
		};
		// Both the portrait and landscape toggle sets get listeners because updateButton shows
		// only the set matching the current orientation.
		findViewById(R.id.FacebookOnButton).setOnClickListener(fbListener);
		findViewById(R.id.FacebookOffButton).setOnClickListener(fbListener);
		findViewById(R.id.TwitterOnButton).setOnClickListener(twListener);
		findViewById(R.id.TwitterOffButton).setOnClickListener(twListener);
		findViewById(R.id.FacebookOnButtonLand).setOnClickListener(fbListener);
		findViewById(R.id.FacebookOffButtonLand).setOnClickListener(fbListener);
		findViewById(R.id.TwitterOnButtonLand).setOnClickListener(twListener);
		findViewById(R.id.TwitterOffButtonLand).setOnClickListener(twListener);
	}
	
	private void showReplyBaseTweet() {
		TextView baseText = (TextView)findViewById(R.id.ReplyText);
		// Quotes never show the plain reply text, since RetweetView displays them instead.
		if(replyBaseTweet != null && replyBaseTweet.length()>0 && !isQuoteRetweet){
			baseText.setText(replyBaseTweet);
			baseText.setVisibility(View.VISIBLE);
		}else{
			baseText.setVisibility(View.GONE);
		}
	}

	private void updateButton(boolean twEnable, boolean fbEnable) {
		MyLog.d("Twipple", "updateButton twEnable:" + twEnable + " fbEnable:" + fbEnable);
		// The toggles appear only when a Facebook session is open and this is not a DM. The fields
		// are stored from the arguments only in this branch.
		if (Session.getActiveSession().isOpened() && (dmTo == null || dmTo.length() <= 0)) {
			ImageView fbOn, fbOff, twOn, twOff;
		    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				findViewById(R.id.PostButtonFrame).setVisibility(View.VISIBLE);
				findViewById(R.id.PostButtonFrameLand).setVisibility(View.GONE);
				fbOn = (ImageView) findViewById(R.id.FacebookOnButton);
				fbOff = (ImageView) findViewById(R.id.FacebookOffButton);
				twOn = (ImageView) findViewById(R.id.TwitterOnButton);
				twOff = (ImageView) findViewById(R.id.TwitterOffButton);	
		    } else {
				findViewById(R.id.PostButtonFrame).setVisibility(View.GONE);
				findViewById(R.id.PostButtonFrameLand).setVisibility(View.VISIBLE);
				fbOn = (ImageView) findViewById(R.id.FacebookOnButtonLand);
				fbOff = (ImageView) findViewById(R.id.FacebookOffButtonLand);
				twOn = (ImageView) findViewById(R.id.TwitterOnButtonLand);
				twOff = (ImageView) findViewById(R.id.TwitterOffButtonLand);
		    }
			if (fbEnable) {
				fbOn.setVisibility(View.VISIBLE);
				fbOff.setVisibility(View.GONE);
				facebookEnable = true;
			} else {
				fbOn.setVisibility(View.GONE);
				fbOff.setVisibility(View.VISIBLE);
				facebookEnable = false;
			}
			if (twEnable) {
				twOn.setVisibility(View.VISIBLE);
				twOff.setVisibility(View.GONE);
				twitterEnable = true;
			} else {
				twOn.setVisibility(View.GONE);
				twOff.setVisibility(View.VISIBLE);
				twitterEnable = false;
			}
		} else {
			findViewById(R.id.PostButtonFrame).setVisibility(View.GONE);
			findViewById(R.id.PostButtonFrameLand).setVisibility(View.GONE);
			facebookEnable = false;
			twitterEnable = true;
		}
	}
    
    public void updateDraftButton() {
		ImageView draftButton = (ImageView)findViewById(R.id.DraftButton);
		// Counts stored drafts for the logged-in screen name. The button is hidden when there are
		// none; its listener is attached only when shown.
		int count = Dao.getInstance(this).getDraftsCount(
				TwitterHelper.getInstance().getScreenName(this));
		if (count > 0) {
			draftButton.setVisibility(View.VISIBLE);
			draftButton.setOnClickListener(this);
		} else {
			draftButton.setVisibility(View.GONE);
		}    	
    }
	
	private void setCursorPosition(int pos) {
		EditText editText = (EditText)findViewById(R.id.TweetEditText);
		// Clamps pos to the text length, then records it. Example: pos 50 with 20 characters
		// selects 20 and stores 20 in cursorPosition.
		editText.setSelection(0, editText.length());
		MyLog.d("Twipple", "pos:"+pos+" length:"+editText.length());
		if(editText.length() < pos) pos = editText.length();
		editText.setSelection(pos);
		cursorPosition = pos;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if( handler != null ){
			// A delayed auto-scroll, then a Message carrying a Runnable. A message with a callback
			// runs that Runnable instead of handleMessage, so the tab bar is refreshed outside the
			// arg1 switch.
			sendMessageAutoScrollDelayed();
			Message m = Message.obtain( handler, new Runnable() {
				public void run(){
					setTabBarVisible();
				}
			});
			handler.sendMessage( m );
		}
	}
	
	/**
	 * 画面回転開始時タイミング。
	 * @param newConfig 変更後のコンフィグ
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The rotation changes the ScrollView height, so the reply text is re-measured and
		// scrolled away again right away.
		sendMessageAutoScroll();
	}
	
	private void setBaseTweet() {
		
		EditText editText = (EditText)findViewById(R.id.TweetEditText);
		ScrollView sv = (ScrollView)findViewById(R.id.ScrollView);
		MyLog.d("Twipple", "height:"+(sv.getHeight() - editText.getHeight()));
		
		if(!isQuoteRetweet){
			// The editor is made at least as tall as the ScrollView, so the reply text above it
			// can scroll fully out of view; quote layouts keep their natural height.
			editText.setMinHeight(sv.getHeight());
		}
		
		// Touches on the ScrollView feed onTouchListener, which re-runs the auto-scroll after a
		// downward drag.
		sv.setOnTouchListener(onTouchListener);
		MyLog.d("Twipple", "setBaseTweet editText.setMinHeight:"+sv.getHeight());
	}

	@Override
	 protected void onStart() {
		TrackingUtil.trackViewEvent(this);
		super.onStart();
	}
	
	private void scrollToHideBaseTweet(){
		EditText editText = (EditText)findViewById(R.id.TweetEditText);
		final ScrollView sv = (ScrollView)findViewById(R.id.ScrollView);
		final TextView tv = (TextView)findViewById(R.id.ReplyText);
		MyLog.d("Twipple", "height:"+(sv.getHeight() - editText.getHeight()));
		
		if(!isQuoteRetweet){
			editText.setMinHeight(sv.getHeight());
		}

		// Posted so the scroll runs after the new minimum height is laid out. Example: a 120 px
		// reply text at density 2 (offset 20) scrolls to y=100.
		sv.post(new Runnable() {
			
			public void run() {
				sv.smoothScrollTo(0, tv.getHeight() - offsetBaseTweet);
			}
		});
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Saves every field needed to rebuild the screen. The Facebook helper must also save its
		// session state here.
		super.onSaveInstanceState(outState);
		uiHelper.onSaveInstanceState(outState);
		outState.putBoolean(NEED_RELOAD_LOGIN_USER_KEY, needReloadLoginUser);
		outState.putStringArrayList(IMAGE_PREVIEW_KEY, previewList);
		outState.putStringArrayList(IMAGE_UPLOADED_KEY, uploadedImageList);
		outState.putStringArrayList(MEDIA_IMAGE_KEY, mediaURLList);
		outState.putInt(CURSOR_POSITION_KEY, cursorPosition);
		outState.putString(DM_TO_KEY, dmTo);
		outState.putInt(DRAFT_ID_KEY, draftID);
		outState.putString(REPLY_SCREEN_NAME_KEY, replyToScreenName);
		outState.putString(REPLY_TWEET_KEY, replyBaseTweet);
		outState.putLong(REPLY_TWEET_ID_KEY, replyId);
		outState.putBoolean(IMAGE_UPLODAED_KEY, imageUploaded);
		outState.putBoolean(IMAGE_IMMEDIATELY_UPLOAD_KEY, immediatelyUpload);
		outState.putBoolean(ON_CONFIRMING_IMAGE_UPLOAD_KEY, onConfirmingUpload);
		outState.putBoolean(TWITTER_ENABLE, twitterEnable);
		outState.putBoolean(FACEBOOK_ENABLE, facebookEnable);
		MyLog.d("Twipple", "onSaveInstanceState replyToScreenName:"+replyToScreenName);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		needReloadLoginUser = savedInstanceState.getBoolean(NEED_RELOAD_LOGIN_USER_KEY);
		// Previews are rebuilt only when previewList is still null. addImagePreview(String)
		// re-adds each path, which rebuilds previewList as it goes.
		if (previewList == null) {
			ArrayList<String> tmpPreviewList = savedInstanceState.getStringArrayList(IMAGE_PREVIEW_KEY);
			if (tmpPreviewList != null) {
				clearImagePreview();
				for (String path : tmpPreviewList) {
					addImagePreview(path);
				}
			}
		}
		uploadedImageList = savedInstanceState.getStringArrayList(IMAGE_UPLOADED_KEY);
		mediaURLList = savedInstanceState.getStringArrayList(MEDIA_IMAGE_KEY);
		cursorPosition = savedInstanceState.getInt(CURSOR_POSITION_KEY);
		dmTo = savedInstanceState.getString(DM_TO_KEY);
		draftID = savedInstanceState.getInt(DRAFT_ID_KEY);
		replyToScreenName = savedInstanceState.getString(REPLY_SCREEN_NAME_KEY);
		replyBaseTweet = savedInstanceState.getString(REPLY_TWEET_KEY);
		replyId = savedInstanceState.getLong(REPLY_TWEET_ID_KEY);
		imageUploaded = savedInstanceState.getBoolean(IMAGE_UPLODAED_KEY);
		immediatelyUpload = savedInstanceState.getBoolean(IMAGE_IMMEDIATELY_UPLOAD_KEY);
		onConfirmingUpload = savedInstanceState.getBoolean(ON_CONFIRMING_IMAGE_UPLOAD_KEY);
		twitterEnable = savedInstanceState.getBoolean(TWITTER_ENABLE);
		facebookEnable = savedInstanceState.getBoolean(FACEBOOK_ENABLE);
		MyLog.d("Twipple", "onRestoreInstanceState replyToScreenName:"+replyToScreenName);
	}
		
    @Override
    protected void onRestart() {
    	super.onRestart();
    	// Puts back the cursor recorded in onPause, clamped to the current text length.
    	setCursorPosition(cursorPosition);
    }
    
	 @Override
	 protected void onPause() {
	     EditText editText = (EditText)findViewById(R.id.TweetEditText); 
	     // The selection is recorded before leaving so onRestart can restore it.
	     cursorPosition = editText.getSelectionStart();
	     uiHelper.onPause();
	     super.onPause();
	 }
	 
	 @Override
	 protected void onDestroy() {
		 // Stops the location timeout toast and detaches this activity from the LocationManager.
		 if(locationNotificationThread != null){
			 locationNotificationThread.interrupt();
			 locationNotificationThread = null;
		 }
		 ((LocationManager)getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
		 uiHelper.onDestroy();
		 super.onDestroy();
	 }

	 @Override
	 protected void onResume() {
		 super.onResume();
		 uiHelper.onResume();
	 }
    
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK){
	        final EditText editText = (EditText)findViewById(R.id.TweetEditText);
			// Back with text or images while backup is on either asks to save or saves silently,
			// depending on the confirm setting.
			if(backup && (editText.length() > 0 || 
					(previewList != null && previewList.size() > 0))){
				SettingReader sr = SettingReader.getInstance(this);
				if(sr.confirmBackupTweetEnabled()){
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setMessage(R.string.tweet_post_draft_confrim);
					builder.setNegativeButton(R.string.option_button_not_save, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int id) {
							TweetPostActivity.this.finish();
						}
					});
					
					builder.setPositiveButton(R.string.option_button_save, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							// Saving needs text: a draft holding only images is refused with a
							// toast and the dialog closes.
							if (editText.length() > 0) {
								backupTweet();
								TweetPostActivity.this.finish();
							} else {
								Toast.makeText(TweetPostActivity.this, R.string.draft_empty_error, Toast.LENGTH_SHORT).show();
								dialog.dismiss();
							}
						}
					});
					
					AlertDialog alert = builder.create();
					alert.show();// TweetPostActivity画面のまま
					// Returning without calling super keeps the activity open while the dialog
					// decides whether to finish.
					return false;
				}else{
					if (editText.length() > 0) {
						backupTweet();//下書きに保存
					} else {
						Toast.makeText(TweetPostActivity.this, R.string.draft_empty_error, Toast.LENGTH_SHORT).show();
					}
				}
			}
		}
		return super.onKeyDown(keyCode, event);
	}  

	public void onClick(View v) {
		SettingReader.ImageService service = SettingReader.getInstance(getApplicationContext()).getImageService(
				getApplicationContext());
		EditText editText = (EditText) findViewById(R.id.TweetEditText); 
		// Every click first records the cursor so that inserted text lands where the user left it.
		cursorPosition = editText.getSelectionStart();
		MyLog.d("Twipple", "onClick");
		if (v == findViewById(R.id.TitleSendTweetButton)) {
			if (editText.getText().length() != 0 || (previewList != null && previewList.size() != 0)) {
				if (!isPosting) {
					// Checked in order: more than four images with the Twitter service; Twitter
					// images with only Facebook selected; no target at all. Each shows a dialog
					// and sends nothing.
					if (service == SettingReader.ImageService.TWITTER && previewList != null && previewList.size() > TWITTER_IMG_UPLOAD_LIMIT) {
						showErrorDialogTwitterImage(getString(R.string.tweet_post_twitter_image_error_x, TWITTER_IMG_UPLOAD_LIMIT));
					} else if (service == SettingReader.ImageService.TWITTER && previewList != null && !twitterEnable && facebookEnable) {
						showErrorDialogTwitterImage(getString(R.string.tweet_post_twitter_image_error2));
					} else if (!twitterEnable && !facebookEnable) {
						showErrorDialogTwitterImage(getString(R.string.tweet_post_no_distination_error));
					} else {
						// Without immediate upload and with a non-Twitter service, images must be
						// uploaded before posting. confirmImageUpload returns before its dialog is
						// answered, so tweetAllowed is still false here and the post continues
						// only after every upload succeeds.
						if (!immediatelyUpload && !isTwitter && previewList != null && previewList.size() > 0) {
							confirmImageUpload();
							if (!tweetAllowed) {
								return;
							}
						}
						tweetOrDm();
					}
				}
			}
		} else if (v == findViewById(R.id.ClearButton)) {
			clearTweet();
			titlebarCreator.setProgressDialogVisible(View.GONE);
		} else if (v == findViewById(R.id.CameraButton)) {
			if (service == SettingReader.ImageService.TWITTER && previewList != null && previewList.size() > TWITTER_IMG_UPLOAD_LIMIT) {
				showErrorDialogTwitterImage(getString(R.string.tweet_post_twitter_image_error_x, TWITTER_IMG_UPLOAD_LIMIT));
			} else if (service == SettingReader.ImageService.TWITTER && dmTo != null && dmTo.length() > 0) {//dm
				showErrorDialogTwitterImage(getString(R.string.tweet_post_twitter_image_error3));
			} else {
				GetImageDialog getImageDialog = new GetImageDialog(this);
				getImageDialog.showDialog();
			}
		} else if (v == findViewById(R.id.UserButton)) {
			addMention();
		} else if (v == findViewById(R.id.GeoButton)) {
			menuShown = false;
			setTabBarVisible();
			if(!withLocation){
				addLocation();
			}else{
				removeLocation();
			}
		} else if (v == findViewById(R.id.URLShortenerButton)) {
			menuShown = false;
			setTabBarVisible();
			titlebarCreator.setProgressDialogVisible(View.VISIBLE);
			replaceUrl();
			// The spinner is shown and hidden on the same thread around a synchronous replaceUrl.
			titlebarCreator.setProgressDialogVisible(View.GONE);
		} else if(v == findViewById(R.id.HashTagButton)){
			addHashTagFromHistory();
		} else if(v == findViewById(R.id.PreviewImageLinearLayout)){
			// With immediate upload the images are already uploaded, so the reorder/remove screen
			// is not offered.
			if(!immediatelyUpload){
				Intent intent = new Intent(this, PreviewImageListActivity.class);
				intent.putExtra("EXTRA_STRING_IMAGE_PATH_ARRAY", previewList);
				startActivityForResult(intent, REQ_CODE_IMAGE_PREVIEW);
			}
		} else if (v == findViewById(R.id.MenuSwitchButton)) {
			// Flips the tab bar flag; setTabBarVisible moves the divider and changes the button
			// art to match.
			menuShown = menuShown ? false : true;
			setTabBarVisible();
		} else if (v == findViewById(R.id.DraftButton)) {
			Intent intent = new Intent(this, DraftActivity.class);
			intent.putExtra("requestCode", REQ_CODE_GET_DRAFT_ON_RESULT);
			startActivityForResult(intent, REQ_CODE_GET_DRAFT_ON_RESULT);
		} 
	}
	
	private void showErrorDialogTwitterImage(String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(msg);
		builder.setPositiveButton(android.R.string.ok, null);
		builder.create().show();
	}

	public void onLocationChanged(Location location) {
		if (this.location != null) {
			MyLog.d("Twipple", "current:"+this.location.getAccuracy()+" onChanged:"+location.getAccuracy());
			// A smaller accuracy radius is a better fix. Example: holding 30 m, a 50 m fix is
			// ignored but the label is still refreshed from the held fix.
			if (location.getAccuracy() < this.location.getAccuracy()) {
				this.location = location;
			}
		} else {
			this.location = location;
		}
		// Any fix, even a worse one, stops the timeout toast thread.
		if(locationNotificationThread != null){//thread stop
			locationNotificationThread.interrupt();
			locationNotificationThread = null;
		}
		MyLog.d("Twipple","update location Latitude:"+location.getLatitude()+" Longitude:"+location.getLongitude());
		updateLocation();
	}
   /**
     * GPS機能が無効になった場合
     */
    @Override
	public void onProviderDisabled(String s) {
        MyLog.i("Twipple", "onProviderDisabled");
        Toast.makeText(this, R.string.tweet_post_location_disable, Toast.LENGTH_LONG).show();
    }
 
    /**
     * GPS機能が有効になった場合
     */
    @Override
	public void onProviderEnabled(String s) {
        MyLog.i("Twipple", "onProviderEnabled");
    }
 
    /**
     * GPS電波受信状態の遷移時
     */
    @Override
	public void onStatusChanged(String s, int i, Bundle bundle) {
        MyLog.i("Twipple", "onStatusChanged");
    }

	/**
	 * Only a downward drag re-hides the reply text. Returning false lets the ScrollView still
	 * scroll normally.
	 */
	private View.OnTouchListener onTouchListener = new View.OnTouchListener() {
		
		public boolean onTouch(View v, MotionEvent event) {
			MyLog.d("Twipple", "onTouchListener: Event="+event.getAction());
			if(event.getAction() == MotionEvent.ACTION_DOWN){
				touchY = event.getY();
			}
			if(event.getAction() == MotionEvent.ACTION_UP){
				if(touchY < event.getY()){
					sendMessageAutoScroll();
				}
			}
			return false;
		}
	};
	
	public void afterTextChanged(Editable s) {
		
	}

	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		
	}

	/**
	 * Every edit recomputes the remaining count and the clear button's state.
	 */
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		MyLog.d("Twipple", "onTextChanged");
		updateCount();
	}
	
	/**
	 * ツイートメニューの表示変更フラグを見て切り替える
	 */
	private void setTabBarVisible() {
		int visible = View.VISIBLE;
		MyLog.d("Twipple", "setTabBarVisible menuShown:"+menuShown);
		// The divider is anchored to the parent's bottom when the tabs are hidden and above
		// TweetTabLayout when shown. removeRule exists only from API 17; before that, addRule with
		// 0 clears the rule.
		if(!menuShown){
			visible = View.GONE;
			if (Build.VERSION.SDK_INT < 17) {
				((RelativeLayout.LayoutParams) findViewById(R.id.line).getLayoutParams()).addRule(RelativeLayout.ABOVE, 0);
			} else {
				((RelativeLayout.LayoutParams) findViewById(R.id.line).getLayoutParams()).removeRule(RelativeLayout.ABOVE);
			}
			((RelativeLayout.LayoutParams) findViewById(R.id.line).getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		}else{
			((RelativeLayout.LayoutParams) findViewById(R.id.line).getLayoutParams()).addRule(RelativeLayout.ABOVE, R.id.TweetTabLayout);
			if (Build.VERSION.SDK_INT < 17) {
				((RelativeLayout.LayoutParams) findViewById(R.id.line).getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
			} else {
				((RelativeLayout.LayoutParams) findViewById(R.id.line).getLayoutParams()).removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			}
		}
		
		Button menuSwitchButton = (Button) findViewById(R.id.MenuSwitchButton);
		if(menuShown){
			menuSwitchButton.setBackgroundResource(R.drawable.tweet_menu_button_open);
		}else{
			menuSwitchButton.setBackgroundResource(R.drawable.tweet_menu_button_close);
		}
		
		View tabBar = findViewById(R.id.TweetTabLayout);
		tabBar.setVisibility(visible);
	}
		
	/**
	 * 送信ボタンがクリックされるとき
	 * @param v
	 */
	public void sendTweetButtonClick(View v){
		EditText editText = (EditText)findViewById(R.id.TweetEditText); 
		if(editText.getText().length() != 0 
				|| (previewList!=null 
						&& previewList.size()!=0)){
			// Unlike onClick, it checks imageUploaded rather than immediatelyUpload and does not
			// validate the Twitter and Facebook targets before calling tweetOrDm.
			if(!imageUploaded
					&& !isTwitter
					&&(previewList != null)
					&& (previewList.size() > 0)){
				confirmImageUpload();
				if (!tweetAllowed) {
					return;
				}
			}
			tweetOrDm();
		}
	}

	/**
	 * ツイートボタンに残り文字数を表示する
	 */
	private int updateCount() {
		Button t = (Button)findViewById(R.id.MenuSwitchButton);
		EditText ed = (EditText)findViewById(R.id.TweetEditText); 
		
		// Starts from TweetPostUtil's count for the text, then subtracts 24 for each image not yet
		// uploaded when images wait until send. Example: 3 previews with 1 uploaded leaves 2
		// pending, so 48 is subtracted; with uploadedImageList null all 3 count, so 72.
		int c = TweetPostUtil.getTweetLengthShortenUrl(ed.getText().toString());
		if (! immediatelyUpload && previewList != null) {
			if (uploadedImageList == null) {
				c -= 24 * previewList.size();
			} else {
				for (String currentPath : previewList) {
					if (! uploadedImageList.contains(currentPath)) {
						c -= 24;
					}
				}
			}
		}
		// In DM mode the count is hidden, but it is still computed and returned for tweetOrDm.
		if (isDirectMessage) {
			t.setText(""); 
		} else {
			t.setText(Integer.toString(c));
		}
		Resources r = getResources();
		if (c < 0) {
			t.setTextColor(r.getColor(R.color.tweet_text_count_error));
			
		} else if(c>=0) {
			t.setTextColor(r.getColor(R.color.tweet_text_count));
		}
		ImageView button = (ImageView)findViewById(R.id.ClearButton);
		// The clear button is disabled only when the result is exactly 140.
		if (c == 140) {
			button.setEnabled(false);
		} else {
			button.setEnabled(true);
		}
		return c;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The Facebook helper must see every result, including its own permission request. The
		// cursor is restored before any text is inserted from the result.
		uiHelper.onActivityResult(requestCode, resultCode, data);
		setCursorPosition(cursorPosition);
		MyLog.i("Twipple", "requestCode:"+requestCode+" resultCode:"+resultCode);
		titlebarCreator.setProgressDialogVisible(View.GONE);
		// A null data intent skips all handling; only the shared steps above run.
		if (data != null) {
			if(requestCode == REQ_CODE_USER){
				if(resultCode != Activity.RESULT_OK){
					Toast.makeText(this, R.string.tweet_post_user_error, Toast.LENGTH_LONG).show();
				}else{
					menuShown = false;
					setTabBarVisible();
					String userID = data.getExtras().getString("EXTRA_SELECTED_ID");
					if(userID != null){
						appendText(userID);
					}
				}
			}else if(requestCode == GetImageDialog.REQ_CODE_GET_IMAGE){
				// Any code other than RESULT_OK or 0 is an error. A picked image is compressed
				// into the preview, and with immediate upload the prompt for that file follows.
				if(resultCode != Activity.RESULT_OK && resultCode != 0){
					Toast.makeText(this, R.string.tweet_post_picture_error, Toast.LENGTH_LONG).show();
				}else{
					String filePath = addImagePreview(data.getData());
					if (immediatelyUpload && filePath != null) {
						confirmImageUpload(filePath);
					} else {
						updateCount();
					}
					// Reaching the limit with the Twitter service hides the tab bar and greys out
					// the camera button.
					if(isTwitter && !isNotLimitTwitterImgs()){
						menuShown = false;
						switchAddImgBtnForTwitter(isNotLimitTwitterImgs());
					}
					setTabBarVisible();
				}
			} else if(requestCode == REQ_CODE_HASHTAG){
				if(resultCode != Activity.RESULT_OK){
					Toast.makeText(this, R.string.tweet_post_hashtag_error, Toast.LENGTH_LONG).show();
				}else{
					String hashTag = data.getExtras().getString("EXTRA_SELECTED_TAG");
					MyLog.d("Twipple", "selected hashTag:"+hashTag);
					if(hashTag != null){
						appendText(hashTag);
					}
					menuShown = false;
					setTabBarVisible();
				}
			} else if(requestCode == REQ_CODE_IMAGE_PREVIEW){//画像のプレビューが終わった場合
				ArrayList<String> tmpPreviewList = data.getExtras().getStringArrayList("EXTRA_STRING_IMAGE_PATH_ARRAY");
				ArrayList<String> removed = new ArrayList<String>();
				MyLog.d("Twipple", "tmpPreviewList:"+tmpPreviewList+" previewList:"+previewList);
				// A shorter returned list means images were removed: every path missing from it is
				// dropped through removeImagePreview. Equal length is treated as a reorder only.
				// The returned order then becomes previewList and the views are rebuilt.
				if (tmpPreviewList != null && tmpPreviewList.size() < previewList.size()) {
					MyLog.d("Twipple", "start search removed");
					// Removal frees room below the Twitter limit, so the tab bar comes back.
					if (isTwitter) {//削除された場合メニューを表示し直す
						menuShown = true;
						setTabBarVisible();
					}
					boolean find;//画像パス一致判定用
					for (String previewImage : previewList) {
						find = false;
						for (String checkImage : tmpPreviewList) {
							if (previewImage.equals(checkImage)) {
								find = true;
								break;
							}
						}
						if (!find) {
							removed.add(previewImage);
							MyLog.d("Twipple", "removed:"+previewImage);
						}
					}
					for (String removeImage : removed) {
						removeImagePreview(removeImage);
					}
				} else {//並び替えだけ
					MyLog.d("Twipple", "sort only");
				}
				previewList = tmpPreviewList;
				refreshPreview();//ImageViewの並びを変える
				updateCount();
				switchAddImgBtnForTwitter(isNotLimitTwitterImgs());
			}else if(requestCode == REQ_CODE_GET_DRAFT_ON_RESULT){//return from DraftActivity
				// Runs even when cancelled, since the draft list may have changed while it was
				// open.
				updateDraftButton();
				if(resultCode == Activity.RESULT_OK){
					Draft d = (Draft) data.getSerializableExtra("EXTRA_SELECTED_DRAFT");
					restoreTweet(d);
					Draft.DraftType type = Draft.DraftType.DRAFT_TWEET;
					// The title follows the restored draft: a DM target first, then a reply with a
					// screen name, then a reply with no name as reply-all.
					if(dmTo != null){
						type = Draft.DraftType.DRAFT_DM;
						titlebarCreator.setTitleText(String.format(getResources().getString(R.string.tweet_post_direct_message), "@"+dmTo));						
					}else if(0 < d.getReplyID()){
						if(d.getReplyToScreenName() != null && d.getReplyToScreenName().length() > 0){
							titlebarCreator.setTitleText(String.format(getResources().getString(R.string.tweet_post_reply), "@"+d.getReplyToScreenName()));
						}else {
							titlebarCreator.setTitleText(getString(R.string.tweet_post_reply_all));
						}
						showReplyBaseTweet();
					}
					d.setType(type);
				}
			} 
		}
	}

	private void switchAddImgBtnForTwitter(boolean enable) {
		LinearLayout ll = (LinearLayout)findViewById(R.id.CameraButton);
		ImageView image = (ImageView)ll.findViewById(R.id.CameraButtonImage);
		TextView text = (TextView)ll.findViewById(R.id.CameraButtonText);
		// Non-Twitter services never disable the button; Twitter disables it by removing the click
		// listener as well as greying it out.
		if (!isTwitter || enable) {//有効化
			image.setImageResource(R.drawable.write_window_button_01);
			ll.setOnClickListener(this);
			text.setTextColor(getResources().getColor(R.color.tabbar_text));	
		} else {//無効化
			image.setImageResource(R.drawable.write_window_button_01_disabled);
			ll.setOnClickListener(null);
			text.setTextColor(Color.GRAY);
		}
	}

	private boolean isNotLimitTwitterImgs() {
		// False for any non-Twitter service. With Twitter, null or up to 3 images gives true and 4
		// or more gives false.
		return isTwitter && (previewList == null || previewList.size() < TWITTER_IMG_UPLOAD_LIMIT);
	}

	/**
	 * Twipple Photoにより投稿する場合入力サイズチェック
	 * @param filePath 新しく追加しようとする画像のパス
	 * @return true == 追加可能サイズ false == サイズオーバー
	 */
	private boolean checkImageSize(String filePath) {
		SettingReader settingReader = SettingReader.getInstance(this);
		// Refuses only when the service is TWIPPLE_PHOTO and the file is at least 4000000 bytes;
		// any other service always passes.
		return !(settingReader.getImageService(this) == SettingReader.ImageService.TWIPPLE_PHOTO && new File(
				filePath).length() >= 4000000) ? true : false;
	}

	/**
	 * サイズオーバーの際画像をアップロードできないことを通知する
	 * @param filePath 新しく追加しようとする画像のパス
	 */
	private void showUploadCancelDialog(final String filePath) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.tweet_post_image_upload_size_error));
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			// OK and cancel (back) both drop the image from the previews and end the confirming
			// state.
			public void onClick(DialogInterface dialog, int which) {
				cancelImageUpload(filePath);
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				cancelImageUpload(filePath);
			}
		});
		builder.create().show();
	}

	private void confirmImageUpload() {
		confirmImageUpload(null);
	}

	/**
	 * 画像のアップロードをするかの選択を促すダイアログを表示する
	 * @param filePath 新しく追加しようとする画像のパス
	 */
	private void confirmImageUpload(final String filePath) {
		// Marks the prompt as open so onSaveInstanceState can save it and onCreate can show it
		// again after recreation.
		onConfirmingUpload = true;
		tweetAllowed = false;
		// A file too large for the service gets the size error instead of the upload question.
		if (!checkImageSize(filePath)) {
			showUploadCancelDialog(filePath);
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.tweet_post_upload_confirm);
			// Cancelling with a specific file drops it from the previews; with null, the images
			// stay and nothing is posted.
			builder.setNegativeButton(R.string.option_button_cansel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					cancelImageUpload(filePath);
				}
			});
			builder.setPositiveButton(R.string.option_button_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					tweetAllowed = true;
					// The orientation is locked and a non-cancellable progress dialog is shown
					// before the upload thread starts.
					lockDisplayOrientation();
					progressDialog = ProgressDialog.show(TweetPostActivity.this, null,
							res.getString(R.string.tweet_post_uploading), true, false);
					// A null path means every image in previewList, and success leads straight to
					// posting; a path means a single image added with immediate upload.
					if (filePath == null) {
						startUploadAllPhotos();
					} else {
						startUploadPhoto(filePath);
					}
					onConfirmingUpload = false;
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	private void cancelImageUpload(String filePath) {
		if (filePath != null) {
			removeImagePreview(filePath);
		}
		onConfirmingUpload = false;
	}

	private void lockDisplayOrientation(){
		// Only applies when rotation follows the OS setting. The current orientation is pinned so
		// the upload is not interrupted by a configuration change; the lock is removed by
		// MSG_DISMISS_PROGRESS.
		if(SettingReader.getInstance(getApplicationContext()).autoRotation() == SettingReader.AutoRotationType.OS_SETTING){
			Configuration config = getResources().getConfiguration();
			if (config.orientation == Configuration.ORIENTATION_LANDSCAPE){
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_BEHIND);
			}else if(config.orientation == Configuration.ORIENTATION_PORTRAIT){
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		}
	}
	
	public void cancelLockDisplayOrientation(){
		if(SettingReader.getInstance(getApplicationContext()).autoRotation() == SettingReader.AutoRotationType.OS_SETTING){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
	}

	private String addImagePreview(Uri uri) {
		String compressedImagePath = null;
		MyLog.d("Twipple", "addImagePreview:"+uri);
		SettingReader sr = SettingReader.getInstance(this);
		float compress = sr.getTwipplePhotoCompress();
		int imageSize = sr.getTwipplePhotoSize();
		if (previewList == null) previewList = new ArrayList<String>();
		try {
			// Compresses to JPEG with the size and quality settings. A null path shows a toast, an
			// exception is only logged, and both return null without adding a preview.
			compressedImagePath = ImageUtil.getCompressedImagePath(this, uri, imageSize, compress, Bitmap.CompressFormat.JPEG);
			if (compressedImagePath == null) {
				Toast.makeText(this, R.string.tweet_post_picture_error, Toast.LENGTH_LONG).show();
				MyLog.d("Twipple", "Can't get compressedImagePath.");
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		previewList.add(compressedImagePath);
		ImageView view = new ImageView(this);
		view.setImageBitmap(BitmapFactory.decodeFile(compressedImagePath));
		setPreviewLayoutParamsAndAddToParent(view);
		MyLog.d("Twipple", "addimage:"+compressedImagePath+" previewList size:"+previewList.size());
		return compressedImagePath;
	}

	private void removeImagePreview(String filePath) {
		MyLog.d("Twipple", "removeImagePreview:"+filePath);
		if (previewList == null || previewList.size() == 0) {
			return;
		}
		// Removes the first entry equal to the path; unknown paths leave the list unchanged.
		// refreshPreview rebuilds the views either way.
		for (int i = 0; i < previewList.size(); i++) {
			String f = previewList.get(i);
			if (f.equals(filePath)) {
				previewList.remove(i);
				break;
			}
		}
		refreshPreview();
	}
	
	/**
	 * preivewView全てをクリアし、previewListを基準に作り直す
	 * 
	 */
	private void refreshPreview() {
		clearImagePreview();
		if (previewList == null || previewList.size() == 0) {
			return;
		}
		// previewList is set to null before re-adding so that addImagePreview(String), which
		// appends each path, rebuilds it in the same order without doubling it. clearImagePreview
		// above also deletes every file in uploadedImageList.
		ArrayList<String> tmpList = previewList;
		previewList = null;
		for (String path : tmpList) {
			addImagePreview(path);
		}
	}
	
	private void addImagePreview(String path) {
		MyLog.d("Twipple","addImagePreview(String):"+path);
		int i = (int)TwippleUtils.convertPixel(this, 5);
	    ImageView view = new ImageView(this);
	    // Content-scheme strings load through setImageURI. A missing file is logged and an empty
	    // ImageView is still added, so previewList and the views stay the same length.
	    if (path.startsWith(ContentResolver.SCHEME_CONTENT)) {
	    	view.setImageURI(Uri.parse(path));
	    } else if (! new File(path).exists()) {
	    	MyLog.e("Twipple", "file not found:"+path);
	    } else {
	    	view.setImageBitmap(BitmapFactory.decodeFile(path));
	    }
	    if (previewList == null) previewList = new ArrayList<String>();
	    previewList.add(path);
	    setPreviewLayoutParamsAndAddToParent(view);
	}

	private void setPreviewLayoutParamsAndAddToParent(ImageView iv) {
		int size = getResources().getDimensionPixelSize(R.dimen.post_img_prev_size);
		iv.setScaleType(ImageView.ScaleType.FIT_XY);
		iv.setAdjustViewBounds(true);
		iv.setPadding(0, 0, 0, 0);
	    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
	    		size);
	    LinearLayout l = (LinearLayout)findViewById(R.id.PreviewImageLinearLayout);
	    // Every image after the first gets a 3 dp left margin. The container is registered with
	    // onClick, so tapping it opens the preview list screen.
	    if (l.getChildCount() > 0) {
	    	params.setMargins((int)(3*getResources().getDisplayMetrics().density), 0, 0, 0);
	    }
	    iv.setLayoutParams(params);
	    l.addView(iv);
	    l.setOnClickListener(this);
	    MyLog.d("Twipple", "previewList size:"+previewList.size());
	    deleteHint();
	}
	
	private void clearImagePreview() {//ImageViewを全て消す
	    LinearLayout l = (LinearLayout)findViewById(R.id.PreviewImageLinearLayout);
	    l.removeAllViews();
	    // Removing the views also deletes from disk every file already uploaded.
	    if (uploadedImageList != null && uploadedImageList.size() > 0) {//Twipple photoにアップロードされたファイルを削除
	    	for (String filePath : uploadedImageList) {
	    		new File(filePath).delete();
	    	}
	    }
	}
	
    private void startUploadPhoto(final String filePath) {
		final EditText editText = (EditText)findViewById(R.id.TweetEditText);
    	if (uploadedImageList == null) uploadedImageList = new ArrayList<String>();
    	if (mediaURLList == null) mediaURLList = new ArrayList<String>();
    	new Thread() {
    		@Override
    		public void run() {
    			// Runs on a new thread. Success sends the URL for insertion and records the path
    			// and URL; success or not, the progress dialog is dismissed and the orientation
    			// unlocked.
    			String mediaUrl = TweetPostUtil.uploadPhoto(TweetPostActivity.this, filePath, editText.getText().toString());
    			if(mediaUrl != null){
        			sendMessagePhotoUploaded(mediaUrl);
        			uploadedImageList.add(filePath);
        			mediaURLList.add(mediaUrl);
    			}
    			sendMessageDismissProgress();
    		}
    	}.start();
    }
    
    private void startUploadAllPhotos() {
		final EditText editText = (EditText)findViewById(R.id.TweetEditText);
    	if (uploadedImageList == null) uploadedImageList = new ArrayList<String>();
    	if (mediaURLList == null) mediaURLList = new ArrayList<String>();
    	new Thread() {
    		@Override
    		public void run() {
    			boolean failed = false;
    			// Uploads in order and stops at the first failure. Example: with 3 images and the
    			// second failing, the first URL is inserted, the third is never tried, and no post
    			// follows.
    			for (String filePath : previewList) {
        			String mediaUrl = TweetPostUtil.uploadPhoto(TweetPostActivity.this, filePath, editText.getText().toString());
        			if(mediaUrl != null){
            			sendMessagePhotoUploaded(mediaUrl);
            			uploadedImageList.add(filePath);
            			mediaURLList.add(mediaUrl);
        			} else {
        				failed = true;
        				sendToast(getResources().getString(R.string.tweet_post_picture_upload_error));
        				sendMessageDismissProgress();
        				break;
        			}
    			}
    			if (! failed) sendMessageAllPhotosUploaded();
    		}
    	}.start();
    }
    
    /**
     * Editorの現在のポインタに文字列を挿入する
     * @param text 追加するテキスト
     */
    private void appendText(String text){
    	// Null or empty text does nothing. Otherwise spaces are added so the insert never touches
    	// adjacent text.
    	if(text == null || text.length() == 0) return;
		EditText editText = (EditText)findViewById(R.id.TweetEditText); 
		StringBuffer sb = new StringBuffer(editText.getText());
		StringBuffer addText = new StringBuffer(text);
		cursorPosition = editText.getSelectionStart();
		MyLog.d("Twipple", "cursorPosition:"+cursorPosition+" sb.length():"+sb.length());
		// Example: text "abc def" with the cursor at 3 ('c' before it, a space after) inserts "
		// X", giving "abc X def" with the cursor at 5. Empty text becomes "X " with the cursor at
		// 2.
		if(cursorPosition == 0){
			if(sb.length()==0 || sb.charAt(0) != ' ') addText.append(' ');
		}else if(cursorPosition == sb.length()){
			if(sb.charAt(sb.length()-1) != ' ') addText.insert(0, ' ');
			addText.append(' ');
		}else{
			if(sb.charAt(cursorPosition - 1) != ' ') addText.insert(0, ' ');
			if(sb.charAt(cursorPosition) != ' ') addText.append(' ');
		}
		sb.insert(cursorPosition, addText);
		editText.setText(sb);
		MyLog.d("Twipple", "appendText cursorPosition:"+cursorPosition+" addText.length():"+addText.length());
		this.setCursorPosition(cursorPosition+addText.length());
    }

	private void clearTweet(){
		AlertDialog.Builder alertDialogBuilder =
		   new AlertDialog.Builder(this);

		// アラートダイアログのタイトルを設定します
		alertDialogBuilder.setTitle(R.string.tweet_post_clear_tweet_dialog_title);
		// アラートダイアログのメッセージを設定します
		alertDialogBuilder.setMessage(R.string.tweet_post_clear_tweet_dialog);
		// アラートダイアログの肯定ボタンがクリックされた時に呼び出されるコールバックリスナーを登録します
		alertDialogBuilder.setPositiveButton(R.string.option_button_ok, 
		        new DialogInterface.OnClickListener() {
		    	@Override
		        	public void onClick(DialogInterface dialog, int which) {
		        		// Clears the text, the location, URL lists, preview images and their
		        		// files, and the reply target. Draft id, DM target and the Facebook toggle
		        		// are left unchanged.
		        		EditText et = (EditText)findViewById(R.id.TweetEditText); 
		                et.setText("");
		                removeLocation();
		                originalURLList = new ArrayList<String>();
		                shortenURLList = new ArrayList<String>();
		                setTitle(R.string.title_tweet);
		        		TweetPostUtil.deleteUploadedImageFile(previewList);
		        		refreshPreview();
		        		clearImagePreview();
		        		replyBaseTweet = null;
		        		replyId = 0;
		        		previewList = null;
		        		updateCount();
		    			et.setHint("");
		             }
		         });

		 // アラートダイアログの否定ボタンがクリックされた時に呼び出されるコールバックリスナーを登録します
		 alertDialogBuilder.setNegativeButton(R.string.option_button_cansel, 
		         new DialogInterface.OnClickListener() {
					@Override
		             public void onClick(DialogInterface dialog, int which) {
		             }
		         });

		 // アラートダイアログを表示します
		 AlertDialog alertDialog = alertDialogBuilder.create();
		 alertDialog.show();
	}
	
	private void addMention(){
		final Intent intent = new Intent(this, TweetFriendsListActivity.class);
		intent.putExtra("EXTRA_USER_TYPE", 1);
		EditText ed = (EditText)findViewById(R.id.TweetEditText);
		// The cursor is recorded before leaving so the chosen screen name is inserted at that
		// point.
		this.cursorPosition = ed.getSelectionStart();
		startActivityForResult(intent, REQ_CODE_USER);
	}

	private void addLocation(){
		Dao dao = Dao.getInstance(this);
		String screenName = TwitterHelper.getInstance().getScreenName(this);
		UserBean userBean = dao.getUserInfo(screenName);
		MyLog.d("Twipple", "needReloadLoginUser:"+needReloadLoginUser+" userBean:"+userBean);
		LocationManager locman = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
		Criteria criteria = new Criteria();
		// getBestProvider with an empty Criteria and enabledOnly true returns null when no
		// provider is enabled; only a toast is shown then.
		String provider = locman.getBestProvider(criteria, true);
		if(provider == null){
			Toast.makeText(this, R.string.tweet_post_twitter_device_location_disable_title, Toast.LENGTH_LONG).show();						
		}else{
			
			if(needReloadLoginUser){
				// Refetches the user from Twitter on the calling thread so a geo setting just
				// changed on the web is picked up. On failure the old cached value stays and the
				// flag remains set.
				try {
					User user = TwitterHelper.getInstance().getTwitter(this).showUser(screenName);
					MyLog.d("Twipple", "get current geo enabled:"+user.isGeoEnabled());
					dao.insertUserInfo(user);
					needReloadLoginUser = false;
				} catch (TwitterException e) {
					e.printStackTrace();
				}
			}
			userBean = dao.getUserInfo(screenName);
			// A user with no cached record is allowed, as is one with geo enabled.
			if(userBean==null || userBean.isGeoEnable()){
				ImageView geoButton = (ImageView)findViewById(R.id.GeoButtonImageView);
				geoButton.setImageResource(R.drawable.write_window_button_04_2);
				this.withLocation = true;
				locman.requestLocationUpdates(provider, gpsIntervalMsec, gpsIntervalMeter, this);
				
				ImageView button = (ImageView)findViewById(R.id.ClearButton);
				button.setEnabled(true);
				// One timeout thread at a time. It sleeps for the resource timeout and toasts only
				// if no fix has arrived and it was not stopped.
				if(locationNotificationThread == null){
					locationNotificationThread = new Thread(){
						// Thread.interruptでは割り込まれない場合ようのフラグ
						private volatile boolean stop = false;
						
						@Override
						public void run() {
							String timeoutStr = getResources().getString(R.string.geo_location_timeout_msec);
							long sleepMsec = Integer.parseInt(timeoutStr);
							try {
								Thread.sleep(sleepMsec);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							if(location == null && !stop){
								sendToast(getResources().getString(R.string.tweet_post_twitter_location_timeout));
							}
						}
						
						@Override
						public void interrupt() {
							stop = true;
						}
					};
					locationNotificationThread.start();
				}
			}else{
				MyLog.d("Twipple", "userBean.isGeoEnable:"+userBean.isGeoEnable()+" userBean:" + userBean);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.tweet_post_twitter_location_disable_title);
				builder.setMessage(R.string.tweet_post_twitter_location_disable_desc);
				builder.setCancelable(true);
				builder.setPositiveButton(R.string.option_settings, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						needReloadLoginUser = true;
						LinkMaker.setActionViewForAu(TweetPostActivity.this, TWITTER_SETTING_URL);
					}
				});
				builder.setNegativeButton(R.string.option_button_cansel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
				this.withLocation = false;
			}
		}
	}
	
	private void removeLocation(){
		MyLog.d("Twipple", "removeLocation");
		
		// Stops updates, hides the place label and stops the timeout thread. The location field
		// itself is left as it was.
		this.withLocation = false;
		LocationManager locman = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
		locman.removeUpdates(this);
		View geoLayout = findViewById(R.id.GeoLinearLayout);
		TextView geoText = (TextView)findViewById(R.id.GeoTextView);
		geoLayout.setVisibility(View.GONE);
		geoText.setText("");
		ImageView geoButton = (ImageView)findViewById(R.id.GeoButtonImageView);
		geoButton.setImageResource(R.drawable.write_window_button_04);
		if(locationNotificationThread != null){//thread stop
			locationNotificationThread.interrupt();
			locationNotificationThread = null;
		}
	}
	
	private void replaceUrl(){
		EditText editText = (EditText)findViewById(R.id.TweetEditText); 
		cursorPosition = editText.getSelectionStart();
		String tweetStr = editText.getText().toString();
		// The first press records the URLs, shortens them through TwippleUtils and records the
		// results. The next press maps them back. With no URLs it returns without toggling, so the
		// button state stays the same.
		if(!urlShorten){
			originalURLList = TwippleUtils.getUrl(tweetStr); 
			if(originalURLList == null || originalURLList.size() == 0) return;
			editText.setText(TwippleUtils.replaceUrl(this, tweetStr));
			shortenURLList = TwippleUtils.getUrl(editText.getText().toString());
		}else{
			editText.setText(TwippleUtils.replaceUrl(
					tweetStr, 
					shortenURLList, originalURLList));
		}
		urlShorten = !urlShorten;
		ImageView b = (ImageView)findViewById(R.id.URLShortenerImageView);
		TextView t = (TextView)findViewById(R.id.TextViewUrlShorten);

		if(urlShorten){
			b.setImageDrawable(res.getDrawable(R.drawable.write_window_button_03_cancel));
			t.setText(R.string.tweet_post_button_url_shorten_cancel);
		}else{
			b.setImageDrawable(res.getDrawable(R.drawable.write_window_button_03_shorten));
			t.setText(R.string.tweet_post_button_url_shorten);
		}
		setCursorPosition(cursorPosition);
	}
	
	private void addHashTagFromHistory(){
		EditText ed = (EditText)findViewById(R.id.TweetEditText);
		this.cursorPosition = ed.getSelectionStart();
		Intent intent = new Intent(this, HashTagHistoryActivity.class);
		startActivityForResult(intent, REQ_CODE_HASHTAG);
	}

	private String getLocationName(Location location) {
	    Geocoder geocoder = new Geocoder(this);
		List<Address> fromLocation;
		try {
			// Asks for at most one address. A geocoder I/O error, or no result, gives null and
			// leaves the coordinates shown.
			fromLocation = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), MAX_GEOCORDER_RESULT);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		if (fromLocation == null || fromLocation.isEmpty()) {
			return null;
		}
	    Address a = fromLocation.get(0);
	    // Joins the address lines from index 0 until getAddressLine returns null. Example: lines
	    // "A" and "B" give "A, B".
	    StringBuilder sb = new StringBuilder(a.getAddressLine(0));
	    String buf;
	    int i = 1;
	    do {
	    	buf = a.getAddressLine(i++);
	    	if (buf == null) break;
	    	sb.append(", "+buf);
	    } while (true);
	    return sb.toString();
	}

	private void updateLocation(){
		TextView geoText = (TextView)findViewById(R.id.GeoTextView);
		CharSequence locStr = getText(R.string.tweet_post_location_format);
		// Latitude and longitude are shown first, then replaced by the place name when geocoding
		// succeeds.
		geoText.setText(String.format(locStr.toString(), location.getLatitude(), location.getLongitude()));
		String locName = getLocationName(location);
		if(locName != null){
			geoText.setText(locName);
		}
		View geoLayout = findViewById(R.id.GeoLinearLayout);
		geoLayout.setVisibility(View.VISIBLE);
	}
	
	private String getReplyString(String replyToTweetUserName){
		return "@"+replyToTweetUserName+" ";
	}

	private String getReplyString(String[] replyToUsers){
		StringBuffer ret = new StringBuffer();
		for(String current : replyToUsers){
			ret.append("@"+current+" ");
		}
		return ret.toString();
	}
	
	/**
	 * Returns null for a null or empty list; otherwise joins with single spaces, so ["x","y","z"]
	 * gives "x y z".
	 */
	private String getReplyAllString(List<String> idList){
		StringBuilder sb = new StringBuilder();
		if(idList == null || idList.size() == 0) return null;
		sb.append(idList.get(0));
		int c = idList.size();
		for(int i = 1; i < c; i++){
			sb.append(" "+idList.get(i));
		}
		return sb.toString();
	}

	
	private String getQuoteRT(TweetBean replyToTweet){
		// Builds the tweet's status URL from screen name and id, with a leading space so it
		// follows the typed text.
		String text = " https://twitter.com/"+replyToTweet.getScreenName()+"/status/"+ replyToTweet.getId();
		return text;
	}
	
	private String getRTString(TweetBean replyToTweet){
		String text;
		// Prefers the expanded text when it is non-empty; otherwise uses the plain text.
		if(replyToTweet.getTextExpanded()!= null && !"".equals(replyToTweet.getTextExpanded()) ){
			text = replyToTweet.getTextExpanded();
		}else{
			text = replyToTweet.getText();
		}
		return String.format(RETWEET_FORMAT, replyToTweet.getScreenName(), text);
	}
	
	private void backupTweet() {//下書き保存DB保存の項目を読み出す
		EditText editText = (EditText) findViewById(R.id.TweetEditText);
		Draft.DraftType type = Draft.DraftType.DRAFT_TWEET;
		String directMessageSendToScreenName = null;
		//DM対応
		if(getIntent().hasExtra(EXTRA_STRING_DIRECT_MESSAGE)){
			type = Draft.DraftType.DRAFT_DM;
			directMessageSendToScreenName = getIntent().getStringExtra(EXTRA_STRING_DIRECT_MESSAGE);
		}
		Double longitude = null;
		Double latitude = null;
		if (location != null) {
			longitude = location.getLongitude();
			latitude = location.getLatitude();
		}
		// Once images are uploaded their URLs are in the text, so the draft does not keep the
		// local paths.
		if (imageUploaded) {
			previewList = null;
		}
		boolean isNew = false;
		if (draftKey == null || "".equals(draftKey)) {
			isNew = true;
		}
		Draft draft = new Draft(editText.getText().toString(), TwitterHelper.getInstance().getScreenName(this), 
					type, directMessageSendToScreenName, replyId, previewList, replyToScreenName, replyBaseTweet, 
					longitude, latitude, facebookEnable, twitterEnable, draftKey);
		draft.setId(draftID);
		MyLog.d("Twipple", "backupTweet replyToScreenName:"+replyToScreenName);
		// Example: new draft "hi" with two media URLs gives "value=hi&new=true&image=u1,u2". An
		// existing draft adds "&new=false&key=" followed by draftKey.
		StringBuilder params = new StringBuilder();
		params.append("value="+Uri.encode(draft.getDraft()));
		params.append("&new="+String.valueOf(isNew));
		if (!isNew) {
			params.append("&key="+draftKey);
		}
		if(this.mediaURLList != null && mediaURLList.size() > 0){
			params.append("&image=");
			String prefix = "";
			for(String imageUrl : mediaURLList){
				params.append(prefix);
				prefix = ",";
				params.append(imageUrl);
			}	
		}
		// Online, the draft goes straight to the server. Offline, it is stored locally with a
		// last-update time in seconds, and an ADD or UPDATE action is queued for later syncing.
		if (TwippleUtils.isNetworkConnected(this)) {
			SynchronizationUtil.getInstance(this).updateDraft(this, draft, params.toString());
		} else {
			Toast.makeText(this, R.string.failed_to_save_draft, Toast.LENGTH_SHORT).show();

			// Save draft to table 'draft'
			Dao dao = Dao.getInstance(this);
			long time = System.currentTimeMillis() / 1000;
			draft.setLastUpdate(time);
			long rowId = dao.insertOrUpdateDraft(this, draft);

			// Save drafts to offlinedata.
			String draftRowId = null;
			OfflineDataBean.OfflineAction action = OfflineDataBean.OfflineAction.UPDATE;
			if (isNew) {
				// A failed insert (-1) falls back to draftID as the row reference.
				if (rowId == -1) {
					draftRowId = String.valueOf(draftID);
				} else {
					draftRowId = String.valueOf(rowId);
				}
				action = OfflineDataBean.OfflineAction.ADD;
			} else {
				draftRowId = String.valueOf(draftID);
				action = OfflineDataBean.OfflineAction.UPDATE;
			}
			OfflineDataBean offlineData = new OfflineDataBean(0, TwitterHelper
					.getInstance().getId(this), OfflineDataBean.OfflineDataType.OFFLINE_DRAFT,
					params.toString(), action, draftRowId);
			Dao.getInstance(this).insertOrUpdateOfflineDraft(offlineData);
		}
		TweetPostUtil.deleteUploadedImageFile(uploadedImageList);
	}
	
	private void restoreTweet(Draft draft) {
		EditText editText = (EditText) findViewById(R.id.TweetEditText);
		editText.setText(draft.getDraft());
		draftID = draft.getId();
		dmTo = draft.getDirectMessageSendToScreenName();
		replyId = draft.getReplyID();
		replyBaseTweet = draft.getReplyTweet();
		replyToScreenName = draft.getReplyToScreenName();
		draftKey = draft.getKey();
		// The location is restored only when both coordinates are nonzero, and addLocation then
		// requests a fresh fix rather than reusing the stored one.
		if (!(draft.getLongitude() == 0.0 || draft.getLatitude() == 0.0)) {
			addLocation();
		}
		List<String> list = draft.getImagePathList();
		// Old preview views are cleared, and with them any uploaded files, before the draft's
		// images are added.
		clearImagePreview();
		if(list != null && list.size() > 0){
			previewList = new ArrayList<String>();
			for (String p : list) {
				addImagePreview(p);
			}
			switchAddImgBtnForTwitter(isNotLimitTwitterImgs());
		}
		setCursorPosition(editText.length());
		updateCount();
		// updateButton may override the draft's target flags when the Facebook session is closed
		// or the draft is a DM.
		updateButton(draft.getTwitterEnable(), draft.facebookEnable() );
	}
	
	/**
	 * intentなどで得られた画像のuriを使いpreviewに追加する。
	 * 即時アップロードの場合アップロードを促すダイアログも出す
	 * @param uri 対象の画像のuri
	 */
	private void processImageUri(Uri uri) {
		// With immediate upload, a successfully added image is offered for upload at once;
		// otherwise it waits for send.
		if(immediatelyUpload){
			final String filePath = addImagePreview(uri);
			if(filePath != null){
				confirmImageUpload(filePath);
			}
		}else{
			addImagePreview(uri);
		}
	}
	
	  private int dip2pixel(int dip) {
	    float scale = getResources().getDisplayMetrics().density;
	    // Adds 0.5 before truncating to round. Example: 10 dip at density 1.5 gives 15.5, so 15
	    // px; at density 2 it gives 20 px.
	    return (int) (dip * scale + 0.5f);
	  }
  
	/**
	 * ツイートまたはDMを送信する
	 */
    private void tweetOrDm() {
		// DM mode sends only through Twitter. Otherwise the tweet goes to whichever targets are
		// on.
		if (! twitterEnable && ! facebookEnable) {
			showErrorDialogTwitterImage(getString(R.string.tweet_post_no_distination_error));
	    } else if(dmTo != null && dmTo.length() > 0){
    		SettingReader sr = SettingReader.getInstance(this);
			if(sr.confirmSendTweetEnabled()){
				final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
				alertDialogBuilder.setTitle(R.string.tweet_post_send_confirm);
				alertDialogBuilder.setMessage(R.string.tweet_post_direct_message_confirm);
				alertDialogBuilder.setPositiveButton(R.string.option_button_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
		    			isPosting = true;
						//Send DirectMessage
		    			progressDialog = ProgressDialog.show(TweetPostActivity.this, null,
								res.getString(R.string.tweet_post_dm_sending), true, false);
		    			postDmTask();
					}
				});
				alertDialogBuilder.setNegativeButton(R.string.option_button_cansel, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
					}
				});
				alertDialogBuilder.show();
			}else{
		    	//Send DirectMessage
				progressDialog = ProgressDialog.show(TweetPostActivity.this, null,
						res.getString(R.string.tweet_post_dm_sending), true, false);
				postDmTask();
			}
    	}else{
    		SettingReader sr = SettingReader.getInstance(this);
    		// The count is computed once, before the dialog. Only the confirmation path refuses a
    		// negative count.
    		final int count = updateCount();
    		if(sr.confirmSendTweetEnabled()){

    			final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
    			// アラートダイアログのタイトルを設定します
    			alertDialogBuilder.setTitle(R.string.tweet_post_send_confirm);
    			// アラートダイアログのメッセージを設定します
    			alertDialogBuilder.setMessage(R.string.tweet_post_confirm);
    			// アラートダイアログの肯定ボタンがクリックされた時に呼び出されるコールバックリスナーを登録します
    			alertDialogBuilder.setPositiveButton(R.string.option_button_ok, 
    			        new DialogInterface.OnClickListener() {

    			        	public void onClick(DialogInterface dialog, int which) {
    			        		// count was captured when the dialog was built, not when OK is
    			        		// pressed. It is the number of characters left, so a negative value
    			        		// refuses the post.
    			        		if(count < 0){
    			    			Toast.makeText(TweetPostActivity.this, R.string.tweet_post_count_error, Toast.LENGTH_LONG).show();
    			    		
    			    		}else{
    					       		isPosting = true;
    					       		postTweetTask();
    			    		}
			            }
					});
    			alertDialogBuilder.setNegativeButton(R.string.option_button_cansel, new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int which) {
    				}
    			});
    			alertDialogBuilder.show();
    		}else{
    			
				isPosting = true;
		    	postTweetTask();
    		}
    	}  
    }
	
    private void postTweetTask() {
		progressDialog = ProgressDialog.show(TweetPostActivity.this, null,
				res.getString(R.string.tweet_post_tweeting), true, false);
		final EditText ed = (EditText) findViewById(R.id.TweetEditText);
		new Thread() {
			@Override
			public void run() {
				GeoLocation geoLoc = null;
				if (location != null) {
					geoLoc = new GeoLocation(location.getLatitude(), location
							.getLongitude());
				}
				TweetPostResultTw twitterResult = new TweetPostResultTw(
						TweetPostUtil.ResultTw.NO_POST);
				if (twitterEnable) {
					// With a non-Twitter image service the list is emptied before posting, since
					// those images reach the text as URLs through MSG_PHOTO_UPLOADED.
					if (isTwitter || previewList == null) {
						// nop
					} else {
						previewList.clear();
					}
					String tweetBody = ed.getText().toString();
					// For a quote, the quoted tweet is read again from the launching intent and
					// its status URL is appended to the text sent.
					if (isQuoteRetweet) {
						TweetBean tweet = (TweetBean) getIntent()
								.getSerializableExtra(EXTRA_STRING_QUOTE_RT);
						tweetBody += getQuoteRT(tweet);
					}
					twitterResult = TweetPostUtil.tweet(TweetPostActivity.this,
							tweetBody, replyId, urlShorten, geoLoc,
							previewList);
					// Each media URL Twitter returns is fetched through
					// ImageUtil.makeTweetImageFromNet.
					if(twitterResult.getTwitterMediaEntity() != null && twitterResult.getTwitterMediaEntity().length > 0){
						for(MediaEntity m : twitterResult.getTwitterMediaEntity()){
							Log.d("TweetPostActivity", m.getMediaURL());
							ImageUtil.makeTweetImageFromNet(TweetPostActivity.this, m.getMediaURL(), true);
						}
					}					
				}
				TweetPostUtil.ResultTw resultTw = twitterResult.getTwitterResult();
				// Facebook is tried only when Twitter succeeded or was off, and gets the Twitter
				// result along with the text. This method itself sends MSG_TWEET_POSTED only in
				// the else branch.
				if (facebookEnable && 
					(resultTw == TweetPostUtil.ResultTw.SUCCESS || resultTw == TweetPostUtil.ResultTw.NO_POST)) {
					TweetPostUtil.tweetToFacebook(TweetPostActivity.this,
							Session.getActiveSession(), twitterResult, ed
									.getText().toString());
				} else {
					sendMessageTweetPosted(new TweetPostResult(twitterResult, TweetPostUtil.ResultFb.NO_POST));
				}
			}
		}.start();
    }
    
    
    private void postDmTask() {
		new Thread() {
			@Override
			public void run() {
				// The text is read on the background thread and sent to dmTo; the result returns
				// as MSG_DIRECTMESSAGE_POSTED.
				EditText ed = (EditText)findViewById(R.id.TweetEditText); 
				String text = ed.getText().toString();
				boolean successed = TweetPostUtil.directMesasge(TweetPostActivity.this, dmTo, text);
				if(successed){
					backup = false;
					sendDirectMessagePosted(true);
				}else{
					sendDirectMessagePosted(false);
				}
				backup = false;
			}
		}.start();
    }
	
    /**
     * Each helper builds a new Message with its code in arg1, plus an object where needed, and
     * queues it on the main handler, so background threads can call them.
     */
    private void sendMessagePhotoUploaded(String mediaUrl) {
    	Message msg = new Message();
    	msg.arg1 = MSG_PHOTO_UPLOADED;
    	msg.obj = mediaUrl;
    	handler.sendMessage(msg);
    }
    
    private void sendMessageAllPhotosUploaded() {
    	Message msg = new Message();
    	msg.arg1 = MSG_ALL_PHOTOS_UPLOADED;
    	handler.sendMessage(msg);
    }
    
    private void sendMessageDismissProgress() {
    	Message msg = new Message();
    	msg.arg1 = MSG_DISMISS_PROGRESS;
    	handler.sendMessage(msg);
    }
    
	public void sendMessageTweetPosted(TweetPostResult result) {
    	Message msg = new Message();
    	msg.arg1 = MSG_TWEET_POSTED;
    	msg.obj = result;
    	handler.sendMessage(msg);
    }
	
    private void sendDirectMessagePosted(Boolean success){
    	Message msg = new Message();
    	msg.arg1 = MSG_DIRECTMESSAGE_POSTED;
    	msg.obj = success;
    	handler.sendMessage(msg);
    }
    
    protected void sendToast(String error) {
    	Message msg = new Message();
    	msg.arg1 = MSG_TOAST;
		msg.obj = error;
    	handler.sendMessage(msg);
	}

    private void sendMessageAutoScroll(){
		Message msg = new Message();
		msg.arg1 = MSG_AUTO_SCROLL;
		handler.sendMessage(msg);
	}
	
    private void sendMessageAutoScrollDelayed(){
		Message msg = new Message();
		msg.arg1 = MSG_AUTO_SCROLL;
		// Delayed by DELAY_SHOW_REPLY_TWEET_MSEC, 800 ms, so it runs after layout settles.
		handler.sendMessageDelayed(msg, DELAY_SHOW_REPLY_TWEET_MSEC);
	}
    
    /**
     * Public so code outside this class can show or hide the loading dialog from any thread
     * through the handler.
     */
    public void sendMessageShowLoadingProgressDialog() {
    	Message msg = new Message();
    	msg.arg1 = MSG_SHOW_LOADING_PROGRESS;
    	handler.sendMessage(msg);
    }
    
    public void sendMessageDismissLoadingProgressDialog() {
    	Message msg = new Message();
    	msg.arg1 = MSG_DISMISS_LOADING_PROGRESS;
    	handler.sendMessage(msg);
    }

	private void hideProgressDialog(){
    	// Nulling the field makes later calls do nothing until a new dialog is created.
    	if(progressDialog != null){
    		if (progressDialog.isShowing()) progressDialog.dismiss();
        	progressDialog = null;
    	}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		//メニューアイテムをすべてクリア
		menu.clear();
		//メニューアイテム「Image」を追加。
		if (! isDirectMessage && (! isTwitter || isNotLimitTwitterImgs())) {
			// The menu is rebuilt each time it opens. The image item is left out for DMs, and for
			// the Twitter service once four images are attached.
			menu.add(0, 455, 0, R.string.tweet_post_button_image).setIcon(R.drawable.ic_menu_image);
		}
		//メニューアイテム「User」を追加。
		menu.add(0, 456, 0, R.string.tweet_post_button_user).setIcon(R.drawable.ic_menu_user);
		//メニューアイテム「Geo」を追加。
		menu.add(0, 457, 0, R.string.tweet_post_geo).setIcon(R.drawable.ic_menu_geo);
		//メニューアイテム「URLShorten」を追加。
		if (urlShorten) {
			// Item 459 or 458 depending on the shortening state; onOptionsItemSelected handles
			// both the same, through replaceUrl's toggle.
			menu.add(0, 459, 0, R.string.tweet_post_button_url_shorten_cancel).setIcon(R.drawable.ic_menu_shorten_cancel);
		} else {
			menu.add(0, 458, 0, R.string.tweet_post_button_url_shorten).setIcon(R.drawable.ic_menu_shorten);
		}
		//メニューアイテム「HashTag」を追加。
		menu.add(0, 460, 0, R.string.tweet_post_hash_tag).setIcon(R.drawable.ic_menu_hash_tag);
		return true;

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
			// Item ids match those added in onPrepareOptionsMenu; each mirrors the matching tab
			// bar button's onClick branch.
			case 455:
				GetImageDialog getImageDialog = new GetImageDialog(this);
				getImageDialog.showDialog();
				break;
			//メニューアイテム「User」クリック時
			case 456:
				addMention();
				break;
			//メニューアイテム「Geo」クリック時
			case 457:
				menuShown = false;
				setTabBarVisible();
				if(!withLocation){
					addLocation();
				}else{
					removeLocation();
				}
				break;
			case 458: case 459:
				menuShown = false;
				setTabBarVisible();
				titlebarCreator.setProgressDialogVisible(View.VISIBLE);
				replaceUrl();
				titlebarCreator.setProgressDialogVisible(View.GONE);
				break;
			//メニューアイテム「HashTag」クリック時
			case 460:
				addHashTagFromHistory();
				break;
			default:
				break;
		}	
	// Every selection is reported handled, including unknown ids.
	return true;
	
	}
	
	
	/**
	 * 入力欄のヒントを消す
	 */
	private void deleteHint(){
		((EditText)findViewById(R.id.TweetEditText)).setHint("");
		return;
	}
	
}
