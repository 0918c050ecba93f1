/*
 * User-list variant of the multi-reply screen. It reads the list from the launching intent before
 * anything else and uses the list's id as its belong id. Its preference key names are suffixed
 * with that id, so each list keeps its own scroll position. It adds a menu item for choosing a
 * list, records the shown list and sets the title on each resume, and fetches pages through the
 * list timeline helper.
 */
package jp.ne.calmebex.twipple.timeline.multireply;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import java.util.Date;

import jp.ne.calmebex.twipple.R;
import jp.ne.calmebex.twipple.common.MyLog;
import jp.ne.calmebex.twipple.setting.SettingReader;
import jp.ne.calmebex.twipple.timeline.TimelineUtil;
import jp.ne.calmebex.twipple.timeline.TwitterTimelineUtil;

import twitter4j.TwitterException;
import twitter4j.UserList;

public class TimelineListActivity extends TimelineActivityBase
{
//	 オプションメニューID(リストの選択)
	public final static int		MENU_ID_SELECT_LIST = Menu.FIRST+21;
	public final static String 	EXTRA_USER_LIST = "EXTRA_USER_LIST";		// リスト指定用

	private static final String SP_TOPPOS = "TopPositionList";
	private static final String SP_TOPPOSY = "TopPositionListY";

    private UserList userList = null;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		// The intent must carry extras with a UserList under this key. It is read before
		// super.onCreate so userList is set before any base code runs.
		userList = (UserList)getIntent().getExtras().get(EXTRA_USER_LIST);
		super.onCreate(savedInstanceState);

		// Titlebarの設定
		titlebarCreator.setTitleText(userList.getName());
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu)
	{
		boolean result = super.onCreateOptionsMenu(menu);
		// Added after the base menu is built, with order 11 among the items.
		menu.add(Menu.NONE, MENU_ID_SELECT_LIST, 11,
				R.string.timeline_show_select_list).setIcon(R.drawable.tab_list);
        return result;
    }

	@Override
	protected void onResume() {

		super.onResume();

    	TimelineUtil.setDisplayedUserlist(this, userList);

    	titlebarCreator.setTitleText(userList.getName());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Passes straight to the base, which runs the options menu helper and then the platform
		// default.
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void getTweetsTimeline(
			long accountId, long maxId, long sinceId, long latestId, int readStatus)
					throws TwitterException
	{
		MyLog.d("Twipple","Get ListsTimeline: accountId="+ accountId +
							", maxId="+ maxId +
							", sinceID="+ sinceId +
							", latestId="+ latestId +
							", readStatus="+ readStatus);
		int numberOfTweets = SettingReader.getInstance(getApplication()).getNumberOfTweets();
		TwitterTimelineUtil.getListTimeline(
				getApplicationContext(), accountId,
				numberOfTweets, maxId, sinceId, latestId, userList, null);
	}

	@Override
	protected long getBelongId() {
		// Used as the database belong id and as the suffix for the preference keys below.
		return userList.getId();
	}

	@Override
	protected String getListViewTopPositionSpId() {
		// For list id 42 this gives "TopPositionList_42", stored under "<user
		// id>_TopPositionList_42".
		return SP_TOPPOS + "_" + getBelongId();
	}

	@Override
	protected String getListItemTopPositionSpId() {
		return SP_TOPPOSY + "_" + getBelongId();
	}

	@Override
	public Date getLastUpdateDate() {
		return null;
	}

	@Override
	public void setLastUpdateDate(Date lastUpdateDate){
	}
}
