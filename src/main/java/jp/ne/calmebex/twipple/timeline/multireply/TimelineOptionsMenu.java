/*
 * Holds the constants and static helpers the timeline screens share for their options menu: menu
 * item IDs, their ordering values and request codes for screens opened for a result. The launch
 * helpers build an Intent for home, list or setup and start it from the given activity.
 * TimelineMentionActivity matches MENU_ID_MENTION in its onOptionsItemSelected. The setup helper
 * stops TimelineService before opening SetupActivity with the ACTIVITY_REQ_SETUP request code.
 */
package jp.ne.calmebex.twipple.timeline.multireply;

import android.app.Activity;
import android.content.Intent;

import jp.ne.calmebex.twipple.setting.SetupActivity;
import jp.ne.calmebex.twipple.timeline.TimelineService;

import twitter4j.UserList;

/**
 * タイムライン画面のオプションメニュー生成などのヘルパークラス
 *
 */
public class TimelineOptionsMenu {

	/*
	 * 設定画面連携のリクエスト
	 */
	/** アカウント一覧画面 */
	public static final int ACTIVITY_REQ_ACCOUNT_LIST = 1;
	/** 設定画面 */
	public static final int ACTIVITY_REQ_SETUP = 2;

	/*
	 * オプションメニューのアイテムID
	 */
	public static final int MENU_ID_JUMP_TO_TOP = 12;
	/**
	 * Item IDs are matched against MenuItem.getItemId() in onOptionsItemSelected, so each must
	 * stay distinct from the others in this list.
	 */
	public static final int MENU_ID_HOME = 2;
	public static final int MENU_ID_MENTION = 3;
	public static final int MENU_ID_MESSAGE = 4;
	public static final int MENU_ID_LIST = 5;
	public static final int MENU_ID_SEARCH = 6;
	public static final int MENU_ID_NO_TAB = 7;
	public static final int MENU_ID_FAVORITE = 14;
	public static final int MENU_ID_ACCOUNTS = 15;
	public static final int MENU_ID_SETTINGS = 16;
	public static final int MENU_ID_MYPROFILE = 17;
	public static final int MENU_ID_CAMPAIGN = 18;

	/*
	 * オプションメニューの順番
	 */
	/** メニュー「一番上にジャンプ」の位置 */
	public static final int MENU_POS_JUMP_TO_TOP = 10;
	/** メニュー「お気に入り」の位置 */
	public static final int MENU_POS_FAVORITE = 20;
	/** メニュー「キャンペーン情報」の位置 */
	public static final int MENU_POS_CAMPAIGN = 30;
	/** メニュー「アカウント」の位置 */
	public static final int MENU_POS_ACCOUNTS = 40;
	/** メニュー「設定」の位置 */
	public static final int MENU_POS_SETTINGS = 50;
	/** メニュー「マイプロフィール」の位置 */
	public static final int MENU_POS_MYPROFILE = 60;

	/**
	 * ホームにジャンプする
	 * @param activity アクティビティコンテキスト
	 */
	public static void startActivityTimelineHomeActivity(Activity activity) {
		final Intent intent = new Intent(activity, TimelineHomeActivity.class);
		// With FLAG_ACTIVITY_CLEAR_TOP, an existing TimelineHomeActivity in the task is reused and
		// the activities above it are finished, instead of another copy being stacked.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(intent);
	}
	/**
	 * リストビューを表示する
	 * @param activity アクティビティコンテキスト
	 * @param currentList 表示するリスト
	 */
	public static void startActivityListActivity(Activity activity, UserList currentList) {
		Intent intent = new Intent(activity, TimelineListActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// TwippleMainActivity uses the same extra key when it builds the list tab, so both paths
		// hand TimelineListActivity its list the same way.
		intent.putExtra("EXTRA_USER_LIST", currentList);
		activity.startActivityForResult(intent, 4);
	}

	/**
	 * 設定画面を表示する
	 * @param activity アクティビティコンテキスト
	 */
	public static void startActivityForResultSetupActivity(Activity activity) {
		Intent intent;
		//ストリームサービスを停止させる
		intent = new Intent(activity, TimelineService.class);
		// The service is only stopped here; this method does not start it again after setup.
		activity.stopService(intent);

		intent = new Intent(activity, SetupActivity.class);
		// The request code lets the caller recognise the setup screen's result in
		// onActivityResult.
		activity.startActivityForResult(intent, TimelineOptionsMenu.ACTIVITY_REQ_SETUP);
	}

}
