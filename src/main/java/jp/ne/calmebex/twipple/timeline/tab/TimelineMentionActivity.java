/*
 * Serves the mentions tab. The base timeline class drives loading and scrolling through the hooks
 * overridden here: the fetch call, belong id 2 and the two saved-position keys. onResume sets the
 * title and the menu button and asks the hosting main tab to rebuild its menu. The main tab then
 * calls selectedTabChange on switching, which reloads only when the update flag for id 2 is set.
 * It calls selectedTabTap on a repeat tap, which either closes the action menu or jumps to the
 * first unread item.
 */
package jp.ne.calmebex.twipple.timeline.tab;

import android.app.NotificationManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import java.util.Locale;

import jp.ne.calmebex.twipple.R;
import jp.ne.calmebex.twipple.common.MyLog;
import jp.ne.calmebex.twipple.common.TrackingUtil;
import jp.ne.calmebex.twipple.setting.SettingReader;
import jp.ne.calmebex.twipple.timeline.TimelineActivityBase;
import jp.ne.calmebex.twipple.timeline.TimelineOptionsMenu;
import jp.ne.calmebex.twipple.timeline.TimelineUtil;
import jp.ne.calmebex.twipple.timeline.TwitterTimelineUtil;

import twitter4j.RateLimitStatus;
import twitter4j.TwitterException;

/**
 * メンション（@付き）タイムラインのタブ画面
 *
 */
public class TimelineMentionActivity extends TimelineActivityBase implements
		TwippleMainTabInterface {

	/** ListView先頭位置の保存用キー（UpdateTimelineTaskも同じキーを使う） */
	public static final String SP_TOPPOS = "TopPositionMention";

	/** ListItem先頭位置の保存用キー */
	public static final String SP_TOPPOSY = "TopPositionMentionY";

	@Override
	protected void onResume() {
		super.onResume();
		titlebarCreator.setTitleText(getString(R.string.title_mention));
		titlebarCreator.setActionMenuButtonClick(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				menuButtonClick();
			}
		});
		// The main tab can be null, for example when this screen is not hosted inside it, so the
		// menu refresh is skipped then.
		TwippleMainActivity mainTab = TimelineUtil.getMainTabActivity(this);
		if (mainTab != null) {
			mainTab.refreshMenu(this);
		}
	}

	/**
	 * Createsオプションメニュー
	 */
	@Override
	public void createOptionMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
	}

	/**
	 * Selectedオプションメニュー
	 */
	@Override
	public void optionMenuSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Before jumping to unread, the notification whose id equals the belong id (2, cast to
		// int) is cleared, since reading the mentions makes it stale.
		case TimelineOptionsMenu.MENU_ID_MENTION:// 未読へ移動
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
					.cancel((int) getBelongId());
			moveToUnreadPosition();
			break;
		default:
			// This calls the base class's handler, not the override below, so there is no loop
			// back into optionMenuSelected.
			super.onOptionsItemSelected(item);
			break;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// This always reports the item as handled, whatever optionMenuSelected did with it.
		optionMenuSelected(item);
		return true;
	}

	/**
	 * @付きタイムラインを取得する
	 */
	@Override
	protected void getTweetsTimeline(long accountId, long maxId, long sinceId,
			long latestId, int readStatus) throws TwitterException {
		MyLog.d("Twipple", "Get MentionsTimeline: accountId=" + accountId
				+ ", maxId=" + maxId + ", sinceID=" + sinceId + ", latestId="
				+ latestId + ", readStatus=" + readStatus);
		// The page size comes from the user's settings, so each request asks for that many
		// mentions.
		int numberOfTweets = SettingReader.getInstance(getApplication())
				.getNumberOfTweets();
		TwitterTimelineUtil.getMentionTimeline(getApplicationContext(),
				accountId, numberOfTweets, maxId, sinceId, latestId, null);
	}

	/**
	 * 所属ID（メンションは2。通知IDと更新フラグのキーにも使う）
	 */
	@Override
	protected long getBelongId() {
		// The same value keys the notification cancelled in optionMenuSelected and the update flag
		// read and cleared in selectedTabChange.
		return 2L;
	}

	@Override
	protected String getListViewTopPositionSpId() {
		return SP_TOPPOS;
	}

	@Override
	protected String getListItemTopPositionSpId() {
		return SP_TOPPOSY;
	}

	@Override
	protected boolean isUpdate() {
		return true;
	}

	@Override
	protected boolean isReadMng() {
		return true;
	}

	@Override
	protected String getKey() {
		return null;
	}

	/**
	 * AdWhirlの媒体IDを取得する
	 */
	@Override
	public String getMedietionID() {
		Locale locale = this.getResources().getConfiguration().locale;
		// The media id follows the device language only. For example, the locale ja_JP gives the
		// Japanese key, while en_US or fr_FR gives the English key.
		if (locale.getLanguage().equals("ja")) {
			return getString(R.string.adwhirl_frame1_jp_key);
		} else {
			return getString(R.string.adwhirl_frame1_en_key);
		}
	}

	@Override
	public void selectedTabTap() {
		// The first tap on the already selected tab only closes an open action menu. A tap with no
		// menu showing moves to the unread position.
		if (mActionMenu != null && mActionMenu.isShowing()) {
			mActionMenu.hide();
		} else {
			moveToUnreadPosition();
		}
	}

	/** 選択されたタブの変更 */
	@Override
	public void selectedTabChange() {
		TrackingUtil.trackViewEvent(this);
		// 更新が必要な場合はDBから読み直す
		if (TimelineUtil.getUpdateTimelineFlag(getApplicationContext(),
				getBelongId())) {
			updateTimeline();
			// The flag is cleared right after reloading, so the next tab switch does not read the
			// database again unless something sets it anew.
			TimelineUtil.setUpdateTimelineFlag(getApplicationContext(),
					getBelongId(), false);
		}
		// 残りAPI Call数更新
		updateHeader.updateRateLimit();
	}

	@Override
	public RateLimitStatus getRateLimitStatus() {
		// The cached field is refreshed on every call, so later reads of rateLimitStatus see the
		// latest mention limits.
		rateLimitStatus = TwitterTimelineUtil.getMentionRateLimitStatus();
		return rateLimitStatus;
	}
}
