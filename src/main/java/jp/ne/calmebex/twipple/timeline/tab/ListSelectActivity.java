/*
 * Shows a user's Twitter lists in an expandable view: group 0 holds lists the user owns and group
 * 1 holds lists owned by others, read from the local Dao cache and fetched from Twitter only when
 * both cached groups are empty. Loading runs on plain worker threads that post results to a
 * Handler, which builds the adapter on the UI thread and hides the loading dialog. After a load
 * with the entire-update flag set, a chain of UpdateListTask instances fetches each list's
 * timeline in turn, and the static currentUpdateListId marks the list being fetched. Tapping a
 * list either opens its timeline or returns it to the caller as the activity result, and
 * long-pressing opens a menu built for owned or other lists.
 */
package jp.ne.calmebex.twipple.timeline.tab;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import jp.ne.calmebex.twipple.ColorBaseActivity;
import jp.ne.calmebex.twipple.ColorBaseUtil;
import jp.ne.calmebex.twipple.Dao;
import jp.ne.calmebex.twipple.R;
import jp.ne.calmebex.twipple.TitlebarCreator;
import jp.ne.calmebex.twipple.common.TrackingUtil;
import jp.ne.calmebex.twipple.common.TwippleUtils;
import jp.ne.calmebex.twipple.list.EditListActivity;
import jp.ne.calmebex.twipple.list.ListMenuCreator;
import jp.ne.calmebex.twipple.menu.ActionDataStore;
import jp.ne.calmebex.twipple.menu.TwippleMenuAdapter;
import jp.ne.calmebex.twipple.menu.TwippleMenuExecutor;
import jp.ne.calmebex.twipple.menu.TwippleMenuItem;
import jp.ne.calmebex.twipple.profile.ProfileImageSize;
import jp.ne.calmebex.twipple.setting.SettingReader;
import jp.ne.calmebex.twipple.timeline.ListSelectAdapter;
import jp.ne.calmebex.twipple.timeline.RegisterdListSelectActivity;
import jp.ne.calmebex.twipple.timeline.TimelineOptionsMenu;
import jp.ne.calmebex.twipple.timeline.TimelineService;
import jp.ne.calmebex.twipple.timeline.TimelineUtil;
import jp.ne.calmebex.twipple.twitter.TwitterHelper;

import twitter4j.PagableResponseList;
import twitter4j.TwitterException;
import twitter4j.UserList;

/**
 * リストから選択された時に表示されるアクティビティ
 */
