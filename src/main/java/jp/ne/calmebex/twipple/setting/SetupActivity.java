/*
 * Builds the settings screen from the preference XML and removes purchase-related categories
 * according to isPro and isAmazon. It attaches click listeners that open sub-screens, and change
 * listeners that send most edits through viewCurrentValue. viewCurrentValue rebuilds the composite
 * summaries from either the value being changed or the saved SharedPreferences. When the storage
 * location changes, it also starts a background ChangeFileDepository task. Account-service
 * summaries are refreshed separately in onStart and onRestart by viewCurrentValueCoopService.
 * TimelineService is stopped while the screen is resumed and restarted in onPause if auto update
 * is enabled; sub-screen results return through onActivityResult, keyed by request code.
 */
package jp.ne.calmebex.twipple.setting;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.util.Log;

import java.util.Locale;

import jp.ne.calmebex.twipple.CacheActivity;
import jp.ne.calmebex.twipple.ImageUtil;
import jp.ne.calmebex.twipple.R;
import jp.ne.calmebex.twipple.common.LineUtil;
import jp.ne.calmebex.twipple.common.MyLog;
import jp.ne.calmebex.twipple.common.TrackingUtil;
import jp.ne.calmebex.twipple.common.TwippleUtils;
import jp.ne.calmebex.twipple.profile.ProfileImageSize;
import jp.ne.calmebex.twipple.timeline.TimelineService;
import jp.ne.calmebex.twipple.timeline.TimelineUtil;
import jp.ne.calmebex.twipple.timeline.tab.TwippleMainActivity;
import jp.ne.calmebex.twipple.twitter.TwitterHelper;
import jp.ne.calmebex.twipple.util.LinkMaker;

/**
 * The String constants are the keys that findPreference looks up and that SharedPreferences is
 * read with, so each key used here must match a key in the preference XML. This activity is the
 * shared change listener for most entries registered in onCreate.
 */
public class SetupActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener {

	public static final String OPTION_BACKUP_TWEET_CONFIRM = "option_draft_key";
	public static final String OPTION_TWEET_CONFIRM = "option_send_tweet_confirm_key";
	public static final String OPTION_DISPLAY_THUMBNAIL = "option_display_thumbnail_key";
	public static final String OPTION_DISPLAY_THUMBNAIL_QUALITY =
			"option_display_thumbnail_quality_key";
	public static final String OPTION_DISPLAY_JAPANESEHOT_KEYWORD =
			"option_display_japanese_hot_keyword_key";
	/**
	 * Key of the root PreferenceScreen; hidePreference removes whole categories from it.
	 */
	public static final String PREFERENCE = "preference_key";
	public static final String OPTION_ROTATION = "option_auto_rotation_key";
	public static final String OPTION_NOTIFY_METHOD = "option_auto_notification_method_key";
	public static final String OPTION_NOTIFY_METHOD_SOUND =
			"option_auto_notification_method_sound_key";
	public static final String OPTION_NOTIFY_METHOD_VIBERATION =
			"option_auto_notification_method_viberation_key";
	public static final String OPTION_NOTIFY_METHOD_LIGHT =
			"option_auto_notification_method_light_key";
	public static final String OPTION_NOTIFY_METHOD_SERVICE_NOTIFY =
			"option_auto_notification_method_service_notify_key";
	public static final String OPTION_NOTIFY_TIMELINE = "option_auto_update_timeline_key";
	public static final String OPTION_NOTIFY_MENTION = "option_auto_update_mention_key";
	public static final String OPTION_NOTIFY_DIRECT_MESSAGE =
			"option_auto_update_direct_message_key";

	public static final String OPTION_GAP_ACQUISITION = "option_gap_acquisition_key";
	public static final String OPTION_FONT_SIZE = "option_display_font_size_key";
	public static final String OPTION_ICON = "option_display_icon_key";
	public static final String OPTION_ICON_SIZE = "option_display_icon_size_key";
	public static final String OPTION_ICON_QUALITY = "option_display_icon_quality_key";
	/**
	 * Stored as a numeric string of minutes; viewCurrentValue appends the minute unit and falls
	 * back to "1" when nothing is saved.
	 */
	public static final String OPTION_AUTO_UPDATE_PERIOD = "option_auto_update_period_key";
	public static final String OPTION_AUTO_UPDATE_SETTING = "option_auto_update_setting_key";
	public static final String OPTION_AUTO_UPDATE = "option_auto_update_key";
	public static final String OPTION_DESIGN = "option_display_design_key";
	public static final String OPTION_DESIGN_NAME = "option_display_design_name_key";
	public static final String OPTION_DESIGN_CATEGORY = "option_display_design_category_key";
	
	/**
	 * Holds the image-service choice as a numeric string that is compared against the
	 * INDEX_OPTION_COOPERATION_IMAGE_SERVICE_* constants.
	 */
	public static final String OPTION_COOPERATION_IMAGE_SERVICE_PREF_KEY =
			"option_cooperation_image_service_key";

	/**
	 * Summary-only entry whose summary joins service name, photo size and compression label with
	 * commas.
	 */
	public static final String OPTION_COOPERATION_IMAGE_SERVICE_PREF_TITLE_KEY =
			"option_cooperation_service_image_service_key";

	public static final String OPTION_COOPERATION_TWIPPLE_PHOTO_COMPRESS =
			"option_cooperation_service_twipple_photo_compress_key";
	public static final String OPTION_COOPERATION_TWIPPLE_PHOTO_SIZE =
			"option_cooperation_service_twipple_photo_size_key";

	/**
	 * Its summary is the stored string itself, defaulting to "50".
	 */
	public static final String OPTION_NUMBER_OF_TWEETS = "option_number_of_tweets_key";
	public static final String OPTION_NUMBER_OF_TWEETS_KEY = "option_number_of_tweets_list_key";

	/**
	 * When this entry changes, a saved value of 1 maps to FileDepository.CACHE and any other
	 * number to SDCARD before ChangeFileDepository runs.
	 */
	public static final String OPTION_FILE_DEPOSITORY = "option_file_depository_key";

	public static final String OPTION_COOPERATION_READITLATER = "option_cooperation_service_read_it_later_key";
	public static final String OPTION_COOPERATION_READITLATER_USER = "option_cooperation_service_read_it_later_user_key";
	public static final String OPTION_COOPERATION_READITLATER_PASSWORD = "option_cooperation_service_read_it_later_password_key";	

