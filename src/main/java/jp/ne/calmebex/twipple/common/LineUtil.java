package jp.ne.calmebex.twipple.common;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import jp.ne.calmebex.twipple.R;
import jp.ne.calmebex.twipple.TweetBean;
import jp.ne.calmebex.twipple.util.LinkMaker;

/**
 * 
 * LINEに言及するためのUtilClass。
 *
 */
public class LineUtil {

	// LINEアプリ起動チェック用パッケージ名。
	private static final String LINE_PACKAGE_NAME = "jp.naver.line.android";

	// LINEアプリ起動のためのURLパターン。
	private static final String LINE_URL_FORMAT = "line://msg/text/%s";
	
	/**
	 * Page name sent by both callLine overloads, so every share is counted under the same view.
	 */
	private static final String GOOGLE_TRACK_PAGE_NAME = "LineShareEvent";
	
	/**
	 * LINEアプリがインストールされているか判定する。
	 * 
	 * @param context
	 *            コンテキスト。
	 * @return 起動チェック用パッケージが見つかればtrue、見つからなければfalse。
	 */
	public static boolean lineInstalled(Context context) {
		boolean installed = false;

		try {
			// getApplicationInfo throws NameNotFoundException when the package is absent, which is
			// how a missing app yields false.
			context.getPackageManager().getApplicationInfo(LINE_PACKAGE_NAME,
					0);
			installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			installed = false;
		}
		return installed;
	}

	/**
	 * LINEを起動して、フォーマットされたメッセージを表示させる。
	 * 
	 * @param activity
	 *            このメソッドを呼ぶActivityのインスタンス。
	 * @param tb
	 *            LINEに送りたいテキストをもつTweetBean。
	 */
	public static void callLine(Activity activity, TweetBean tb) {
		TrackingUtil.trackViewEvent(activity.getApplicationContext(), GOOGLE_TRACK_PAGE_NAME);
		LinkMaker.setActionViewForAu(
				activity,
				String.format(LINE_URL_FORMAT,
						createLineMessage(activity, tb)));
	}

	/**
	 * LINEを起動して、指定されたメッセージを表示させる。
	 * 
	 * @param activity
	 *            このメソッドを呼ぶActivityのインスタンス。
	 * @param content
	 *            LINEに送るテキスト（そのままURLに埋め込まれる）。
	 */
	public static void callLine(Activity activity, String content) {
		TrackingUtil.trackViewEvent(activity.getApplicationContext(), GOOGLE_TRACK_PAGE_NAME);
		// No encoding happens here, so the caller supplies text that is already URL-encoded, as
		// createLineMessage does for the other overload.
		LinkMaker.setActionViewForAu(activity,
				String.format(LINE_URL_FORMAT, content));
	}

	/**
	 * LINEのMessageを組み立てる。
	 * 
	 * @param activity
	 *            アクティビティ。
	 * @param tb
	 *            ツイートオブジェクト
	 * @return URLエンコードされたメッセージ。失敗時は空文字。
	 */
	private static String createLineMessage(Activity activity, TweetBean tb) {
		StringBuilder sb = new StringBuilder();
		sb.append(activity.getResources().getString(
				R.string.line_quote_from_twitter));
		sb.append("\n");
		// A screen name abc becomes the line "@abc:", followed by the expanded tweet text and then
		// the footer resource.
		sb.append("@" + tb.getScreenName() + ":");
		sb.append("\n");
		sb.append(tb.getTextExpanded());
		sb.append("\n");
		sb.append(activity.getResources().getString(
				R.string.line_message_footer));
		String msg = "";
		try {
			// Encoding turns each newline into %0A and "@" into %40, so the whole message fits in
			// the URL path; UTF-8 is always supported by Java, so the catch is not expected to
			// run.
			msg = URLEncoder.encode(sb.toString(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			MyLog.e("Twipple", "createLineMessage failed. "
					+ e.getLocalizedMessage());
		}
		return msg;
	}
}
