/*
 * Shows, page by page, the lists that the user named by EXTRA_STRING_LIST_USER_ID has been added
 * to, fetched with twitter4j getUserListMemberships. Worker threads fetch a page in getUserLists,
 * which advances nextCursor and hasNext, and then post MSG_SETITEM to the handler. The handler
 * creates the adapter on the first page and appends to it on later pages, and it keeps or removes
 * the footer. Tapping the footer loads the next page, guarded by the loading flag, and tapping a
 * list opens its timeline. After each page, profile images are fetched and MSG_SETIMAGE repaints
 * the rows.
 */
package jp.ne.calmebex.twipple.timeline;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import jp.ne.calmebex.twipple.ColorBaseListActivity;
import jp.ne.calmebex.twipple.R;
import jp.ne.calmebex.twipple.TitlebarCreatorSimple;
import jp.ne.calmebex.twipple.common.MyLog;
import jp.ne.calmebex.twipple.common.TrackingUtil;
import jp.ne.calmebex.twipple.common.TwippleUtils;
import jp.ne.calmebex.twipple.profile.ProfileImageSize;
import jp.ne.calmebex.twipple.twitter.TwitterHelper;

import twitter4j.PagableResponseList;
import twitter4j.TwitterException;
import twitter4j.UserList;

/**
 * 登録済みのリスト一覧画面。
 */
public class RegisterdListSelectActivity extends ColorBaseListActivity {

    /**
     * 対象のユーザ。
     * リクエストを起動したアクティビティからIntentに設定して渡されることを想定する。
     */
    public static final String EXTRA_STRING_LIST_USER_ID = "EXTRA_STRING_LIST_USER_ID";

    /**
     * 画面コンテンツの更新を行うフラグを格納するKey。
     */
    private static final String REFRESH_ENTIRE_LIST_FLAG = "REFRESH_LIST_FLAG";

    /**
     * オプションメニュー。
     */
    protected TimelineOptionsMenu optionsMenu = new TimelineOptionsMenu();

    /** リストID */
    public static final String EXTRA_STRING_LIST_ID = "EXTRA_STRING_LIST_ID";

    /** リスト編集メニューID */
    public static final int REQ_CODE_EDIT_LIST = 0;

    /** リスト作成メニューID */
    public static final int REQ_CODE_ADD_LIST = 1;

    /** リスト削除メニューID */
    public static final int REQ_CODE_DELETE_LIST = 2;

    /** リストメンバー編集メニューID */
    public static final int REQ_CODE_EDIT_LIST_MEMBER = 3;

    /** リスト購読取消メニューID */
    public static final int REQ_CODE_CANCEL_SUBSCRIBE = 4;

    /** リスト作成メニューID */
    public static final int MENU_ID_ADD_LIST = 102;

    /** リスト更新メニューID */
    public static final int MENU_ID_REFRESH_LIST = 103;

    /** アカウントリストの親POSITION内でのマイリスト（0：リスト一覧の一番上の項目） */
    protected static final int MYLIST_PARENT_POSITION = 0;

    /** アカウントリストの親POSITION内での購読リスト（1：購読リストの一番上の項目） */
    protected static final int SUBSCLIBE_PARENT_POSITION = 1;

     /** マイリスト描画メッセージ */
    private static final int MSG_SETITEM = 1;

    /** 表示更新メッセージ */
    private static final int MSG_SETIMAGE = 2;

    /** 削除処理メッセージ */
    private static final int MSG_DELETE = 3;

    /** エラーメッセージ */
    private static final int MSG_ERROR = 99;

    /** 現在更新中のリストID */
    protected static int currentUpdateListId = 0;

    /** 読み込みダイアログ */
    private ProgressDialog progressDialog = null;

    /** リストフッタ */
    protected View footer;

    private TitlebarCreatorSimple titlebarCreator;

    /**
     * 取得したユーザのリスト。
     */
    private List<UserList> userLists = null;

    /**
     * 次頁の有無。
     */
    private boolean hasNext = true;

    /**
     * 次頁のカーソル。
     */
    private long nextCursor = -1L;

    /**
     * 追加取得中のフラグ。
     */
    private boolean loading = false;

