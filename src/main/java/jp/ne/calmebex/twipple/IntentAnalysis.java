/*
 * Routes an incoming URL to the matching screen of the splash activity it holds. toScreenForData
 * tests the URL against exact strings and the compiled patterns below in a fixed order, so
 * specific paths such as inbox, replies or search are claimed before the broad host pattern that
 * treats the rest as a user page. Share URLs go to shareTweet, and status URLs fetch the tweet
 * through TwitterHelper before a screen is chosen. Post URLs with a custom scheme decode their
 * message and image path query values, and anything unmatched falls back to defaultStart.
 */
package jp.ne.calmebex.twipple;

import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.ne.calmebex.twipple.common.MyLog;
import jp.ne.calmebex.twipple.common.TwippleUtils;
import jp.ne.calmebex.twipple.trend.TrendTopTabFragmentActivity;
import jp.ne.calmebex.twipple.twitter.TwitterHelper;

import twitter4j.TwitterException;

public class IntentAnalysis {
	/**
	 * Every routing result is a call on this activity, and it is also the Context used for
	 * resources, the Pro check and the tweet lookup.
	 */
	private SplashActivity activity;

	public IntentAnalysis(SplashActivity activity) {
		this.activity = activity;
	}

	/**
	 * トップ、タイムライン画面、その他もろもろのURLを
	 * もとにしたキックの振り分け処理
	 */
	public void toScreenForData(String strUrl) {

		// Order matters here: the home pattern tested near the end matches any twitter.com URL, so
		// these specific checks must run first. The bare mobile root is compared exactly, so a
		// trailing path or query does not land here.
		if (strUrl.equals("http://mobile.twitter.com/") ||
				PATTERN_URL_LOGIN.matcher(strUrl).find() ||
				PATTERN_URL_RESIST.matcher(strUrl).find() ||
				PATTERN_URL_SEARCH_FRIEND.matcher(strUrl).find())
			activity.startHomeTimeLine();
		else if (PATTERN_URL_INBOX.matcher(strUrl).find())
			activity.startDirectMessage(false);
		else if (PATTERN_URL_SENTBOX.matcher(strUrl).find())
			activity.startDirectMessage(true);
		else if (PATTERN_URL_MENTION.matcher(strUrl).find())
			activity.startMention();
		else if (strUrl.equals("twipple:///list"))
			activity.startList();
		else if (strUrl.equals("twipple:///post"))  // 空投稿画面
			activity.startNewTweet(null);
		else if (PATTERN_URL_FAVORITE.matcher(strUrl).find()) // 自分のFAV一覧
			activity.startFavorite(TwitterHelper.getInstance().getScreenName(activity));
		else if (PATTERN_URL_SEARCH.matcher(strUrl).find()) {
			// Takes the text after the first "q=" up to the next "&"; for .../search?q=a%20b&src=x
			// this gives "a%20b", which is decoded to "a b".
			String encodeStr = strUrl.substring(strUrl.indexOf("q=") + 2).split("&")[0];
			try {
				// UTF-8 is always supported by Java; a malformed "%" escape is what lands here.
				activity.startSearch(URLDecoder.decode(encodeStr, "UTF-8"));
			} catch (UnsupportedEncodingException | IllegalArgumentException e) {
				MyLog.e("Twipple",
						"URLDecoder.decode error:" + encodeStr);
				activity.defaultStart();
			}
		} else if (!TwippleUtils.isPro(activity)
				&& IntentAnalysis.patternPostURLWithInitialValue
						.matcher(strUrl).find()) {
			// フリー版の場合
			String initialValue = strUrl
					.substring(strUrl.lastIndexOf("=") + 1);
			// The initial value is everything after the last "=" and is passed without URL
			// decoding, so .../post/?text=hello gives "hello".
			activity.startNewTweetWithInitialValue(initialValue);
		} else if (strUrl.contains("twipple://twipple_trend")) {
			Intent intent = new Intent(activity, TrendTopTabFragmentActivity.class);

			// An unrecognized tab segment yields null, and then no trend_type extra is added.
			String tabTag = convertTrendUrlSchemeToTabTag(strUrl);
			if (tabTag != null) {
				intent.putExtra("trend_type", tabTag);
			}
			activity.startActivity(intent);
		} else if (shareTweet(strUrl)) {
			// 何もしない
		} else {
			// This branch is reached only when shareTweet returned false and started nothing.
			// Group 1 holds the id for the twitter.com alternative and group 3 holds it for
			// mobile.twitter.com; matches() requires the whole URL, so a trailing query fails.
			Matcher m = IntentAnalysis.patternReplyOrDeleteURL.matcher(strUrl);
			if (m.matches()) {
				// For .../mobile.twitter.com/statuses/123/delete, group 1 is null and group 3 is
				// "123". parseLong throws NumberFormatException for an id beyond the long range.
				long targetTweetId = Long.parseLong(m.group(1) != null ? m.group(1) : m.group(3));
				TweetBean targetTweet;
				try {
					// The tweet is fetched before a screen is chosen because the reply path needs
					// the full TweetBean and the detail path needs its screen name.
					targetTweet = TwitterHelper.getInstance().getStatus(activity, targetTweetId);
				} catch (TwitterException e) {
					Toast.makeText(
							activity,
							activity.getResources().getString(
									R.string.tweet_detail_error),
							Toast.LENGTH_LONG).show();

					// When the lookup fails, the user sees a toast and no screen is started.
					return;
				}
				// The pattern allows only compose_reply or delete as the last segment, so anything
				// not ending in delete is a reply.
				if (strUrl.endsWith("delete")) {
					// 詳細画面
					activity.startTweetDetail(targetTweet.getScreenName(),
							targetTweetId);
				} else {
					// reply or post
					activity.startTweetPost(targetTweet);
				}
			} else {
				m = IntentAnalysis.patternTweetDetailURL.matcher(strUrl);
				Matcher m2 = IntentAnalysis.patternTweetDetailURL2
						.matcher(strUrl);
				// Both patterns need the whole URL to be user/status/id, so a trailing query or
				// extra path sends the URL on to the later checks.
				if (m.matches()) {
					String screenName = m.group(1);
					long tweetId = Long.parseLong(m.group(2));
					activity.startTweetDetail(screenName, tweetId);
				} else if (m2.matches()) {
					String screenName = m2.group(1);
					long tweetId = Long.parseLong(m2.group(2));
					activity.startTweetDetail(screenName, tweetId);
				} else {
					// Any remaining twitter.com or mobile.twitter.com URL is treated as a user
					// page or one of its sub-pages.
					if (PATTERN_URL_HOME.matcher(strUrl).find()) {
						/* https://mobile.twitter.com/screenName/～～ の画面 */
						Matcher matcherFunctions = IntentAnalysis.patternTweetFanctionURL
								.matcher(strUrl);
						Matcher matcherFunctions2 = IntentAnalysis.patternTweetFanctionURL2
								.matcher(strUrl);
						// Group 2 is everything after the screen name, so .../user/status/1?s=20
						// gives the function "status/1?s=20". startFunction does not know that
						// function and sends it to defaultStart.
						if (matcherFunctions.matches()) {
							startFunction(matcherFunctions);
						} else if (matcherFunctions2.matches()) {
							startFunction(matcherFunctions2);
						} else {
							// 最後のパス要素をスクリーンネームとして扱う
							String screenName = strUrl.substring(strUrl
									.lastIndexOf("/") + 1);

							activity.startUserTimeLine(screenName);
						}
					} else if (strUrl.startsWith("twipple:///post")) {
						// 画像付き投稿
						String imagepath = null;
						String message = null;

						// The greedy leading .* means the last message= in the URL wins, and the
						// value stops at the next "&".
						m = patternPostURLMessage.matcher(strUrl);
						if (m.matches()) {
							String encodeStr = m.group(1);
							try {
								message = URLDecoder.decode(encodeStr, "UTF-8");
							} catch (UnsupportedEncodingException | IllegalArgumentException e) {
								Toast.makeText(
										activity,
										activity.getResources().getString(
												R.string.tweet_post_message_error),
										Toast.LENGTH_LONG).show();
								// A malformed escape aborts the whole post with a toast rather
								// than posting undecoded text.
								return;
							}
						}
						m = patternPostURLImagePath.matcher(strUrl);
						if (m.matches()) {
							String encodeStr = m.group(1);
							try {
								imagepath = URLDecoder.decode(encodeStr,
										"UTF-8");
							} catch (UnsupportedEncodingException | IllegalArgumentException e) {
								Toast.makeText(
										activity,
										activity.getResources().getString(
												R.string.tweet_post_message_error),
										Toast.LENGTH_LONG).show();
								return;
							}
						}
						// Image paths that resolve inside the app's own data directory are
						// refused, so a URL cannot attach the app's private files to a post.
						if (imagepath != null && isInAppDataDir(imagepath)) {
							Toast.makeText(
									activity,
									activity.getResources().getString(
											R.string.tweet_post_message_error),
									Toast.LENGTH_LONG).show();
							return;
						}
						MyLog.d("Twipple", "imagepath:" + imagepath
								+ " message:" + message);
						// A post URL with neither value opens the empty composer, the same as the
						// exact match near the top.
						if (message == null && imagepath == null) {
							activity.startNewTweet(null);
						} else {
							activity.startTweetPost(message, imagepath);
						}
					} else {
							activity.defaultStart();
					}
				}
			}
		}
	}