	public static final String OPTION_COOPERATION_INSTAPAPER = "option_cooperation_service_instapaper_key";
	public static final String OPTION_COOPERATION_INSTAPAPER_USER = "option_cooperation_service_instapaper_user_key";
	public static final String OPTION_COOPERATION_INSTAPAPER_PASSWORD = "option_cooperation_service_instapaper_key_password_key";		
	
	public static final String OPTION_COOPERATION_FACEBOOK = "option_cooperation_service_facebook_key";
	public static final String OPTION_COOPERATION_FACEBOOK_ACCESS_TOKEN = "option_cooperation_service_facebook_access_token_key";
	public static final String OPTION_COOPERATION_FACEBOOK_ACCESS_EXPIRES = "option_cooperation_service_facebook_password_key";
	
	public static final String OPTION_COOPERATION_BITLY_USER = "option_cooperation_service_bitly_user_key";
	public static final String OPTION_COOPERATION_BITLY_APIKEY = "option_cooperation_service_bitly_apikey";
	
	public static final String OPTION_COOPERATION_LINE = "option_cooperation_service_line_key";
	/**
	 * Read with default true in viewCurrentValueCoopService, and only after lineInstalled has
	 * returned true.
	 */
	public static final String OPTION_COOPERATION_LINE_ENABLE = "option_cooperation_service_line_enable";

	public static final String OPTION_ACCOUNT_KEY = "option_account_key";

	public static final String OPTION_FILTER_KEY = "option_filter_key";
	public static final String OPTION_FILTER_CATEGORY_KEY = "option_filter_category_key";


	/**
	 * These category keys are what hidePreference removes; the click listeners attach to separate
	 * screen keys written as literals in setPreferenceClickListener.
	 */
	public static final String OPTION_FULL_VERSION_KEY = "option_get_full_version_key";

	public static final String OPTION_RESTORE_APP = "option_restore_app_in_purchases_key";

	public static final String OPTION_SUPPORT_TWIPPLE_HOW_TO_USE = "option_support_twipple_how_to_use_key";
	

	// 通知音設定＆通知確認設定
	public static final String OPTION_NOTIFICATION_SOUND_KEY = "option_notification_sound_key";
	public static final String OPTION_TWEET_NOTIFICATION_SOUND_KEY =
			"option_tweet_notification_sound_key";
	/**
	 * Each default-sound flag defaults to true and, while true, disables the matching change-sound
	 * entry.
	 */
	public static final String OPTION_DEFAULT_TWEET_NOTIFICATION_SOUND_KEY =
			"option_default_tweet_notification_sound_key";
	public static final String OPTION_DM_NOTIFICATION_SOUND_KEY =
			"option_dm_notification_sound_key";
	public static final String OPTION_DEFAULT_DM_NOTIFICATION_SOUND_KEY =
			"option_default_dm_notification_sound_key";
	public static final String OPTION_TWEET_TIMELINE_UPDATE = "option_tweet_timeline_update_key";

	public static final String OPTION_NOTIFICATION_VOLUME_KEY =
			"option_notification_volume_key";
			
	public static final String OPTION_NOTIFICATION_VOLUME_SEEKBAR =
			"option_notification_volume_seekbar";
	
	
	//フレックス表示
	public static final String OPTION_DISPLAY_ABSOLUTE_TIME = "option_display_absolute_time_key";
	//高速スクロールバー
	public static final String OPTION_DISPLAT_HIGH_SPEED_SCROLLBAR = "option_display_high_speed_scrollbar_key";

	/**
	 * Hold ringtone URI strings; an empty string or a URI that RingtoneManager cannot resolve is
	 * shown as silent.
	 */
	public static final String OPTION_CHANGE_DM_NOTIFICATION_KEY = "option_change_dm_notification_key";
	public static final String OPTION_CHANGE_TWEET_NOTIFICATION_KEY = "option_change_tweet_notification_key";

	// int型のデフォルト値
	public static final int OPTION_DEFAULT_INT_VALUE = 0;

	// String 型のデフォルト値
	public static final String OPTION_DEFAULT_STRING_VALUE = "";


	public static final String FLAG_CACHE_CLEARED = "flag_cache_cleared_key";
	// Intent ExtraKey:デザイン賞のリワード設定画面からの遷移を判別するために使う
	public static final String EXTRA_REWARD_DESIGN = "extra_reward_design";

	/**
	 * Passed to startActivityForResult and matched in onActivityResult, so each must stay
	 * distinct.
	 */
	private static final int REQUEST_CODE_SETTING_ACCOUNT = 101;
	private static final int REQUEST_CODE_SETTING_DESIGN = 102;
	private static final int REQUEST_CODE_SETTING_LINE = 103;


	// 連携サービスで選べる画像サービスのインデックス
	public static final int INDEX_OPTION_COOPERATION_IMAGE_SERVICE_TWIPPLE = 1;
	/**
	 * Compared with the stored image-service value; only 1, 3 and 4 have their own case in
	 * viewCurrentValue, and every other number gets the default label.
	 */
	public static final int INDEX_OPTION_COOPERATION_IMAGE_SERVICE_TWITPIC = 2;
	public static final int INDEX_OPTION_COOPERATION_IMAGE_SERVICE_YFROG = 3;
	public static final int INDEX_OPTION_COOPERATION_IMAGE_SERVICE_TWITTER = 4;