    /**
     * 非同期処理用ハンドラ。<br>
     */
    private Handler handler = new Handler() {
        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(final Message msg) {

            loading = false;

            if (msg.arg1 == MSG_SETITEM) {
                // 登録済みリストを描画
                titlebarCreator.setProgressDialogVisible(View.GONE);

                if (msg.obj == null) {
                    msg.obj = new List[2];
                }
                final List<UserList> items = (List<UserList>) msg.obj;

                // userLists is null only until the first page arrives, so the first page creates
                // the adapter and later pages are appended at the adapter's end.
                if (userLists != null) {
                    final RegisterdListSelectAdapter adapter = (RegisterdListSelectAdapter)
                            getListAdapter();

                    for (int i = 0; i < items.size(); i++) {
                        adapter.insert(items.get(i), adapter.getCount());
                    }
                    adapter.notifyDataSetChanged();
                } else {
                    userLists = items;
                    final RegisterdListSelectActivity activity = RegisterdListSelectActivity
                            .this;
                    // Listに取得したデータを関連付ける
                    setListAdapter(new RegisterdListSelectAdapter(activity,
                            userLists));
                    // The progress dialog opened in onCreate is dismissed when the first page
                    // arrives.
                    hideLoadingDialog();
                }

                // リスト項目タップ時の動作を登録
                getListView().setOnItemClickListener(
                        new OnItemClickListener() {
                            public void onItemClick(
                                    final AdapterView<?> parent,
                                    final View view, final int position, final long id) {
                                // リストをタップした時の処理

                                if (view.getId() == R.id.TweetFooter) {
                                    if (!loading) {
                                        // フッター要素だったら追加読み込み
                                        titlebarCreator
                                                .setProgressDialogVisible(View.VISIBLE);
                                        loading = true;
                                        readMore();
                                    }
                                } else {
                                    // Header rows are subtracted to map a list position to an
                                    // index in userLists; with one header, position 3 reads
                                    // userLists.get(2).
                                    final int headerCount = getListView().
                                            getHeaderViewsCount();
                                    final UserList userList =
                                            userLists.get(position - headerCount);
                                    // リストのタイムラインへ画面遷移
                                    TimelineOptionsMenu.startActivityListActivity
                                            (RegisterdListSelectActivity.this, userList);
                                }
                            }
                        });

                // Once the last page is loaded, the footer is hidden and removed, and nothing here
                // adds it back.
                if (hasNext) {
                    footer.setVisibility(View.VISIBLE);
                } else {
                    footer.setVisibility(View.GONE);
                    getListView().removeFooterView(footer);
                }
            } else if (msg.arg1 == MSG_SETIMAGE) {
                // リストを更新
                getListView().invalidateViews();
                titlebarCreator.setProgressDialogVisible(View.GONE);

            } else if (msg.arg1 == MSG_DELETE) {
                // 何もしない

            } else if (msg.arg1 == MSG_ERROR) {
                // On error, the loading dialog is closed and the text carried in msg.obj is shown
                // as a long toast.
                hideLoadingDialog();
                final Toast toast = Toast.makeText(
                        RegisterdListSelectActivity.this, (String) msg.obj,
                        Toast.LENGTH_LONG);
                toast.show();
            }
        }
    };

    /**
     * 次頁を読み込む。
     */
    protected void readMore() {
        MyLog.i("Twipple", "footer click.");

        // readMore starts a thread that itself calls getUserList, which starts the fetching
        // thread, so the network call still runs off the main thread.
        new Thread() {
            @Override
            public void run() {
                getUserList();
            }
        }.start();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
            final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * アクティビティ生成時処理。<br>
     * ・画面レイアウトを適用<br>
     * ・ユーザリスト取得開始<br>
     * <br>
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // The theme and window feature are applied before super.onCreate and setContentView, which
        // is the order Android requires for them.
        TwippleUtils.setTheme(this);
        TwippleUtils.requestWindowFeature(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_registered_list);

        // タイトルバーを生成
        titlebarCreator = new TitlebarCreatorSimple(this,
                R.layout.title_bar_simple);
        titlebarCreator.setTitleText(getString(
                R.string.list_expandable_registered));

        // プログレスダイアログを有効化
        progressDialog = ProgressDialog.show(this, null, getResources()
                .getString(R.string.list_menu_loading), true, false);

        // The fetch is asynchronous and its result is handled on the main thread only after
        // onCreate returns, so the footer added below already exists when MSG_SETITEM is
        // processed.
        getUserList();

        // タブを消す
        findViewById(R.id.tab_bar).setVisibility(View.GONE);
        footer = getLayoutInflater().inflate(R.layout.tweet_footer, null);
        // The footer is added before any adapter is set; on older Android versions addFooterView
        // must come before setListAdapter.
        getListView().addFooterView(footer, null, true);
        prepareAdvertisement();
    }

    @Override
    protected void onStart() {
        TrackingUtil.trackViewEvent(this);
        super.onStart();
    }

    /**
     * アクティビティ再開時処理
     */
    protected void onResume() {
        super.onResume();
    }

    /** ユーザリスト情報を非同期で取得 */
    public void getUserList() {
        new Thread() {
            @Override
            public void run() {
                getNewList();
            }
        }.start();
    }

