/*
 * Base for the timeline list screens: it ties a tweet list to context-menu dialogs, the options
 * and action menus, title bar buttons and saved scroll positions, and leaves isUpdate, isReadMng,
 * updateTimeline and getBelongId to subclasses. Background work posts Messages whose arg1 picks
 * either a list refresh or an error toast, and the Handler runs them on the thread that created
 * the activity. onResume registers this screen as the foreground timeline, restores its position
 * and rebuilds the title bar buttons. onPause unregisters it, saves the first visible row and its
 * pixel offset to SharedPreferences, and strips listeners from the visible rows. Subclasses that
 * use read management must set updateHeader, which starts null.
 */
package jp.ne.calmebex.twipple.timeline;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.util.List;

import jp.ne.calmebex.twipple.AgreePageActivity;
import jp.ne.calmebex.twipple.ColorBaseListActivity;
import jp.ne.calmebex.twipple.ColorBaseUtil;
import jp.ne.calmebex.twipple.Dao;
import jp.ne.calmebex.twipple.R;
import jp.ne.calmebex.twipple.ReadTweetManager;
import jp.ne.calmebex.twipple.TitlebarCreator;
import jp.ne.calmebex.twipple.TweetBean;
import jp.ne.calmebex.twipple.UserInfoManager;
import jp.ne.calmebex.twipple.common.MyLog;
import jp.ne.calmebex.twipple.common.TrackingUtil;
import jp.ne.calmebex.twipple.common.TwippleUtils;
import jp.ne.calmebex.twipple.menu.TwippleActionMenu;
import jp.ne.calmebex.twipple.menu.TwippleMenuAdapter;
import jp.ne.calmebex.twipple.menu.TwippleMenuExecutor;
import jp.ne.calmebex.twipple.menu.TwippleMenuItem;
import jp.ne.calmebex.twipple.setting.SettingReader;
import jp.ne.calmebex.twipple.timeline.tab.TimelineHomeActivity;
import jp.ne.calmebex.twipple.timeline.tab.TimelineListActivity;
import jp.ne.calmebex.twipple.timeline.tab.TimelineMentionActivity;
import jp.ne.calmebex.twipple.timeline.tab.TimelineMessageActivity;
import jp.ne.calmebex.twipple.timeline.tab.TimelineSearchActivity;
import jp.ne.calmebex.twipple.timeline.tab.TwippleMainActivity;
import jp.ne.calmebex.twipple.twitter.TwitterHelper;

import twitter4j.RateLimitStatus;
import twitter4j.TwitterException;

public abstract class TimelineActivityCommonBase extends ColorBaseListActivity {

    /**
     * メッセージ送信時に、リストの表示位置をそのままにするためのフラグ.
     */
    protected static final int MSG_PARAM_POS_STAY = -1;
    /**
     * メッセージ送信時に、前回表示位置にリストを表示するためのフラグ.
     */
    protected static final int MSG_PARAM_POS_RESUME = -2;

    /// 描画メッセージ
    /// リストウィンドウへのTweetの描画
    protected static final int MSG_SETITEM = 1;
    /// TweetのRTの関連Tweet取得後のリストウィンドウへの描画
    protected static final int MSG_SETITEM_RELATIVE = 3;
    /// TwitterExceptionが発生した場合のメッセージ
    protected static final int MSG_EXCEPTION_OCCURRED = 5;
    /// キャンペーンのメッセージ
    protected static final int MSG_CAMPAIN = 6;

    /// 更新メッセージ
    /// Timelineを更新しても良いか？を表す.
    protected abstract boolean isUpdate();

    /// ユーザアクションダイアログ
    protected static final int DIALOG_USER_ACTION = 1;
    /// ツイートアクションダイアログ
    protected static final int DIALOG_TWEET_ACTION = 2;
    /// ツイートアクション・お気に入り登録
    protected static final int DIALOG_TWEET_ADDFAVOLIT_DORT_ACTION = 3;
    /// ツイートアクション・お気に入り登録
    protected static final int DIALOG_TWEET_ADDFAVOLIT_CANRT_ACTION = 4;
    /// ツイートアクション・お気に入り解除
    protected static final int DIALOG_TWEET_DELFAVOLIT_DORT_ACTION = 5;
    /// ツイートアクション・お気に入り解除
    protected static final int DIALOG_TWEET_DELFAVOLIT_CANRT_ACTION = 6;

