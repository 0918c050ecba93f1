/*
 * Runs the home timeline tab: it supplies the home-specific hooks of TimelineActivityBase (belong
 * id 1, scroll-position keys, fetching through TwitterTimelineUtil) and adds extra startup work
 * around them. onCreate can add a hot-word header and start background JSON reads: one sets the
 * news badge count, the other may restart the main screen when the home-ad settings change.
 * onResume records version changes and decides whether to offer the rating dialog; checkTime only
 * posts a message, and mHandler later calls showDialogRating. selectedTabChange runs each time the
 * tab is selected: it reloads the hot words, refreshes the timeline when flagged and updates the
 * rate-limit header.
 */
package jp.ne.calmebex.twipple.timeline.tab;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.ne.calmebex.twipple.ColorBaseUtil;
import jp.ne.calmebex.twipple.JSONReader;
import jp.ne.calmebex.twipple.R;
import jp.ne.calmebex.twipple.StartupDialogTask;
import jp.ne.calmebex.twipple.UpdateMessageUtils;
import jp.ne.calmebex.twipple.UserInfoManager;
import jp.ne.calmebex.twipple.common.MyLog;
import jp.ne.calmebex.twipple.common.TrackingUtil;
import jp.ne.calmebex.twipple.common.TwippleSharepres;
import jp.ne.calmebex.twipple.common.TwippleUtils;
import jp.ne.calmebex.twipple.info.InfoCategory;
import jp.ne.calmebex.twipple.info.InfoConvertor;
import jp.ne.calmebex.twipple.menu.ActionDataStore;
import jp.ne.calmebex.twipple.search.HotKeywordActivity;
import jp.ne.calmebex.twipple.setting.SettingReader;
import jp.ne.calmebex.twipple.timeline.TimelineActivityBase;
import jp.ne.calmebex.twipple.timeline.TimelineUtil;
import jp.ne.calmebex.twipple.timeline.TwitterTimelineUtil;
import jp.ne.calmebex.twipple.trend.TrendTopTabFragmentActivity;
import jp.ne.calmebex.twipple.twitter.TwitterHelper;
import jp.ne.calmebex.twipple.util.LinkMaker;

import org.json.JSONException;
import org.json.JSONObject;

import twitter4j.RateLimitStatus;
import twitter4j.SavedSearch;
import twitter4j.TwitterException;

/**
 * ホームアクティビティ
 *
 */