	private static final String FUNCTION_FAVORITE = "favorites";
	private static final String FUNCTION_FOLLOWERS = "followers";
	private static final String FUNCTION_FOLLOWING = "following";
	private static final String FUNCTION_PROFILE = "about";
	private static final String FUNCTION_MESSAGES = "messages";
	private static final String FUNCTION_DELETE = "delete";

	/**
	 * This pattern is matched with find(), so it hits any URL that contains either host prefix;
	 * that is why it is tested after the specific patterns.
	 */
	public static final Pattern PATTERN_URL_HOME = Pattern
			.compile("(https?://twitter.com/)|(https?://mobile.twitter.com/)");
	public static final Pattern PATTERN_URL_MENTION = Pattern
			.compile("https?://twitter.com/replies|https?://mobile.twitter.com/replies");
	public static final Pattern PATTERN_URL_INBOX = Pattern
			.compile("https?://twitter.com/inbox|https?://mobile.twitter.com/inbox");
	public static final Pattern PATTERN_URL_SENTBOX = Pattern
			.compile("https?://twitter.com/sent|https?://mobile.twitter.com/sent");

	public static final Pattern PATTERN_URL_LOGIN = Pattern
			.compile("https?://twitter.com/new|https?://mobile.twitter.com/new");
	public static final Pattern PATTERN_URL_RESIST = Pattern
			.compile("https?://twitter.com/signup|https?://mobile.twitter.com/signup");
	/**
	 * The optional e and s accept both /search?q= and /searches?q=.
	 */
	public static final Pattern PATTERN_URL_SEARCH = Pattern
			.compile("https?://twitter.com/searche?s?\\?q=|https?://mobile.twitter.com/searche?s?\\?q=");
	public static final Pattern PATTERN_URL_SEARCH_FRIEND = Pattern
			.compile("https?://twitter.com/suggestions|https?://mobile.twitter.com/suggestions");
	public static final Pattern PATTERN_URL_SETTINGS = Pattern
			.compile("https?://twitter.com/settings/|https?://mobile.twitter.com/settings/");
	public static final Pattern PATTERN_URL_FAVORITE = Pattern
			.compile("https?://twitter.com/favorites|https?://mobile.twitter.com/favorites");
	public static final Pattern patternPostURLWithInitialValue = Pattern
			.compile("twipple:///post/\\?text=*");

