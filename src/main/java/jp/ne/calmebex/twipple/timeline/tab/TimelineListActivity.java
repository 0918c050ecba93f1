/*
 * Shows the timeline of one Twitter list, either as a tab in the main screen or as a standalone
 * screen. The list is chosen in onCreate before the base onCreate runs, because getBelongId
 * derives the list id from it. With no list, the id is -1 and onResume opens ListSelectActivity.
 * The chosen list comes back in onActivityResult under EXTRA_USER_LIST. The list id also keys the
 * saved scroll positions and the per-list update flag.
 */
package jp.ne.calmebex.twipple.timeline.tab;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import java.util.Locale;

import jp.ne.calmebex.twipple.R;
import jp.ne.calmebex.twipple.common.MyLog;
import jp.ne.calmebex.twipple.common.TrackingUtil;
import jp.ne.calmebex.twipple.setting.SettingReader;
import jp.ne.calmebex.twipple.timeline.TimelineActivityBase;
import jp.ne.calmebex.twipple.timeline.TimelineUtil;
import jp.ne.calmebex.twipple.timeline.TwitterTimelineUtil;
import jp.ne.calmebex.twipple.twitter.TwitterHelper;

import twitter4j.RateLimitStatus;
import twitter4j.TwitterException;
import twitter4j.UserList;

/**
 * リストタイムライン画面<br>
 * タブの中では表示中のリスト（TimelineUtil.getDisplayedUserlist）を、単独で開かれた場合は
 * EXTRA_USER_LIST で渡されたリストを表示する。
 */