    /**
     * ユーザリスト情報取得処理<br>
     * ・登録済みリスト取得処理<br>
     * ・プロフィール画像取得処理<br>
     */
    public void getNewList() {

        // getNewList runs on a worker thread: it fetches one page, posts it for display, and then
        // fetches the page's profile images.
        List<UserList> items = new ArrayList<UserList>();

        // 新着取得
        items.addAll(getUserLists());

        sendMessageSetItem(items, false);
        // Images are fetched after the page is posted, so rows appear before their pictures are
        // ready.
        getProfileImage(items);
    }

    /**
     * 登録済みのユーザリストを取得する。<br>
     *
     * @return ユーザリストのリスト
     */
    protected List<UserList> getUserLists() {

        PagableResponseList<UserList> UserListMemberships;
        List<UserList> out;

        try {
            UserListMemberships = TwitterHelper
                    .getInstance()
                    .getTwitter(this)
                    .getUserListMemberships(
                            getIntent().getStringExtra(
                                    EXTRA_STRING_LIST_USER_ID), nextCursor);
        } catch (final TwitterException e) {
            // On failure the error is shown and an empty page is returned; hasNext and nextCursor
            // stay unchanged, so the footer stays and a tap asks for the same page again.
            sendMessageError(TwitterHelper.getInstance().getTwitterErrorMessage(this, e));
            e.printStackTrace();
            out = new ArrayList<UserList>();
            return out;
        }

        // The page is copied into a plain ArrayList, which is the type the handler appends to the
        // adapter.
        out = new ArrayList<UserList>(UserListMemberships.size());
        for (final UserList list : UserListMemberships) {
            out.add(list);
        }

        // Paging state changes only after a successful call; these fields are written on the
        // worker thread and read on the next fetch.
        hasNext = UserListMemberships.hasNext();
        nextCursor = UserListMemberships.getNextCursor();

        return out;
    }

    /**
     * プロフィール画像取得処理<br>
     *
     * @param list
     *            リスト情報
     */
    protected void getProfileImage(final List<? extends Object> list) {
        // アイコン画像を取得
        for (final Object l : list) {
            final UserList userList = (UserList) l;
            // A repaint message is posted for each list whose getProfileImage call returns false,
            // so one page can trigger several redraws.
            if (!TwitterHelper.getInstance().getProfileImage(
                            getApplicationContext(),
                            TwitterHelper
                                    .getInstance()
                                    .getImageUrl(
                                            userList.getUser()
                                                    .getProfileImageURL()
                                                    .toString(),
                                            ProfileImageSize.BIGGER),
                            ProfileImageSize.BIGGER)) {
                sendMessageSetImage();
            }
        }
    }

    /**
     * 項目描画メッセージ送信処理。<br>
     *
     * @param statuses リスト情報
     * @param isEntireUpdate 全体更新フラグ
     */
    protected void sendMessageSetItem(final List<? extends Object> statuses,
            final boolean isEntireUpdate) {
        Message msg = new Message();
        msg.arg1 = MSG_SETITEM;
        // msg.obj carries the fetched page, which the handler casts back to List<UserList>.
        msg.obj = statuses;

        Bundle bundle = new Bundle();
        bundle.putBoolean(REFRESH_ENTIRE_LIST_FLAG, isEntireUpdate);
        msg.setData(bundle);

        handler.sendMessage(msg);
    }

    /**
     * ハンドラ呼び出し処理<br>
     * ・表示更新メッセージを発行。<br>
     */
    protected void sendMessageSetImage() {
        Message msg = new Message();
        msg.arg1 = MSG_SETIMAGE;
        handler.sendMessage(msg);
    }

    /**
     * 削除完了メッセージ送信処理
     */
    protected void sendMessageDelete() {
        Message msg = new Message();
        msg.arg1 = MSG_DELETE;
        handler.sendMessage(msg);
    }

    /**
     * エラーメッセージ送信処理
     *
     * @param message エラーメッセージ
     */
    protected void sendMessageError(final String message) {
        Message msg = new Message();
        msg.arg1 = MSG_ERROR;
        // msg.obj carries the text that the handler shows in a toast.
        msg.obj = message;
        handler.sendMessage(msg);
    }

    /**
     * ダイアログ表示制御処理。<br>
     */
    public void showLoadingDialog(final String msg) {
        // The field is replaced with a new dialog before it is shown, so hideLoadingDialog
        // dismisses only the most recent one.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(msg);
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    /**
     * ダイアログ非表示処理。<br>
     */
    public void hideLoadingDialog() {
        // The null check and the reset to null allow this method to be called repeatedly, such as
        // once per error, without failing.
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            progressDialog = null;
        }
    }


    /**
     * 言語設定に応じた広告用IDを返す。
     */
    public String getMedietionID() {
        // Only the language code "ja" selects the Japanese key; every other language gets the
        // English key.
        if (getResources().getConfiguration().locale.getLanguage().equals("ja")) {
            return getString(R.string.adwhirl_frame1_jp_key);
        } else {
            return getString(R.string.adwhirl_frame1_en_key);
        }
    }
}