	private static final Pattern patternReplyOrDeleteURL = Pattern
			.compile("https?://twitter.com/statuses/([0-9]+)/(compose_reply|delete)|https?://mobile.twitter.com/statuses/([0-9]+)/(compose_reply|delete)");

	/**
	 * Screen names are letters, digits and underscores; CASE_INSENSITIVE lets upper-case names
	 * match.
	 */
	private static final Pattern patternTweetDetailURL = Pattern.compile(
			"https?://twitter.com/([a-z0-9_]+)/status/([0-9]+)",
			Pattern.CASE_INSENSITIVE);
	private static final Pattern patternTweetDetailURL2 = Pattern
			.compile("https?://mobile.twitter.com/([a-z0-9_]+)/status/([0-9]+)",
					Pattern.CASE_INSENSITIVE);

	private static final Pattern patternTweetFanctionURL = Pattern.compile(
			"https?://twitter.com/([a-z0-9_]+)/(.+)", Pattern.CASE_INSENSITIVE);

	private static final Pattern patternTweetFanctionURL2 = Pattern.compile(
			"https?://mobile.twitter.com/([a-z0-9_]+)/(.+)",
			Pattern.CASE_INSENSITIVE);

	// クエリパラメタ"message"の値
	private static final Pattern patternPostURLMessage = Pattern
			.compile(".*message=(([^&])*).*");
	// 画像のパスはクエリパラメタ"imagepath"に格納されているとする
	private static final Pattern patternPostURLImagePath = Pattern
			.compile(".*imagepath=(([^&])*).*");

