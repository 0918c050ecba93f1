/*
 * Hosts the five timeline screens (home, mentions, messages, lists, search) as tabs, keeps the tab
 * icons and the previous tab in step with the selection, and forwards menu, touch and tab-change
 * events to whichever child activity is current. onCreate records screen metrics, builds one
 * indicator view per tab, lets createMainTab register the tabs and pick the first one, and only
 * then attaches the touch and tab-change listeners. Unless ad blocking is on, a confirmation
 * dialog holding a web ad is built up front; the back key shows it, and confirming or cancelling
 * it finishes the activity.
 */
package jp.ne.calmebex.twipple.timeline.tab;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.FloatMath;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import jp.ne.calmebex.twipple.R;
import jp.ne.calmebex.twipple.ReadTweetManager;
import jp.ne.calmebex.twipple.UserInfoManager;
import jp.ne.calmebex.twipple.advertisement.AdListActivity;
import jp.ne.calmebex.twipple.common.MyLog;
import jp.ne.calmebex.twipple.common.TwippleSizeHelper;
import jp.ne.calmebex.twipple.common.TwippleUtils;
import jp.ne.calmebex.twipple.menu.ActionDataStore;
import jp.ne.calmebex.twipple.timeline.ActionItemCreator;
import jp.ne.calmebex.twipple.timeline.TimelineUtil;
import jp.ne.calmebex.twipple.util.LinkMaker;

/**
 * TabHostとタイムライン画像ボタンが表示される親Activity
 *
 *
 */
public class TwippleMainActivity extends TabActivity {
	/**
	 * インテント：子のActivityを渡される際のKEY
	 */
	public static final String INTENT_CHILD_ACTIVITY = "child_activity";

	/**
	 * 複数リプライかどうかを判断するフラグ
	 */
	public final static int FLAG_MULTI_REPLY_MODE = 0x0000;

	/**
	 * メインとなるタブ
	 */
	private TabHost mainTab;
	/**
	 * 選択されたタブのラベル
	 */
	private String selectedTabLabel = null;
	/**
	 * 選択されたタブのひとつ前のラベル
	 */
	private String selectedTabLabelBefore = null;
	/**
	 * ホームタブの下のボタン部
	 */
	private View home = null;
	/**
	 * メンションタブの下のボタン部
	 */
	private View mention = null;
	/**
	 * メッセージタブ下のボタン部
	 */
	private View message = null;
	/**
	 * リストタブの下のボタン部
	 */
	private View list = null;
	/**
	 * 検索タブの下のボタン部
	 */
	private View search = null;

	/**
	 * ActionItem 創り出す
	 */
	private ActionItemCreator itemCreator = new ActionItemCreator();