    /**
     * When true, moveToTopPosition marks every tweet read through updateHeader, and
     * moveToUnreadPosition marks the visible ones read 200 ms after scrolling; both then need
     * updateHeader to be non-null.
     */
    protected abstract boolean isReadMng();

    /**
     * Dispatches on msg.arg1, not msg.what. MSG_SETITEM and every code without its own case,
     * MSG_CAMPAIN included, only refresh the list; MSG_SETITEM_RELATIVE does nothing. Created as a
     * field, the handler is bound to the looper of the creating thread, so worker threads can post
     * here to touch views.
     */
    class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {

            isForeground = true;

            BaseAdapter adapter = (BaseAdapter)getListAdapter();
            ListView listView = getListView();
            Context context;
            switch(msg.arg1) {
            case MSG_SETITEM_RELATIVE:
                // 現状無し
                break;

            // Refreshes first so the rows show whatever was loaded before the failure, then shows
            // the error text only when it is non-empty. msg.obj must be a TwitterException, and
            // both sendMessageExceptionOccurred overloads make sure of that.
            case MSG_EXCEPTION_OCCURRED:
                adapter.notifyDataSetChanged();
                listView.invalidateViews();
                TwitterException e = (TwitterException) msg.obj;
                context = TimelineActivityCommonBase.this;
                String errmsg =
                    TwitterHelper.getInstance().getTwitterErrorMessage(
                            context, e, TwitterHelper.ReloadType.ReloadTypeManualReload);
                if (errmsg != null && errmsg.length() > 0) {
                    Toast.makeText(context, errmsg, Toast.LENGTH_LONG).show();
                }
                e.printStackTrace();
                MyLog.e("Twipple", "TwitterException: " + e.getLocalizedMessage());
                break;
            case MSG_SETITEM:
                // Twitterから取得したStatusリストを画面に設定する。
            default:
                adapter.notifyDataSetChanged();
                listView.invalidateViews();
                break;
            }
        }
    }

    protected ActionItemCreator actionItemCreator;
    protected TitlebarCreator titlebarCreator;
    protected TimelineOptionsMenu optionsMenu = new TimelineOptionsMenu();
    protected TimelineContextMenu contextMenu = new TimelineContextMenu();
    protected Handler handler = new MyHandler();
    protected TimelineUpdateHeader updateHeader = null;

    protected RateLimitStatus rateLimitStatus = null;

    /**
     * Set true on resume and on each handled message, and false on pause and stop.
     */
    public boolean isForeground = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        MyLog.d("Twipple", getThisName() + "onCreate");
        // The theme is applied before super.onCreate and setContentView so that the inflated
        // layout uses it.
        TwippleUtils.setTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        // 全体タイムラインのスクロールバー表示
        if (SettingReader.getInstance(getApplicationContext()).showHighSpeedScrollbar()) {
            getListView().setFastScrollEnabled(true);
        }
        titlebarCreator = new TitlebarCreator(this);
        // タブ実装時のみ
        if (TimelineUtil.getMainTabActivity(this) != null) {
            findViewById(R.id.tabSpace).setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menuIn) {
        // Picks the menu variant by whether the action menu is open; mActionMenu stays null until
        // menuButtonClick first runs.
        if(mActionMenu != null && mActionMenu.isShowing()){
            optionsMenu.createOptionsMenuWhenActionMenuIsShowing(this, menuIn);
        }else{
            optionsMenu.createOptionsMenu(this, menuIn);
        }
        return super.onCreateOptionsMenu(menuIn);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        MyLog.d("Twipple", "onCreateContextMenu");
        AdapterView.AdapterContextMenuInfo mi = (AdapterView.AdapterContextMenuInfo)menuInfo;
        // mi.position counts header rows, so it is shifted to an adapter index. For example,
        // position 3 with one header gives index 2, and a press on the header itself gives -1,
        // which is skipped.
        int listIndex = mi.position;
        if (getListView().getHeaderViewsCount() > 0) {
            listIndex = listIndex - getListView().getHeaderViewsCount();
        }
        // Footerを除く（vはListViewなので、押された行はtargetViewで判定する）
        if (listIndex >= 0 && mi.targetView.getId() != R.id.TweetFooter) {
            final TweetBean selected = (TweetBean)getListAdapter().getItem(listIndex);
            // GAPを除く
            if(selected.getKind() == 0){
                return;
            }
            boolean isLoginUser = false;
            String loginUser = TwitterHelper.getInstance().getScreenName(getApplicationContext());
            if (loginUser.equalsIgnoreCase(selected.getScreenName())) {
                isLoginUser = true;
            }
            MyLog.d("Twipple", "loginUser=" + TwitterHelper.getInstance().getScreenName(getApplicationContext()) + " selectedUser="
                    + selected.getScreenName());

            boolean isConversation = false;
            // Any in-reply-to id other than -1 counts as part of a conversation.
            if (selected.getInReplyToStatusId() != -1l) {
                isConversation =  true;
            }

            boolean isRetweet = false;
            // 自分がRTしたTweetかどうか判断する
            if (selected.getRetweetScreenName() != null && selected.getRetweetScreenName().equalsIgnoreCase(TwitterHelper.getInstance().getScreenName(getApplicationContext()))
                || Dao.getInstance(getApplicationContext()).getRetweetedByMeMyTweetIdFromOrgTweetId(selected.getId(), TwitterHelper.getInstance().getId(getApplicationContext())) != 0L) {
                isRetweet = true;
            }
            List<TwippleMenuItem> items = contextMenu.createTweetContextMenu(this, isLoginUser, selected.isFavorited(), isConversation, isRetweet, selected);

            final TwippleMenuAdapter adapter = new TwippleMenuAdapter(this, items);
            // The dialog is built on TimelineUtil's popup activity, not on this one, and is titled
            // with the tweet text. Each row runs its menu id against the TweetBean stored as that
            // item's source.
            AlertDialog dialog = new AlertDialog.Builder(TimelineUtil.getPopupActivity(this)).setTitle(selected.getText())
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        TwippleMenuItem selectedItem = adapter.getItem(which);
                        TwippleMenuExecutor.getInstance().executeMenu(selectedItem.getId(), TimelineActivityCommonBase.this,
                                titlebarCreator, (TweetBean)selectedItem.getSource());
                    }
                }).create();
            dialog.show();
        }
    }

    public void onCreateUserContextMenu(TweetBean tweetBean) {
        boolean isLoginUser = false;
        String loginUserName = TwitterHelper.getInstance().getScreenName(getApplicationContext());
        if (loginUserName.equalsIgnoreCase(tweetBean.getScreenName())) {
            isLoginUser = true;
        }
        List<TwippleMenuItem> items = contextMenu.createUserContextMenu(this, isLoginUser, tweetBean);
        final TwippleMenuAdapter adapter = new TwippleMenuAdapter(this, items);

        AlertDialog.Builder builder = new AlertDialog.Builder(TimelineUtil.getPopupActivity(this));
        builder.setTitle(tweetBean.getScreenName());
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                TwippleMenuItem selectedItem = adapter.getItem(which);
                TwippleMenuExecutor.getInstance().executeMenu(selectedItem.getId(), TimelineActivityCommonBase.this,
                        titlebarCreator, (TweetBean)selectedItem.getSource());
            }
        });
        // No dialog appears when the menu builder returned no items.
        if(adapter.getCount() > 0) builder.create().show();
    }

    /**
     * Currently the same as moveToTopPosition; the unread scan in moveToUnreadPosition is not
     * reached from here.
     */
    protected void moveToUnreadPositionOrTopPosition() {
            moveToTopPosition();
    }

    public void moveToTopPosition() {
        ListView lv = getListView();
        int firstPosition = 0;
        // When the list carries the tagkey_added_header_update tag, position 0 is taken to be that
        // header row, so the selection goes to position 1.
        if (lv.getTag(R.string.tagkey_added_header_update) != null) {
            firstPosition++;
        }
        if (isReadMng()) {
            updateHeader.executeReadAllTweet();
        }
        lv.setSelection(firstPosition);
    }

    protected void moveToUnreadPosition() {
        int unreadTop = 0;
        ListAdapter listAdapter = getListAdapter();
        // Scans from the last index toward 0, so the first match is the unread tweet furthest down
        // the list; when none is found, unreadTop stays 0. For example, with five rows, indexes 1
        // and 3 unread and one header view, unreadTop is 3 and the selection is row 4.
        for (int i = listAdapter.getCount() - 1; i >= 0; i--) {
             TweetBean tb = (TweetBean)listAdapter.getItem(i);
             if(tb.getReadStatus() == 1 &&
                 !ReadTweetManager.getInsrance().isReadStatus(tb.getId())) {
                unreadTop = i;
                break;
            }
        }
        ListView lv = getListView();
        ReadTweetManager.getInsrance().getReadStatusList(lv);
        lv.setSelection(lv.getHeaderViewsCount() + unreadTop);
        if(isReadMng()) {
            Handler handler = new Handler();
            // Runs 200 ms later on a new Handler bound to the calling thread's looper, so this
            // method must be called on a thread that has one.
            handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        updateHeader.executeReadTweetInVisible();
                    }
                }, 200);
        }
    }

    protected void sendMessageExceptionOccurred(TwitterException e) {
        Message msg = new Message();
        msg.arg1 = MSG_EXCEPTION_OCCURRED;
        msg.obj = e;
        handler.sendMessage(msg);
    }

    /**
     * Wrapped in a TwitterException because the handler casts msg.obj to that type.
     */
    protected void sendMessageExceptionOccurred(IllegalStateException e) {
        Message msg = new Message();
        msg.arg1 = MSG_EXCEPTION_OCCURRED;
        msg.obj = new TwitterException(e);
        handler.sendMessage(msg);
    }

    protected void sendMessageCampaign(boolean enabled) {
        Message msg = new Message();
        msg.arg1 = MSG_CAMPAIN;
        // MyHandler never reads the boxed flag: it has no MSG_CAMPAIN case, so this message only
        // refreshes the list.
        msg.obj  = enabled;
        handler.sendMessage(msg);
    }

    @Override
    protected void onStart() {
        super.onStart();
        TrackingUtil.trackViewEvent(this);
        MyLog.d("Twipple", getThisName() + "onStart");
    }

    @Override
    protected void onResume() {
        isForeground = true;
        super.onResume();

        // Registers this screen under its belong id as the foreground timeline; onPause resets
        // that to 0 and null.
        TimelineUtil.setForegroundTimeline(getBelongId(), this);

        MyLog.d("Twipple", getThisName() + "onResume");
        resumePosition();

        long myId = TwitterHelper.getInstance().getId(this);
        TimelineUtil.updateAllTLUnreadTweetNum(this, myId);

        titlebarCreator.setNewTweetButton();
        titlebarCreator.setCameraButton(this);
        titlebarCreator.setSubmenuButton(this);
        titlebarCreator.setTwitterOfficialButton(this);
        // Tapping the title jumps to the top of the list.
        titlebarCreator.setTitleTextListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                moveToTopPosition();
            }

        });
    }

    @Override
    protected void onPause() {
        isForeground = false;
        super.onPause();

        TimelineUtil.setForegroundTimeline(0L, null);

        MyLog.d("Twipple", getThisName() + "onPause");
        savePosition();

        // 表示中の行のリスナーとタグを解除する
        ListView lv = getListView();
        // Reaches only the rows currently attached to the ListView. Each one loses its profile
        // image click and long-click listeners and its tag.
        for(int i = 0; i < lv.getChildCount(); i++)
        {
            View v = lv.getChildAt(i);
            // ProfileImageへの参照削除
            View imageView = v.findViewById(R.id.ProfileImage);
            if(imageView != null)
            {
                imageView.setOnClickListener(null);
                imageView.setOnLongClickListener(null);
            }
            v.setTag(null);
        }
    }

    @Override
    protected void onStop() {
        isForeground = false;
        super.onStop();
        MyLog.d("Twipple", getThisName() + "onStop");

    }

    @Override
    protected void onRestart() {
        // The title icon and the theme are set before super.onRestart, so before onStart and
        // onResume run.
        titlebarCreator.setTitleMyIcon();

        TwippleUtils.setTheme(this);

        super.onRestart();

        MyLog.d("Twipple", getThisName() + "onRestart");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MyLog.d("Twipple", getThisName() + "onDestroy");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        MyLog.d("Twipple", "optionsItemSelected start. " + this.getClass().getSimpleName());
        // Handle item selection
        item.getItemId();
        // Every item is passed to optionsMenu and reported as handled by returning true, so the
        // superclass never handles any.
        optionsMenu.optionsItemSelected(this, item);
        return true;
    }

    private static final String BUNDLE_HIDE_USER_ID_LIST = "BUNDLE_HIDE_USER_ID_LIST";

    /**
     * Keys join the account id with the screen's id strings. For example, account 42 with ids "a"
     * and "b" gives "42_a" and "42_b"; with a non-null getKey such as "x" they become "42_a_x" and
     * "42_b_x", stored in the "tmp" file instead of "timeline". It stores the first visible
     * position and the top child's pixel offset, and writes nothing when the list has no child
     * rows.
     */
    private void savePosition() {
        /// 前回表示位置の保存
        long uid = TwitterHelper.getInstance().getId(this);
        String posStr1 = uid + "_" + getListViewTopPositionSpId();
        String posStr2 = uid + "_" + getListItemTopPositionSpId();
        ListView v = getListView();
        if (posStr1 != null && posStr2 != null && v != null && v.getChildAt(0) != null) {
            String key = getKey();
            if (key == null) {
                SharedPreferences sp = getApplicationContext().getSharedPreferences("timeline", Context.MODE_PRIVATE);
                SharedPreferences.Editor e = sp.edit();
                e.putInt(posStr1, v.getFirstVisiblePosition());
                e.putInt(posStr2, v.getChildAt(0).getTop());
                e.commit();
            } else {
                posStr1 = posStr1 + "_" + key;
                posStr2 = posStr2 + "_" + key;
                SharedPreferences sp = getApplicationContext().getSharedPreferences("tmp", Context.MODE_PRIVATE);
                SharedPreferences.Editor e = sp.edit();
                e.putInt(posStr1, v.getFirstVisiblePosition());
                e.putInt(posStr2, v.getChildAt(0).getTop());
                e.commit();
            }
            MyLog.d("Twipple", "savePosition: POS=" + v.getFirstVisiblePosition() + ", Y=" + v.getChildAt(0).getTop());
        }
        /// 前回表示位置の保存 end
    }

    /**
     * Writes 0 for both values under the same keys and in the same file that savePosition would
     * use, so the stored position becomes the first row with offset 0.
     */
    protected void clearPosition() {
        /// 前回表示位置のクリア
        long uid = TwitterHelper.getInstance().getId(this);
        String posStr1 = uid + "_" + getListViewTopPositionSpId();
        String posStr2 = uid + "_" + getListItemTopPositionSpId();
        if (posStr1 != null && posStr2 != null) {
            String key = getKey();
            SharedPreferences sp;
            if (key == null) {
                sp = getApplicationContext().getSharedPreferences("timeline", Context.MODE_PRIVATE);
            } else {
                posStr1 = posStr1 + "_" + key;
                posStr2 = posStr2 + "_" + key;
                sp = getApplicationContext().getSharedPreferences("tmp", Context.MODE_PRIVATE);
            }
            SharedPreferences.Editor e = sp.edit();
            e.putInt(posStr1, 0);
            e.putInt(posStr2, 0);
            e.commit();
        }
        /// 前回表示位置のクリア end
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        View main = findViewById(R.id.Main_back);
        ColorBaseUtil.setColor(this, main);
    }

    public abstract void updateTimeline();

    /**
     * @return このタイムラインの所属ID
     */
    protected abstract long getBelongId();

    // ログ出力用の画面名
    protected String getThisName() {
        // Default prefix when no listed subclass matches; the first matching instanceof wins.
        String ret = "*    ";
        if (this instanceof TimelineHomeActivity) {
            ret = "*****Main ";
        } else if (this instanceof TimelineMentionActivity) {
            ret = "*****Mention ";
        } else if (this instanceof TimelineMessageActivity) {
            ret = "*****Message ";
        } else if (this instanceof TimelineListActivity) {
            ret = "*****List ";
        } else if (this instanceof TimelineSearchActivity) {
            ret = "*****Search ";
        } else if (this instanceof TimelineFavoriteTweetsActivity) {
            ret = "*****Favorite ";
        }
        return ret;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        MyLog.d("Twipple", "onActivityResult(TimelineActivityCommonBase): requestCode = "
                + requestCode + ", resultCode = " + resultCode);
        super.onActivityResult(requestCode, resultCode, data);

        // The dialog ids are reused as activity request codes; results for any other request code
        // are ignored here.
        if (requestCode == DIALOG_TWEET_ACTION || requestCode == DIALOG_USER_ACTION) {
            // ユーザが切り替えられた場合はメイン画面を表示し直す
            if(resultCode == 101){
                Intent intent = new Intent(this, TwippleMainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);

                SharedPreferences sp = getSharedPreferences("twipple", MODE_PRIVATE);
                if (sp != null && sp.getAll().size() > 0 && UserInfoManager.getInsrance().currentUserExists(this)) {
                    if (TwippleUtils.getInitUpdateState(this) == false) {
                        TimelineUtil.showTimelineToast(this, getString(R.string.timeline_toast_getting_latest_informaiton));
                        TwippleUtils.setInitUpdateState(this, true);
                        new Thread() {
                            public void run() {
                                try {
                                    TwippleUtils.getAllNewTimeline(TimelineActivityCommonBase.this, TwitterHelper.getInstance().getId(TimelineActivityCommonBase.this));
                                } catch (TwitterException e) {
                                    e.printStackTrace();
                                }
                            }
                        }.start();
                    }

                }
            }

            // ユーザが存在しないままキャンセルされた場合は同意画面へ
            SharedPreferences sp = getSharedPreferences("twipple", MODE_PRIVATE);
            // Checked after the 101 branch on every result of these two requests. With no stored
            // preferences or no current user, a cancelled user-action request opens the agreement
            // page and finishes this screen.
            if (sp == null || sp.getAll().size() == 0 || !UserInfoManager.getInsrance().currentUserExists(this)) {
                if (requestCode == DIALOG_USER_ACTION && resultCode == RESULT_CANCELED ) {

                    Intent i = new Intent(this, AgreePageActivity.class);
                    MyLog.d("Twipple", "start AgreePageActivity and finish(TimelineActivityCommonBase)");
                    startActivity(i);
                    finish();
                }
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back is forwarded to the hosting parent activity and then still passed to super, so both
        // handle it.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if(getParent() != null) {
                getParent().onKeyDown(keyCode, event);
            }
        }
        return super.onKeyDown(keyCode, event);
    }

	/**
	 * Toggles the action menu and creates it on first use. Hiding restores the list position and
	 * the screen title, which only the five listed subclasses reset. Showing saves the position
	 * first, then shows the action menu title.
	 */
	public void menuButtonClick() {
        if(mActionMenu == null) {
            mActionMenu = new TwippleActionMenu(this);
        }

        if(mActionMenu.isShowing()) {
            resumePosition();
            mActionMenu.hide();
            if (this instanceof TimelineHomeActivity) {
                titlebarCreator.setTitleText(getString(R.string.title_main));
            } else if (this instanceof TimelineMentionActivity) {
                titlebarCreator.setTitleText(getString(R.string.title_mention));
            } else if (this instanceof TimelineMessageActivity) {
                titlebarCreator.setTitleText(getString(R.string.title_message));
            } else if (this instanceof TimelineSearchActivity) {
                ((TimelineSearchActivity)this).setTitle();
            } else if (this instanceof TimelineListActivity) {
                ((TimelineListActivity)this).setTitle();
            }
        }else {
            savePositionBeforeActionMenu();
            mActionMenu.show();
            titlebarCreator.setTitleText(getString(R.string.option_show_action_menu));
        }
	}
}