public class ListSelectActivity extends ColorBaseActivity implements AdapterView.OnItemLongClickListener,
        ExpandableListView.OnChildClickListener {
    /**
     * Compared with == against the whole launch-intent flag word in onCreate, so it only matches
     * when the caller sets exactly this value and no other flag.
     */
    public static final int FLAG_FROM_USER_PROFILE = 200;
    public static final int MENU_ID_ADD_LIST = 102;
    public static final int MENU_ID_REFRESH_LIST = 103;

    /**
     * Request codes for startActivityForResult; onActivityResult does not check which code came
     * back, so any result other than RESULT_CANCELED reloads the lists.
     */
    public static final int REQ_CODE_EDIT_LIST = 0;
    public static final int REQ_CODE_ADD_LIST = 1; // リスト追加
    public static final int REQ_CODE_DELETE_LIST = 2; // リスト削除
    public static final int REQ_CODE_EDIT_LIST_MEMBER = 3; // ユーザーリストメンバー編集
    public static final int REQ_CODE_CANCEL_SUBSCRIBE = 4; // リスト登録解除

    /**
     * Carries the screen name whose lists are shown (listScreenName) to
     * RegisterdListSelectActivity, despite the ID in its name.
     */
    public static final String EXTRA_STRING_LIST_USER_ID = "EXTRA_STRING_LIST_USER_ID";
    public static final String EXTRA_STRING_LIST_ID = "EXTRA_STRING_LIST_ID";

    // リストユーザー
    protected static final int SUBSCLIBE_PARENT_POSITION = 1;
    /**
     * These indexes match the group numbers passed to Dao.deleteList and Dao.insertList: 0 for
     * owned lists, 1 for the other lists.
     */
    protected static final int MYLIST_PARENT_POSITION = 0;

    /**
     * Handler message kinds, carried in Message.arg1 rather than Message.what.
     */
    private static final int MSG_SETITEM = 1;
    private static final int MSG_SETIMAGE = 2;
    private static final int MSG_DELETE = 3;
    private static final int MSG_ERROR = 99;

    /**
     * Static, so other classes can read it without an instance; it holds the ID of the list whose
     * timeline an UpdateListTask is fetching, and 0 when no fetch is running.
     */
    public static long currentUpdateListId = 0L;

    private ExpandableListView expListView;
    protected TimelineOptionsMenu optionsMenu = new TimelineOptionsMenu();
    private String listScreenName;
    protected TitlebarCreator titlebarCreator;

    private ProgressDialog progressDialog = null;
    private boolean isFromUserProfile = false;

    private Activity activity;

    private static final String REFRESH_ENTIRE_LIST_FLAG = "REFRESH_LIST_FLAG";
    
    /**
     * Created with the no-argument constructor while the activity is being constructed, so it is
     * bound to the main looper and runs its work on the UI thread even though messages come from
     * worker threads.
     */
    private Handler handler = new Handler() {
        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            if (msg.arg1 == MSG_SETITEM) {
                if (msg.obj == null) {
                    // Guards against a missing payload by using an empty two-slot array, so the
                    // adapter receives null groups instead of the cast failing.
                    msg.obj = new List[2];
                }

                userLists = (List<UserList>[]) msg.obj;
                expListView.setAdapter(new ListSelectAdapter(activity, userLists, listScreenName));
                // All three groups are expanded whenever the adapter is replaced, because a fresh
                // adapter starts with every group collapsed.
                expListView.expandGroup(0);
                expListView.expandGroup(1);
                expListView.expandGroup(2);
                
                // The Bundle always carries this key because sendMessageSetItem is the only sender
                // of MSG_SETITEM and always sets it.
                boolean isEntireUpdate = ((Boolean)msg.getData().get(REFRESH_ENTIRE_LIST_FLAG)).booleanValue();
                BaseExpandableListAdapter adapter = (BaseExpandableListAdapter)expListView.getExpandableListAdapter();
                // Starts the timeline-fetch chain at the first owned list, or at the first other
                // list when group 0 is empty; UpdateListTask.onPostExecute then walks forward. API
                // 11+ uses the thread pool explicitly so the task runs alongside other AsyncTasks.
                if (isEntireUpdate) {
                    if (adapter.getChildrenCount(0) != 0) {
                        Log.d("ListSelectActivity", "UpdateListTask execute");
                        if (Build.VERSION.SDK_INT >= 11){
                            new UpdateListTask((UserList)adapter.getChild(0, 0), 0, 0).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                        else {
                            new UpdateListTask((UserList)adapter.getChild(0, 0), 0, 0).execute();                            
                        }
                    } else if (adapter.getChildrenCount(1) != 0) {
                        Log.d("ListSelectActivity", "UpdateListTask execute");
                        if (Build.VERSION.SDK_INT >= 11){
                            new UpdateListTask((UserList)adapter.getChild(1, 0), 1, 0).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                        else {
                            new UpdateListTask((UserList)adapter.getChild(1, 0), 1, 0).execute();                            
                        }                    
                    }
                }
                hideLoadingDialog();
                expListView.invalidateViews();
            } else if (msg.arg1 == MSG_SETIMAGE) {
                expListView.invalidateViews();
                // Sent once for each profile image call that returns false; it redraws the rows
                // and hides the title-bar progress indicator.
                titlebarCreator.setProgressDialogVisible(View.GONE);
            } else if (msg.arg1 == MSG_DELETE) {

            } else if (msg.arg1 == MSG_ERROR) {
                hideLoadingDialog();
                // The error text comes from sendMessageError, which callers build with
                // TwitterHelper.getTwitterErrorMessage.
                Toast.makeText(ListSelectActivity.this, (String) msg.obj, Toast.LENGTH_LONG).show();
            }
        }
    };
    /**
     * Array produced by Dao.getUserList and handed to the adapter; it is only written on the UI
     * thread, inside the handler.
     */
    private List<UserList>[] userLists;

    /**
     * Prepare the option menu before creating it
     * 
     * @param menu android.view.Menu
     * @return true if option menu must be shown
     * @see Activity.onPrepareOptionsMenu(Menu)
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // mActionMenu comes from the base class; while it is open, the options menu is suppressed
        // entirely.
        if (mActionMenu != null && mActionMenu.isShowing()) {
            // do not show option menu
            return false;
        } else {
            // The menu is rebuilt on every prepare, so the refresh entry always reflects whether
            // the shown lists belong to the signed-in user.
            menu.clear();
            createOptionMenu(menu);

            return true;
        }
    }

    /**
     * Call the timeline option menu to handle it
     * 
     * @param item MenuItem
     * @return true
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Always returns true, so every item counts as handled, including ones passed on to
        // TimelineOptionsMenu.
        optionMenuSelected(item);

        return true;
    }

    /**
     * Creates an options menu
     * 
     * @param menu
     */
    public void createOptionMenu(Menu menu) {

        menu.add(0, MENU_ID_ADD_LIST, 11,
                R.string.list_menu_add_list).setIcon(R.drawable.ic_menu_add_twipple);
        // The refresh entry is offered only when viewing the signed-in user's own lists, because a
        // refresh clears this screen name's cache and refetches it.
        String myName = TwitterHelper.getInstance().getScreenName(getApplicationContext());
        if (myName.equals(listScreenName)) {
            menu.add(0, MENU_ID_REFRESH_LIST, 12, R.string.list_menu_refresh_list).setIcon(R.drawable.ic_menu_reload);
        }
    }

    /** 
     * アクティビティの復帰イベント
     * 
     * @param requestCode リクエストコード
     * @param resultCode リザルトコード
     * @param data Intent
     * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both cached groups are cleared so the following getUserList finds them empty and takes
        // the network path in its worker thread, instead of redrawing the stale cache.
        super.onActivityResult(requestCode, resultCode, data);

        // リストの管理画面から戻ってきた場合
        if (resultCode != RESULT_CANCELED) {
            // リストの初期化
            Dao dao = Dao.getInstance(getApplicationContext());
            dao.deleteList(0, listScreenName);
            dao.deleteList(1, listScreenName);
            getUserList(false);
        }
    }

    /**
     * Executes the selected menu item of the options menu
     * 
     * @param item android.view.MenuItem
     */
    public void optionMenuSelected(MenuItem item) {

        switch (item.getItemId()) {
            case 5:
                break;
            case MENU_ID_ADD_LIST:
                // NO_HISTORY keeps the edit screen off the back stack; the result still arrives in
                // onActivityResult.
                Intent intent = new Intent(this, EditListActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                startActivityForResult(intent, REQ_CODE_ADD_LIST);
                break;
            case MENU_ID_REFRESH_LIST:
                // The explanatory dialog is shown only once per install: the flag is stored as
                // true right after the first display and checked before each later one.
                SharedPreferences spUpdateMessage = getApplicationContext()
                        .getSharedPreferences("updatemessage",
                                Context.MODE_PRIVATE);
                if (!spUpdateMessage
                        .getBoolean("info_list_reload_alert", false)) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                    alertDialogBuilder.setMessage(getString(R.string.list_reload_alert));
                    alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    alertDialogBuilder.setCancelable(true);
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    // show() does not block, so the cache is cleared and the reload starts while
                    // the notice is still on screen.
                    alertDialog.show();
                    SharedPreferences.Editor editor = spUpdateMessage.edit();
                    editor.putBoolean("info_list_reload_alert", true);
                    editor.commit();
                }
                // リストの初期化
                Dao dao = Dao.getInstance(getApplicationContext());
                // Same clear-and-reload sequence as onActivityResult: with both groups empty,
                // getUserList fetches from Twitter.
                dao.deleteList(0, listScreenName);
                dao.deleteList(1, listScreenName);
                getUserList(false);
                break;
            default:
                optionsMenu.optionsItemSelected(this, item);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Theme and window features are applied before super.onCreate and setContentView, because
        // window features must be requested before content is set.
        TwippleUtils.setTheme(this);
        TwippleUtils.requestWindowFeature(this);
        super.onCreate(savedInstanceState);
        Intent i = getIntent();
        listScreenName = i.getStringExtra("ScreenName");
        // The flags word decides later, in onChildClick, whether a tapped list opens its timeline
        // here or is returned to the caller.
        if (i.getFlags() == FLAG_FROM_USER_PROFILE) {
            isFromUserProfile = true;
        }
        // Set before getUserList because showLoadingDialog builds its dialog on this activity.
        activity = TimelineUtil.getPopupActivity(this);
        setContentView(R.layout.select_list);

        titlebarCreator = new TitlebarCreator(this);

        // Called before expListView is assigned; this works because the worker's MSG_SETITEM is
        // handled on the main looper only after onCreate returns.
        getUserList(false);

        expListView = (ExpandableListView) findViewById(R.id.ExpandableListView);
        expListView.setOnItemLongClickListener(this);
        expListView.setOnChildClickListener(this);

        prepareAdvertisement();
    }

    /**
     * タイムラインが表示された場合
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Menu action data is refreshed and the rows are redrawn on every resume, so changes made
        // on other screens show up.
        ActionDataStore.getInstance().initData(this);
        expListView.invalidateViews();

        titlebarCreator.setNewTweetButton();
        titlebarCreator.setTitleText(getString(R.string.title_list));
        titlebarCreator.setSubmenuButton(this);
        titlebarCreator.setCameraButton(this);
        titlebarCreator.setTwitterOfficialButton(this);

        // The main tab activity may be absent, for example when this screen is not hosted inside
        // it, so the menu refresh is skipped on null.
        TwippleMainActivity mainTab = TimelineUtil.getMainTabActivity(this);
        if (mainTab != null)
            mainTab.refreshMenu(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /*
     * （非 Javadoc）
     * 
     * @see android.widget.ExpandableListView.OnChildClickListener#onChildClick(android.widget.ExpandableListView,
     * android.view.View, int, int, long)
     */
    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
            int childPosition, long id) {
        // The adapter is re-read from the view on each click because the handler replaces it
        // whenever lists reload.
        BaseExpandableListAdapter adapter = (BaseExpandableListAdapter) expListView.getExpandableListAdapter();
        UserList userList = (UserList) adapter.getChild(groupPosition, childPosition);
        if (userList == null) {
            // (+) で選択された場合
            Intent intent = new Intent(activity, RegisterdListSelectActivity.class);
            intent.putExtra(EXTRA_STRING_LIST_USER_ID, listScreenName);
            startActivity(intent);

        } else {
            // Opened from a profile, the list's timeline is pushed as a new screen. Otherwise the
            // list is stored as the displayed list and returned as the activity result under
            // EXTRA_USER_LIST, and this screen closes.
            if (isFromUserProfile) {
                startActivity(TimelineListActivity.getIntent(this, userList));
            } else {
                TimelineUtil.setDisplayedUserlist(this, userList);
                Intent intent =new Intent();
                intent.putExtra("EXTRA_USER_LIST", userList);
                setResult(Activity.RESULT_OK,intent);
                finish();
            }
        }
        return true;
    }

    /*
     * （非 Javadoc）
     * 
     * @see android.widget.AdapterView.OnItemLongClickListener#onItemLongClick(android.widget.AdapterView,
     * android.view.View, int, long)
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> adaptorView, View v, int position, long id) {
        // The position is a flat index over group and child rows; anything that is not a UserList
        // yields null and the long press does nothing but consume the event.
        UserList list = getUserList(position);

        if (list != null) {
            // Own lists take precedence. Any other list gets the menu that subscribes to it or
            // cancels the subscription.
            if (TwippleUtils.isMyList(this, list.getId())) {
                longClickMyList(list);
            } else {
                longClickOthersList(list);
            }
        }
        // Returning true consumes the long press, so no click follows it.
        return true;
    }

    /**
     * ListViewからユーザーリストを取得する
     */
    public void getUserList(boolean isEntireUpdate) {
        // The dialog is shown on the calling thread before the worker starts; the worker's
        // MSG_SETITEM or MSG_ERROR later hides it.
        showLoadingDialog(getString(R.string.list_menu_loading));
        new Thread() {
            @Override
            public void run() {
                // The cache is read off the UI thread. Example: cached groups of sizes 0 and 0
                // lead to a Twitter fetch, while sizes 3 and 0 post the cached lists straight to
                // the handler and then load profile images.
                List<?>[] l = getUserListFromCache();
                // まだリストをインポートしていない場合、インポート処理を行う
                if (l[0].size() == 0 && l[1].size() == 0) {
                    ListSelectActivity.this.getNewList(listScreenName, true, true);
                } else {
                    sendMessageSetItem(l, isEntireUpdate);
                    getProfileImage(l);
                }
            }
        }.start();
    }

    /**
     * ListViewでマイリストを取得する（ネットワークから）
     */
    public void getMyListFromNW() {

        showLoadingDialog(getString(R.string.list_menu_loading));
        new Thread() {
            @Override
            public void run() {
                // The flag arguments select owned lists only, but getNewList ignores them and
                // fetches everything.
                ListSelectActivity.this.getNewList(listScreenName, true, false);
            }
        }.start();
    }

    /**
     * ListViewで登録リストを取得する（ネットワークから）
     */
    public void getSubscribeFromNW() {
        showLoadingDialog(getString(R.string.list_menu_loading));
        new Thread() {
            @Override
            public void run() {
                ListSelectActivity.this.getNewList(listScreenName, false, true);
            }
        }.start();
    }

    /**
     * Runs on a worker thread. It fetches every list that getUserLists returns for the screen
     * name, caches it, then re-reads the cache so the handler always shows what the Dao holds.
     */
    public void getNewList(String screenName, boolean my, boolean subscribe) {

        List<UserList> usersList = new ArrayList<UserList>();
        List<UserList> usersSubscriptionList = new ArrayList<UserList>();

        // myとsubscribeのフラグは使用しない。
        for (UserList list : getUserLists(screenName)) {
            // Lists owned by the screen name go to group 0 and all others to group 1. Example: for
            // screenName "alice", a list owned by "alice" goes to group 0 and a list owned by
            // "bob" goes to group 1.
            if (list.getUser().getScreenName().equals(screenName)) {
                usersList.add(list);
            } else {
                usersSubscriptionList.add(list);
            }
        }
        // insertList skips empty groups, so when the fetch fails and yields nothing, the previous
        // cache contents stay in place.
        insertList(usersList, usersSubscriptionList);

        List<?>[] l = ListSelectActivity.this.getUserListFromCache();
        // Always sends false, so a fetch-and-show pass never starts the timeline-fetch chain.
        sendMessageSetItem(l, false);
        getProfileImage(l);
    }

    /**
     * Gets a user list from the DB.
     * 
     * @return user list
     */
    private List<?>[] getUserListFromCache() {
        Context context = this.getApplicationContext();
        Dao dao = Dao.getInstance(context);
        // Returns an array of lists for listScreenName; callers index its first two entries as the
        // owned and other groups.
        return dao.getUserList(this, listScreenName);
    }

    /**
     * DBにリストを保存する
     * 
     * @param userList1 マイリスト
     * @param userList2 リストユーザー
     */
    protected void insertList(List<UserList> userList1, List<UserList> userList2) {
        Dao dao = Dao.getInstance(getApplicationContext());
        // Each group is replaced only when the new data is non-empty: delete then insert, keyed by
        // group, signed-in user ID and shown screen name.
        if (userList1 != null && userList1.size() > 0) {
            dao.deleteList(0, listScreenName);
            dao.insertList(userList1, 0, TwitterHelper.getInstance().getId(getApplicationContext()), listScreenName);
        }
        if (userList2 != null && userList2.size() > 0) {
            dao.deleteList(1, listScreenName);
            dao.insertList(userList2, 1, TwitterHelper.getInstance().getId(getApplicationContext()), listScreenName);
        }
    }

    /**
     * ユーザーリストを取得する
     * 
     * @return List<UserList> ユーザーリストのデータ
     */
    protected List<UserList> getUserLists(String screenName) {
        List<UserList> outList;

        try {
            // twitter4j getUserLists returns the lists the screen name owns and the ones it
            // subscribes to, which is why getNewList splits them by owner.
            outList = TwitterHelper.getInstance().getTwitter(this).getUserLists(screenName);

        } catch (TwitterException e) {
            // On failure for someone else's lists the screen closes; for the signed-in user's own
            // lists the error is shown instead. Either way an empty list is returned so the caller
            // can continue.
            if (!screenName.equals(TwitterHelper.getInstance().getScreenName(this)))
                finish();
            else
                sendMessageError(TwitterHelper.getInstance().getTwitterErrorMessage(this, e));

            e.printStackTrace();
            outList = new ArrayList<UserList>();
        }
        return outList;
    }

    /**
     * List登録しているユーザーリストを取得する
     * 
     * @return List<UserList> 登録しているユーザーリスト
     */
    protected List<UserList> getUserListSubscriptions(String screenName) {
        List<UserList> outList;
        try {
            PagableResponseList<UserList> userLists;
            // Cursor -1 asks for the first page of subscriptions, and only that page is copied
            // into the returned list.
            userLists = TwitterHelper.getInstance().getTwitter(this).getUserListSubscriptions(screenName, -1);

            outList = new ArrayList<UserList>(userLists.size());
            for (UserList userList : userLists) {
                outList.add(userList);
            }
        } catch (TwitterException e) {
            // On failure the error is posted to the handler and an empty list is returned, so
            // callers need no null check.
            sendMessageError(TwitterHelper.getInstance().getTwitterErrorMessage(this, e));

            e.printStackTrace();
            outList = new ArrayList<UserList>();
        }
        return outList;
    }

    /**
     * ユーザーリストのプロフィールカレントイメージを取得する
     * 
     * @param l UserListのリスト
     */
    protected void getProfileImage(List<?>[] l) {
        // Walks every list in every group and requests the owner's profile image at BIGGER size;
        // each call that returns false queues a MSG_SETIMAGE redraw.
        for (int i = 0; i < l.length; i++) {
            for (Object obj : l[i]) {
                UserList list = (UserList) obj;
                if (!TwitterHelper.getInstance().getProfileImage(getApplicationContext(),
                        TwitterHelper.getInstance().getImageUrl(
                                list.getUser().getProfileImageURL().toString(),
                                ProfileImageSize.BIGGER), ProfileImageSize.BIGGER)) {
                    this.sendMessageSetImage();
                }
            }
        }
    }

    /**
     * ユーザーリストの取得に必要なメッセージをハンドラに送信する
     * 
     * @param l UserListのリスト
     */
    protected void sendMessageSetItem(List<?>[] l, boolean isEntireUpdate) {
        // The entire-update flag travels in the Bundle because obj already carries the list array.
        Message msg = new Message();
        msg.arg1 = ListSelectActivity.MSG_SETITEM;
        msg.obj = l;
        Bundle bundle=new Bundle();
        bundle.putBoolean(REFRESH_ENTIRE_LIST_FLAG, isEntireUpdate);
        msg.setData(bundle);
        
        handler.sendMessage(msg);
    }

    /**
     * プロフィール画像の更新メッセージをハンドラに送信する
     */
    protected void sendMessageSetImage() {
        Message msg = new Message();
        msg.arg1 = ListSelectActivity.MSG_SETIMAGE;

        handler.sendMessage(msg);
    }

    /**
     * 削除メッセージをハンドラに送信する
     */
    protected void sendMessageDelete() {
        Message msg = new Message();
        msg.arg1 = ListSelectActivity.MSG_DELETE;

        handler.sendMessage(msg);
    }

    /**
     * Posts a message that hides the loading dialog and shows errText as a long toast on the UI
     * thread.
     */
    protected void sendMessageError(String errText) {
        Message msg = new Message();
        msg.arg1 = ListSelectActivity.MSG_ERROR;
        msg.obj = errText;

        handler.sendMessage(msg);
    }

    /**
     * リストから該当するUserListを取得する
     * 
     * @param clickedIndex クリックされた位置
     * @return 該当するUserList
     */
    private UserList getUserList(int clickedIndex) {
        // Overload of getUserList(boolean): this one maps a flat row position to its UserList and
        // returns null for rows holding anything else.
        Object selectedItem = expListView.getItemAtPosition(clickedIndex);
        UserList fav;
        if (selectedItem instanceof UserList) {
            fav = (UserList) selectedItem;
        } else {
            fav = null;
        }
        return fav;
    }

    private void longClickMyList(UserList list) {
        // The first flag is true for the signed-in user's own list; the menu items come from
        // ListMenuCreator and are run by TwippleMenuExecutor with this activity and the title bar.
        List<TwippleMenuItem> items = new ListMenuCreator().createListMenu(true, false,
                false, list);

        final TwippleMenuAdapter adapter = new TwippleMenuAdapter(this, items);
        // The second setTitle replaces the first, so the dialog is titled with the list name.
        new AlertDialog.Builder(activity).setTitle(R.string.list_menu_edit_list_title).setTitle(
                list.getName()).setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                TwippleMenuItem selectedItem = adapter.getItem(which);
                TwippleMenuExecutor.getInstance().executeSubMenu(selectedItem.getId(),
                        ListSelectActivity.this, titlebarCreator, list);
            }
        }).show();
    }

    private void longClickOthersList(UserList list) {
        boolean isSubscript = false;
        // The subscription state picks whether the menu offers subscribing or cancelling the
        // subscription.
        if (TwippleUtils.isSubscript(this, list.getId())) {
            isSubscript = true;
        }

        List<TwippleMenuItem> items = new ListMenuCreator().createListMenu(false,
                isSubscript, false, list);

        final TwippleMenuAdapter adapter = new TwippleMenuAdapter(this, items);
        new AlertDialog.Builder(activity).setTitle(R.string.list_menu_edit_list_title).setTitle(
                list.getName()).setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialoginterface, int which) {
                TwippleMenuItem selectedItem = adapter.getItem(which);
                TwippleMenuExecutor.getInstance().executeSubMenu(selectedItem.getId(),
                        ListSelectActivity.this, titlebarCreator, list);
            }
        }).show();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The background colour is reapplied after a configuration change.
        ColorBaseUtil.setColor(this, findViewById(R.id.Select_list_back));
    }

    public void showLoadingDialog(String msg) {
        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage(msg);
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    public void hideLoadingDialog() {
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            progressDialog = null;
        }
    }

    @Override
    public String getMedietionID() {
        // Picks the Japanese resource string for the "ja" locale language and the English one for
        // every other language.
        String lang = getResources().getConfiguration().locale.getLanguage();
        if (lang.equals("ja")) {
            return getString(R.string.adwhirl_frame1_jp_key);
        } else {
            return getString(R.string.adwhirl_frame1_en_key);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        TrackingUtil.trackViewEvent(this);
    }

    public String getListScreenName() {
        return listScreenName;
    }
    
    /**
     * Fetches one list's timeline in the background and, on success, starts the next task in the
     * same group, then moves from group 0 to group 1. Example: with owned lists A and B and one
     * other list C, the chain is (0,0) A, (0,1) B, (1,0) C, then it stops. Any error ends the
     * chain.
     */
    class UpdateListTask extends AsyncTask<Void, Void, TwitterException> {
        private UserList list;
        private int parentPos;
        private int childPos;
        
        public UpdateListTask(UserList list, int parentPos, int childPos) {
            this.list = list;
            this.parentPos = parentPos;
            this.childPos = childPos;
            // The ID is published and the rows redrawn as soon as the task is created, so the list
            // is marked before the background work starts.
            currentUpdateListId = list.getId();
            expListView.invalidateViews();
        }
        
        @Override
        protected TwitterException doInBackground(Void... arg0) {
            TwitterException exception = null;
            // The tweet count comes from the user's settings and is passed to TimelineService for
            // each list.
            int numberOfTweets = SettingReader.getInstance(getApplication()).getNumberOfTweets();
            
            try {
                TimelineService.getTweetsTimeline(getApplicationContext(), list, numberOfTweets);
            } catch (TwitterException e) {
                e.printStackTrace();
                exception = e;
            }
            return exception;
        }
        
        @Override
        protected void onPostExecute(TwitterException error) {
            // Cleared before choosing the next list; the next task's constructor sets it again.
            expListView.invalidateViews();
            currentUpdateListId = 0;
            if (error != null) {
                Toast.makeText(getApplicationContext(),
                        TwitterHelper.getInstance().getTwitterErrorMessage(getApplicationContext(), error),
                        Toast.LENGTH_LONG).show();
            } else {
                BaseExpandableListAdapter adapter = (BaseExpandableListAdapter)expListView.getExpandableListAdapter();
                // childPos+1 is compared with the live adapter's child count, so a reload that
                // replaces the adapter mid-chain changes which list comes next.
                if (adapter.getChildrenCount(parentPos) > childPos+1) {
                    UserList nextList = (UserList)adapter.getChild(parentPos, childPos+1);
                    Log.d("ListSelectActivity", "UpdateListTask execute");
                    if (Build.VERSION.SDK_INT >= 11){
                        new UpdateListTask(nextList, parentPos, childPos+1).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                    else {
                        new UpdateListTask(nextList, parentPos, childPos+1).execute();                            
                    }                
                } else if (parentPos == 0 && adapter.getChildrenCount(1) != 0) {
                    UserList nextList = (UserList)adapter.getChild(1, 0);
                    Log.d("ListSelectActivity", "UpdateListTask execute");
                    if (Build.VERSION.SDK_INT >= 11){
                        new UpdateListTask(nextList, 1, 0).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                    else {
                        new UpdateListTask(nextList, 1, 0).execute();                            
                    }                
                } else {
                    currentUpdateListId = 0;
                }
            }
        }
    }
    
    @Override
    public void onBackPressed() {
        // An explicit RESULT_CANCELED tells the caller no list was chosen, so its onActivityResult
        // can tell a back press apart from the RESULT_OK that onChildClick sets.
        setResult(Activity.RESULT_CANCELED);
        super.onBackPressed();
    }

}