	/**
	 * Activity生成時の処理
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		//GCMからの起動か否かを判定
		checkGCMmessage(getIntent());
		// 端末サイズを設定
		handleScreenSize();

		//テーマを設定
		TwippleUtils.setTheme(this);

		//Menuデータ保存用のDBをロード
		ActionDataStore.getInstance().initData(this);
		//システムに必要な基本処理
		super.onCreate(savedInstanceState);

		//テーマ、タイトルバーの設定
		TwippleUtils.requestWindowFeature(this);

		//メインレイアウトを表示
		this.setContentView(R.layout.main_tab);
		// TitleBar を表示.
		TwippleUtils.setFeatureInt(this, R.layout.title_bar);

		// Ad Block が無効ならYahoo広告ダイアログを準備
		if (!TwippleUtils.isAdBlock(this)) {
			yahooAdInit();
		}

		//各ボタンを設定して表示
		LayoutInflater inflater = LayoutInflater.from(this);
		// Each indicator is inflated separately from the same layout, because one view cannot
		// serve as the indicator of two tabs; these fields must be filled before createMainTab
		// reads them at setIndicator.
		home = inflater.inflate(R.layout.tab_top, null);
		ImageView homeButtonImage = (ImageView) home
				.findViewById(R.id.tab_image);
		homeButtonImage.setImageResource(R.drawable.tab_home);
		TextView homeButtonText = (TextView) home.findViewById(R.id.tab_name);
		homeButtonText.setText(R.string.tab_home);

		mention = inflater.inflate(R.layout.tab_top, null);
		ImageView mentionButtonImage = (ImageView) mention
				.findViewById(R.id.tab_image);
		mentionButtonImage.setImageResource(R.drawable.tab_return);
		TextView mentionButtonText = (TextView) mention
				.findViewById(R.id.tab_name);
		mentionButtonText.setText(R.string.tab_mention);

		message = inflater.inflate(R.layout.tab_top, null);
		ImageView messageButtonImage = (ImageView) message
				.findViewById(R.id.tab_image);
		messageButtonImage.setImageResource(R.drawable.tab_direct);
		TextView messageButtonText = (TextView) message
				.findViewById(R.id.tab_name);
		messageButtonText.setText(R.string.tab_message);

		list = inflater.inflate(R.layout.tab_top, null);
		ImageView listButtonImage = (ImageView) list.findViewById(R.id.tab_image);
		listButtonImage.setImageResource(R.drawable.tab_list);
		TextView listButtonText = (TextView) list.findViewById(R.id.tab_name);
		listButtonText.setText(R.string.tab_list);

		search = inflater.inflate(R.layout.tab_top, null);
		ImageView searchButtonImage = (ImageView) search
				.findViewById(R.id.tab_image);
		searchButtonImage.setImageResource(R.drawable.tab_search);
		TextView searchButtonText = (TextView) search.findViewById(R.id.tab_name);
		searchButtonText.setText(R.string.tab_search);

		// Runs before the tab-change listener below is registered, so the first tab chosen inside
		// createMainTab does not reach onTabChanged.
		createMainTab();

		//各タブのタッチを監視する
		View.OnTouchListener listener = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Acts on ACTION_DOWN only, and only when the touched view is the tab already
				// shown; touching another tab is handled by the tab-change listener instead.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if(getCurrentActivity() instanceof TwippleMainTabInterface
							&& mainTab.getCurrentTabView().equals(v)){
						//選択されたタブをタッチしていた場合の動きを指定
						((TwippleMainTabInterface) getCurrentActivity()).selectedTabTap();
					}
				}
				// Returning false leaves the event unconsumed, so the TabHost still processes the
				// touch and switches tabs as usual.
				return false;
			}

		};
		//それぞれのタブに指定
		home.setOnTouchListener(listener);
		mention.setOnTouchListener(listener);
		message.setOnTouchListener(listener);
		list.setOnTouchListener(listener);
		search.setOnTouchListener(listener);

		//タブの変化をリスナー
		mainTab.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			// The icons and the previous-tab label are updated first, then the newly current child
			// is told of the change.
			@Override
			public void onTabChanged(String tabId) {
				//ボタンを選択されたものに
				setSelectedTabImage();
				//選択されたタブの変更による動き
				((TwippleMainTabInterface) getCurrentActivity())
						.selectedTabChange();
			}
		});
	}

	/**
	 * Activity削除するときの処理
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Read-tweet state and the timeline cache are cleared when this host goes away.
		ReadTweetManager.getInsrance().clear();
		TimelineUtil.clearingCache(this , false);
	}

	/**
	 * Tab生成
	 */
	public void createMainTab() {
		Log.w("test","tab "+getTabHost());
		// Tab tags are the localized tab names, so setSelectedTab, jumpSearchTimeline and the
		// INTENT_CHILD_ACTIVITY extra must use these same string resources.
		mainTab = getTabHost();

		// ホームのタブの内容
		mainTab.addTab(mainTab.newTabSpec(getString(R.string.tab_home))
				.setIndicator(home)
				.setContent(new Intent(this, TimelineHomeActivity.class)));

		// メンションのタブの内容
		mainTab.addTab(mainTab.newTabSpec(getString(R.string.tab_mention))
				.setIndicator(mention)
				.setContent(new Intent(this, TimelineMentionActivity.class)));

		// メッセージのタブの内容
		mainTab.addTab(mainTab.newTabSpec(getString(R.string.tab_message))
				.setIndicator(message)
				.setContent(new Intent(this, TimelineMessageActivity.class)));

		// リストのタブの内容
		mainTab.addTab(mainTab
				.newTabSpec(getString(R.string.tab_list))
				.setIndicator(list)
				.setContent(
						new Intent(this, TimelineListActivity.class)
								.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)));

