/*
 * Shows one tweet or direct message in full: a header list, the linked body text, media
 * thumbnails, quoted or retweeted content, a map button, the date, the posting client, the retweet
 * count, an optional keyword WebView and the action buttons. onCreate either takes a serialized
 * TweetBean from the intent or fetches a status by id in GetTweetTask, and both paths end in
 * init(). init loads the keyword links, builds linkPattern, then runs initDisplay to fill the
 * views. The tweet field and the menu state fields are shared by the buttons, dialogs and
 * background tasks, so retrieveTweetDetailAttributes has to run before the icons are wired. Intent
 * flags equal to EXTRA_TWEET_DM_FLAG, EXTRA_TWEET_SEARCH_FLAG or EXTRA_TWEET_SEARCH_NEAR_FLAG
 * change which menus and links appear.
 */
package jp.ne.calmebex.twipple.tweet.detail;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.text.util.Linkify.TransformFilter;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.ne.calmebex.twipple.ColorBaseActivity;
import jp.ne.calmebex.twipple.ColorBaseUtil;
import jp.ne.calmebex.twipple.Dao;
import jp.ne.calmebex.twipple.ImageUtil;
import jp.ne.calmebex.twipple.MultiImageView;
import jp.ne.calmebex.twipple.MyApplication;
import jp.ne.calmebex.twipple.R;
import jp.ne.calmebex.twipple.TitlebarCreatorSimple;
import jp.ne.calmebex.twipple.TweetBean;
import jp.ne.calmebex.twipple.TweetEntity;
import jp.ne.calmebex.twipple.common.MyLog;
import jp.ne.calmebex.twipple.common.TrackingUtil;
import jp.ne.calmebex.twipple.common.TwippleUtils;
import jp.ne.calmebex.twipple.menu.TwippleMenuAdapter;
import jp.ne.calmebex.twipple.menu.TwippleMenuExecutor;
import jp.ne.calmebex.twipple.menu.TwippleMenuItem;
import jp.ne.calmebex.twipple.profile.ProfileActivity;
import jp.ne.calmebex.twipple.profile.ProfileImageSize;
import jp.ne.calmebex.twipple.setting.SettingReader;
import jp.ne.calmebex.twipple.setting.SettingReader.BaseColor;
import jp.ne.calmebex.twipple.setting.SettingReader.FontSize;
import jp.ne.calmebex.twipple.timeline.TimelineConversationActivity;
import jp.ne.calmebex.twipple.timeline.TimelineUtil;
import jp.ne.calmebex.twipple.timeline.tab.TimelineSearchActivity;
import jp.ne.calmebex.twipple.twitter.TwitterHelper;
import jp.ne.calmebex.twipple.ui.RetweetView;
import jp.ne.calmebex.twipple.util.CheckProtectedUserLoader;
import jp.ne.calmebex.twipple.util.LinkMaker;
import jp.ne.calmebex.twipple.util.QuoteTweetChecker;
import jp.ne.calmebex.twipple.util.RetweetLoader;

import twitter4j.TwitterException;

public class TweetDetailActivity extends ColorBaseActivity {
	// 大文字小文字を区別せず（Unicode対応），さらにマルチラインモードにする
	private static final int PATTERN = Pattern.CASE_INSENSITIVE
			| Pattern.UNICODE_CASE | Pattern.MULTILINE;
	/**
	 * Intent extra key for the boolean passed to call(); onCreate reads it into isRT.
	 */
	private static final String IS_RT = "is_rt";
	public static final String EXTRA_TWEET_STRING = "TweetDetail";
	public static final String EXTRA_TWEET_ID = "TweetId";
	/**
	 * This and the other *_FLAG values are compared with the whole int from getIntent().getFlags()
	 * by equality, so they only match when no other flag bit is set on the intent.
	 */
	public static final int EXTRA_TWEET_SEARCH_FLAG = 200;
	public static final int EXTRA_TWEET_RETWEET_OF_ME_FLAG = 300;
	public static final int EXTRA_TWEET_SEARCH_NEAR_FLAG = 400;
	public static final String EXTRA_TWEET_MAP_LOCATION_LATITUDE = "Location_latitude";
	public static final String EXTRA_TWEET_MAP_LOCATION_LONGITUDE = "Location_longitude";
	public static final String EXTRA_WISHRY_URL = "EXTRA_WISHRY_URL";
	//フラグが100の場合はダイレクトメッセージ
	public static final int EXTRA_TWEET_DM_FLAG = 100;
	public static final String officialUrl = "http://mobile.twitter.com/";
	public static final String status = "/status/";
	/**
	 * Matches http, https or ftp URLs and allows an optional trailing ellipsis, so a truncated URL
	 * still matches as one piece. The character class excludes spaces, and setText depends on
	 * that: a match always stops before the " -twipplemenu" marker it inserts.
	 */
	public static final String webPatternStr = "(https?|ftp)(:\\/\\/[-_.!~*'()a-zA-Z0-9;\\/?:\\@&=+\\$,%#]+…?)";
	public static final Pattern webPattern = Pattern.compile(webPatternStr,
			PATTERN);	
    public static final int REQ_CODE_CHECKIN = 1;

	/**
	 * An ASCII or full-width at sign, followed by 1 to 20 ASCII letters, digits or underscores;
	 * group 1 is the bare name.
	 */
	public static final String userPatternStr = "(?:[@＠])([a-zA-Z0-9_]{1,20})";
	public static final Pattern userPattern = Pattern
			.compile(userPatternStr, PATTERN);
	/**
	 * An ASCII or full-width hash sign followed by one or more word characters drawn from ASCII
	 * and the listed Unicode ranges; group 2 is the tag without the sign.
	 */
	public static final String searchPatternStr = "((?:#|\\uFF03)([a-zA-Z0-9_\\u3041-\\u3094\\u3099-\\u309C\\u30A1-\\u30FA\\u3400-\\uD7FF\\uFF10-\\uFF19\\uFF20-\\uFF3A\\uFF41-\\uFF5A\\uFF66-\\uFF9F\\u30FC\\u3005]+))";	

	/**
	 * Alternation of the URL, user and hashtag patterns. createLinkPattern extends it with keyword
	 * search strings and compiles it without the PATTERN flags.
	 */
	private static final String webUserSearchPatternStr = webPatternStr + "|" + userPatternStr + "|" + searchPatternStr;

	private TitlebarCreatorSimple titlebarCreator;
	/**
	 * True when the bean carries a non-empty retweet name. It picks the retweet date, source and
	 * id and shows the retweeter row.
	 */
	boolean isRt;
	/**
	 * Value of the IS_RT extra. It is only forwarded to MultiImageView.setBean.
	 */
	private boolean isRT;
	/**
	 * Builds the option menu and the per-URL menu; it holds no per-tweet state of its own.
	 */
	private TweetDetailMenuCreator menuCreator = new TweetDetailMenuCreator();
	private TweetBean tweet;
	private TweetDetailHeaderAdapter adapter;

	// 文字列リンク用の正規表現をいれるパターン
	private Pattern linkPattern;

	/**
	 * Stays null when ad blocking is on. Every use checks for null first, or sits behind
	 * createKeywordPattern returning non-null, which implies a non-empty list.
	 */
	private ArrayList<KeywordLink> keywordLinks;
	/**
	 * Empty until the first keyword whose search string equals a matched word sets it.
	 * isValidContentsUrl treats only values starting with "http" as loadable.
	 */
	private String contentsUrl = "";
	/**
	 * Height in dp for the keyword WebView; 0 keeps the height given by the layout.
	 */
	private int webviewHeight = 0;
	private WebView contentsWebview;
	private LinearLayout contentsWebviewSpace;

	//Retweet時の状態
	private boolean isRetweet;
	private boolean isFavorite;
	private boolean isLoginUser;
	private boolean isProtectedUser;
	private int allUserCount;
	private String retweetName;
	private int flag;
	/**
	 * Both font sizes stay 0 until initDisplay sets them, so code that applies dateViaFont, such
	 * as getRetweetCount, is only meaningful after initDisplay.
	 */
	private float bodyFont = 0;
	private float dateViaFont = 0;
	/**
	 * Written by GetRetweetCountTask: the retweet's id when isRt is set, otherwise the tweet's id.
	 * It is then passed to RetweetingUserActivity.
	 */
	private long retweetingUserCountId = 0;
	/**
	 * Retweet count from the last GetRetweetCountTask; the label is shown only while it is above
	 * 0.
	 */
	private long retweetCount = 0;