public class TimelineHomeActivity extends TimelineActivityBase implements
		TwippleMainTabInterface {

	/**
	 * Assigned in onCreate, so it refers to the most recently created home activity.
	 */
	public static TimelineHomeActivity instance = null;

	/**
	 * Tag put in Message.arg1 by showdialogRate; mHandler acts only on messages carrying this
	 * value.
	 */
	private static final int SHOW_DIALOG_RATE = 9;

	/** ListView先頭位置の保存用キー */
	public static final String SP_TOPPOS = "TopPositionHome";

	/**
	 * ListItem先頭位置の保存用キー
	 */
	public static final String SP_TOPPOSY = "TopPositionHomeY";

	/**
	 * Rating dialog, built on the first showDialogRating call and reused after that, so the button
	 * listeners are attached only once.
	 */
	Dialog dialog;

	public static final int FLAG_NEW_START = 1;
	/**
	 * Hot-word header inflated by createHotWordView; HotWordTask looks up the word strip inside
	 * it.
	 */
	View headerView = null;
	/**
	 * Word views currently in the hot-word strip; HotWordTask rebuilds the list and onStart
	 * recolors it.
	 */
	List<TextView> wordsBtn = new ArrayList<TextView>();

	/**
	 * Shared by ReadInfoJSON and ReadDisplayHomeAdJson; onDestroy sets its interrupt flag.
	 */
	private JSONReader reader = new JSONReader();
	/**
	 * The handler is created with the activity on the UI thread, so sendMessage only queues the
	 * request and the dialog is built after the current callback, such as onResume, returns.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			// Messages with any other arg1 are ignored.
			if (msg.arg1 == SHOW_DIALOG_RATE) {
				showDialogRating();
			}
		}
	};

	/**
	 * クリエイト
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;

		SettingReader settingReader = SettingReader.getInstance(this);
		// The header is added at creation only when the hot-word setting is on; the words
		// themselves arrive later through HotWordTask.
		if (settingReader.hotWordEnable()) {
			createHotWordView();
		}

		// Locale.equals compares language and country, so ja and ja_JP pass, while a locale such
		// as ja with another country does not; only those users get the news JSON read.
		if (Locale.getDefault().equals(Locale.JAPANESE)
				|| Locale.getDefault().equals(Locale.JAPAN)) {
			Log.d("TimelineHomeActivity", "ReadInfoJSON execute");
			String accessUrl = getString(R.string.info_json_url);

			// executeOnExecutor exists from API 11; using THREAD_POOL_EXECUTOR lets this task run
			// beside other AsyncTasks instead of waiting in the serial default queue.
			if (Build.VERSION.SDK_INT >= 11) { // 3.0以降の場合は標準のスレッドプールを使う
				new ReadInfoJSON().executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, accessUrl);
			} else { // 3.0未満の場合
				new ReadInfoJSON().execute(accessUrl);
			}
		}

		/*
		 * 広告ブロックでないなら
		 */
		if (this.getParent() != null
				&& !TwippleUtils.isAdBlock(this.getParent())) {
			// Reached only when the activity is hosted inside a parent and TwippleUtils.isAdBlock
			// reports false for that parent.
			Log.d("TimelineHomeActivity", "ReadDisplayHomeAdJson execute");
			String accessUrl = getString(R.string.display_home_ad_json_url);

			// 3.0以降の場合は標準のスレッドプールを使う
			if (Build.VERSION.SDK_INT >= 11) {
				new ReadDisplayHomeAdJson().executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, accessUrl);
			} else {// 3.0未満の場合
				new ReadDisplayHomeAdJson().execute(accessUrl);
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Runs on every start, so hot-word views built earlier pick up the current color-base text
		// color.
		for (TextView itemView : wordsBtn) {
			// colorBase から文字カラーを特定
			ColorBaseUtil.setHotwordsButtonTextColor(
					getApplicationContext(), itemView);
		}

	}

	/**
	 * 経過時間に応じてレーティングダイアログを表示する
	 */
	protected void checkTime() {

		// 変更されたフラグを取得して
		boolean changeDesignFlag = TwippleSharepres.getInstance(this)
				.getChangeDesignFlag();
		// "レーティングされて"いるかを取得して
		int rateStatus = TwippleSharepres.getInstance(this).getRateStatus();
		// インストールもしくはバージョンアップ経過時間
		int weeks = TwippleUtils.getWeeks(this);
		// Stored time of the last "later" choice; getDays turns it into the elapsed day count used
		// below.
		String fromTime = TwippleSharepres.getInstance(this).getTimeRate();
		// "後でレーティングする"をクリックした時間から経過した時間
		int days = TwippleUtils.getDays(fromTime);

		// デザイン変更された場合 ----------------------------
		if (changeDesignFlag) {
			if (rateStatus == TwippleSharepres.NOT_FOUND) {
				showdialogRate();
			} else if (rateStatus == TwippleSharepres.LATER_SELECTED) {
				// "後で"を選択してから n 日以上(＞の場合)経っていれば再表示を行う
				if (days > 2) {
					showdialogRate();
				}
			}
			// Cleared whether or not the dialog was shown, so the next resume takes the normal
			// branch.
			TwippleSharepres.getInstance(this).setChangeDesignFlag(false);

			// 通常立ち上げの場合---------------------------
		} else {
			// Normal start: an unanswered user is asked only when weeks exceeds 1, so weeks=1
			// shows nothing and weeks=2 shows the dialog. A status other than NOT_FOUND or
			// LATER_SELECTED, such as YES_SELECTED or NO_SELECTED, never shows it.
			if (rateStatus == TwippleSharepres.NOT_FOUND) {
				// インストールもしくはバージョンアップから n 週間(＞の場合)経っていれば表示を行う
				if (weeks > 1) {
					showdialogRate();
				}
			}
			if (rateStatus == TwippleSharepres.LATER_SELECTED) {
				// "後で"を選択してから n 日以上(＞の場合)経っていれば再表示を行う
				if (days > 2) {
					showdialogRate();
				}
			}
		}
	}

	/**
	 * Defers display through mHandler instead of calling showDialogRating directly.
	 */
	private void showdialogRate() {
		Message msg = new Message();
		msg.arg1 = SHOW_DIALOG_RATE;
		mHandler.sendMessage(msg);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The title text and the action menu button handler are set again on every resume.
		titlebarCreator.setTitleText(getString(R.string.title_main));
		titlebarCreator.setActionMenuButtonClick(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				menuButtonClick();
			}
		});
		// Startup dialogs are checked only for a Japanese default locale and a logged-in Twitter
		// user.
		if ((Locale.getDefault().equals(Locale.JAPANESE) || Locale
				.getDefault().equals(Locale.JAPAN))) {
			if (TwitterHelper.getInstance().isLogin()) {
				showStartupDialog();
			}
		}

		// Asks the hosting main tab to rebuild its menu for this tab; this is skipped when no main
		// tab is found.
		TwippleMainActivity mainTab = TimelineUtil.getMainTabActivity(this);
		if (mainTab != null) {
			mainTab.refreshMenu(this);
		}
		String previousVersion = TwippleSharepres.getInstance(this)
				.getVersionApp();
		String currentVersion = this.getResources().getString(
				R.string.update_version);
		// A stored version that differs from the update_version resource counts as an upgrade. It
		// runs before checkTime below, so in the same resume a user who had rated is already back
		// to NOT_FOUND, and the install or version-up time is reset to now in yyyy/MM/dd HH:mm:ss
		// form.
		if (!previousVersion.equals(currentVersion)) {
			// ----- 1)バージョンアップの場合---------------
			// 現在のバージョンを保存
			TwippleSharepres.getInstance(this).setVersionApp(currentVersion);
			if (TwippleSharepres.getInstance(this).getRateStatus() == TwippleSharepres.YES_SELECTED) {
				// バージョンアップの場合は無条件で0に変更
				TwippleSharepres
						.getInstance(this)
						.setRateStatus(TwippleSharepres.NOT_FOUND);
			}
			Date date = new Date();
			SimpleDateFormat sdf = new SimpleDateFormat(
					"yyyy/MM/dd HH:mm:ss");
			TwippleSharepres.getInstance(this).setInstallOrVersionUpTime(
					sdf.format(date));
		}
		// The rating check needs a Twitter login and is also skipped when isShowDialogRating
		// returns false.
		if (TwitterHelper.getInstance().isLogin()) {
			// Twitterでログインしているユーザーだけ。
			if (isShowDialogRating()) {
				checkTime();
			}
		}
		Log.d("TimelineHomeActivity", "onresume");
	}

	/**
	 * 更新などのダイアログ表示
	 */
	public void showStartupDialog() {
		// The four message types are tested in a fixed order (VERSIONUP, UPDATE, REWARD_AD_BLOCK,
		// HOW_TO), and the first that isShowDialog accepts is the only one handled in a call. The
		// first three fetch their content with StartupDialogTask from the URL that getAccessUrl
		// gives for that type.
		if (UpdateMessageUtils.isShowDialog(this,
				UpdateMessageUtils.UPDATE_MESSAGE_TYPE.VERSIONUP)) {
			Log.d("AgreePageActivity", "StartupDialogTask execute");
			// 3.0以降の場合は標準のスレッドプールを使う
			if (Build.VERSION.SDK_INT >= 11) {
				new StartupDialogTask(this,
						UpdateMessageUtils.UPDATE_MESSAGE_TYPE.VERSIONUP)
						.executeOnExecutor(
								AsyncTask.THREAD_POOL_EXECUTOR,
								UpdateMessageUtils.getAccessUrl(
										this,
										UpdateMessageUtils.UPDATE_MESSAGE_TYPE.VERSIONUP));
			} else {
				// 3.0未満の場合
				new StartupDialogTask(this,
						UpdateMessageUtils.UPDATE_MESSAGE_TYPE.VERSIONUP)
						.execute(UpdateMessageUtils
								.getAccessUrl(
										this,
										UpdateMessageUtils.UPDATE_MESSAGE_TYPE.VERSIONUP));
			}

		} else if (UpdateMessageUtils.isShowDialog(this,
				UpdateMessageUtils.UPDATE_MESSAGE_TYPE.UPDATE)) {
			Log.d("AgreePageActivity", "StartupDialogTask execute");

			// 3.0以降の場合は標準のスレッドプールを使う
			if (Build.VERSION.SDK_INT >= 11) {
				new StartupDialogTask(this,
						UpdateMessageUtils.UPDATE_MESSAGE_TYPE.UPDATE)
						.executeOnExecutor(
								AsyncTask.THREAD_POOL_EXECUTOR,
								UpdateMessageUtils.getAccessUrl(this,
										UpdateMessageUtils.UPDATE_MESSAGE_TYPE.UPDATE));
			} else {
				// 3.0未満の場合
				new StartupDialogTask(this,
						UpdateMessageUtils.UPDATE_MESSAGE_TYPE.UPDATE)
						.execute(UpdateMessageUtils.getAccessUrl(this,
								UpdateMessageUtils.UPDATE_MESSAGE_TYPE.UPDATE));
			}
		} else if (UpdateMessageUtils.isShowDialog(this,
				UpdateMessageUtils.UPDATE_MESSAGE_TYPE.REWARD_AD_BLOCK)) {
			Log.d("AgreePageActivity", "StartupDialogTask execute");

			// 3.0以降の場合は標準のスレッドプールを使う
			if (Build.VERSION.SDK_INT >= 11) {
				new StartupDialogTask(this,
						UpdateMessageUtils.UPDATE_MESSAGE_TYPE.REWARD_AD_BLOCK)
						.executeOnExecutor(
								AsyncTask.THREAD_POOL_EXECUTOR,
								UpdateMessageUtils
										.getAccessUrl(
												this,
												UpdateMessageUtils.UPDATE_MESSAGE_TYPE.REWARD_AD_BLOCK));
			} else {
				// 3.0未満の場合
				new StartupDialogTask(this,
						UpdateMessageUtils.UPDATE_MESSAGE_TYPE.REWARD_AD_BLOCK)
						.execute(UpdateMessageUtils
								.getAccessUrl(
										this,
										UpdateMessageUtils.UPDATE_MESSAGE_TYPE.REWARD_AD_BLOCK));
			}
		} else if (UpdateMessageUtils
				.isShowDialog(
						this,
						jp.ne.calmebex.twipple.UpdateMessageUtils.UPDATE_MESSAGE_TYPE.HOW_TO)) {
			// HOW_TO is shown directly, with no network read.
			UpdateMessageUtils.showHowToDialog(this);
		}
	}

	@Override
	protected void onDestroy() {
		// Sets the interrupt flag on the reader shared by both JSON tasks before the base class
		// tears the activity down.
		this.reader.setInteruptThread(true);
		super.onDestroy();
	}

	/**
	 * Createsオプションメニュー
	 */
	@Override
	public void createOptionMenu(Menu menu) {
		// This class does not override onCreateOptionsMenu, so the base class builds the menu.
		super.onCreateOptionsMenu(menu);
	}

	/**
	 * Selectedオプションメニュー
	 */
	@Override
	public void optionMenuSelected(MenuItem item) {
		// Only item id 2 is handled here. It cancels the notification whose id equals getBelongId
		// (1 for home) and scrolls to the first unread tweet.
		int key = item.getItemId();
		switch (key) {
		case 2:// 未読へ移動
			// キャンセル
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
					.cancel((int) getBelongId());
			moveToUnreadPosition();
			break;
		default:
			// super
			super.onOptionsItemSelected(item);
			break;
		}
	}

	/**
	 * Prepareオプションメニュー
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Clearing first means each preparation rebuilds the menu instead of adding items to the
		// previous set.
		menu.clear();
		createOptionMenu(menu);
		return true;
	}

	/**
	 * Selectedオプションメニュー
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Always reports the event as consumed, whatever the base handler returns.
		optionMenuSelected(item);
		return true;
	}

	/**
	 * Gets the home timeline
	 * 
	 * @param accountId
	 *            Specifies the account
	 * @param maxId
	 *            Post until this ID
	 * @param sinceId
	 *            Post since this ID
	 * @param latestId
	 *            Specifies the latest ID
	 * @param readStatus
	 *            Read/Unreadを指定
	 */
	@Override
	protected void getTweetsTimeline(long accountId, long maxId, long sinceId,
			long latestId, int readStatus) throws TwitterException {

		// The tweet count per request comes from settings; the ids given by the base class are
		// passed on unchanged to TwitterTimelineUtil.getHomeTimeline.
		MyLog.d("Twipple", "Get HomeTimeline: accountId=" + accountId
				+ ", maxId=" + maxId + ", sinceID=" + sinceId + ", latestId="
				+ latestId + ", readStatus=" + readStatus);
		// ツイート数を取得
		int numberOfTweets = SettingReader.getInstance(getApplication())
				.getNumberOfTweets();
		// リストリ取得
		TwitterTimelineUtil.getHomeTimeline(getApplicationContext(),
				accountId, numberOfTweets, maxId, sinceId, latestId, null);

	}

	/**
	 * ベースIDを取得（つまりここでは1の値）
	 */
	@Override
	protected long getBelongId() {
		// Id 1 marks the home timeline for the base class, for TimelineUtil's update flag in
		// selectedTabChange and for the notification cancelled in optionMenuSelected.
		return 1;
	}

	/**
	 * List View Top Position保存用ID特定のID
	 */
	@Override
	protected String getListViewTopPositionSpId() {

		// Preference key under which the base class saves the list's first visible index for this
		// tab.
		return SP_TOPPOS;
	}

	/**
	 * List Item Top Position保存用ID
	 */
	@Override
	protected String getListItemTopPositionSpId() {

		// Companion key for the pixel offset of that first item, so the scroll position can be
		// restored exactly.
		return SP_TOPPOSY;
	}

	/**
	 * the more hotword
	 * 
	 */
	private void createHotWordView() {
		// Picks the header layout for the base color. White and black share hot_row, and any color
		// without its own layout gets hot_row_other, colored at runtime by ColorBaseUtil.setColor.
		SettingReader.BaseColor base = SettingReader.getInstance(
				getApplicationContext()).getBaseColor();

		switch (base) {
		case BASE_COLOR_WHITE:
		case BASE_COLOR_BLACK:
			headerView = this.getLayoutInflater()
					.inflate(R.layout.hot_row, null);
			break;
		case BASE_COLOR_PINK:
			headerView = this.getLayoutInflater().inflate(R.layout.hot_row_pink,
					null);
			break;
		case BASE_COLOR_BEIGE:
			headerView = this.getLayoutInflater().inflate(
					R.layout.hot_row_beige, null);
			break;
		case BASE_COLOR_BLUE:
			headerView = this.getLayoutInflater().inflate(
					R.layout.hot_row_blue, null);
			break;
		case BASE_COLOR_GREEN:
			headerView = this.getLayoutInflater().inflate(
					R.layout.hot_row_green, null);
			break;
		case BASE_COLOR_CHOCO_MINT:
			headerView = this.getLayoutInflater().inflate(
					R.layout.hot_row_choco_mint, null);
			break;
		default:
			headerView = this.getLayoutInflater().inflate(
					R.layout.hot_row_other, null);
			ColorBaseUtil.setColor(this, headerView);
			break;
		}

		// Tapping the header title opens the trend screen on its hot tab for a Japanese locale,
		// and HotKeywordActivity otherwise.
		headerView.findViewById(R.id.hot_title_text_view).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent intent;
						if (Locale.getDefault().equals(Locale.JAPANESE)
								|| Locale.getDefault().equals(Locale.JAPAN)) {
							intent = new Intent(TimelineHomeActivity.this,
									TrendTopTabFragmentActivity.class);
							intent.putExtra("trend_type",
									getString(R.string.trend_tab_hot));
						} else {
							intent = new Intent(TimelineHomeActivity.this,
									HotKeywordActivity.class);
						}

						startActivity(intent);
					}
				});
		// The header goes in with an empty word strip; HotWordTask fills it once the words are
		// loaded.
		getListView().addHeaderView(headerView);
	}

	// ホットワードの文字列を表示するためのAsyncTask
	class HotWordTask extends AsyncTask<Void, Void, Void> {
		List<SavedSearch> savedSearch;

		@Override
		protected Void doInBackground(Void... arg) {
			savedSearch = TwippleUtils.getHotWords(TimelineHomeActivity.this);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// A null or empty result leaves the words already shown in place.
			if (savedSearch == null || savedSearch.size() == 0) {
				return;
			}

			LinearLayout horizontalLayout = (LinearLayout) headerView
					.findViewById(R.id.hot_word_scroll_liner_layout);
			// Both the layout and wordsBtn are cleared together, so onStart recolors exactly the
			// views that are shown.
			horizontalLayout.removeAllViews();
			wordsBtn.clear();

			for (SavedSearch ss : savedSearch) {
				TextView wordTextView = new TextView(TimelineHomeActivity.this);
				wordTextView.setOnClickListener(wordClickLisner);
				wordTextView.setText(ss.getName());
				// The text size comes from the hot_word_text_size dimension converted by
				// TwippleUtils.convertPixel.
				wordTextView.setTextSize(TwippleUtils.convertPixel(
						TimelineHomeActivity.this, TimelineHomeActivity.this
								.getResources().getDimension(
										R.dimen.hot_word_text_size)));
				wordTextView.setTextColor(0xFF000000);
				// setPadding takes raw pixels, so the 7 is not scaled by screen density.
				wordTextView.setPadding(7, 0, 7, 0);
				wordTextView.setGravity(Gravity.CENTER);
				Resources res = TimelineHomeActivity.this.getResources();
				wordTextView.setBackgroundDrawable(res
						.getDrawable(R.drawable.hot_word_stateful));
				// Each word sizes its width to its text and fills the height of the strip.
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.FILL_PARENT);
				wordTextView.setLayoutParams(lp);
				horizontalLayout.addView(wordTextView);
				
				// colorBase から文字カラーを特定
				ColorBaseUtil.setHotwordsButtonTextColor(
						getApplicationContext(), wordTextView);
				wordsBtn.add(wordTextView);

			}
			super.onPostExecute(result);
		}

		/**
		 * One listener serves every word view: it reads the tapped view's text and asks the
		 * parent, cast to TwippleMainActivity, to open a search timeline for it.
		 */
		private View.OnClickListener wordClickLisner = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				TextView t = (TextView) view;
				((TwippleMainActivity) getParent()).jumpSearchTimeline(t
						.getText().toString());
			}
		};
	}

	// ホーム広告の表示設定を取得するAsyncTask(設定が変わっていればメイン画面を開き直す)
	class ReadDisplayHomeAdJson extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... url) {
			String jsonStr = reader
					.read(getApplicationContext(), url[0]);
			return jsonStr;
		}

		@Override
		protected void onPostExecute(String result) {
			if (result == null)
				return;
			try {
				JSONObject json = new JSONObject(result);
				// getInt throws JSONException when either key is missing, and the catch below then
				// leaves the stored values unchanged.
				int serverDisplay = json.getInt("display_home_ad");
				int serverPlatformVersion = json.getInt("platform_version");

				SharedPreferences sp = getSharedPreferences("updatemessage", 0);
				// Defaults of 0 and 1 apply when nothing is stored yet, so a first response of
				// display 0 and version 1 matches them and causes no restart.
				int localDisplay = sp.getInt("display_home_ad", 0);
				int localPlatformVersion = sp.getInt("platform_version", 1);

				// サーバーの値を保存
				SharedPreferences.Editor edit = sp.edit();
				// The server values are saved before they are compared, so a change triggers at
				// most one restart and later reads of the same values match.
				edit.putInt("display_home_ad", serverDisplay);
				edit.putInt("platform_version", serverPlatformVersion);
				edit.commit();

				if (serverDisplay != localDisplay
						|| serverPlatformVersion != localPlatformVersion) {
					// The restart needs a non-empty twipple preference file and an existing
					// current user. FLAG_ACTIVITY_CLEAR_TOP brings an existing TwippleMainActivity
					// to the top and finishes the activities above it.
					sp = getSharedPreferences("twipple", 0);
					if (sp != null
							&& sp.getAll().size() != 0
							&& UserInfoManager.getInsrance().currentUserExists(
									TimelineHomeActivity.this)) {
						Intent intent = new Intent(TimelineHomeActivity.this,
								TwippleMainActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	// バッヂ処理用AsyncTask呼び出し処理(新着情報が更新されていれば取得する)
	class ReadInfoJSON extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... url) {
			String jsonStr = reader
					.read(getApplicationContext(), url[0]);
			return jsonStr;
		}

		@Override
		protected void onPostExecute(String result) {
			// Every exception in handling the response is caught and logged, so a bad response
			// leaves the badge unchanged.
			try {
				if (result == null)
					return;
				InfoConvertor converter = new InfoConvertor(
						getApplicationContext());

				// 既読処理を行うインスタンス生成
				SharedPreferences spUpdateMessagge = getApplicationContext()
						.getSharedPreferences("updatemessage", 0);
				/*
				 * 情報の中で最新のid番まで読んだのか 開発者が作成したお知らせに上がっているidの最高番号
				 */
				int latestId = spUpdateMessagge.getInt("info_latest_id", -1);

				/*
				 * お知らせを今まで読んだid
				 */
				String readIdStr = spUpdateMessagge.getString(
						"info_already_read_id", "");

				/*
				 * 今まで読んだidをリスト化する
				 */
				List<Integer> readIdList = converter.getIdList(readIdStr);
				/*
				 * お知らせのデータリストを生成 readIdListにIDが含まれているメッセージは既読になっている
				 */
				List<InfoCategory> list = converter.convert(result, readIdList);
				// お知らせの表示
				/*
				 * 新着情報数
				 */
				int num;
				/*
				 * 新規インストール直後なら全て既読にする
				 */
				if (isNewInstall()) {
					// 新着情報数を0にしておく
					num = 0;
					/*
					 * すべて読んだ状態に更新しておく新しい情報が入ってくるまで
					 */
					SharedPreferences.Editor edit = spUpdateMessagge.edit();
					// On a fresh install every current item is stored as read and the install flag
					// is cleared, so the badge starts at 0 and counts only items that arrive
					// later.
					edit.putString("info_already_read_id",
							converter.getIdsStr(new ArrayList(),
									list));
					edit.putBoolean("info_new_install", false);
					edit.commit();

				} else {
					/*
					 * 新着情報が一度も起動されずに更新された場合の処理
					 */
					if (latestId != -1 && readIdStr.length() == 0) {
						/*
						 * 全部既読にする
						 */
						SharedPreferences.Editor edit = spUpdateMessagge.edit();
						// When a latest id exists but nothing has been recorded as read, the items
						// are marked read with respect to latestId first, and only then counted.
						edit.putString("info_already_read_id",
								converter.getIdsStr(list, latestId));
						edit.putBoolean("info_new_install", false);
						edit.commit();
						/*
						 * 既読を入れた後、新着情報数を数える
						 */
						num = converter.getNewInfoNum(list, latestId);

					} else {
						/*
						 * 新着情報数を数える
						 */
						num = converter.getNewInfoNum(list);

					}
				}
				/*
				 * 新着情報数を表示する
				 */

				titlebarCreator.setInfoBadge(TimelineHomeActivity.this, num);
				// The same count goes to the title bar badge and to ActionDataStore.
				ActionDataStore.getInstance().setInfoBadge(num);
			} catch (Exception e) {
				MyLog.e("Twipple", e.getLocalizedMessage());
				e.printStackTrace();
			}
		}

	}

	/**
	 * 新規インストール直後かを判定する
	 */
	private boolean isNewInstall() {

		// Counts as a new install only while info_new_install is still true (the default when
		// absent) and the parent reports arrival from the agree page; ReadInfoJSON sets the flag
		// to false.
		boolean isNew = false;
		// はじめの起動
		boolean isNewInstall = getSharedPreferences("updatemessage",
				Activity.MODE_PRIVATE).getBoolean("info_new_install", true);
		/*
		 * ほじめの起動
		 */
		if (isNewInstall) {
			/*
			 * 同意画面から遷移してきた場合
			 */
			if (((TwippleMainActivity) this.getParent()).fromAgreePage()) {
				isNew = true;
			}
		}
		return isNew;

	}

	/**
	 * You want to retrieve the information displayed
	 * 
	 * @return true: You want to get the information
	 */
	@Override
	protected boolean isUpdate() {
		// The home tab always lets the base class fetch and display updates.
		return true;
	}

	/**
	 * 既読管理するかしないか
	 * 
	 * @return true 既読管理を行う false 既読管理しない
	 */
	@Override
	protected boolean isReadMng() {
		// The home tab always has the base class track read and unread tweets.
		return true;
	}

	/**
	 * AdWhirlの媒体IDを取得する
	 */
	@Override
	public String getMedietionID() {
		// Only the language code of the resource configuration is compared, so ja and ja_JP both
		// get the first key and every other language gets the second.
		Locale locale = this.getResources().getConfiguration().locale;
		String lang = locale.getLanguage();
		String id;
		if (lang.equals("ja")) {
			id = this.getString(R.string.adwhirl_frame1_jp_key);
		} else {
			id = this.getString(R.string.adwhirl_frame1_en_key);
		}
		return id;
	}

	/**
	 * ポーズ
	 */
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void selectedTabTap() {
		// A tap on the tab that is already selected closes an open action menu first; only when no
		// menu is showing does it jump to the unread position.
		if (mActionMenu != null && mActionMenu.isShowing()) {
			mActionMenu.hide();
		} else {
			moveToUnreadPosition();
		}
	}

	/** 選択されたタブの変更 */
	@Override
	public void selectedTabChange() {
		SettingReader settingReader = SettingReader.getInstance(this);
		if (settingReader.hotWordEnable()) {
			Log.d("TimelineHomeActivity", "HotWordTask execute");

			// 3.0以降の場合は標準のスレッドプールを使う
			if (Build.VERSION.SDK_INT >= 11) {
				// An empty Void array is passed because HotWordTask takes no parameters.
				new HotWordTask().executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
			} else {
				// 3.0未満の場合
				new HotWordTask().execute();
			}
		}
		TrackingUtil.trackViewEvent(this);
		// ----- 更新が必要な場合Homeを更新する----------------------
		if (TimelineUtil.getUpdateTimelineFlag(getApplicationContext(),
				getBelongId())) {
			updateTimeline();
			TimelineUtil.setUpdateTimelineFlag(getApplicationContext(),
					getBelongId(), false);
		}

		// 残りAPI Call数更新
		updateHeader.updateRateLimit();

	}

	/**
	 * 結果を返す
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		MyLog.d("Twipple", "requestCode:" + requestCode + " resultCode:"
				+ resultCode);

		// Request code 0 returning RESULT_OK clears the title bar news badge.
		if (requestCode == 0 && resultCode == RESULT_OK) // 新着バッヂをクリア
		{
			titlebarCreator.setInfoBadge(this, 0);
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * Keyを返す
	 */
	@Override
	protected String getKey() {
		return null;
	}

	/**
	 * Limit ステータスを取得
	 */
	@Override
	public RateLimitStatus getRateLimitStatus() {
		// The value is also kept in the inherited rateLimitStatus field before it is returned.
		rateLimitStatus = TwitterTimelineUtil.getHomeRateLimitStatus();
		return rateLimitStatus;
	}

	/**
	 * レーティングダイアログを表示する
	 */
	public void showDialogRating() {

		// The dialog is built once. Yes and No both clear the design flag and record the answer,
		// and Yes then opens the pro or free rating URL through LinkMaker. Later records
		// LATER_SELECTED with the current time in yyyy/MM/dd HH:mm:ss form and leaves the design
		// flag alone, since checkTime has already cleared it.
		if (dialog == null) {
			dialog = new Dialog(this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.dialog_rating_confirm);

			Button btn_yes = (Button) dialog.findViewById(R.id.dialog_rate_yes);
			Button btn_no = (Button) dialog.findViewById(R.id.dialog_rate_no);
			Button btn_later = (Button) dialog
					.findViewById(R.id.dialog_rate_later);

			btn_yes.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					TwippleSharepres.getInstance(TimelineHomeActivity.this)
							.setChangeDesignFlag(false);
					TwippleSharepres
							.getInstance(TimelineHomeActivity.this)
							.setRateStatus(TwippleSharepres.YES_SELECTED);

					// レーティングマーケットに飛ばす
					String urlrate = null;

					if (TwippleUtils.isPro(TimelineHomeActivity.this)) {
						urlrate = getResources().getString(
								R.string.url_rating_pro);
					} else {
						// フリーの場合
						urlrate = getResources().getString(
								R.string.url_rating_free);
					}
					LinkMaker.setActionViewForAu(TimelineHomeActivity.this,
							urlrate);
					dialog.dismiss();
				}

			});
			btn_no.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					TwippleSharepres.getInstance(TimelineHomeActivity.this)
							.setChangeDesignFlag(false);
					TwippleSharepres.getInstance(TimelineHomeActivity.this)
							.setRateStatus(TwippleSharepres.NO_SELECTED);
					dialog.dismiss();
				}
			});
			btn_later.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					TwippleSharepres.getInstance(TimelineHomeActivity.this)
							.setRateStatus(TwippleSharepres.LATER_SELECTED);
					Date currentDate = new Date();
					SimpleDateFormat sdf = new SimpleDateFormat(
							"yyyy/MM/dd HH:mm:ss");
					String strCurrentDate = sdf.format(currentDate);

					TwippleSharepres.getInstance(TimelineHomeActivity.this)
							.setTimeForRateselected(strCurrentDate);

					dialog.dismiss();
				}
			});

		}
		// Prevents a second show when the dialog is already visible, for example after two queued
		// requests.
		if (!dialog.isShowing()) {
			dialog.show();
		}
	}

	private boolean isShowDialogRating() {
		// Returns false, and so suppresses the rating dialog, when either of the two TwippleUtils
		// checks returns true.
		return !(TwippleUtils.isAmazon(this) || TwippleUtils.isAu(this));
	}
}