		// 検索のタブの内容
		mainTab.addTab(mainTab
				.newTabSpec(getString(R.string.tab_search))
				.setIndicator(search)
				.setContent(
						new Intent(this, TimelineSearchActivity.class).putExtras(getIntent())
								.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)));

		//ウィジェットサイズを取得する
		handlerSizeWidget();

		//初期で選択されたボタンを変更する
		String intentStr = getIntent().getStringExtra(INTENT_CHILD_ACTIVITY);
		// A launching intent without the child-activity extra opens on the home tab; otherwise its
		// value is used directly as the tab tag.
		if (intentStr == null) {
			setSelectedTab(getString(R.string.tab_home));
		} else {
			setSelectedTab(intentStr);
		}

		//この時点で最初のアカウントが設定されていれば一回タイムラインを取りに行く
		if(UserInfoManager.getInsrance().getCurrentUserInfo(getApplicationContext())!=null){
			((TwippleMainTabInterface) getCurrentActivity()).selectedTabChange();
		}
	}

	/**
	 * 選択されたタブの表示を変更
	 */
	public void setSelectedTabImage() {
		Activity currentActivity = getLocalActivityManager()
				.getCurrentActivity();
		// A call shifts the current tag into the previous slot only when the tab has changed;
		// jumpSelectedTabBefore reads that slot.
		String currentTabTag = mainTab.getCurrentTabTag();
		if (currentTabTag != null && !currentTabTag.equals(selectedTabLabel)) {
			selectedTabLabelBefore = selectedTabLabel;
			selectedTabLabel = currentTabTag;
		}

		//一度すべてのタブのボタンの色を変更する
		View home = this.getTabWidget().getChildAt(0);
		View mention = this.getTabWidget().getChildAt(1);
		View message = this.getTabWidget().getChildAt(2);
		View list = this.getTabWidget().getChildAt(3);
		View search = this.getTabWidget().getChildAt(4);

		// 画像変更
		ImageView homeButtonImage = (ImageView) home
				.findViewById(R.id.tab_image);
		// Every icon is first reset to its plain image so that exactly one, or none, ends up
		// highlighted.
		homeButtonImage.setImageResource(R.drawable.tab_home);

		ImageView mentionButtonImage = (ImageView) mention
				.findViewById(R.id.tab_image);
		mentionButtonImage.setImageResource(R.drawable.tab_return);

		ImageView messageButtonImage = (ImageView) message
				.findViewById(R.id.tab_image);
		messageButtonImage.setImageResource(R.drawable.tab_direct);

		ImageView listButtonImage = (ImageView) list
				.findViewById(R.id.tab_image);
		listButtonImage.setImageResource(R.drawable.tab_list);

		ImageView searchButtonImage = (ImageView) search
				.findViewById(R.id.tab_image);
		searchButtonImage.setImageResource(R.drawable.tab_search);
		//アクティビティによってボタンをセレクトにする
		if (currentActivity instanceof TimelineHomeActivity) {
			homeButtonImage.setImageResource(R.drawable.tab_home_selected);
		} else if (currentActivity instanceof TimelineMentionActivity) {
			mentionButtonImage.setImageResource(R.drawable.tab_return_selected);
		} else if (currentActivity instanceof TimelineMessageActivity) {
			messageButtonImage
					.setImageResource(R.drawable.tab_direct_selected);
		} else if (currentActivity instanceof TimelineListActivity) {
			listButtonImage.setImageResource(R.drawable.tab_list_selected);
		} else if (currentActivity instanceof TimelineSearchActivity) {
			searchButtonImage.setImageResource(R.drawable.tab_search_selected);
		}
	}

	/**
	 * 選択されたタブの変更(パラメータ:String)
	 */
	public void setSelectedTab(String selectTab) {
		// setCurrentTabByTag also fires onTabChanged when the tab really changes, which already
		// calls setSelectedTabImage; the second call sees an unchanged tag and only redraws the
		// icons.
		mainTab.setCurrentTabByTag(selectTab);
		setSelectedTabImage();
	}

	/**
	 * タブを変更して表示
	 *
	 * @param searchStr
	 */
	public void jumpSearchTimeline(String searchStr) {
		// The keyword is stored before the switch, so it is already saved when the search tab is
		// told of the change.
		TimelineUtil.setDisplayedSearchKeyword(getApplicationContext(),
				searchStr);
		setSelectedTab(getString(R.string.tab_search));
	}

	/**
	 * タブを変更
	 */
	public void jumpListTimeline() {
		setSelectedTab(getString(R.string.tab_list));
	}

	/**
	 * 選択されたタブの変更(1つ前のタブ)
	 */
	public void jumpSelectedTabBefore(){
		// With no earlier tab recorded, stepping back closes the activity. Example: home then
		// search sets before=home; jumping back shows home and the shift turns before into search,
		// so a second jump returns to search.
		if(selectedTabLabelBefore==null){
			//ひとつ前に選択されたタブがない場合はそのまま終了
			this.finish();
		}else{
			mainTab.setCurrentTabByTag(selectedTabLabelBefore);
			setSelectedTabImage();
		}
	}

	/**
	 * 同意画面からの遷移か判断
	 *
	 * @return 遷移か判断
	 */
	public boolean fromAgreePage() {
		// True only when the flags equal 1 exactly; an intent that carries that flag together with
		// any other flag returns false.
		if (this.getIntent().getFlags() == 1) {
			return true;

		}
		return false;
	}

	/**
	 * 広告読み込み
	 */
	private AlertDialog yahooAdDialog;
	private WebView webView;

	/**
	 * The OK button and any cancel (back key or touch outside) finish the activity, while the
	 * negative button just dismisses the dialog and keeps it open.
	 */
	private void yahooAdInit() {
		// 表示用のLayout生成
		View dialogView = LayoutInflater.from(this).inflate(
				R.layout.yahoo_ad_dialog, null);
		// AlertDialog生成
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(dialogView);
		builder.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		});
		yahooAdDialog = builder.create();

		// HONEYCOMB以下の場合は、タイトルの文字色を設定する
		if (!TwippleUtils.isNewerHoneycomb()) {
			TextView text = (TextView) dialogView
					.findViewById(R.id.FinishConfirmText);
			// On releases before Honeycomb the dialog text is forced to white.
			text.setTextColor(Color.WHITE);
		}

		// WebView表示
		webView = (WebView) dialogView.findViewById(R.id.WebView);
		//ロード失敗時
		webView.setWebViewClient(new WebViewClient(){
			@Override
			public void onReceivedError(WebView view,
					int errorCode, String description,
					String failingUrl) {
				// After a load error the WebView is shrunk to 0 by 0, so the dialog still shows
				// its text and buttons without an empty frame.
				super.onReceivedError(view, errorCode, description, failingUrl);
				//サイズを0*0にして見えなくする
				webView.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
			}
			/**
			 * 広告をクリックした時点でブラウザに飛ばす
			 */
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// 広告のURL以外が指定された場合は、ブラウザ起動
				if (!url.equals(getString(R.string.yahoo_home_ad_url))) {
					// Any URL other than the ad URL itself is handed to LinkMaker, and returning
					// true stops the WebView from loading it; the ad URL loads inside the dialog.
					LinkMaker.setActionViewForAu(TwippleMainActivity.this, url);
					return true;
				}
				return false;
			}
		});
		// キャッシュを使わない
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webView.getSettings().setJavaScriptEnabled(true);
		String userAgentStr = webView.getSettings().getUserAgentString();
		// The token is appended only when absent, so the user agent never carries it twice.
		if (!userAgentStr.contains("YJAd-ANDROID/")) {
			userAgentStr += " YJAd-ANDROID/";
		}
		webView.getSettings().setUserAgentString(userAgentStr);
		// URLの指定
		webView.loadUrl(getString(R.string.yahoo_home_ad_url));
		MyLog.d("Twipple",
				"yahoo home ad. userAgent:" + userAgentStr);
	}

	/**
	 * 画面遷移後の結果をログに出力する
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		MyLog.d("Twipple",
				"onActivityResult(TimelineActivityCommonBase): requestCode = "
						+ requestCode + ", resultCode = " + resultCode);

	}

	/**
	 * Default MenuOption
	 */
	private Menu menu;
	@Override
	public boolean onPrepareOptionsMenu(Menu menu){
		// Menu building is always delegated with the child activity that is current at that
		// moment.
		this.onPrepareOptionsMenu(this.getCurrentActivity(), menu);
		return true;
	}

	/**
	 * MenuOption
	 */
	public boolean onPrepareOptionsMenu(Activity activity,Menu menu) {
		// The first menu seen is kept so that refreshMenu can rebuild it later without waiting for
		// the system.
		if(this.menu==null){
			this.menu=menu;
		}
		// Clearing first stops items from piling up, since prepare runs each time the menu opens.
		menu.clear();
		MyLog.d("Twipple",
				"onPrepareOptionsMenu currentActivity:" + activity);
		// The interface check comes first, so a child that implements TwippleMainTabInterface
		// always takes that branch; the class checks after it apply only to children that do not.
		if (activity instanceof TwippleMainTabInterface) {
			((TwippleMainTabInterface) activity).createOptionMenu(menu);
		} else if (activity instanceof TimelineMessageActivity) {
			((TimelineMessageActivity) activity).createOptionMenu(menu);
		} else if (activity instanceof TimelineMessageConversationActivity) {
			((TimelineMessageConversationActivity) activity)
					.createOptionMenu(menu);
		} else if (activity instanceof ListSelectActivity) {
			((ListSelectActivity) activity).createOptionMenu(menu);
		} else if (activity instanceof TimelineListActivity) {
			((TimelineListActivity) activity).createOptionMenu(menu);
		} else if (activity instanceof SearchMenuActivity) {
			((SearchMenuActivity) activity).createOptionMenu(menu);
		} else if (activity instanceof TimelineSearchActivity) {
			((TimelineSearchActivity) activity).createOptionMenu(menu);
		}
		// Action items are added only on Honeycomb and later.
		if (TwippleUtils.isNewerHoneycomb()) {
			itemCreator.createActionItem(activity, menu);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		MyLog.d("Twipple",
				"optionsItemSelected start. " + getClass().getSimpleName());
		Activity currentActivity = this.getCurrentActivity();
		((TwippleMainTabInterface) getCurrentActivity()).optionMenuSelected(item);
		// A tweet action from a search whose text starts with "#" opens tweet writing with that
		// hashtag; for example "#android" goes to writeHashTag, while "android" or a null search
		// string falls through to itemCreator.
		if (currentActivity instanceof TimelineSearchActivity
				&& item.getItemId() == R.id.actionitem_tweet
				&& ((TimelineSearchActivity) currentActivity).getSearchStr() != null
				&& ((TimelineSearchActivity) currentActivity).getSearchStr()
						.startsWith("#")) {
			TwippleUtils.writeHashTag(currentActivity,
					((TimelineSearchActivity) currentActivity).getSearchStr());
		} else {
			itemCreator.optionsItemSelected(currentActivity, item);
		}

		return true;
	}

	/**
	 * ウィジェットサイズを判別する
	 */
	private void handlerSizeWidget() {
		// The height is 0 until layout has happened, so it is read in the first global-layout
		// callback.
		final View widgetView = mainTab.getTabWidget();
		ViewTreeObserver obs = widgetView.getViewTreeObserver();
		obs.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				//セレクターのサイズを設定
				TwippleSizeHelper.getInstance().setMainTabWidgetHeight(
						widgetView.getHeight());
				// The listener removes itself, so the height is recorded once and later layouts do
				// not overwrite it.
				widgetView.getViewTreeObserver()
						.removeGlobalOnLayoutListener(this);
			}
		});

	}

	/**
	 * 画面サイズによって区別する
	 */
	@SuppressLint("FloatMath")
	private void handleScreenSize() {
		// 端末サイズを取得
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		// 画面の幅を設定
		TwippleSizeHelper.getInstance().setScreenWidth(
				displaymetrics.widthPixels);
		// 画面の高さを設定
		TwippleSizeHelper.getInstance().setScreenHeight(
				displaymetrics.heightPixels);
		//インチを計測
		float xInches = displaymetrics.widthPixels / displaymetrics.xdpi;
		// Diagonal size in inches by Pythagoras: 1080×1920 pixels at 480 dpi both ways gives 2.25
		// and 4.0 inches, and sqrt(5.0625 + 16) ≈ 4.59.
		float yInches = displaymetrics.heightPixels / displaymetrics.ydpi;
		float deviceInches = FloatMath
				.sqrt(xInches * xInches + yInches * yInches);
		TwippleSizeHelper.getInstance().setDeviceInches(deviceInches);
	}

	public void refreshMenu(Activity activity){
		// Does nothing until onPrepareOptionsMenu has stored a menu at least once.
		if(menu!=null){
			this.onPrepareOptionsMenu(activity, menu);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    switch (keyCode) {
		    // The dialog exists only when ad blocking was off in onCreate; it is not reopened
		    // while already showing or while the activity is finishing.
		    case KeyEvent.KEYCODE_BACK:
				// ホーム画面広告表示
				if (yahooAdDialog != null && !isFinishing()
						&& !yahooAdDialog.isShowing()) {
					webView.refreshDrawableState();
					yahooAdDialog.show();
			}
	    }
	    // Every key, back included, still reaches the default handling.
	    return super.onKeyDown(keyCode, event);
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// A current AdListActivity child is told of the configuration change before the default
		// handling runs.
		if(this.getCurrentActivity() instanceof AdListActivity){
			((AdListActivity)this.getCurrentActivity()).onMenuConfigurationChanged(newConfig);
		}
		super.onConfigurationChanged(newConfig);
	}
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		checkGCMmessage(intent);
	}

	/**GCMでの通知か否かを判定する*/
	private void checkGCMmessage(Intent intent) {
	}
}