	/**
	 * The theme is set before super.onCreate so the inflated views use it. Preferences are added
	 * before any findPreference call, because lookups only find keys already inflated.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.BlackTheme);
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preference);

		// Across the four branches below, the filter stays shown. The full-version entry is shown
		// only when isPro and isAmazon are both false. The restore entry is shown whenever
		// isAmazon is false.
		boolean isDisplayFullVersion = true;
		boolean isDisplayFilter = true;
		boolean isDisplayRestoreApp = true;

		// フルバージョンを購入しているかないかで設定画面が変更されます。
		if (TwippleUtils.isPro(this)) {
			// isAmazon alone decides the restore entry, whatever isPro returns.
			if (TwippleUtils.isAmazon(this)) {
				isDisplayFullVersion = false;
				isDisplayFilter = true;
				isDisplayRestoreApp = false;

			} else {
				isDisplayFullVersion = false;
				isDisplayFilter = true;
				isDisplayRestoreApp = true;

			}
		} else {
			if (TwippleUtils.isAmazon(this)) {

				isDisplayFullVersion = false;
				isDisplayFilter = true;
				isDisplayRestoreApp = false;
			} else {

				isDisplayFullVersion = true;
				isDisplayFilter = true;
				isDisplayRestoreApp = true;
			}

		}

		// 購入状態により、設定画面の項目表示を変更
		hidePreference(isDisplayFullVersion, isDisplayFilter, isDisplayRestoreApp);
		// Runs after hidePreference with the same flags, so click listeners are attached only to
		// entries whose category is still on screen.
		setPreferenceClickListener(isDisplayFullVersion, isDisplayFilter, isDisplayRestoreApp);

		// Each registration sends the change into onPreferenceChange, which refreshes every
		// summary at once rather than only the edited one.
		findPreference(OPTION_AUTO_UPDATE_PERIOD).setOnPreferenceChangeListener(this);
		findPreference(OPTION_AUTO_UPDATE_PERIOD).setOnPreferenceChangeListener(this);
		findPreference(OPTION_FONT_SIZE).setOnPreferenceChangeListener(this);
		findPreference(OPTION_ROTATION).setOnPreferenceChangeListener(this);
		findPreference(OPTION_COOPERATION_IMAGE_SERVICE_PREF_KEY).setOnPreferenceChangeListener(
				this);
		findPreference(OPTION_COOPERATION_TWIPPLE_PHOTO_SIZE).setOnPreferenceChangeListener(this);
		findPreference(OPTION_COOPERATION_TWIPPLE_PHOTO_COMPRESS).
				setOnPreferenceChangeListener(this);
		findPreference(OPTION_NUMBER_OF_TWEETS).setOnPreferenceChangeListener(this);
		findPreference(OPTION_GAP_ACQUISITION).setOnPreferenceChangeListener(this);
		findPreference(OPTION_ICON_SIZE).setOnPreferenceChangeListener(this);
		findPreference(OPTION_ICON_QUALITY).setOnPreferenceChangeListener(this);

		// The notification-method checkboxes feed the combined method summary built by
		// answerNotifynSummaryText.
		findPreference(OPTION_NOTIFY_METHOD_SOUND).setOnPreferenceChangeListener(this);
		findPreference(OPTION_NOTIFY_METHOD_VIBERATION).setOnPreferenceChangeListener(this);
		findPreference(OPTION_NOTIFY_METHOD_LIGHT).setOnPreferenceChangeListener(this);
		findPreference(OPTION_NOTIFY_METHOD_SERVICE_NOTIFY).setOnPreferenceChangeListener(this);

		// The auto-update targets feed the OPTION_AUTO_UPDATE_SETTING summary through
		// createAutoUpdateObjectStr.
		findPreference(OPTION_NOTIFY_TIMELINE).setOnPreferenceChangeListener(this);
		findPreference(OPTION_NOTIFY_MENTION).setOnPreferenceChangeListener(this);
		findPreference(OPTION_NOTIFY_DIRECT_MESSAGE).setOnPreferenceChangeListener(this);
		findPreference(OPTION_AUTO_UPDATE).setOnPreferenceChangeListener(this);
		findPreference(OPTION_FILE_DEPOSITORY).setOnPreferenceChangeListener(this);

		// 通知音設定サマリ項目
		findPreference(OPTION_DEFAULT_TWEET_NOTIFICATION_SOUND_KEY).setOnPreferenceChangeListener(this);
		// Sound entries: the default flags toggle whether the change-sound entries are enabled,
		// and all of them feed the combined sound summary.
		findPreference(OPTION_CHANGE_TWEET_NOTIFICATION_KEY).setOnPreferenceChangeListener(this);
		findPreference(OPTION_DEFAULT_DM_NOTIFICATION_SOUND_KEY).setOnPreferenceChangeListener(this);
		findPreference(OPTION_CHANGE_DM_NOTIFICATION_KEY).setOnPreferenceChangeListener(this);
		findPreference(OPTION_NOTIFICATION_SOUND_KEY).setOnPreferenceChangeListener(this);

		// サービスサマリ初期表示
		viewCurrentValue(null, null);

		// サムネ画質変更時はキャッシュをクリア
		CheckBoxPreference cbp;
		// This checkbox gets its own listener instead of this activity, so changing it clears the
		// timeline cache but does not rebuild summaries.
		cbp = (CheckBoxPreference) findPreference(OPTION_DISPLAY_THUMBNAIL_QUALITY);
		cbp.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {

				Log.d("SetupActivity", "value:" + newValue);
				// The cache is cleared before the new value is stored; returning true then lets
				// the framework save it.
				TimelineUtil.clearingCache(SetupActivity.this, true);
				return true;
			}
		});
	}

	/*
	 * viewCurrentValueにつなぐ
	 * @see android.app.Activity#onContentChanged()
	 */
	@Override
	public void onContentChanged() {

		// viewCurrentValue only works when getPreferenceManager is non-null, so this call does
		// nothing if content changes before the manager exists.
		MyLog.d("Twipple", "SetupActivity onContentChanged");
		viewCurrentValue(null, null);
		super.onContentChanged();
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onRestart
	 */
	@Override
	protected void onRestart() {
		// Returning from another activity runs onRestart and then onStart, so the service
		// summaries are rebuilt twice on that path.
		super.onRestart();
		MyLog.d("Twipple", "onRestart");
		viewCurrentValueCoopService();
		getListView().invalidate();
	}

	/**
	 * Refreshes the account-service summaries each time the screen becomes visible and records a
	 * view event through TrackingUtil.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		MyLog.d("Twipple", "onStart");
		viewCurrentValueCoopService();
		getListView().invalidate();
		TrackingUtil.trackViewEvent(this);
	}

	/**
	 * TimelineService stays stopped while this screen is in the foreground; onPause decides
	 * whether it starts again.
	 */
	@Override
    protected void onResume() {
    	super.onResume();
		// 情報行取得用サービスが起動していれば止める
		stopService(new Intent(this, TimelineService.class));

    }

	/**
	 * Runs on every pause, including when a sub-screen opens over this one, so the service may
	 * start and stop again as the user moves between screens.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		// 更新サービス起動
		SettingReader sr = SettingReader.getInstance(getApplication());
		Intent intent = new Intent(this, TimelineService.class);
		// If SettingReader reports auto update off, the service stopped in onResume stays stopped.
		if (sr.isAutoUpdateEnabled()) {
			startService(intent);
	    }
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
    public void onBackPressed() {
		// Finishes this screen, then brings TwippleMainActivity forward. FLAG_ACTIVITY_CLEAR_TOP
		// finishes any activities stacked above an existing instance of it.
		finish();
		// メインタブに戻す
		Intent intent = new Intent(this, TwippleMainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
    }

	/**
	 * onActivityResult<br>
	 * (non-Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int,
	 * android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		switch (requestCode) {
			// The account screen's result code is passed on unchanged, so whichever activity
			// opened this screen receives it.
			case REQUEST_CODE_SETTING_ACCOUNT:
				// アカウント選択画面からの遷移時
				// 結果コードをそのまま返す
				setResult(resultCode);
				break;
			case REQUEST_CODE_SETTING_DESIGN:
				// The screen closes only when the design screen returned RESULT_OK and this screen
				// was opened with EXTRA_REWARD_DESIGN. It closes through onBackPressed, which also
				// returns to the main activity.
				if (resultCode == RESULT_OK) {
					// リワード経由で開いた場合はデザイン設定後に設定画面を閉じる
					if (getIntent().hasExtra(EXTRA_REWARD_DESIGN)) {
						onBackPressed();
					}
				}
				break;
				
			case REQUEST_CODE_SETTING_LINE:
				// A cancelled LineSettingActivity leaves the summary as it was. On RESULT_OK the
				// summary follows PARAM_LINE_ENABLE, which getBoolean reads as false if absent.
				if (resultCode == RESULT_OK) {
					// LINE連携設定画面からの戻り(ユーザがキャンセルしている場合)は何もしない
					Preference p;
					p = findPreference(OPTION_COOPERATION_LINE);

					// LINEインストール済みかチェックを入れる
					if (!LineUtil.lineInstalled(this)) {
						// Not being installed overrides the returned flag: the summary shows off,
						// and the break skips reading the extra.
						p.setSummary(R.string.title_off);
						break;
					}

					boolean lineEnable = intent.getExtras().getBoolean("PARAM_LINE_ENABLE");
					p.setSummary((lineEnable) ? R.string.title_on : R.string.title_off);
				}
				break;
			default:
				break;
		}

	}

	/**
	 * preferenceが変更された
	 */
	@Override
	public boolean onPreferenceChange(Preference preference, Object obj) {

		// Android stores the new value only after this listener returns true. Passing the
		// preference and obj lets viewCurrentValue use the not-yet-saved value for the changed
		// entry.
		MyLog.d("Twipple", "SetupActivity onPreferenceChange:" + preference + " obj:"
				+ obj);
		viewCurrentValue(preference, obj);
		return true;
	}

	/**
	 * Shows a label looked up by a 1-based index held as a string. The changed preference uses
	 * obj; any other reads the saved value, defaulting to "1". For example, a saved "3" reads
	 * entry 2 of typed array arrID.
	 */
	private void setPreferenceSummary(
			String prefName, Preference preference, Object obj, int arrID) {

		Resources res = this.getResources();
		Preference p;
		p = findPreference(prefName);

		SharedPreferences sp = getPreferenceManager().getSharedPreferences();
		String value = null;
		TypedArray ta;
		if (p == preference) {
			p = preference;
		}
		ta = res.obtainTypedArray(arrID);
		if (p == preference) {
			// 変更時の値はまだ保存されていないのでobjの値を使う
			value = ta.getString(Integer.parseInt(obj.toString()) - 1);
		} else {
			// 再表示時の値は設定ファイルの値を取得
			value = ta.getString(Integer.parseInt(sp.getString(prefName, "1")) - 1);
		}
		p.setSummary(value);
	}

	/*
	 * デザイン名を表示する場合に使用
	 */
	private void setPreferenceDesigneSummary(
			String prefName, Preference preference, Object obj, int arrID) {
		Resources res = this.getResources();
		Preference p;
		p = findPreference(prefName);
		SharedPreferences sp = getPreferenceManager().getSharedPreferences();
		// A stored OPTION_DESIGN_NAME takes precedence. Only when it is absent is the label taken
		// from arrID: at obj minus one for the changed preference, or at fixed position 1
		// otherwise.
		String value = sp.getString(OPTION_DESIGN_NAME, null);
		if (value == null){
		TypedArray ta;
		if (p == preference) {
			p = preference;
		}
		ta = res.obtainTypedArray(arrID);
		if (p == preference) {
			value = ta.getString(Integer.parseInt(obj.toString()) - 1);
			Log.d(this.getClass().getSimpleName(),"setPreferenceDesigneSummary p == preference value="+value+" p="+p);
		} else {
			value = ta.getString(1);
		}
		}
		p.setSummary(value);
	}

	/**
	 * Rebuilds every composite summary in one pass. For each entry it uses obj when that entry is
	 * the changed preference and the saved value otherwise, so a call with (null, null) shows
	 * saved values throughout.
	 */
	private void viewCurrentValue(Preference preference, Object obj) {
		MyLog.d("Twipple", "viewCurrentValue");
		Resources res = this.getResources();

		if (getPreferenceManager() != null) {
			// preference 中のオブジェクトを取得して表示する
			SharedPreferences sp = getPreferenceManager().getSharedPreferences();
			Preference p;
			p = findPreference(OPTION_AUTO_UPDATE);
			p = findPreference(OPTION_AUTO_UPDATE_PERIOD);
			String auto_update_period = "";
			// Example: changing the period to "15" gives "15" followed by the minute string;
			// otherwise the saved value, or "1", is used.
			if (p == preference) {
				// preferenceの変化時は、objに値が設定されている
				auto_update_period =
						new StringBuilder().append((String) obj)
								.append(res.getString(R.string.minute)).toString();
			} else {
				// 初回起動など変化時以外は設定値を参照する
				auto_update_period =
						new StringBuilder().append(sp.getString(OPTION_AUTO_UPDATE_PERIOD, "1"))
								.append(res.getString(R.string.minute)).toString();
			}
			// auto_update_setting
			p = findPreference(OPTION_NOTIFY_TIMELINE);
			// Each target defaults to true when never saved. The cast requires obj to be a Boolean
			// whenever one of these entries is the changed preference.
			boolean is_timeline = (p == preference) ? (Boolean) obj : sp.getBoolean(
					OPTION_NOTIFY_TIMELINE, true);
			p = findPreference(OPTION_NOTIFY_MENTION);
			boolean is_mention = (p == preference) ? (Boolean) obj : sp.getBoolean(
					OPTION_NOTIFY_MENTION, true);
			p = findPreference(OPTION_NOTIFY_DIRECT_MESSAGE);
			boolean is_dm = (p == preference) ? (Boolean) obj : sp.getBoolean(
					OPTION_NOTIFY_DIRECT_MESSAGE, true);

			// Summary layout: short title, colon, period, comma, notify-to label, colon, then the
			// target list.
			Preference pref = findPreference(OPTION_AUTO_UPDATE_SETTING);
			pref.setSummary(
					new StringBuilder()
							.append(getString(R.string.option_auto_update_dialog_short_title))
							.append(":")
							.append(auto_update_period)
							.append(", ")
							.append(getString(R.string.option_auto_notification_short_notify_to))
							.append(":")
							.append(createAutoUpdateObjectStr(
									is_timeline, is_mention, is_dm))
							.toString());

			// notification_method
			p = findPreference(OPTION_NOTIFY_METHOD_SOUND);
			// The method flags also default to true, so on a fresh install all four methods are
			// listed.
			boolean is_ring = (p == preference) ? (Boolean) obj : sp.getBoolean(
					OPTION_NOTIFY_METHOD_SOUND, true);
			p = findPreference(OPTION_NOTIFY_METHOD_VIBERATION);
			boolean is_viber = (p == preference) ? (Boolean) obj : sp.getBoolean(
					OPTION_NOTIFY_METHOD_VIBERATION, true);
			p = findPreference(OPTION_NOTIFY_METHOD_LIGHT);
			boolean is_light = (p == preference) ? (Boolean) obj : sp.getBoolean(
					OPTION_NOTIFY_METHOD_LIGHT, true);
			p = findPreference(OPTION_NOTIFY_METHOD_SERVICE_NOTIFY);
			boolean is_service_notify = (p == preference) ? (Boolean) obj : sp.getBoolean(
					OPTION_NOTIFY_METHOD_SERVICE_NOTIFY, true);

			answerNotifynSummaryText(is_ring, is_viber, is_light, is_service_notify);

			// デフォルト通知音を使う場合は通知音の変更を無効化
			p = findPreference(OPTION_DEFAULT_TWEET_NOTIFICATION_SOUND_KEY);
			// Re-evaluated on every call, so toggling the default flag enables or disables the
			// change-sound entry at once.
			boolean tweet_default = (p == preference) ? (Boolean) obj : sp.getBoolean(
					OPTION_DEFAULT_TWEET_NOTIFICATION_SOUND_KEY, true);

			if (tweet_default) {
				findPreference(OPTION_CHANGE_TWEET_NOTIFICATION_KEY).setEnabled(false);
			} else {
				findPreference(OPTION_CHANGE_TWEET_NOTIFICATION_KEY).setEnabled(true);
			}

			p = findPreference(OPTION_DEFAULT_DM_NOTIFICATION_SOUND_KEY);
			boolean dm_default = (p == preference) ? (Boolean) obj : sp.getBoolean(
					OPTION_DEFAULT_DM_NOTIFICATION_SOUND_KEY, true);

			if (dm_default) {
				findPreference(OPTION_CHANGE_DM_NOTIFICATION_KEY).setEnabled(false);
			} else {
				findPreference(OPTION_CHANGE_DM_NOTIFICATION_KEY).setEnabled(true);
			}

			// 通知音
			p = findPreference(OPTION_CHANGE_TWEET_NOTIFICATION_KEY);
			// For the changed entry, obj is cast to String and used as the ringtone URI.
			String tweet_path;
			if (p == preference) {
				tweet_path = (String) obj;
			} else {
				tweet_path = sp.getString(OPTION_CHANGE_TWEET_NOTIFICATION_KEY, "");
			}

			Uri tweet_uri = Uri.parse(tweet_path);
			String tweet_title = "";
			// An empty string is shown as silent without asking RingtoneManager; a URI that
			// resolves to no Ringtone is shown as silent too.
			if (tweet_uri.toString().length() == 0) {
				tweet_title = getString(R.string.option_notification_sound_silent);
			} else {
				Ringtone tweet_ringtone = RingtoneManager.getRingtone(this, tweet_uri);
				if (tweet_ringtone == null) {
					tweet_title = getString(R.string.option_notification_sound_silent);
				} else {
					tweet_title = tweet_ringtone.getTitle(getApplicationContext());
				}
			}
			p.setSummary(tweet_title);

			// The DM sound resolves its title the same way as the tweet sound.
			p = findPreference(OPTION_CHANGE_DM_NOTIFICATION_KEY);
			String dm_path;
			if (p == preference) {
				dm_path = (String) obj;
			} else {
				dm_path = sp.getString(OPTION_CHANGE_DM_NOTIFICATION_KEY, "");
			}

			Uri dm_uri = Uri.parse(dm_path);
			String dm_title = "";
			if (dm_uri.toString().length() == 0) {
				dm_title = getString(R.string.option_notification_sound_silent);
			} else {
				Ringtone dm_ringtone = RingtoneManager.getRingtone(this, dm_uri);
				if (dm_ringtone == null) {
					dm_title = getString(R.string.option_notification_sound_silent);
				} else {
					dm_title = dm_ringtone.getTitle(getApplicationContext());
				}
			}
			p.setSummary(dm_title);

			p = findPreference(OPTION_NOTIFICATION_SOUND_KEY);

			// In the combined summary, the default label replaces each title whose default flag is
			// on, so resolved ringtone titles appear only for custom sounds. The format string
			// receives the tweet title first, then the DM title.
			if (tweet_default) {
				tweet_title = getString(R.string.option_notification_sound_default);
			}
			if (dm_default) {
				dm_title = getString(R.string.option_notification_sound_default);
			}

			p.setSummary(String.format(getString(R.string.option_notification_sound_summary),
					tweet_title, dm_title));

			// Font size and rotation use the 1-based lookup of setPreferenceSummary.
			setPreferenceSummary(
					OPTION_FONT_SIZE, preference, obj, R.array.option_display_font_size_list_key);
			setPreferenceSummary(
					OPTION_ROTATION, preference, obj, R.array.option_rotetion_list_key);
			p = findPreference(OPTION_COOPERATION_IMAGE_SERVICE_PREF_KEY);
			res.obtainTypedArray(R.array.option_cooperation_image_service_name_key).recycle();
			String imageService;
			if (p == preference) {
				imageService = obj.toString();
			} else {
				imageService = sp.getString(OPTION_COOPERATION_IMAGE_SERVICE_PREF_KEY, "1");
			}
			// Integer.valueOf throws NumberFormatException on a non-numeric value. Values 3 and 4
			// get their own service names; 1, 2 and any other number show the photo service title.
			int key = Integer.valueOf(imageService);
			switch (key) {
				case INDEX_OPTION_COOPERATION_IMAGE_SERVICE_TWIPPLE:
					imageService =
							getString(R.string.option_cooperation_service_twipple_photo_title);
					break;
				case INDEX_OPTION_COOPERATION_IMAGE_SERVICE_YFROG:
					//YFrog
					imageService = getString(R.string.service_name_yafrog);
					break;
				case INDEX_OPTION_COOPERATION_IMAGE_SERVICE_TWITTER:
					imageService = getString(R.string.service_name_twitter);
					// Twitter
					break;
				default:
					imageService = getString(R.string.option_cooperation_service_twipple_photo_title);
					break;
			}

			// Photo size appears as its raw stored string, defaulting to "0".
			p = findPreference(OPTION_COOPERATION_TWIPPLE_PHOTO_SIZE);
			String twipplePhoneSizeStr = "";
			if (p == preference) {
				twipplePhoneSizeStr = (String) obj;
			} else {
				twipplePhoneSizeStr = sp.getString(OPTION_COOPERATION_TWIPPLE_PHOTO_SIZE, "0");
			}

			p = findPreference(OPTION_COOPERATION_TWIPPLE_PHOTO_COMPRESS);
			String compressStr = "";
			if (p == preference) {
				compressStr = (String) obj;
			} else {
				compressStr = sp.getString(OPTION_COOPERATION_TWIPPLE_PHOTO_COMPRESS, "0");
			}

			// The compression value array holds numbers; its labels live in a separate key array
			// at the same positions.
			TypedArray ta =
					res.obtainTypedArray(R.array.option_cooperation_service_twipple_photo_compress_value);

			// Finds where the stored compression value sits by comparing floats. For example, if
			// the stored value equals the third entry, the loop breaks with compressIndex at 2.
			int compressIndex = 0;
			float quo = Float.parseFloat(compressStr);
			for (int i = 0; i < ta.length(); i++) {

				float f = Float.parseFloat(ta.getString(i));
				if (quo == f) {
					break;
				}
				compressIndex++;
			}

			// The value and key arrays are read at the same index, so their entries must keep the
			// same order and count.
			ta = res.obtainTypedArray(R.array.option_cooperation_service_twipple_photo_compress_key);
			compressStr = ta.getString(compressIndex);

			// Combines service name, photo size and compression label into one summary, for
			// example "name, size, label".
			p = findPreference(OPTION_COOPERATION_IMAGE_SERVICE_PREF_TITLE_KEY);
			p.setSummary(new StringBuilder().append(imageService).append(", ")
					.append(twipplePhoneSizeStr)
					.append(", ")
					.append(compressStr)
					.toString());

			// Reuses twipplePhoneSizeStr to hold the tweet count; the photo size has already been
			// added to the summary above.
			p = findPreference(OPTION_NUMBER_OF_TWEETS);
			if (p == preference) {
				twipplePhoneSizeStr = (String) obj;
			} else {
				twipplePhoneSizeStr = sp.getString(OPTION_NUMBER_OF_TWEETS, "50");
			}
			p.setSummary(twipplePhoneSizeStr);

			p = findPreference(OPTION_GAP_ACQUISITION);
			ta = res.obtainTypedArray(R.array.option_gap_action_key);

			// Gap values are 0-based, unlike the 1-based lists. 0 and 1 show their own labels, and
			// 2 or more show label 0.
			int index = 0;

			if (p == preference) {
				index = Integer.parseInt(obj.toString());
			} else {
				index = Integer.parseInt(sp.getString(OPTION_GAP_ACQUISITION, "0"));
			}
			if (index >= 2) {
				index = 0;
			}

			p.setSummary(ta.getString(index));

			// Icon size and quality are 1-based with defaults "4" and "2", which read entries 3
			// and 1, and both are written into the OPTION_ICON summary.
			ta = res.obtainTypedArray(R.array.option_display_icon_size_key);
			p = findPreference(OPTION_ICON_SIZE);
			String iconSize = "";
			if (p == preference) {
				iconSize = ta.getString(Integer.parseInt(obj.toString()) - 1);
			} else {
				iconSize = ta.getString(Integer.parseInt(sp.getString(OPTION_ICON_SIZE, "4")) - 1);
			}

			ta = res.obtainTypedArray(R.array.option_display_icon_quality_key);
			p = findPreference(OPTION_ICON_QUALITY);
			String iconQuality = "";
			if (p == preference) {
				iconQuality = ta.getString(Integer.parseInt(obj.toString()) - 1);
			} else {
				iconQuality =
						ta.getString(Integer.parseInt(sp.getString(OPTION_ICON_QUALITY, "2")) - 1);
			}

			p = findPreference(OPTION_ICON);
			p.setSummary(new StringBuilder()
					.append(getString(R.string.option_display_icon_size))
					.append(":")
					.append(iconSize)
					.append(", ")
					.append(getString(R.string.option_display_icon_quality))
					.append(":")
					.append(iconQuality).toString());
			
			// 日本のロケール以外はTwippleのご利用ガイド非表示
			if (!Locale.getDefault().equals(Locale.JAPANESE)
					&& !Locale.getDefault().equals(Locale.JAPAN)) {
				// Locale.equals compares language and country, so only "ja" or ja_JP enable the
				// guide. For example, en_US or Japanese with another country disables it.
				findPreference(OPTION_SUPPORT_TWIPPLE_HOW_TO_USE).setEnabled(false);
			} else {
				findPreference(OPTION_SUPPORT_TWIPPLE_HOW_TO_USE).setEnabled(true);
			}
			
			// Only a change of this entry starts ChangeFileDepository; a plain refresh just
			// updates the summary below.
			p = findPreference(OPTION_FILE_DEPOSITORY);
			if (p == preference) {
				SettingReader.FileDepository depo = null;
				if (Integer.parseInt(sp.getString(OPTION_FILE_DEPOSITORY, "1")) == 1) {
					depo = SettingReader.FileDepository.CACHE;
				} else {
					depo = SettingReader.FileDepository.SDCARD;
				}
				Log.d("SetupActivity", "ChangeFileDepository execute");
				// executeOnExecutor exists only from API level 11, where it runs the task on the
				// shared thread pool; older levels fall back to execute.
				if (Build.VERSION.SDK_INT >= 11) {
					// Android 3.0以上の場合の処理
					new ChangeFileDepository(getApplicationContext()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, depo);
				} else {
					// Android 3.0未満の場合の処理
					new ChangeFileDepository(getApplicationContext()).execute(depo);
				}
			}

			// The storage summary uses the same 1-based lookup, defaulting to "1".
			setPreferenceSummary(
					OPTION_FILE_DEPOSITORY, preference, obj, R.array.option_file_depository_list_key);

			// invalidateViews redraws the list rows so new summaries and enabled states show up at
			// once.
			this.getListView().invalidateViews();
		}

	}

	/**
	 * Applies a new storage location off the UI thread. refreshData receives the chosen
	 * FileDepository, then the signed-in user's icon is fetched again at BIGGER size. Only
	 * params[0] is read, so one value must be passed.
	 */
	class ChangeFileDepository extends AsyncTask<SettingReader.FileDepository, Void, Void> {

		private Context c;

		public ChangeFileDepository(Context c) {
			this.c = c;
		}

		@Override
		protected Void doInBackground(SettingReader.FileDepository... params) {

			// Not inside the try below, so a failure in refreshData is not caught by this task.
			ImageUtil.refreshData(
					c, params[0]);

			// Both failure paths report the same icon URL to getImageFailure, so an Error and an
			// Exception are handled alike.
			try {
				ImageUtil.makeProfileImageFromNet(
						c, TwitterHelper.getInstance().getUserIconUrl(c), true,
						ProfileImageSize.BIGGER);
			} catch (OutOfMemoryError e) {
				// メモリ不足によるエラーはExceptionだけでは補足できない
				ImageUtil.getImageFailure(c, TwitterHelper.getInstance().getUserIconUrl(c));
			} catch (Exception e) {
				ImageUtil.getImageFailure(c, TwitterHelper.getInstance().getUserIconUrl(c));
			}

			return null;
		}
	}

	/**
	 * A service counts as enabled when its stored user name or token is non-empty. The
	 * empty-string default means never set and is shown as disabled.
	 */
	private void viewCurrentValueCoopService() {

		Preference p;

		p = findPreference(OPTION_COOPERATION_INSTAPAPER);
		SharedPreferences sp = getPreferenceManager().getSharedPreferences();

		String user = sp.getString(OPTION_COOPERATION_INSTAPAPER_USER, OPTION_DEFAULT_STRING_VALUE);
		if (user.length() > 0) {
			p.setSummary(R.string.option_cooperation_service_account_enable);
		} else {
			p.setSummary(R.string.option_cooperation_service_account_disable);
		}

		p = findPreference(OPTION_COOPERATION_READITLATER);

		user = sp.getString(OPTION_COOPERATION_READITLATER_USER, OPTION_DEFAULT_STRING_VALUE);
		if (user.length() > 0) {
			p.setSummary(R.string.option_cooperation_service_account_enable);
		} else {
			p.setSummary(R.string.option_cooperation_service_account_disable);
		}

		p = findPreference(OPTION_COOPERATION_FACEBOOK);

		// The access token decides the state; the expiry key is not consulted here.
		String token =
				sp.getString(OPTION_COOPERATION_FACEBOOK_ACCESS_TOKEN, OPTION_DEFAULT_STRING_VALUE);
		if (token.length() > 0) {
			p.setSummary(R.string.option_cooperation_service_account_enable);
		} else {
			p.setSummary(R.string.option_cooperation_service_account_disable);
		}

		// LINE連携設定
		p = findPreference(OPTION_COOPERATION_LINE);
		// LINEインストール済みかチェックを入れる
		if (!LineUtil.lineInstalled(this)) {
			p.setSummary(R.string.title_off);
		} else {
			// When the app is installed, the stored enable flag is shown, defaulting to on when
			// never saved.
			boolean lineEnable = sp.getBoolean(OPTION_COOPERATION_LINE_ENABLE, true);
			p.setSummary((lineEnable) ? R.string.title_on : R.string.title_off);
		}

	}

	/**
	 * Joins the enabled methods in the fixed order sound, vibration, light, notify, adding a comma
	 * only when something already precedes. For example, vibration and light alone give
	 * "vibration, light"; all false leaves the summary empty.
	 */
	private void answerNotifynSummaryText(
			boolean is_ring, boolean is_viber, boolean is_light, boolean is_service_notify) {
		StringBuffer notification_method = new StringBuffer();
		if (is_ring) {
			notification_method.append(getString(R.string.option_auto_notification_method_sound));
		}
		if (is_viber) {
			if (notification_method.length() != 0) {
				notification_method.append(", ");
			}
			notification_method.append(
					getString(R.string.option_auto_notification_method_viberation));
		}
		if (is_light) {
			if (notification_method.length() != 0) {
				notification_method.append(", ");
			}
			notification_method.append(getString(R.string.option_auto_notification_method_light));
		}
		if (is_service_notify) {
			if (notification_method.length() != 0) {
				notification_method.append(", ");
			}
			notification_method.append(getString(R.string.option_auto_notification_notify));
		}
		Preference pref = findPreference(OPTION_NOTIFY_METHOD);

		pref.setSummary(new String(notification_method));
	}

	/**
	 * Joins enabled targets in the order timeline, mention, DM. Example with timeline and DM only:
	 * the first separator is added because DM is on, and the second is skipped because mention is
	 * off, giving "timeline, DM". With none enabled, the result is empty.
	 */
	private String createAutoUpdateObjectStr(
			boolean is_timeline, boolean is_mention, boolean is_dm) {
		StringBuffer auto_update_to = new StringBuffer();
		if (is_timeline) {
			auto_update_to.append(getString(R.string.option_auto_update_timeline_title));
		}
		if (is_timeline && (is_mention || is_dm)) {
			auto_update_to.append(", ");
		}
		if (is_mention) {
			auto_update_to.append(getString(R.string.option_auto_update_mention_title));
		}
		if (is_mention && is_dm) {
			auto_update_to.append(", ");
		}
		if (is_dm) {
			auto_update_to.append(getString(R.string.option_auto_update_direct_short_title));
		}
		return new String(auto_update_to);
	}
	
	/**
	 * 購入状態に応じて、オプション画面の項目表示を変更する
	 */
	private void hidePreference(
			boolean isDisplayFullVersion, boolean isDisplayFilter, boolean isDisplayRestoreApp) {
		// Removes whole categories from the root screen; each category removed must exist under
		// its key, since removePreference receives whatever findPreference returns.
		PreferenceScreen preferenceScreen =
				(PreferenceScreen) findPreference(SetupActivity.PREFERENCE);
		if (!isDisplayFullVersion) {
			PreferenceCategory preferenceCategoryFullVersion =
					(PreferenceCategory) findPreference(SetupActivity.OPTION_FULL_VERSION_KEY);
			preferenceScreen.removePreference(preferenceCategoryFullVersion);
		}

		if (!isDisplayFilter) {
			PreferenceCategory preferenceCategoryFilter =
					(PreferenceCategory) findPreference(SetupActivity.OPTION_FILTER_CATEGORY_KEY);
			preferenceScreen.removePreference(preferenceCategoryFilter);
		}
		if (!isDisplayRestoreApp) {
			PreferenceCategory preferenceCategoryRestoreApp =
					(PreferenceCategory) findPreference(SetupActivity.OPTION_RESTORE_APP);
			preferenceScreen.removePreference(preferenceCategoryRestoreApp);
		}
	}

	/**
	 * 購入状態に応じて、クリックされた時の動作を変更する
	 */
	private void setPreferenceClickListener(
			boolean isDisplayFullVersion, boolean isDisplayFilter, boolean isDisplayRestoreApp) {

		// The literal keys here name clickable screens inside the categories, not the category
		// keys that hidePreference removes.
		if (isDisplayFullVersion) {

			Preference preferenceScreenFullVersion =
					findPreference("option_get_full_version_screen_key");
			preferenceScreenFullVersion
					.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference preference) {
							// Outside the two Japanese locales, the store page is opened through
							// LinkMaker; within them, GetFullFeaturedVersion is started.
							if (!Locale.getDefault().equals(Locale.JAPANESE)
									&& !Locale.getDefault().equals(Locale.JAPAN)) {
								LinkMaker.setActionViewForAu(SetupActivity.this,
										"market://details?id=jp.ne.calmebex.twipple_pro");

							} else {
								startActivity(new Intent(SetupActivity.this,
										GetFullFeaturedVersion.class));
							}
							return true;
						}
					});

		}

		// The filter flag is true in every branch of onCreate, so this listener is always
		// attached.
		if (isDisplayFilter) {

			Preference preferenceScreenFilter = findPreference(OPTION_FILTER_KEY);
			preferenceScreenFilter.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					startActivity(new Intent(SetupActivity.this, FilterActivity.class));
					
					return true;
				}
			});
		}

		if (isDisplayRestoreApp) {

			Preference preferenceScreenRestoreApp =
					findPreference("option_restore_app_in_purchases");
			preferenceScreenRestoreApp
					.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference preference) {
							startActivity(new Intent(SetupActivity.this,
									RestoreInAppPurchasesActivity.class));

							return true;
						}
					});

		}

		// The entries from here on do not depend on purchase state and always get listeners. The
		// login screens start without a result, so their summaries refresh in onStart.
		Preference preferenceScreenFacebook =
				findPreference(OPTION_COOPERATION_FACEBOOK);
		preferenceScreenFacebook.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				startActivity(new Intent(SetupActivity.this, FacebookLoginActivity.class));

				return true;
			}
		});

		Preference preferenceLine =
				findPreference(OPTION_COOPERATION_LINE);
		preferenceLine.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Started for a result so onActivityResult can update the summary from
				// PARAM_LINE_ENABLE.
				startActivityForResult(new Intent(SetupActivity.this, LineSettingActivity.class), REQUEST_CODE_SETTING_LINE);
				return true;
			}
		});

		Preference preferenceScreenPocket =
				findPreference(OPTION_COOPERATION_READITLATER);
		preferenceScreenPocket.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {

				startActivity(new Intent(SetupActivity.this, ReadItLaterLoginActivity.class));
				return true;
			}
		});

		Preference preferenceScreenInstapaper =
				findPreference(OPTION_COOPERATION_INSTAPAPER);
		preferenceScreenInstapaper.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {

				startActivity(new Intent(SetupActivity.this, InstapaperLoginActivity.class));
				return true;
			}
		});

		Preference preferenceScreenTwipple =
				findPreference("option_support_twipple_key");
		preferenceScreenTwipple.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				startActivity(new Intent(SetupActivity.this, LicenseActivity.class));
				return true;
			}
		});
		
		Preference preferenceScreenHotToTwipple =
				findPreference(OPTION_SUPPORT_TWIPPLE_HOW_TO_USE);
		preferenceScreenHotToTwipple.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				
				// The guide intent is handed to LinkMaker.showExternalLinkDialog rather than
				// started directly.
				LinkMaker.showExternalLinkDialog(SetupActivity.this, null,
						new Intent(SetupActivity.this, ShowsHowToUseTwippleActivity.class));
				return true;
			}
		});
		
		Preference preferenceScreenClearCache =
				findPreference("option_clear_cache_key");
		preferenceScreenClearCache.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				startActivity(new Intent(SetupActivity.this, CacheActivity.class));
				return true;
			}
		});


		// The account screen's result code comes back through onActivityResult and is forwarded to
		// this screen's caller.
		Preference pref = findPreference(OPTION_ACCOUNT_KEY);
		pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(SetupActivity.this, AccountListActivity.class);
				startActivityForResult(intent, REQUEST_CODE_SETTING_ACCOUNT);
				return true;
			}
		});

		// When opened with EXTRA_REWARD_DESIGN, the design screen starts right away from onCreate;
		// its RESULT_OK then closes this screen.
		if (getIntent().hasExtra(SetupActivity.EXTRA_REWARD_DESIGN)) {
			Intent intent = new Intent(this, DesignSettingActivity.class);
			// The cast to CharSequence selects one putExtra overload for the null value; a bare
			// null would match several overloads and not compile.
			intent.putExtra("SelectedDesignName", (CharSequence) null);
			startActivityForResult(intent, REQUEST_CODE_SETTING_DESIGN);
		}

	}

}