	/**
	 * Builds the intent for this screen. The bean travels as a Serializable extra, so the screen
	 * works on a copy, not on the caller's object.
	 */
	public static Intent call(TweetBean bean, Activity activity, boolean isRT) {
		// ツイート詳細画面へ遷移させるIntentを生成
		Intent intent = new Intent(activity.getApplicationContext(),
				TweetDetailActivity.class);

		// 表示するツイートを渡す
		intent.putExtra(EXTRA_TWEET_STRING, bean);
		
		// The plain value EXTRA_TWEET_SEARCH_FLAG is OR-ed into the intent flags, so later
		// equality checks against getFlags() can tell that the screen was opened from search and
		// drop the direct message item.
		if(activity instanceof TimelineSearchActivity){
			intent.addFlags(EXTRA_TWEET_SEARCH_FLAG);
		}
		
		//リツイートフラグを渡す
		intent.putExtra(IS_RT, isRT);
		
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// TwippleUtils.setTheme is called before super.onCreate, and requestWindowFeature before
		// setContentView, as the platform requires for themes and window features.
		MyLog.d("Twipple", "TweetDetailActivity.onCreate");
		// テーマを設定（superより前で）
		TwippleUtils.setTheme(this);

		super.onCreate(savedInstanceState);
		// タイトル位置を変更
		TwippleUtils.requestWindowFeature(this);
		// ここでレイアウト設定
		setContentView(R.layout.tweet_detail);

		// タイトルバー初期化
		titlebarCreator = new TitlebarCreatorSimple(this,
				R.layout.title_bar_simple);
		// The serialized-bean extra wins when both extras are present; with neither, tweet stays
		// null and no views are filled.
		Intent i = getIntent();
		isRT = i.getBooleanExtra(IS_RT, false);
		if (i.hasExtra(EXTRA_TWEET_STRING)) {
			// 選択されたツイートを取得
			tweet = (TweetBean) i.getSerializableExtra(EXTRA_TWEET_STRING);
			// リツイート時の処理
			if (tweet.getRetweetName() != null && tweet.getRetweetName().length() != 0) {
				isRt = true;
			} else {
				isRt = false;
			}
			MyLog.d("Twipple", "tweet.getName()=" + tweet.getName());
			// When the bean has no user name, or the screen was opened with the near-search flag,
			// the full status and a larger profile image are fetched in the background. init still
			// runs at once with the bean as received.
			if (tweet.getName() == null || tweet.getName().length() == 0 || i.getFlags() == EXTRA_TWEET_SEARCH_NEAR_FLAG
					) {
				titlebarCreator.setProgressDialogVisible(View.VISIBLE);
				// From Honeycomb on, plain execute() runs tasks one after another, so the thread
				// pool executor lets the user info and image fetches run at the same time.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					Log.d("TweetDetailActivity", "GetUserInfoTask execute");
					new GetUserInfoTask().executeOnExecutor(
							AsyncTask.THREAD_POOL_EXECUTOR, (Void[])null);
					Log.d("TweetDetailActivity", "GetProfileImageTask execute");
					new GetProfileImageTask().executeOnExecutor(
							AsyncTask.THREAD_POOL_EXECUTOR,
							tweet.getProfileImageURL());
				} else {
					Log.d("TweetDetailActivity", "GetUserInfoTask execute");
					new GetUserInfoTask().execute((Void[]) null);
					Log.d("TweetDetailActivity", "GetProfileImageTask execute");
					new GetProfileImageTask().execute(tweet
							.getProfileImageURL());
				}
			}
			// Runs synchronously, before any task started above can call back, so adapter and the
			// views exist by the time onPostExecute touches them.
			init();
		} else if (i.hasExtra(EXTRA_TWEET_ID)) {
			// Only an id was given, so nothing can be drawn until GetTweetTask returns; the
			// progress indicator stays on until then, and init is called from its onPostExecute.
			titlebarCreator.setProgressDialogVisible(View.VISIBLE);
			Log.d("TweetDetailActivity", "GetTweetTask execute");
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				new GetTweetTask().executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR,
						(Long) i.getLongExtra(EXTRA_TWEET_ID, 0));
			} else {
				new GetTweetTask().execute(Long.valueOf(i.getLongExtra(
						EXTRA_TWEET_ID, 0)));
			}
		}
	}

	/**
	 * Order matters here: keywordLinks has to be loaded before createLinkPattern and initDisplay
	 * read it, and initDisplay sets the font sizes and views that getRetweetCount uses.
	 */
	private void init() {
		Log.d("TweetDetailActivity", "GetRetweetCountTask execute");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// Starts the count fetch. Its onPostExecute calls getRetweetCount again once
			// retweetCount is filled.
			new GetRetweetCountTask().executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR, (Void[])null);
		} else {
			new GetRetweetCountTask().execute((Void[]) null);
		}

		// アドブロックが無効の場合のみ、設定されたキーワードリンクを読み込み
		if (!TwippleUtils.isAdBlock(this)) {
			keywordLinks = KeywordUtil.readKeywordLinks(this);
		}
		createLinkPattern();
		initDisplay();
		// Shows a count here only if retweetCount already holds a positive value; otherwise the
		// task's callback shows it later.
		getRetweetCount();
		prepareAdvertisement();
	}

	@Override
	protected void onResume() {
		// Records the screen view before the platform's resume handling.
		TrackingUtil.trackViewEvent(this);
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	private void initDisplay() {
		// 設定値を取得
		SettingReader settingReader = SettingReader
				.getInstance(getApplicationContext());

		// フォントサイズを変更
		SettingReader.FontSize font = settingReader.getFontSize();

		// Each FontSize maps to one body size and one date/via size. Both values pass through
		// TwippleUtils.convertPixel and are later applied as dip sizes, so a FontSize outside
		// these five cases leaves both at 0.
		if (font.equals(FontSize.VERYSMALL)) {
			bodyFont = TwippleUtils.convertPixel(this, this.getResources()
					.getDimension(R.dimen.tweet_detail_verysmall_body_font_size));
			dateViaFont = TwippleUtils.convertPixel(this, this.getResources()
					.getDimension(R.dimen.tweet_detail_verysmall_date_via_font_size));
		} else if (font.equals(FontSize.SMALL)) {
			bodyFont = TwippleUtils.convertPixel(this, this.getResources()
					.getDimension(R.dimen.tweet_detail_small_body_font_size));
			dateViaFont = TwippleUtils.convertPixel(this, this.getResources()
					.getDimension(R.dimen.tweet_detail_small_date_via_font_size));
		} else if (font.equals(FontSize.NORMAL)) {
			bodyFont = TwippleUtils.convertPixel(this, this.getResources()
					.getDimension(R.dimen.tweet_detail_medium_body_font_size));
			dateViaFont = TwippleUtils.convertPixel(this, this.getResources()
					.getDimension(R.dimen.tweet_detail_medium_date_via_font_size));
		} else if (font.equals(FontSize.BIG)) {
			bodyFont = TwippleUtils.convertPixel(this, this.getResources()
					.getDimension(R.dimen.tweet_detail_large_body_font_size));
			dateViaFont = TwippleUtils.convertPixel(this, this.getResources()
					.getDimension(R.dimen.tweet_detail_large_date_via_font_size));
		} else if (font.equals(FontSize.VERYBIG)) {
			bodyFont = TwippleUtils.convertPixel(this, this.getResources()
					.getDimension(R.dimen.tweet_detail_verylarge_body_font_size));
			dateViaFont = TwippleUtils.convertPixel(this, this.getResources()
					.getDimension(R.dimen.tweet_detail_verylarge_date_via_font_size));
		}

		// The raw text is kept for the keyword search below, while the visible text may be
		// replaced later with the expanded text minus a quoted URL.
		String text = tweet.getText();
		long reply = tweet.getInReplyToStatusId();

		titlebarCreator
				.setTitleText(String.format(getResources().getString(R.string.title_tweet_detail_format), "@" + tweet.getScreenName()));
		titlebarCreator.setTwitterOfficialButton();
		ListView header;

		// アダプタセット
		adapter = new TweetDetailHeaderAdapter(this, tweet,
				TweetDetailActivity.this);
		header = (ListView) findViewById(R.id.tweet_detail_list);
		header.setAdapter(adapter);

		// Same list view as header, looked up again only to set its background.
		ListView headerView = (ListView) findViewById(R.id.tweet_detail_list);

		BaseColor baseColor = (((MyApplication) getApplication())
				.getBaseColor(this));
		// Picks the header background that matches the app's base color; a color without a case
		// keeps the layout's default.
		switch (baseColor) {
		case BASE_COLOR_WHITE:
			headerView.setBackgroundResource(R.drawable.profile_bg_white);
			break;
		case BASE_COLOR_BLACK:
			headerView.setBackgroundResource(R.drawable.profile_bg_black);
			break;
		case BASE_COLOR_PINK:
			headerView.setBackgroundResource(R.drawable.profile_bg_pink);
			break;
		case BASE_COLOR_BEIGE:
			headerView.setBackgroundResource(R.drawable.profile_bg_beige);
			break;
		case BASE_COLOR_BLUE:
			headerView.setBackgroundResource(R.drawable.profile_bg_blue);
			break;
		case BASE_COLOR_GREEN:
			headerView.setBackgroundResource(R.drawable.profile_bg_green);
			break;
		case BASE_COLOR_CHOCO_MINT:
			headerView.setBackgroundResource(R.drawable.profile_bg_choco_mint);
			break;
		}


		TextView textView = (TextView) findViewById(R.id.tweet_detail_text);
		//文字列リンクのリプレイス
		setText(font, tweet.getText(), textView);

		textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, bodyFont);
		final String s;
		// Base of the content URIs for user, search and keyword links; the pro build uses its own
		// provider authority.
		if (TwippleUtils.isPro(this)){
			s = "content://net.twipple_pro.provider";
		}else {
			s = "content://net.twipple.provider";
		}

		// Turns each linkPattern match into a target. A match starting with "http" is used as is.
		// "@name" or "＠name" becomes base + "/user/@name". "#tag" or "＃tag" becomes base +
		// "/search/#tag". Any other match is a keyword and becomes base +
		// "/keyword/word,uri,browser", or an empty string when keywordLinks is null.
		TransformFilter filter = new TransformFilter() {
			@Override
			public String transformUrl(Matcher match, String url) {
				String path = "";
				if (url.startsWith("http")) {
					path = url;
				} else if (url.startsWith("@") || url.startsWith("＠")) {
					// Full-width signs are turned into ASCII ones so the provider always receives
					// the ASCII form.
					path = s + "/user/" + url.replaceAll("＠", "@");
				} else if (url.startsWith("#") || url.startsWith("＃")) {
					path = s + "/search/"
							+ url.replaceAll("＃", "#");
				} else {
					if (keywordLinks != null) {
						String uri = "";
						String browser = "";
						String keyword = url;
						// Each search string is compiled as a regex and the first one found in the
						// matched word wins. When none match, uri and browser stay empty, so "foo"
						// gives base + "/keyword/foo,,".
						for (int i = 0; i < keywordLinks.size(); i++) {
							String searchString = keywordLinks.get(i)
									.getSearchString();
							Pattern sub_pattern = Pattern
									.compile(searchString);
							Matcher sub_matcher = sub_pattern.matcher(url);
							if (sub_matcher.find()) {
								String urlSource = keywordLinks.get(i)
										.getUrl();
								// Fills the parameters of the configured URL template for this
								// search string.
								uri = KeywordUtil.replaceUrlParameters(
										getApplicationContext(), urlSource,
										searchString);
								browser = String.valueOf(keywordLinks.get(i)
										.getBrowser());
								// A keyword link that gets shown is tracked with its search string
								// as the label.
								TrackingUtil.trackEvent(
										TweetDetailActivity.this,
										"KeywordLink", "Show",
										searchString);
								break;
							}
						}
						path = s + "/keyword/" + keyword + "," + uri
								+ "," + browser;
					}
				}
				MyLog.d("Twipple", "path=" + path);
				return path;
			}
		};

		// The scheme is null, so the transform filter alone decides each link target.
		Linkify.addLinks(textView, linkPattern, null, null, filter);

		// Null when there are no keyword links; the loop below then never runs, so its
		// keywordLinks access cannot see a null list.
		Pattern keywordPattern = createKeywordPattern();
		if (keywordPattern != null) {

			Matcher matcher = keywordPattern.matcher(text);

			while (matcher.find()) {

				String keyword = matcher.group();

				for (int i = 0; i < keywordLinks.size(); i++) {

					String searchString = keywordLinks.get(i).getSearchString();

					// Only an exact match of the whole word counts, and the !isValidContentsUrl()
					// check makes the first matching keyword in the text fix contentsUrl and
					// webviewHeight for good.
					if (keyword.equals(searchString) && !isValidContentsUrl()) {

						String contentsUrlSource = keywordLinks.get(i)
								.getContentsUrl();

						// The contents template gets the same parameter filling as the link URL in
						// the transform filter.
						contentsUrl = KeywordUtil.replaceUrlParameters(
								getApplicationContext(), contentsUrlSource,
								searchString);
						webviewHeight = keywordLinks.get(i).getWebviewHeight();

						break;
					}
				}
			}
		}

		// WebView表示
		contentsWebview = (WebView) findViewById(R.id.keyword_contents);
		contentsWebviewSpace = (LinearLayout) findViewById(R.id.keyword_contents_space);

		if (isValidContentsUrl()) {
			contentsWebview.setVisibility(View.VISIBLE);
			contentsWebviewSpace.setVisibility(View.VISIBLE);

			// 縦幅を指定して設定されていた時、変更をかける
			if (!isWebviewHeightEmpty()) {
				// Converts dp to px, rounding to nearest. For example, 100 dp at density 2.0 gives
				// 100 * 2.0 + 0.5 = 200.5, cast to 200 px.
				final float scale = getResources().getDisplayMetrics().density;
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT,
						(int) (webviewHeight * scale + 0.5f));

				contentsWebview.setLayoutParams(params);
			}

			// キャッシュを使用しない
			contentsWebview.getSettings().setCacheMode(
					WebSettings.LOAD_NO_CACHE);
			// Keyword contents are always loaded fresh from the network, with scripts enabled.
			contentsWebview.getSettings().setJavaScriptEnabled(true);

			// エラー時にWebViewを非表示にする
			contentsWebview.setWebViewClient(new WebViewClient() {

				public void onReceivedError(WebView view, int errorCode,
						String description, String failingUrl) {

					// On a load error both the WebView and its spacer are hidden, so no empty
					// frame is left behind.
					contentsWebview.setVisibility(View.GONE);
					contentsWebviewSpace.setVisibility(View.GONE);
				}

				// The configured content URL loads inside the WebView. Any other URL is handed to
				// LinkMaker and true is returned, so the WebView does not navigate away from the
				// content.
				public boolean shouldOverrideUrlLoading(WebView view, String url) {

					boolean overrideState = false;

					if (!url.equals(contentsUrl)) {
						Uri uri = Uri.parse(url);

						LinkMaker.setActionViewForAu(TweetDetailActivity.this,
								url);

						overrideState = true;
					}

					return overrideState;
				}

			});

			// アドブロックが無効の場合のみ、WebViewのUserAgentを修正する
			if (!TwippleUtils.isAdBlock(this)) {

				String userAgentStr = contentsWebview.getSettings()
						.getUserAgentString();

				// The marker is appended only if absent, so a reused settings object does not get
				// it twice.
				if (!userAgentStr.contains("YJAd-ANDROID/")) {
					userAgentStr = userAgentStr + " YJAd-ANDROID/";
				}

				contentsWebview.getSettings().setUserAgentString(userAgentStr);
			}

			// コンテンツのリンク表示！
			contentsWebview.loadUrl(contentsUrl);

			// Webviewでスクロールできるように設定
			contentsWebview.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// When the page is taller than the view, the parent is told not to intercept
					// touches so the WebView can scroll its own content. Returning false lets the
					// WebView still handle the event.
					if (contentsWebview.getContentHeight() > contentsWebview
							.getHeight()) {
						v.getParent().requestDisallowInterceptTouchEvent(true);
					}
					return false;
				}
			});

			ScrollView parentScrollView = (ScrollView) findViewById(R.id.parentScrollView);

			// Touches on the outer scroll view release that hold, so scrolling outside the WebView
			// moves the whole screen again.
			parentScrollView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (contentsWebview.getContentHeight() > contentsWebview
							.getHeight()) {
						contentsWebview.requestDisallowInterceptTouchEvent(false);
					}
					return false;
				}
			});
		} else {
			// Webviewを非表示
			contentsWebview.setVisibility(View.GONE);
			contentsWebviewSpace.setVisibility(View.GONE);
		}

		MultiImageView miv = (MultiImageView) findViewById(R.id.TweetListThumbnail);

		//ツイートに画像なしの時
		if (tweet.getMedia().isEmpty()) {
			miv.setVisibility(View.GONE);
		}

		miv.setBean(tweet, this.getResources().getDimensionPixelSize(
				R.dimen.thumbnail_height), isRT);



		RetweetView rv = (RetweetView) findViewById(R.id.retweet_view);
		rv.clear();
		// Read as (quote id and quote bean both present) or protected quote. A protected quote
		// shows the retweet view without its data and leaves the body text unchanged.
		if(tweet.getQuoteRtStatusId() != null && tweet.getQuoteRtBean() != null
				|| tweet.isProtectedQuoteRT()) {
			if(!tweet.isProtectedQuoteRT()){
				//本文中から引用RT時のURLを削除する
				setText(font, tweet.getTextExpanded().replace(tweet.getQuoteRtDisplayUrl(), ""), textView);
				Linkify.addLinks(textView, linkPattern, null, null, filter);
			}
			rv.setEntity(tweet.getQuoteRtBean(), tweet.isProtectedQuoteRT());
			new CheckProtectedUserLoader(this, tweet, rv) {
				@Override
				protected void onPostExecute(QuoteTweetChecker.RTInfo rtInfo) {
					// A failed check, a protected quote, and a found quote bean all fall back to
					// the loader's own handling; only a result without a bean triggers the retweet
					// lookup below.
					if(rtInfo == null || rtInfo.isProtectedRT) {
						//取得失敗時・非公開ユーザーによる引用RT時の処理
						super.onPostExecute(rtInfo);
					}else if(rtInfo.bean != null) {
						//引用RTの非公開判定処理
						super.onPostExecute(rtInfo);
					}else {
						//公式RTの取得処理
						RetweetLoader rl = new RetweetLoader(TweetDetailActivity.this, TweetDetailActivity.this.tweet, mRv) {
							@Override
							protected void onPostExecute(
									QuoteTweetChecker.RTInfo result) {
								super.onPostExecute(result);
								// Only a loaded, non-protected result changes the body: the
								// retweet's display URL is cut from the expanded text and the
								// links are rebuilt.
								if (result != null && !TweetDetailActivity.this.tweet.isProtectedQuoteRT()) {
									//本文中から公式RT時のURLを削除する
									TweetDetailActivity.this.setText(font, TweetDetailActivity.this.tweet.getTextExpanded().replace(result.displayUrl, ""), textView);
									Linkify.addLinks(textView, TweetDetailActivity.this.linkPattern, null, null, filter);
								}
							}
						};
						rl.execute();

					}
				}
			}.execute();
		}else {
			//公式RTのメッセージ取得
			new RetweetLoader(this, tweet, rv) {
				@Override
				protected void onPostExecute(
						QuoteTweetChecker.RTInfo result) {
					super.onPostExecute(result);
					if (result != null && !TweetDetailActivity.this.tweet.isProtectedQuoteRT()) {
						//本文中から公式RT時のURLを削除する
						TweetDetailActivity.this.setText(font, TweetDetailActivity.this.tweet.getTextExpanded().replace(result.displayUrl, ""), textView);
						Linkify.addLinks(textView, TweetDetailActivity.this.linkPattern, null, null, filter);
					}
				}
			}.execute();
		}

		if (tweet.getGeoLocation() != null) {
			final double latitude = tweet.getGeoLocation().getLatitude();
			final double londitude = tweet.getGeoLocation().getLongitude();

			// Degrees scaled to whole microdegrees, truncated toward zero: 35.681236 becomes
			// 35681236. These ints are what TweetMapActivity receives.
			Double lat = new Double(latitude * 1000000);
			final int latitude1E6 = lat.intValue();
			Double lon = new Double(londitude * 1000000);
			final int longitude1E6 = lon.intValue();
			final String language = getResources().getConfiguration().locale
					.getLanguage();

			// A location of exactly (0, 0) is treated as no location and hides the map button.
			if (latitude == 0 && londitude == 0) {
				findViewById(R.id.tmp).setVisibility(View.GONE);
			} else {
				findViewById(R.id.tmp).setVisibility(View.VISIBLE);
				ImageView image = (ImageView) findViewById(R.id.tmp);
				if (language.equals(Locale.JAPANESE.toString())) {
					image.setImageResource(R.drawable.btn_map);
				} else {
					image.setImageResource(R.drawable.btn_map_en);
				}

				image.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {

						if (TwippleUtils.isAmazon(getApplicationContext())) {
							StringBuffer mapUrlSb = new StringBuffer();
							mapUrlSb.append("https://maps.google.co.jp/maps?");

							if (language.equals(Locale.JAPANESE.toString())) {
								mapUrlSb.append("hl=ja");
							} else {
								mapUrlSb.append("hl=en");
							}
							mapUrlSb.append("&");
							mapUrlSb.append("ll=" + latitude + ","
									+ londitude);
							mapUrlSb.append("&");
							mapUrlSb.append("q=" + latitude + ","
									+ londitude);
							mapUrlSb.append("&");
							mapUrlSb.append("z=15");

							LinkMaker.setActionViewForAu(
									TweetDetailActivity.this,
									mapUrlSb.toString());
						} else {
							Intent i = new Intent(TweetDetailActivity.this,
									TweetMapActivity.class);
							i.putExtra(EXTRA_TWEET_MAP_LOCATION_LATITUDE,
									latitude1E6);
							i.putExtra(EXTRA_TWEET_MAP_LOCATION_LONGITUDE,
									longitude1E6);
							
							startActivity(i);
						}
					}
				});
			}
		}

		//日付を表示
		TextView dateView = (TextView) findViewById(R.id.tweet_detail_date);
		dateView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, dateViaFont);
		//リツイートの場合はリツイート時の作成日時を表示
		long createAt = 0;
		// For a retweet, the retweet's own time is shown when known; when it is 0, createAt stays
		// 0 and no date or link is set.
		if(isRt) {
			long rtCreateAt = tweet.getRetweetCreatedAt();
			createAt = (rtCreateAt != 0) ? rtCreateAt : createAt;
		}else {
			createAt = tweet.getCreatedAt();
		}
		if(createAt != 0){
			dateView.setText(TimelineUtil.toAbsoluteTime(createAt));
			// Direct messages get no status link, so the date is only clickable for tweets.
			if (getIntent().getFlags() != EXTRA_TWEET_DM_FLAG) {

				OnClickListener lis = new OnClickListener() {
					public void onClick(View v) {
						LinkMaker.setActionViewForAu(TweetDetailActivity.this,
								officialUrl + tweet.getScreenName() + status + tweet.getId());
					}
				};
				dateView.setOnClickListener(lis);
			}
		}

		//送信元の表示
		if (getIntent().getFlags() != EXTRA_TWEET_DM_FLAG) {
			TextView sourceView = (TextView) findViewById(R.id.tweet_detail_via);
			TextView viaTextView = (TextView) findViewById(R.id.tweet_detail_via_string);

			// HTMLからメール/リンクを認識させる
			sourceView.setMovementMethod(LinkMovementMethod.getInstance());
			String source = null;
			// A retweet shows the client used for the retweet rather than the client of the
			// original tweet.
			if(isRt) {
				source = tweet.getRetweetSource();
			}else {
				source = tweet.getSource();
			}
			if (source != null) {
				viaTextView.setText(R.string.tweet_detail_via);
				viaTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, dateViaFont);
				sourceView.setText(Html.fromHtml(source));
				sourceView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, dateViaFont);
				
				//URLに強制的にaタグを貼ります
				LinkMaker.fixTextView(this, sourceView);
			}
		}
		//リツイートの場合は追加表示
		if(isRt) {
			// The retweeter row shows the retweeter's icon and formatted "@name", while its date
			// view shows tweet.getCreatedAt() rather than the retweet time used above.
			ImageUtil.setImage(this,
					tweet.getRetweetProfileImageURL(), (ImageView) findViewById(
							R.id.tweet_detail_retweet_user_image), SettingReader
							.getInstance(getApplicationContext()).getIconQuality());
			TextView tv = (TextView) findViewById(R.id.tweet_detail_retweet_user_scname);
			tv.setText(String.format(getResources().getString(R.string.tweet_detail_retweet), "@" + tweet.getRetweetScreenName()));
			tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, dateViaFont);
			
			// ユーザー名のリンクを表示
			Linkify.addLinks(tv, userPattern, s, null, filter);
			
			TextView rtDateView = (TextView) findViewById(R.id.tweet_detail_retweet_date);
			rtDateView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, dateViaFont);
			rtDateView.setText(TimelineUtil.toAbsoluteTime(tweet.getCreatedAt()));
		}else {
			LinearLayout layout = (LinearLayout) findViewById(R.id.tweet_detail_retweet_frame);
			layout.setVisibility(View.GONE);
		}
		MyLog.d("Twipple", "reply=" + reply);
		Button conversation = (Button) findViewById(R.id.tweet_detail_conversation_button);
		// An in-reply-to id of -1 means the tweet answers nothing, so the conversation button and
		// its frame are hidden.
		if (reply != -1) {
			conversation.setVisibility(View.VISIBLE);
		} else {
			conversation.setVisibility(View.GONE);
		}
		if(conversation.getVisibility() == View.GONE){
			findViewById(R.id.tweet_detail_button_frame).setVisibility(View.GONE);
		}else{
			findViewById(R.id.tweet_detail_button_frame).setVisibility(View.VISIBLE);
		}
		// Also refreshes the menu state fields. In DM mode createDirectMessegeMenuIcons runs
		// afterwards and replaces this image with the disabled one.
		updateFavoriteStatus(tweet.isFavorited());
		/**
		 * ListView の行選択時にプロフィール画面を開く
		 */
		header.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// Assumes the adapter's items are TweetBean instances; their screen name is passed
				// to ProfileActivity.
				TweetBean item = (TweetBean) parent
						.getItemAtPosition(position);
				String showUser = item.getScreenName();

				// クリック時に起動させるIntentを生成
				Intent i = new Intent(TweetDetailActivity.this,
						ProfileActivity.class);
				i.putExtra("ScreenName", showUser);

				startActivity(i);
			}
		});

		if (conversation != null) {
			conversation.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(TweetDetailActivity.this,
							TimelineConversationActivity.class);

					// The whole bean is passed under the same key as EXTRA_TWEET_STRING.
					intent.putExtra("TweetDetail", tweet);

					startActivity(intent);
				}
			});
		}
		if (getIntent().getFlags() == EXTRA_TWEET_DM_FLAG) {
			createDirectMessegeMenuIcons();
		} else {
			// Must run before createTweetDetailMenuIcons, which reads isRetweet, isFavorite and
			// isProtectedUser when it picks images and listeners.
			retrieveTweetDetailAttributes();
			createTweetDetailMenuIcons();
		}
	}

	private void setText(FontSize font, String text, TextView textView) {
		StringBuffer textIncludeImageId = new StringBuffer(text);
		int findMenuCount = 0;
		int findWishryCount = 0;

		Matcher matcher = webPattern.matcher(text);

		String id_prefix = " -twipplemenu";
		String id_prefix2 = " -wishrymenu";

		while (matcher.find()) {

			// Offsets come from matches in the unmodified text, so each earlier insertion shifts
			// later ones by 13: a second URL ending at 30 gets its marker at 30 + 13 = 43.
			// findWishryCount stays 0 here, so the second term adds nothing.
			int matcher_end = matcher.end() + id_prefix.length()
					* findMenuCount + id_prefix2.length() * findWishryCount;

			textIncludeImageId.insert(matcher_end, id_prefix);
			findMenuCount++;
		}

		SpannableStringBuilder builder = new SpannableStringBuilder(
				textIncludeImageId);
		
		// Matching again on the marked text gives the positions spans need. Each match still ends
		// before its marker's space, and urlIndex counts URLs in order, which is how getUrl pairs
		// each one with its entity.
		matcher = webPattern.matcher(textIncludeImageId);

		Drawable indicatorIcon = getResources().getDrawable(
				R.drawable.ic_url_menu);
		Drawable wishryIcon = getResources().getDrawable(
				R.drawable.wishry_logo);
		
		float iconSize = 0;
		
		// VERYSMALL, SMALL and NORMAL share the medium icon size; a font outside the five cases
		// leaves the icon at 0 by 0.
		if(font.equals(FontSize.VERYSMALL) || font.equals(FontSize.SMALL) || font.equals(FontSize.NORMAL)){
			iconSize = getResources().getDimension(R.dimen.tweet_detail_medium_url_menu_icon_size);
		}else if(font.equals(FontSize.BIG)){
			iconSize = getResources().getDimension(R.dimen.tweet_detail_large_url_menu_icon_size);
		}else if(font.equals(FontSize.VERYBIG)){
			iconSize = getResources().getDimension(R.dimen.tweet_detail_verylarge_url_menu_icon_size);
		}
		
		indicatorIcon.setBounds(0, 0, (int) iconSize, (int) iconSize);
		// The wishry icon is sized 2.8 times as wide as it is tall; the indicator is square.
		wishryIcon.setBounds(0, 0, (int) (iconSize * 2.8), (int) iconSize);

		int urlIndex = 0;
		while (matcher.find()) {
			int matcher_start = matcher.start();
			int matcher_end = matcher.end();

			String currentMatcher = matcher.group();

			builder.setSpan(new TwippleURLSpan(currentMatcher, textView,
					urlIndex), matcher_start, matcher_end,
					SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);

			// The +1 skips the marker's leading space, so the icon and menu span cover
			// "-twipplemenu" and the space stays plain text.
			int startPos = matcher_end + 1;
			int endPos = matcher_end + id_prefix.length();
			builder.setSpan(new ImageSpan(indicatorIcon), startPos, endPos,
					SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
			builder.setSpan(new TwippleURLMenuSpan(matcher.group(), textView,
					urlIndex), startPos, endPos,
					SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);

			urlIndex++;
		}
		

		textView.setText(builder);
	}

	private void getRetweetCount() {
		// Nothing is shown for a count of 0. A count of 5 gives "5" followed by the
		// retweeting-user suffix string, and tapping it opens RetweetingUserActivity for
		// retweetingUserCountId.
		if (retweetCount > 0) {
			TextView retweetsNumbers = (TextView) findViewById(R.id.tweet_detail_number_of_retweets);
			String retweetingUserCountStr = new StringBuilder().append(
					retweetCount).append(
					getResources().getString(
							R.string.tweet_detail_retweeting_user_count))
					.toString();
			retweetsNumbers.setText(retweetingUserCountStr);
			retweetsNumbers.setTextSize(TypedValue.COMPLEX_UNIT_DIP, dateViaFont);

			OnClickListener lis = new OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(TweetDetailActivity.this,
							RetweetingUserActivity.class);
					intent.putExtra("EXTRA_KEY_RETWEETING_TWEET_ID", retweetingUserCountId);
					startActivity(intent);
				}
			};
			retweetsNumbers.setOnClickListener(lis);
		}
	}

	/**
	 * Keyword search strings are appended raw as regex alternatives, and only for keywords that
	 * have a non-empty link URL. The result is compiled without the case or multiline flags.
	 */
	private void createLinkPattern() {

		String linkPatternStr = webUserSearchPatternStr;

		if (keywordLinks != null) {
			for (int i = 0; i < keywordLinks.size(); i++) {
				String url = keywordLinks.get(i).getUrl();
				if (!url.equals("")) {
					linkPatternStr = linkPatternStr + "|"
							+ keywordLinks.get(i).getSearchString();
				}
			}
		}

		linkPattern = Pattern.compile(linkPatternStr);
	}

	/**
	 * Reloads the attribute fields from tweet first, so the favorite listener, which reads
	 * isFavorite at click time, matches the new image.
	 */
	public void updateFavoriteStatus(boolean status) {
		retrieveTweetDetailAttributes();
		ImageView favoriteButton = (ImageView) findViewById(R.id.tweet_detail_favorite_button);
		if (status) {
			favoriteButton.setImageResource(R.drawable.tweet_detail_fav_col);
		} else {
			favoriteButton.setImageResource(R.drawable.tweet_detail_fav);
		}
	}

	/**
	 * Swaps only the image after refreshing the fields; isProtectedUser is not checked here.
	 */
	public void updateRetweetStatus(boolean retweet) {
		retrieveTweetDetailAttributes();
		ImageView retweetButton = (ImageView) findViewById(R.id.tweet_detail_retweet_button);
		if (retweet) {
			retweetButton.setImageResource(R.drawable.tweet_detail_rt_col);
		} else {
			retweetButton.setImageResource(R.drawable.tweet_detail_rt);
		}
	}

	/**
	 * Joins all search strings as alternatives: "foo" and "bar" give "foo|bar|", and the substring
	 * drops the trailing bar to leave "foo|bar". Returns null for a null or empty list.
	 */
	private Pattern createKeywordPattern() {
		String patternStr = "";
		Pattern pattern = null;

		if (keywordLinks != null && keywordLinks.size() > 0) {
			for (int i = 0; i < keywordLinks.size(); i++) {
				patternStr = patternStr + keywordLinks.get(i).getSearchString()
						+ "|";
			}
			pattern = Pattern.compile(patternStr.substring(0,
					patternStr.length() - 1));

			return pattern;
		}
		return pattern;

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every item is handled by the shared executor with this screen's title bar and tweet.
		TwippleMenuExecutor.getInstance().executeMenu(item.getItemId(), this,
				titlebarCreator, tweet);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean res = false;
		// Builds the menu only while the action menu is absent or hidden and a tweet is loaded;
		// otherwise it returns false and the menu is not shown.
		if((mActionMenu == null || !mActionMenu.isShowing()) && tweet != null){
			boolean isUser = false;
			// お気に入り・削除状態を変更結果を反映させたTweetBeanを取得
			TweetBean b = Dao.getInstance(getApplicationContext())
					.getTweet(tweet.getId());
			
			if (b == null) {
				b = tweet;
			}
			MyLog.d("Twipple", "isFavorite=" + b.isFavorited());
			menu.clear();
			String loginUser = TwitterHelper.getInstance().getScreenName(
					getApplicationContext());
			final long loginUserId = TwitterHelper.getInstance().getId(getApplicationContext());
			if (loginUser.equalsIgnoreCase(b.getScreenName())) {
				isUser = true;
			}

			// Same retweeted-by-me test as retrieveTweetDetailAttributes, kept in a local so the
			// fields are left alone.
			boolean retweet = false;
			if (b.getRetweetScreenName() != null
					&& b.getRetweetScreenName().equalsIgnoreCase(loginUser)) {
				retweet = true;
			} else if (Dao.getInstance(getApplicationContext()).getRetweetedByMeMyTweetIdFromOrgTweetId(b.getId(), loginUserId) != 0) {
				retweet = true;
			}

			menuCreator.createOptionMenu(menu, this, b.isFavorited(), isUser,
					retweet, getIntent().getFlags(), b);
			res = true;
		}
		return res;
	}

	/**
	 * Span over a URL's text. On a tap it opens the URL paired with its index, then paints the URL
	 * with a dark or light theme background to match the base color.
	 */
	class TwippleURLSpan extends ClickableSpan {
		private String sText;
		private TextView tv;
		private int urlIndex;

		public TwippleURLSpan(String text, TextView tv, int index) {
			sText = text;
			this.tv = tv;
			urlIndex = index;
		}

		public void onClick(View widget) {
			String url = getUrl(urlIndex, sText);
			String expandedUrl = getExpandedUrl(urlIndex, sText);

			LinkMaker.setActionViewForAu(TweetDetailActivity.this, url);
			Spannable span = (Spannable) tv.getText();

			BaseColor baseColor = (((MyApplication) getApplication())
					.getBaseColor(TweetDetailActivity.this));
			int backgroundColor;
			if (baseColor == BaseColor.BASE_COLOR_BLACK) {
				backgroundColor = getResources().getColor(android.R.color.background_dark);
			} else {
				backgroundColor = getResources().getColor(android.R.color.background_light);
			}
			BackgroundColorSpan but = new BackgroundColorSpan(backgroundColor);

			// The background span covers exactly this span's range; the text is set again so the
			// view redraws with it.
			span.setSpan(but, span.getSpanStart(this), span.getSpanEnd(this), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			tv.setText(span);
		}
	}

	/**
	 * When the entity list has an entry at urlIndex, the target comes from that entity, not from
	 * the visible text. Otherwise it falls back to the matched text.
	 */
	private String getUrl(int urlIndex, String sText) {
		String url;
		ArrayList<TweetEntity> tweetEntities = tweet.getTweetEntities();
		if (tweetEntities != null && tweetEntities.size() > urlIndex) {
            TweetEntity tweetEntity = tweetEntities.get(urlIndex);
            url = tweetEntity.getUrl();
		}else {
			url = sText;
		}
		return url;
	}
	
	
	/**
	 * Like getUrl, but reads the entity's expanded URL, falling back to the matched text when
	 * there are fewer entities than urlIndex + 1.
	 */
	public String getExpandedUrl(int urlIndex, String sText) {
		String expandedUrl;
		ArrayList<TweetEntity> tweetEntities = tweet.getTweetEntities();
		if (tweetEntities != null && tweetEntities.size() > urlIndex) {
            TweetEntity tweetEntity = tweetEntities.get(urlIndex);
            expandedUrl = tweetEntity.getExpandedUrl();
		}else {
			expandedUrl = sText;
		}
		return expandedUrl;
	}
	/**
	 * Span over the icon after each URL. A tap opens a dialog of URL actions instead of opening
	 * the link.
	 */
	class TwippleURLMenuSpan extends URLSpan {
		private TextView tv;
		private int urlIndex;
		private String sText;

		public TwippleURLMenuSpan(String text, TextView tv, int index) {
			super(text);
			sText = text;
			this.tv = tv;
			urlIndex = index;
		}

		public void onClick(View widget) {
			urlAction(sText);

			Spannable span = (Spannable) tv.getText();

			BaseColor baseColor = (((MyApplication) getApplication())
					.getBaseColor(TweetDetailActivity.this));
			int backgroundColor;
			if (baseColor == BaseColor.BASE_COLOR_BLACK) {
				backgroundColor = getResources().getColor(android.R.color.background_dark);
			} else {
				backgroundColor = getResources().getColor(android.R.color.background_light);
			}
			BackgroundColorSpan but = new BackgroundColorSpan(backgroundColor);

			span.setSpan(but, span.getSpanStart(this), span.getSpanEnd(this), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			tv.setText(span);
		}

		public void updateDrawState(TextPaint tp) {
			// Draws the covered text in a fixed opaque color, bold and stroked.
			tp.setColor(0xFFFF00FF);
			tp.setTypeface(Typeface.DEFAULT_BOLD);
			tp.setStyle(Paint.Style.STROKE);
		}

		/**
		 * The dialog title is the menu title followed by the matched text in brackets. The chosen
		 * item's source is cast to String before it goes to executeSubMenu.
		 */
		private void urlAction(String text) {
			String url = getUrl(urlIndex, sText);
			String expandedUrl = getExpandedUrl(urlIndex, sText);
			List<TwippleMenuItem> items = menuCreator.createUrlMenu(TweetDetailActivity.this, url, expandedUrl);

			final TwippleMenuAdapter adapter = new TwippleMenuAdapter(
					TweetDetailActivity.this, items);
			new AlertDialog.Builder(TweetDetailActivity.this).setTitle(
					getString(R.string.tweet_url_menu_title) + "(" + text + ")")
					.setAdapter(adapter, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							TwippleMenuItem item = adapter.getItem(which);
							TwippleMenuExecutor.getInstance().executeSubMenu(
									item.getId(), TweetDetailActivity.this,
									titlebarCreator, (String) item.getSource());
						}
					}).show();
		}
	}

	/**
	 * Has the same draw style as TwippleURLMenuSpan; a tap sets a background span on the text and
	 * sets the text again.
	 */
	class WishryJumpSpan extends URLSpan {
		String sText;
		TextView tv;

		public WishryJumpSpan(String text, TextView tv) {
			super(text);
			sText = text;
			this.tv = tv;
		}

		public void onClick(View widget) {
			Spannable span = (Spannable) tv.getText();

			BaseColor baseColor = (((MyApplication) getApplication())
					.getBaseColor(TweetDetailActivity.this));
			int backgroundColor;
			if (baseColor == BaseColor.BASE_COLOR_BLACK) {
				backgroundColor = android.R.color.background_dark;
			} else {
				backgroundColor = android.R.color.background_light;
			}

			BackgroundColorSpan but = new BackgroundColorSpan(backgroundColor);

			span.setSpan(but, 0, 0, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			tv.setText(span);
		}

		public void updateDrawState(TextPaint tp) {
			tp.setColor(0xFFFF00FF);
			tp.setTypeface(Typeface.DEFAULT_BOLD);
			tp.setStyle(Paint.Style.STROKE);
		}
	}

	/**
	 * Sets the menu state from tweet and the login user. isLoginUser is only ever set to true
	 * here, never back to false; isRetweet is set on every call. A retweet counts as mine when the retweeter's screen
	 * name equals the login user (ignoring case), or when the Dao holds a non-zero retweet id by
	 * me for this tweet.
	 */
	private void retrieveTweetDetailAttributes() {
		// Identity is checked by screen name, ignoring case, and by the numeric id for the Dao
		// lookup.
		String loginUser = TwitterHelper.getInstance().getScreenName(
				getApplicationContext());
		final long loginUserId = TwitterHelper.getInstance().getId(getApplicationContext());
		/* ログインユーザーかどうかを判定 */
		if (loginUser.equalsIgnoreCase(tweet.getScreenName())) {
			isLoginUser = true;
		}

		/* リツイートしているかどうかを判定 */
		if (tweet.getRetweetScreenName() != null
				&& tweet.getRetweetScreenName().equalsIgnoreCase(loginUser)) {
			isRetweet = true;
		} else if (Dao.getInstance(getApplicationContext()).getRetweetedByMeMyTweetIdFromOrgTweetId(tweet.getId(), loginUserId) != 0) {
			isRetweet = true;
		} else {
			isRetweet = false;
		}
		
		/* お気に入りしているかどうかを判定 */
		isFavorite = tweet.isFavorited();

		/* ユーザーが保護されているかどうか */
		isProtectedUser = tweet.isUserProtected();

		/* リプライがまとめてできる人数を取得 */
		allUserCount = TwippleUtils.getUserAll(getApplicationContext(), tweet)
		.size();

		/* リツイート情報を取得 */
		retweetName = tweet.getRetweetName();

		// Kept so the reply menu can drop the direct message item for the search flags.
		flag = getIntent().getFlags();
	}

	/**
	 * Direct message mode: the reply button runs menu 409 directly, the retweet and favorite
	 * buttons only show disabled images and get no listeners, and the menu button opens the DM
	 * dialog.
	 */
	private void createDirectMessegeMenuIcons() {
		ImageView replyButton = (ImageView) findViewById(R.id.tweet_detail_reply_button);
		OnClickListener replyButtonClickLisner = new OnClickListener() {
			public void onClick(View v) {
				TwippleMenuExecutor.getInstance().executeMenu(
						409,
						TweetDetailActivity.this, titlebarCreator, tweet);
			}
		};
		replyButton.setOnClickListener(replyButtonClickLisner);

		ImageView retweetButton = (ImageView) findViewById(R.id.tweet_detail_retweet_button);
		retweetButton.setImageResource(R.drawable.tweet_detail_button_rt_disabled);

		ImageView favoriteButton = (ImageView) findViewById(R.id.tweet_detail_favorite_button);
		favoriteButton.setImageResource(R.drawable.tweet_detail_fav_disabled);

		ImageView menuButton = (ImageView) findViewById(R.id.tweet_detail_menu_button);
		OnClickListener menuButtonClickLisner = new OnClickListener() {
			public void onClick(View v) {
				createDirectMessageContextMenu(TweetDetailActivity.this);
			}
		};
		menuButton.setOnClickListener(menuButtonClickLisner);
	}

	private void createTweetDetailMenuIcons() {
		ImageView replyButton = (ImageView) findViewById(R.id.tweet_detail_reply_button);
		OnClickListener replyButtonClickLisner = new OnClickListener() {
			public void onClick(View v) {
				createTweetDetailContextMenu(v.getId());
			}
		};
		replyButton.setOnClickListener(replyButtonClickLisner);

		ImageView retweetButton = (ImageView) findViewById(R.id.tweet_detail_retweet_button);
		// A protected user's tweet gets a disabled retweet image and no listener, so tapping it
		// does nothing.
		if (!isProtectedUser) {
			if(isRetweet) {
				retweetButton.setImageResource(R.drawable.tweet_detail_rt_col);
			}else {
				retweetButton.setImageResource(R.drawable.tweet_detail_rt);
			}
			OnClickListener retweetButtonClickLisner = new OnClickListener() {
				public void onClick(View v) {
					createTweetDetailContextMenu(v.getId());
				}
			};
			retweetButton.setOnClickListener(retweetButtonClickLisner);
		} else {
			retweetButton
					.setImageResource(R.drawable.tweet_detail_button_rt_disabled);
		}

		ImageView favoriteButton = (ImageView) findViewById(R.id.tweet_detail_favorite_button);

		if (isFavorite) {
			favoriteButton.setImageResource(R.drawable.tweet_detail_fav_col);
		} else {
			favoriteButton.setImageResource(R.drawable.tweet_detail_fav);
		}

		OnClickListener favoriteButtonClickLisner = new OnClickListener() {
			public void onClick(View v) {
				// isFavorite is read when the click happens, so the action follows the last
				// refresh from updateFavoriteStatus or retrieveTweetDetailAttributes.
				if (isFavorite) {
					TwippleMenuExecutor.getInstance().executeMenu(
							411,
							TweetDetailActivity.this, titlebarCreator, tweet);
				} else {
					TwippleMenuExecutor.getInstance().executeMenu(
							410,
							TweetDetailActivity.this, titlebarCreator, tweet);
				}
			}
		};

		favoriteButton.setOnClickListener(favoriteButtonClickLisner);

		ImageView menuButton = (ImageView) findViewById(R.id.tweet_detail_menu_button);
		OnClickListener menuButtonClickLisner = new OnClickListener() {
			public void onClick(View v) {
				createTweetDetailContextMenu(v.getId());
			}
		};
		menuButton.setOnClickListener(menuButtonClickLisner);
	}

	private void createDirectMessageContextMenu(Activity activity) {
		List<TwippleMenuItem> items = new ArrayList<TwippleMenuItem>();
		int resId;

		// The dialog is built on TimelineUtil.getPopupActivity(this) rather than directly on this
		// activity.
		AlertDialog.Builder builder = new AlertDialog.Builder(
				TimelineUtil.getPopupActivity(this));
		items.add(new TwippleMenuItem(
				412,
				R.string.tweet_menu_dm_delete, R.drawable.ic_menu_del_twipple,
				tweet));


		// The translation item is left out when TwippleUtils.isAmazon or isAu returns true.
		if (!(TwippleUtils.isAmazon(activity))
				&& !(TwippleUtils.isAu(activity))) {
			items.add(new TwippleMenuItem(
					406,
					R.string.tweet_menu_translation,
					R.drawable.ic_menu_translate, tweet));

		}

		items.add(new TwippleMenuItem(
				437,
				R.string.tweet_detail_copy, R.drawable.ic_menu_copy, tweet));
		resId = R.string.tweet_menu_others;
		builder.setTitle(resId);

		final TwippleMenuAdapter adapter = new TwippleMenuAdapter(this, items);
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				TwippleMenuItem item = adapter.getItem(which);
				TwippleMenuExecutor.getInstance().executeMenu(item.getId(),
						TweetDetailActivity.this, titlebarCreator,
						(TweetBean) item.getSource());
			}
		});

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Fills the dialog according to which button's view id is passed. An id matching none of the
	 * three buttons gives an empty list with no title.
	 */
	public void createTweetDetailContextMenu(int resId) {
		List<TwippleMenuItem> items = new ArrayList<TwippleMenuItem>();

		AlertDialog.Builder builder = new AlertDialog.Builder(
				TimelineUtil.getPopupActivity(this));
		if (resId == R.id.tweet_detail_reply_button) {
			items.add(new TwippleMenuItem(
					401,
					R.string.tweet_menu_reply, R.drawable.ic_menu_reply, tweet));

			// With a single reachable user, reply-all would match plain reply, so it is added only
			// for counts of 2 or more.
			if (allUserCount > 1) {
				items.add(new TwippleMenuItem(
						404,
						R.string.tweet_menu_reply_all,
						R.drawable.ic_menu_reply_all, tweet));
			}

			// The direct message item is hidden when the screen was opened from search or
			// near-search.
			if (flag != EXTRA_TWEET_SEARCH_FLAG && flag != EXTRA_TWEET_SEARCH_NEAR_FLAG) {
				items.add(new TwippleMenuItem(
						409,
						R.string.tweet_menu_direct_message, R.drawable.ic_menu_dm,
						tweet));
			}

			builder.setTitle(R.string.tweet_menu_reply);

		} else if (resId == R.id.tweet_detail_retweet_button) {

			// Your own retweet offers quote plus a cancel item whose id depends on whether the
			// bean carries a retweet name (413) or not (434). A tweet you have not retweeted
			// offers quote plus 405.
			if (isRetweet) {

				if (retweetName != null) {
					items.add(new TwippleMenuItem(
							402,
				            R.string.tweet_menu_quote,
				            R.drawable.ic_menu_rt, tweet));

					items.add(new TwippleMenuItem(
							413,
							R.string.tweet_menu_cancel_retweet,
							R.drawable.ic_menu_official_rt_remove, tweet));
				} else {
					items.add(new TwippleMenuItem(
							402,
				            R.string.tweet_menu_quote,
				            R.drawable.ic_menu_rt, tweet));

					items.add(new TwippleMenuItem(
							434,
							R.string.tweet_menu_cancel_retweet,
							R.drawable.ic_menu_official_rt_remove, tweet));
				}

			} else {

				items.add(new TwippleMenuItem(
						402,
			            R.string.tweet_menu_quote,
			            R.drawable.ic_menu_rt, tweet));

				items.add(new TwippleMenuItem(
						405,
						R.string.tweet_menu_retweet,
						R.drawable.ic_menu_official_rt, tweet));
			}
			
			// Added in every retweet-menu case.
			items.add(new TwippleMenuItem(
					471,
					R.string.tweet_menu_quote_retweet,
					R.drawable.ic_menu_official_rt, tweet));

			builder.setTitle(R.string.tweet_menu_retweet);

		} else if (resId == R.id.tweet_detail_menu_button) {

			if (!(TwippleUtils.isAmazon(this))
					&& !(TwippleUtils.isAu(this))) {
				items.add(new TwippleMenuItem(
						406,
						R.string.tweet_menu_translation,
						R.drawable.ic_menu_translate, tweet));
			}

			items.add(new TwippleMenuItem(
					437,
					R.string.tweet_detail_copy, R.drawable.ic_menu_copy, tweet));

			items.add(new TwippleMenuItem(
					449,
					R.string.tweet_menu_share_tweet,
					R.drawable.ic_menu_share_twipple, tweet));

			// Delete appears only when the tweet's author is the login user.
			if (isLoginUser) {
				items.add(new TwippleMenuItem(
						407,
						R.string.tweet_menu_delete,
						android.R.drawable.ic_menu_close_clear_cancel, tweet));
			}

			items.add(new TwippleMenuItem(
					454,
					R.string.filter_detail_client, R.drawable.ic_menu_block,
					tweet));

			builder.setTitle(R.string.tweet_menu_others);
		}

		final TwippleMenuAdapter adapter = new TwippleMenuAdapter(this, items);
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				TwippleMenuItem item = adapter.getItem(which);
				TwippleMenuExecutor.getInstance().executeMenu(item.getId(),
						TweetDetailActivity.this, titlebarCreator,
						(TweetBean) item.getSource());
			}
		});

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Fetches a status by id and shows a toast if the fetch fails. On success it rebuilds tweet,
	 * starts the image fetch, runs init and scrolls back to the top.
	 */
	class GetTweetTask extends AsyncTask<Long, Void, twitter4j.Status> {
		@Override
		protected twitter4j.Status doInBackground(Long... params) {
			twitter4j.Status status = null;
				try {
					status = TwitterHelper.getInstance()
							.getTwitter(getApplicationContext())
							.showStatus(params[0]);
				} catch (TwitterException e) {
					e.printStackTrace();
				}
			
			return status;
		}

		@Override
		protected void onPostExecute(twitter4j.Status status) {
			// The progress indicator is hidden whether or not the fetch worked.
			titlebarCreator.setProgressDialogVisible(View.GONE);
			if (status != null) {
				tweet = new TweetBean(status);
				Log.d("TweetDetailActivity", "GetProfileImageTask execute");
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					new GetProfileImageTask().executeOnExecutor(
							AsyncTask.THREAD_POOL_EXECUTOR,
							tweet.getProfileImageURL());
				} else {
					new GetProfileImageTask().execute(tweet
							.getProfileImageURL());
				}
				init();
				final int moveY = 0;
				ScrollView parentScrollView = (ScrollView) findViewById(R.id.parentScrollView);
				parentScrollView.scrollTo(0, moveY);
			} else {
				Toast.makeText(TweetDetailActivity.this,
						getString(R.string.trend_detail_info_error),
						Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * Loads the current retweet count for the tweet, or for the retweet when isRt is set.
	 */
	class GetRetweetCountTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			Boolean success = false;
			try {
				twitter4j.Status status = null;
				if(isRt){
					retweetingUserCountId = tweet.getRetweetId();
				} else {
				    retweetingUserCountId = tweet.getId();
				}

				status = TwitterHelper
						.getInstance()
						.getTwitter(getApplicationContext())
						.showStatus(retweetingUserCountId);
				// Written on the worker thread and read in onPostExecute through getRetweetCount
				// on the UI thread.
				retweetCount = status.getRetweetCount();
				
				success = true;
			}  catch (TwitterException e) {
				e.printStackTrace();
			}
			return success;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			if(success){
				getRetweetCount();
			}
		}
	}

	/**
	 * Fetches the full status for tweet's id. On success it swaps in the new bean and refreshes
	 * only the retweet count label; views already built by init keep the earlier bean's values.
	 */
	class GetUserInfoTask extends AsyncTask<Void, Void, Boolean> {
		private TweetBean fetchedTweet;

		@Override
		protected Boolean doInBackground(Void... params) {
			Boolean success = false;
			try {
				twitter4j.Status status = TwitterHelper
						.getInstance()
						.getTwitter(TweetDetailActivity.this)
						.showStatus(tweet.getId());
				fetchedTweet = new TweetBean(status);
				success = true;
			} catch (TwitterException e) {
				e.printStackTrace();
				MyLog.e("Twipple", e.getLocalizedMessage());
			}
			return success;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			if (success) {
				// Later menus and button actions read this new bean.
				tweet = fetchedTweet;
				titlebarCreator.setProgressDialogVisible(View.GONE);
				getRetweetCount();
			} else {
				Toast.makeText(getApplicationContext(),
						R.string.tweet_detail_get_user_info_failure,
						Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Requests the larger profile image for the given URL; a false result makes the header adapter
	 * and the content redraw.
	 */
	class GetProfileImageTask extends AsyncTask<String, Void, Boolean> {
		@Override
		protected Boolean doInBackground(String... url) {
			Boolean success = false;
			success = TwitterHelper.getInstance().getProfileImage(
					getApplicationContext(), url[0], ProfileImageSize.BIGGER);
			return success;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			// 画像が既存でなかった場合に再描画する
			if (!success) {
				// adapter is always set by then, because init builds it synchronously on the UI
				// thread before this callback can run.
				adapter.notifyDataSetChanged();
				onContentChanged();
			}
		}
	}


	private boolean isValidContentsUrl() {
		// Also false for the initial empty value, so an unset URL never loads.
		return contentsUrl.startsWith("http");
	}

	private boolean isWebviewHeightEmpty() {
		return webviewHeight == 0;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Reapplies the base color to the root view after the configuration change.
		ColorBaseUtil.setColor(this, findViewById(R.id.Tweet_detail_back));
	}

	@Override
	public String getMedietionID() {
		// Paints the ad container with the configured background color as a side effect, then
		// returns the ad key for the device language: "ja" picks the Japanese key, anything else
		// the English one.
		LinearLayout ll = (LinearLayout) findViewById(R.id.adwhirl);
		final int bgColor = SettingReader.getInstance(getApplicationContext()).getBackgroundColor();
		ll.setBackgroundColor(bgColor);
		
		final String language = getResources().getConfiguration().locale
				.getLanguage();
		String keyId;
		if (language.equals("ja")) {
			keyId = getString(R.string.adwhirl_tweet_detail_jp_key);
		} else {
			keyId = getString(R.string.adwhirl_tweet_detail_en_key);
		}
		return keyId;
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        // A successful return from the request with REQ_CODE_CHECKIN closes this screen; other
        // results pass through unchanged.
        if (requestCode == REQ_CODE_CHECKIN && resultCode == Activity.RESULT_OK){
            finish();       
        }
        super.onActivityResult(requestCode, resultCode,
            data);
    }
}
