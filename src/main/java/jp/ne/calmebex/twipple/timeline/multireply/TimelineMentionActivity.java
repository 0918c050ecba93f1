package jp.ne.calmebex.twipple.timeline.multireply;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;

import java.util.Date;

import jp.ne.calmebex.twipple.R;
import jp.ne.calmebex.twipple.common.MyLog;
import jp.ne.calmebex.twipple.setting.SettingReader;
import jp.ne.calmebex.twipple.timeline.TwitterTimelineUtil;

import twitter4j.TwitterException;

public class TimelineMentionActivity extends TimelineActivityBase {

	// SharedPreferenceに保存するキー
	private static final String SP_TOPPOS = "TopPositionMention";
	/**
	 * The second key keeps the pixel offset of the top row, separately from its position stored
	 * under SP_TOPPOS.
	 */
	private static final String SP_TOPPOSY = "TopPositionMentionY";

	/**
	 * 画面生成時呼ばれるコールバック<br>
	 * <br>
	 * ・タイトルバーにタイトルを設定する
	 * @param savedInstanceState 画面状態保存データ
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		titlebarCreator.setTitleText(getString(R.string.title_mention));
	}

	/**
	 * オプションメニュー選択時呼ばれるコールバック
	 *
	 * @param item 選択されたメニュー
	 * @return 処理結果
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
			case TimelineOptionsMenu.MENU_ID_MENTION: {
				final NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				// Cancels the notification whose id equals this tab's belong id, 2, so the mention
				// alert is cleared when the user picks mentions while already on this screen.
				manager.cancel((int) getBelongId());

				moveToUnreadPosition();

				result = true;
				break;
			}
			default: {
				result = super.onOptionsItemSelected(item);
				break;
			}
		}
		return result;
	}

	/**
	 * 取得タイムライン種類依存のタイムライン取得（Twitter APIコール）<br>
	 * ・@付きタイムライン取得
	 *
	 * @param accountId アカウントID
	 * @param maxId 取得する最大ID
	 * @param sinceId 取得する開始ID
	 * @param latestId 最新ID
	 * @param readStatus 既読状態
	 * @throws TwitterException Twitter API例外スロー
	 */
	@Override
	protected void getTweetsTimeline(long accountId, long maxId, long sinceId, long latestId, int readStatus) throws TwitterException {
		MyLog.d("Twipple", "Get MentionsTimeline: accountId=" + accountId + ", maxId=" + maxId + ", sinceID=" + sinceId + ", latestId=" + latestId + ", readStatus=" + readStatus);
		// 設定値取得
		SettingReader settingReader = SettingReader.getInstance(getApplication());
		// The page size follows the user's setting on every fetch.
		int gettingNumber = settingReader.getNumberOfTweets();// 取得件数

		TwitterTimelineUtil.getMentionTimeline(getApplicationContext(), accountId, gettingNumber, maxId, sinceId, latestId, null);
	}

	/**
	 * リストビューの一番上の位置保存のために必要なSharedPreferencesのID
	 * @return ID文字列
	 */
	@Override
	protected String getListViewTopPositionSpId() {
		return SP_TOPPOS;// リストビューの一番上の順位保存用
	}

	/**
	 * タブ状態を取得する
	 * @return 現在のタブ状態
	 */
	@Override
	protected long getBelongId() {
		// Also used as the notification id cancelled in onOptionsItemSelected, so changing it
		// changes which notification is cleared.
		return 2L;
	}

	/**
	 * リストビューの一番上におけるリストアイテムのスクロール位置保存のために必要なSharedPreferencesのID
	 * @return ID文字列
	 */
	@Override
	protected String getListItemTopPositionSpId() {
		return SP_TOPPOSY;// リストビュー上でのリストアイテムの順位保存用
	}

	/**
	 * リスト取得時の最終取得日時を取得する
	 * @return 常にnull
	 */
	@Override
	public Date getLastUpdateDate() {
		// Always null, and the setter ignores its argument, so this timeline never keeps a last
		// update time.
		return null;
	}

	/**
	 * リスト取得時の最終取得日時を設定する
	 * @param lastUpdateDate 最終更新日時
	 */
	@Override
	public void setLastUpdateDate(Date lastUpdateDate) {
		// 何もしない
	}

}