	/**
	 * Patterns 1 and 2 carry the text in a status parameter, while 5 and 6 carry it in text and
	 * url parameters, so shareTweet reads them differently.
	 */
	private static final Pattern patternShareTweetPattern1 = Pattern
			.compile("(https?://twitter.com/home/?\\?status=(.*))|(https?://mobile.twitter.com/home/?\\?status=(.*))");
	private static final Pattern patternShareTweetPattern2 = Pattern
			.compile("(https?://twitter.com/\\?status=(.*))|(https?://mobile.twitter.com/\\?status=(.*))");
	private static final Pattern patternShareTweetPattern5 = Pattern
			.compile("(https?://twitter.com/share(.*))|(https?://mobile.twitter.com/share(.*))");
	private static final Pattern patternShareTweetPattern6 = Pattern
			.compile("(https?://twitter.com/intent/tweet(.*))|(https?://mobile.twitter.com/intent/tweet(.*))");

	/**
	 * @return strUrlを処理したらtrue
	 */
	private boolean shareTweet(String strUrl) {
		// The string starts with a space, so the shared text reaches the composer with a leading
		// space.
		String shareStr = " ";

		Matcher matcher;

		if (patternShareTweetPattern1.matcher(strUrl).find()
				|| patternShareTweetPattern2.matcher(strUrl).find()) {
			// Everything after the first "=" is taken as the text, so .../home?status=hi%20there
			// yields " hi%20there", which is decoded later to " hi there".
			shareStr += strUrl.substring(strUrl.indexOf("=") + 1);
		} else if ((matcher = patternShareTweetPattern5.matcher(strUrl)).find()
				|| (matcher = patternShareTweetPattern6.matcher(strUrl)).find()) {
			// group() is the whole match from the host to the end of the URL because the trailing
			// .* is greedy. When the URL has no "?", indexOf gives -1 and the whole match is
			// split.
			String matchedStr = matcher.group();
			String werbedStr = matchedStr.substring(matchedStr.indexOf("?") + 1);
			String[] queryParam = werbedStr.split("&");
			String shareText = "";
			String shareTextUrl = "";
			for (int i = 0; i < queryParam.length; i++) {
				String current = queryParam[i];
				MyLog.d("Twipple", "shareTweet current:"
						+ current);
				if (current.startsWith("text=")) {
					shareText = current.replace("text=", "");
				} else if (current.startsWith("url=")) {
					shareTextUrl = current.replace("url=", "");
				}
			}
			shareStr += shareText + " " + shareTextUrl;
		} else {
			return false;
		}

		if (shareStr != null) {
			// Decodes once after joining, using the platform default charset. "+" becomes a space,
			// and a malformed "%" escape leaves the text undecoded.
			try {
				shareStr = URLDecoder.decode(shareStr);
			} catch (IllegalArgumentException e) {
				MyLog.e("Twipple", "URLDecoder.decode error:" + shareStr);
			}
			activity.startTweetPostUrlShare(shareStr);
		}

		// True means the URL was consumed and the post screen was started, which stops
		// toScreenForData from making its later checks.
		return true;
	}