public class TimelineListActivity extends TimelineActivityBase implements
		TwippleMainTabInterface {

	/** リスト指定用のインテントキー（ListSelectActivityの結果も同じキー） */
	public static final String EXTRA_USER_LIST = "EXTRA_USER_LIST";

	/** リスト選択画面のリクエストコード（ActionItemCreatorと同じ） */
	public static final int REQUEST_FROM_LIST_TIMELINE = 100;

	/** オプションメニューID(リストの選択) */
	public static final int MENU_ID_SELECT_LIST = Menu.FIRST + 21;

	/**
	 * Base key for the saved top row; the list id is appended so each list keeps its own position.
	 */
	private static final String SP_TOPPOS = "TopPositionList";
	private static final String SP_TOPPOSY = "TopPositionListY";

	/** 表示中のリスト（無い場合はnull） */
	private UserList userList = null;

	/**
	 * 指定したリストを表示するインテントを作成する
	 *
	 * @param activity 呼び出し元
	 * @param userList 表示するリスト
	 * @return インテント
	 */
	public static Intent getIntent(Activity activity, UserList userList) {
		Intent intent = new Intent(activity, TimelineListActivity.class);
		// The UserList is stored as Serializable, matching getSerializableExtra in onCreate and
		// onActivityResult.
		intent.putExtra(EXTRA_USER_LIST, userList);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set first, before super.onCreate runs.
		isList = true;
		// リストはsuper.onCreateより前に決める（所属IDがリストIDになるため）
		if (getIntent().hasExtra(EXTRA_USER_LIST)) {
			userList = (UserList) getIntent().getSerializableExtra(EXTRA_USER_LIST);
		} else {
			// May be null when nothing has been chosen yet; onResume then opens the selection
			// screen.
			userList = TimelineUtil.getDisplayedUserlist(getApplicationContext());
		}
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Set again on every resume, so the title bar button always routes to this activity's
		// menu.
		titlebarCreator.setActionMenuButtonClick(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				menuButtonClick();
			}
		});
		setTitle();
		// 表示するリストが無ければリスト選択画面を開く
		if (userList == null) {
			showMyListView();
		} else {
			TwippleMainActivity mainTab = TimelineUtil.getMainTabActivity(this);
			if (mainTab != null) {
				// Lets the main tab rebuild its menu for this tab.
				mainTab.refreshMenu(this);
			}
		}
	}

	/**
	 * メインタブの中に表示されているか
	 *
	 * @return true:タブの中
	 */
	public boolean isTabContents() {
		// A null main tab means this activity was opened on its own.
		return TimelineUtil.getMainTabActivity(this) != null;
	}

	/**
	 * リスト選択画面を表示する
	 */
	public void showMyListView() {
		Intent intent = new Intent(this, ListSelectActivity.class);
		intent.putExtra("ScreenName", TwitterHelper.getInstance().getScreenName(this));
		startActivityForResult(intent, REQUEST_FROM_LIST_TIMELINE);
		// Hides the action menu so it is not left open behind the selection screen.
		if (mActionMenu != null && mActionMenu.isShowing()) {
			mActionMenu.hide();
		}
	}

	/**
	 * タイトルにリスト名を表示する
	 */
	public void setTitle() {
		// With no list the title is empty.
		titlebarCreator.setTitleText(userList == null ? "" : userList.getName());
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.clear();
		createOptionMenu(menu);
		return true;
	}

	@Override
	public void createOptionMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// The select-list item is added only inside the tab and only while the action menu is not
		// showing.
		if ((mActionMenu == null || !mActionMenu.isShowing()) && isTabContents()) {
			menu.add(Menu.NONE, MENU_ID_SELECT_LIST, 11,
					R.string.timeline_show_select_list).setIcon(R.drawable.tab_list);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		optionMenuSelected(item);
		// Always true, so every item counts as handled.
		return true;
	}

	@Override
	public void optionMenuSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_ID_SELECT_LIST:
			showMyListView();
			break;
		default:
			// Any other id goes to the shared options menu handler.
			optionsMenu.optionsItemSelected(this, item);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// 選択されたリストに切り替える。リストが無いままキャンセルされた場合は前のタブへ戻る
		if (requestCode == REQUEST_FROM_LIST_TIMELINE) {
			// data is null-checked because a result can arrive without an intent.
			if (resultCode == RESULT_OK && data != null && data.hasExtra(EXTRA_USER_LIST)) {
				userList = (UserList) data.getSerializableExtra(EXTRA_USER_LIST);
				setTitle();
			} else if (resultCode == RESULT_CANCELED && userList == null) {
				TwippleMainActivity mainTab = TimelineUtil.getMainTabActivity(this);
				if (mainTab != null) {
					mainTab.jumpSelectedTabBefore();
				} else {
					finish();
				}
			}
		}
	}

	@Override
	protected void getTweetsTimeline(long accountId, long maxId, long sinceId,
			long latestId, int readStatus) throws TwitterException {
		MyLog.d("Twipple", "Get ListsTimeline: accountId=" + accountId
				+ ", maxId=" + maxId + ", sinceID=" + sinceId + ", latestId="
				+ latestId + ", readStatus=" + readStatus);
		// The page size comes from the user's settings.
		int numberOfTweets = SettingReader.getInstance(getApplication())
				.getNumberOfTweets();
		TwitterTimelineUtil.getListTimeline(getApplicationContext(), accountId,
				numberOfTweets, maxId, sinceId, latestId, userList, null);
	}

	/**
	 * 所属ID（リストID。リストが無い場合は-1で何も読み込まない）
	 */
	@Override
	protected long getBelongId() {
		// Example: list id 12345 gives belong id 12345 and the prefs key TopPositionList_12345;
		// with no list it is -1 and the key is TopPositionList_-1.
		return userList == null ? -1 : userList.getId();
	}

	@Override
	protected String getListViewTopPositionSpId() {
		return SP_TOPPOS + "_" + getBelongId();
	}

	@Override
	protected String getListItemTopPositionSpId() {
		return SP_TOPPOSY + "_" + getBelongId();
	}

	@Override
	protected boolean isUpdate() {
		// List timelines always allow updates.
		return true;
	}

	@Override
	protected boolean isReadMng() {
		// Read position tracking is always on for lists.
		return true;
	}

	@Override
	protected String getKey() {
		return null;
	}

	@Override
	public String getMedietionID() {
		Locale locale = this.getResources().getConfiguration().locale;
		// A Japanese locale gets the Japanese mediation key; every other language gets the English
		// one.
		if (locale.getLanguage().equals("ja")) {
			return getString(R.string.adwhirl_frame1_jp_key);
		} else {
			return getString(R.string.adwhirl_frame1_en_key);
		}
	}

	@Override
	public void selectedTabTap() {
		// A tap on the active tab first closes the action menu; otherwise it asks for a list if
		// none is shown, and otherwise jumps to the unread position.
		if (mActionMenu != null && mActionMenu.isShowing()) {
			mActionMenu.hide();
		} else if (userList == null) {
			showMyListView();
		} else {
			moveToUnreadPosition();
		}
	}

	@Override
	public void selectedTabChange() {
		TrackingUtil.trackViewEvent(this);
		// Refreshes only when a list is shown and its update flag is set; the flag is then
		// cleared, so the next tab switch skips the refresh.
		if (userList != null && TimelineUtil.getUpdateTimelineFlag(
				getApplicationContext(), getBelongId())) {
			updateTimeline();
			TimelineUtil.setUpdateTimelineFlag(getApplicationContext(),
					getBelongId(), false);
		}
		// The rate limit display is refreshed on every tab change, whether or not a list is shown.
		updateHeader.updateRateLimit();
	}

	@Override
	public RateLimitStatus getRateLimitStatus() {
		// Reads the list-specific status and caches it in the inherited field.
		rateLimitStatus = TwitterTimelineUtil.getListRateLimitStatus();
		return rateLimitStatus;
	}
}