	/**
	 * 指定されたパスがアプリのデータディレクトリ配下であればtrue
	 */
	private boolean isInAppDataDir(String path) {
		// A file: URI is reduced to its path, and a plain path is used as given.
		String filePath = path.startsWith("file:") ? Uri.parse(path).getPath() : path;
		if (filePath == null) {
			return false;
		}
		try {
			// Canonical paths resolve .. segments and symbolic links, so a path like dataDir/../x,
			// or a link into dataDir, is compared by where it really points.
			String dataDir = new File(activity.getApplicationInfo().dataDir)
					.getCanonicalPath();
			String target = new File(filePath).getCanonicalPath();
			// The separator suffix keeps a sibling such as /data/data/app2 from matching a dataDir
			// of /data/data/app.
			return target.equals(dataDir)
					|| target.startsWith(dataDir + File.separator);
		} catch (IOException e) {
			// If either path cannot be resolved, it counts as inside, so the caller refuses the
			// post.
			return true;
		}
	}

	/**
	 * Maps the segment after the screen name to a user screen by exact match, so a trailing slash
	 * or an extra path falls to defaultStart.
	 */
	private void startFunction(Matcher matcherFunctions) {
		String screenName = matcherFunctions.group(1);
		String function = matcherFunctions.group(2);
		if (function.equals(FUNCTION_FAVORITE)) {
			activity.startFavorite(screenName);
		} else if (function.equals(FUNCTION_FOLLOWERS)) {
			activity.startFollowers(screenName);
		} else if (function.equals(FUNCTION_FOLLOWING)) {
			activity.startFollowings(screenName);
		} else if (function.equals(FUNCTION_PROFILE)) {
			activity.startProfile(screenName);
		} else if (function.equals(FUNCTION_MESSAGES)) {
			activity.startDM(screenName);
		} else {
			MyLog.d("Twipple", "unknown function:" + function
					+ " screenName:" + screenName);
			activity.defaultStart();
		}

	}

	/**
	 * URLScheme形式のトレンドをTrendTopTabFragmentActivityで指定するタブTagに変換する
	 */
	private String convertTrendUrlSchemeToTabTag(String urlScheme) {
		// 一番最後のパス要素をタブ名として取得する
		String tab = urlScheme.substring(urlScheme.lastIndexOf("/") + 1);
		// Maps the last path segment, for example .../news, to the localized tab label used as the
		// tab tag; any other segment returns null.
		String tabTag = null;
		if (tab.equals("image")) {
			tabTag = activity.getString(R.string.trend_tab_image);
		} else if (tab.equals("tweet")) {
			tabTag = activity.getString(R.string.trend_tab_tweet);
		} else if (tab.equals("word")) {
			tabTag = activity.getString(R.string.trend_tab_hot);
		} else if (tab.equals("famous")) {
			tabTag = activity.getString(R.string.trend_tab_talent);
		} else if (tab.equals("matome")) {
			tabTag = activity.getString(R.string.trend_tab_summary);
		} else if (tab.equals("news")) {
			tabTag = activity.getString(R.string.trend_tab_news);
		}
		return tabTag;
	}
}
