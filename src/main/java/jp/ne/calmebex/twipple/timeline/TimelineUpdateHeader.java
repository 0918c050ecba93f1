/*
 * Runs a pull-to-refresh header row at the top of a timeline ListView and marks tweets as read as
 * they scroll into view. The constructor inflates the header and copies the update and
 * read-management flags from the activity, which must be a TimelineActivityCommonBase. init() then
 * adds the header, but only when updating is enabled, and installs the scroll listener. The touch
 * and scroll listeners share isTouching, indicatedHeadTime and updateHeaderShowMode to move the
 * header from INIT to ACCEPTING and then to UPDATING; showInit returns it to INIT. Visible rows
 * are first registered in memory with ReadTweetManager, and executeReadMarkTweet later writes them
 * to the Dao and refreshes unread counts and row colors.
 */
package jp.ne.calmebex.twipple.timeline;

import android.app.ListActivity;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jp.ne.calmebex.twipple.Dao;
import jp.ne.calmebex.twipple.R;
import jp.ne.calmebex.twipple.ReadTweetManager;
import jp.ne.calmebex.twipple.timeline.tab.TimelineMessageConversationActivity;
import jp.ne.calmebex.twipple.twitter.TwitterHelper;

import twitter4j.RateLimitStatus;

/**
 * TimelineUpdateHeader
 * 
 * <B>タイムライン更新ヘッダを実装し、ＩＦを実装する。
 * 
 */
public class TimelineUpdateHeader {

    /**
     * <B>TimelineUpdateHeader処理用列挙子
     */
    private enum UpdateHeaderShowMode {
            /**
             * INIT shows the idle text; ACCEPTING means a drag has fully exposed the header and a
             * release may fetch; UPDATING means a fetch is running; INIT_REQUIRED means the title
             * view was not found, so the touch listener must reset the header later.
             */
            INIT, ACCEPTING, UPDATING, INIT_REQUIRED
    }

    // 日付表示フォーマット
    private static final String UPDATE_DATE_FORMAT = "yy/MM/dd HH:mm";
    /**
     * Time-only format for the rate-limit reset time, which is appended after the last-update
     * date.
     */
    private static final String RESET_DATE_FORMAT = "HH:mm";
    // 既読化までの待ち時間
    public static final int ASREAD_DELAYTIME_LONG = 1000;
    /**
     * Milliseconds to wait after scrolling stops before the rows registered in memory are written
     * as read.
     */
    public static final int ASREAD_DELAYTIME_SHORT = 200;
    /**
     * Static, so all header instances share it; it is cleared after every read-marking pass.
     */
    private static Set<Long> readTweetIdList = Collections.synchronizedSet(new HashSet<Long>());

    private ListActivity listActivity = null;
    private TimelineInterface timeline = null;
    /**
     * Decides whether the header row is added and pull updates are handled at all; it is fixed at
     * construction.
     */
    private boolean isUpdate;
    /**
     * When true, the rows scrolled past are registered and marked read.
     */
    private boolean isReadMng;
    private LinearLayout headerUpdateLayout = null;
    /**
     * Stays false until the laid-out rows are taller than the list. While false, the header icon
     * is hidden and each touch only re-checks the list's state.
     */
    private boolean bPullUpdates = false;
    /**
     * Current header state, moved by the updateHeaderShow* and updateHeaderInit methods.
     */
    private UpdateHeaderShowMode updateHeaderShowMode = UpdateHeaderShowMode.INIT;
    /**
     * Last state from onScrollStateChanged; onScroll reads it so that it registers reads only
     * during a fling.
     */
    private int listViewScrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
    /**
     * Time in milliseconds when the header's top first reached 0 during the current touch, or 0
     * when it has not. A release within 100 ms of this time does not fetch.
     */
    private long indicatedHeadTime = 0;
    /**
     * Set by ACTION_DOWN and cleared by ACTION_UP. onScroll starts the header timer only while
     * this is true.
     */
    private boolean isTouching = false;

    // タッチ中にAPI残り件数表示を更新済みかどうか
    private boolean rateLimiteUpdated = false;

    /**
     * コンストラクタ
     * 
     * @param listActivity
     * @param timeline
     */
    public TimelineUpdateHeader(ListActivity listActivity, TimelineInterface timeline) {

        this.listActivity = listActivity;
        this.timeline = timeline;
        // Inflated without a parent so that it can be added later as a ListView header view.
        headerUpdateLayout = (LinearLayout) listActivity.getLayoutInflater().inflate(
                R.layout.timeline_list_header_update, null);
        // Both casts throw ClassCastException unless the activity extends
        // TimelineActivityCommonBase.
        this.isUpdate = ((TimelineActivityCommonBase) listActivity).isUpdate();
        this.isReadMng = ((TimelineActivityCommonBase) listActivity).isReadMng();
    }

    /**
     * TimelineUpdateHeader初期化
     */
    public void init() {
        // ヘッダ更新領域の追加
        if (isUpdate) {
            addUpdateHeader(headerUpdateLayout);
        }

        // スクロール状態リスナ追加
        listActivity.getListView().setOnScrollListener(this.scrollListener);

    }

    /**
     * タイムライン更新ヘッダを初期化状態で表示（IF実装）
     */
    public void showInit() {

        if (headerUpdateLayout != null) {

            // Resets only from UPDATING, so a call at the end of a fetch does not disturb a drag
            // that is in ACCEPTING.
            if (updateHeaderShowMode == UpdateHeaderShowMode.UPDATING) {
                this.updateHeaderInit(timeline.getLastUpdateDate(), this.bPullUpdates);
            }

        }

    }

    /**
     * タイムライン更新ヘッダを更新状態で表示（IF実装）
     */
    public void showUpdating() {

        if (headerUpdateLayout != null) {
            TextView tv = (TextView) headerUpdateLayout.findViewById(R.id.UpdateTitleText);
            // Switches to the updating display whatever the current mode is.
            this.updateHeaderShowUpdating(tv, headerUpdateLayout);

        }
    }

    /**
     * 一覧表示領域の状態に合わせて更新ヘッダを初期化（IF実装）
     */
    public void initByListiViewState() {
        if (headerUpdateLayout != null) {

            // May turn on pull updates once the rows overflow the list; until then it does
            // nothing.
            this.updateHeaderInitByListiViewState();

        }
    }

    /**
     * 一覧表示領域のスクロール状態を返す（IF実装)
     */
    public int getListViewScrollState() {

        return this.listViewScrollState;

    }

    /**
     * タイムライン更新ヘッダレイアウトを返す（IF実装）
     */
    public LinearLayout getHeaderUpdateLayout() {

        return this.headerUpdateLayout;

    }

    /**
     * 一覧に表示中のツイートをメモリ上で既読登録する
     */
    public void registReadTweetOnMemoryOnListViewState(ListView lv) {

        // Uses the child count as the visible count, so rows that are partly visible are included
        // before registerReadTweetOnMemory trims them.
        registReadTweetOnMemory(lv, lv.getFirstVisiblePosition(), lv.getChildCount());
    }

    /**
     * ツイートをメモリ上で既読化する
     * 
     * @param lv
     * @param firstVisibleItem
     * @param visibleItemCount
     */
    private void registReadTweetOnMemory(ListView lv, int firstVisibleItem, int visibleItemCount) {

        // An empty list registers nothing; this also avoids the getChildAt(0) call below.
        if (visibleItemCount != 0) {

            // Header views share positions with the tweet rows, so both branches work in ListView
            // positions.
            int headerCount = lv.getHeaderViewsCount();

            // When the header rows are on screen, counting starts just after them and the count
            // drops by the header rows skipped. With 1 header, first visible 0 and 8 children, this
            // registers from 1 with a count of 7. Otherwise a first row cut off at the top is dropped: first 5 with
            // count 8 becomes 6 with count 7.
            if ((firstVisibleItem <= headerCount) && (headerCount <= visibleItemCount)) {

                // Example with 1 header, first visible 0 and 8 children: 8 - (1 - 0) = 7.
                visibleItemCount = visibleItemCount - (headerCount - firstVisibleItem);
                firstVisibleItem = lv.getHeaderViewsCount();

            } else
            // 先頭要素が画面から切れている場合
            if (lv.getChildAt(0).getTop() != 0) {

                // 一行目は非存在として扱う
                firstVisibleItem = firstVisibleItem + 1;
                // A row cut off at the top is not counted as read until it is fully on screen.
                visibleItemCount = visibleItemCount - 1;

            }
            // The start position and count cover only the rows judged fully seen, with the header
            // rows skipped.
            ReadTweetManager.getInsrance().registReadTweetBeanOnMemory(firstVisibleItem,
                    visibleItemCount);
        }
    }

    /**
     * メモリ上で既読登録したツイートを既読にする
     */
    public void executeReadMarkTweet() {

        long accountId = TwitterHelper.getInstance().getId(this.listActivity);
        long belongId = ((TimelineActivityCommonBase) this.listActivity).getBelongId();

        // ReadTweetManager turns the registered positions into a list of status ids. The same list
        // drives both the database update and the recoloring below.
        List<Long> readStatusList = ReadTweetManager.getInsrance().getReadStatusList(
                this.listActivity.getListView());

        Dao.getInstance(this.listActivity).asReadTweet(accountId, belongId, readStatusList);
        TimelineUtil.updateUnreadTweetNum(listActivity, accountId, belongId);
        // Only the rows currently laid out are recolored; rows off screen are redrawn from the
        // database when they next appear.
        invalidateViewDays(readStatusList);
        // Clears the shared set after each pass, so nothing carries over to the next one.
        readTweetIdList.clear();

    }

    /**
     * ツイートを全て既読にする.
     */
    public void executeReadAllTweet() {

        long accountId = TwitterHelper.getInstance().getId(this.listActivity);
        long belongId = ((TimelineActivityCommonBase) this.listActivity).getBelongId();

        // DM画面の場合、他のタイムライン画面と既読処理が異なる
        if (this.listActivity instanceof TimelineMessageConversationActivity) {
            // DMの特定ユーザのみの既読処理
            Dao.getInstance(this.listActivity).asReadTweetDM(accountId,
                    ((TimelineMessageConversationActivity) listActivity).getAddressId());

        } else {
            // 通常タイムライン画面の既読処理
            Dao.getInstance(this.listActivity).asReadTweet(accountId, belongId);
        }
        // The unread count is refreshed with the screen's belong id in both branches, the DM case
        // included.
        TimelineUtil.updateUnreadTweetNum(this.listActivity, accountId, belongId);
        ((TimelineActivityCommonBase) this.listActivity).updateTimeline();

        readTweetIdList.clear();

    }

    /**
     * 画面上に表示中のツイートを既読にする.
     */
    public void executeReadTweetInVisible() {

        // Registers the visible rows first, because executeReadMarkTweet reads only what has been
        // registered in memory.
        registReadTweetOnMemoryOnListViewState(this.listActivity.getListView());

        // タイムライン画面の、表示中のものを既読化
        executeReadMarkTweet();

    }

    /**
     * 任意のステータスID以下を既読にする.
     * 
     * @param maxId ステータスID
     */
    public void executeReadTweet(long maxId) {

        long accountId = TwitterHelper.getInstance().getId(this.listActivity);
        long belongId = ((TimelineActivityCommonBase) this.listActivity).getBelongId();

        // After the database update the whole timeline is reloaded, so every row shows its new
        // read state.
        Dao.getInstance(this.listActivity).asReadTweet(accountId, belongId, maxId);
        ((TimelineActivityCommonBase) this.listActivity).updateTimeline();

    }

    /**
     * 一覧のスクロールリスナ.
     */
    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

            // Stored before the switch so that the following onScroll calls see the new state,
            // such as SCROLL_STATE_FLING.
            listViewScrollState = scrollState;

            switch (scrollState) {
            // スクロール停止時
                case SCROLL_STATE_IDLE:

                    // 手動更新(Dragging)から、idle状態時,先頭位置に合わせる
                    if (isUpdate && (updateHeaderShowMode != UpdateHeaderShowMode.UPDATING)
                            && (view.getFirstVisiblePosition() == 0)) {

                        // Stopping with position 0 first means the header is showing. After 100
                        // ms, selecting position 1 (the first row after the single header) hides
                        // it again, unless a fetch is running.
                        new Handler().postDelayed(new Runnable() {

                            @Override
                            public void run() {

                                view.setSelection(1);

                            }

                        }, 100L);
                    }

                    // 既読管理を行う時.
                    if (isReadMng) {

                        // Registers the rows left on screen when scrolling stops; the database
                        // write follows ASREAD_DELAYTIME_SHORT ms later.
                        registReadTweetOnMemory((ListView) view, view.getFirstVisiblePosition(),
                                view.getChildCount());

                        new Handler()
                                .postDelayed(
                                new Runnable() {

                                    @Override
                                    public void run() {

                                        // Runs on the handler of the thread that created it, which
                                        // is the UI thread that delivers scroll callbacks.
                                        executeReadMarkTweet();

                                    }

                                }, ASREAD_DELAYTIME_SHORT);

                    }

                    break;

                default:
                    break;
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                int totalItemCount) {

            // ////// 更新モード時,効率のため、先頭位置情報だけメンテ /////////
            if (isUpdate) {

                // タッチ中に先頭行が表示されている場合
                if ((firstVisibleItem == 0) && isTouching
                        && ((updateHeaderShowMode == UpdateHeaderShowMode.INIT)
                        || (updateHeaderShowMode == UpdateHeaderShowMode.ACCEPTING))) {

                    // The time is taken only once per exposure, when the header's top first
                    // reaches exactly 0. Any frame without the header fully at the top resets it
                    // to 0, so the 100 ms wait starts again.
                    if (indicatedHeadTime == 0) {

                        View v = view.getChildAt(0);
                        if ((v != null) && (v.getTop() == 0)) {

                            indicatedHeadTime = Calendar.getInstance().getTime().getTime();

                        }

                    }
                } else {
                    indicatedHeadTime = 0;
                }
            }
            // 既読登録
            if (isReadMng && (listViewScrollState == SCROLL_STATE_FLING)) {

                // During a fling each onScroll registers the rows passing by, so rows seen only
                // briefly still count as read.
                registReadTweetOnMemory((ListView) view, firstVisibleItem, visibleItemCount);

            }

        }

    };

    /**
     * リスト先頭初期化（リストが画面に収まらない場合のみ引っ張り更新を有効にする）
     */
    private void updateHeaderInitByListiViewState() {

        int h = 0;
        ListView listView = listActivity.getListView();
        int cnt = listView.getChildCount();
        for (int i = 0; i < cnt; i++) {
            // Sums the heights of the laid-out rows, the header included.
            h += listView.getChildAt(i).getHeight();
        }
        // 表示中の行の高さの合計が一覧の高さを超える場合
        if (listView.getHeight() < h) {
            // スクロールで更新可能にする
            bPullUpdates = true;
            // Example: a list 800 px tall with ten 100 px rows gives 1000 > 800, so pull updates
            // turn on. Nothing in this method turns them back off.
            updateHeaderInit(timeline.getLastUpdateDate(), bPullUpdates);
        }

    }

    /**
     * 更新モード時の,Header追加.
     */
    private void addUpdateHeader(View view) {

        // The tag lets other code see that an update header is already attached to this list.
        ListView lv = listActivity.getListView();

        // 更新ヘッダ追加済みの印を付ける
        this.listActivity.getListView().setTag(R.string.tagkey_added_header_update,
                new Boolean(true));

        lv.addHeaderView(view);
        // The touch listener handles the pull gesture, so it is installed together with the
        // header.
        lv.setOnTouchListener(onTouchListener);
        // Pull updates start off until updateHeaderInitByListiViewState finds that the rows
        // overflow the list.
        bPullUpdates = false;
        updateHeaderInit(timeline.getLastUpdateDate(), bPullUpdates);

    }

    /**
     * View.OnTouchListener(更新ボタン表示制御を含む)
     */
    private View.OnTouchListener onTouchListener = new View.OnTouchListener() {

        public boolean onTouch(View v, MotionEvent event) {

            ListView listView = listActivity.getListView();
            int action = event.getAction();

            switch (action) {

                case MotionEvent.ACTION_DOWN:
                    isTouching = true;
                    break;
                case MotionEvent.ACTION_UP:
                    // Clearing the flag here lets the rate-limit text below be refreshed on this
                    // release. It is then not refreshed again until the next release.
                    rateLimiteUpdated = false;
                    isTouching = false;
                    break;

            }

            // When updating is off, the code skips straight to the rate-limit refresh.
            if (isUpdate) {

                // 【１】引っ張り更新が無効な場合は、一覧の状態に合わせて初期化する
                if (bPullUpdates == false) {

                    updateHeaderInitByListiViewState();

                    // Every return is false, so the ListView still gets the event and scrolls
                    // normally.
                    return false;
                }

                // 【２】先頭の表示行が更新ヘッダの場合のみ処理する.
                if (listView.getChildAt(0) instanceof LinearLayout) {

                    // A LinearLayout as the first child is taken to be the update header row.
                    LinearLayout ll = (LinearLayout) listView.getChildAt(0);
                    int headerLayoutTop = -1;
                    TextView tv = null;

                    // A top of -1 is kept when no layout is found, so the fully visible check
                    // below fails.
                    if (ll != null) {

                        // 更新ヘッダの上端位置
                        headerLayoutTop = ll.getTop();
                        // 更新ヘッダのタイトル表示領域
                        tv = (TextView) ll.findViewById(R.id.UpdateTitleText);

                    }

                    // Without the title view the header cannot be redrawn, so the event is left
                    // alone.
                    if (tv == null) {

                        return false;

                    }

                    // 更新領域が表示される場合
                    if ((listView.getFirstVisiblePosition() == 0) && (headerLayoutTop == 0)) {

                        // タッチ中で初期表示状態の場合
                        if ((event.getAction() != MotionEvent.ACTION_UP)
                                && (updateHeaderShowMode == UpdateHeaderShowMode.INIT)) {

                            // The first touch event that finds the header fully exposed flips the
                            // arrow and moves the mode to ACCEPTING. Later events leave the mode
                            // alone because it is no longer INIT.
                            updateHeaderShowAccepting(tv, ll,
                                    TimelineUpdateHeader.this.timeline.getRateLimitStatus());

                        }

                        // On down and move events the method returns here, so the rate-limit
                        // refresh at the end does not run on this path.
                        if (action != MotionEvent.ACTION_UP)
                            return false;

                        // 先頭表示から間もない場合は更新しない
                        if ((indicatedHeadTime == 0)
                                || ((indicatedHeadTime + 100) >= Calendar.getInstance().getTime()
                                        .getTime())) {

                            // Example: the header became fully visible at 1000 ms and the finger
                            // lifts at 1080 ms. Since 1000 + 100 >= 1080, the header only resets.
                            // A release at 1150 ms fetches instead.
                            updateHeaderInit(tv, ll, timeline.getLastUpdateDate(), bPullUpdates);

                        }
                        // 更新中でなければ新着ツイートを取得する
                        else if (!timeline.getThreadExecutingStatus()) {

                            // The header shows the updating state before the fetch starts. If a
                            // fetch thread is already running, nothing happens and the mode stays
                            // ACCEPTING.
                            updateHeaderShowUpdating(tv, ll);
                            timeline.getNewTweet();

                        }
                    } else {

                        // 画面から更新ボタンを隠す可能性がある動作

                        if (isReadMng && (listView.getFirstVisiblePosition() == 0)) {

                            // 未読件数チェック
                            Dao dao = Dao.getInstance(listActivity);
                            // Position 0 is first but the header is not at the top, so it is
                            // partly scrolled off. With read management on and unread tweets
                            // present, every tweet is marked read.
                            if (dao.getUnreadTweetCount(listActivity.getApplicationContext(),
                                    ((TimelineActivityCommonBase) listActivity).getBelongId(),
                                    TwitterHelper.getInstance().getId(listActivity)) != 0) {

                                executeReadAllTweet();

                            }
                        }

                        // 受付中または初期化待ちの場合は初期表示に戻す
                        if ((updateHeaderShowMode == UpdateHeaderShowMode.ACCEPTING)
                                || (updateHeaderShowMode == UpdateHeaderShowMode.INIT_REQUIRED)) {

                            // Resets only from ACCEPTING or INIT_REQUIRED, so a drag during a
                            // fetch keeps the updating display.
                            updateHeaderInit(tv, ll, timeline.getLastUpdateDate(), bPullUpdates);

                        }
                        // 指を離した時
                        if (action == MotionEvent.ACTION_UP) {

                            // ListViewのデータを一番最初（更新ボタンの次）にセット
                            listView.setSelection(1);

                        }

                    }

                } else {
                    // The header is off screen. Returning here skips the rate-limit refresh as
                    // well.
                    return false;
                }
            }

            // API残り件数表示を更新
            if (!rateLimiteUpdated) {

                // Apart from the first touch, this runs once per release, because ACTION_UP clears
                // the flag just before this check.
                updateRateLimit();

                rateLimiteUpdated = true;
            }
            return false;
        }
    };

    /**
     * 更新領域表示内容を更新受付状態にする.
     */
    private void updateHeaderShowAccepting(TextView tv, LinearLayout ll,
            RateLimitStatus rateLimitStatus) {

        updateHeaderShowMode = UpdateHeaderShowMode.ACCEPTING;

        // A null status is treated as not limited. Only a remaining count of exactly 0 shows the
        // limit text.
        if ((rateLimitStatus != null) && rateLimitStatus.getRemaining() == 0) {
            tv.setText(listActivity.getString(R.string.timeline_header_update_api_rate_limit_text));
        } else {
            tv.setText(listActivity.getString(R.string.timeline_header_update_scroll_text));
        }
        // Rotates the arrow from 0 to 180 degrees around its center in 100 ms. fillAfter keeps it
        // flipped until updateHeaderInit turns it back.
        RotateAnimation rotate = new RotateAnimation(0, 180, RotateAnimation.RELATIVE_TO_SELF,
                0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        rotate.setFillAfter(true);
        rotate.setDuration(100);
        ImageView updateIcon = (ImageView) ll.findViewById(R.id.UpdateIcon);
        updateIcon.startAnimation(rotate);

    }

    /**
     * 更新領域表示内容を更新処理状態にする.
     */
    private void updateHeaderShowUpdating(TextView tv, LinearLayout ll) {

        updateHeaderShowMode = UpdateHeaderShowMode.UPDATING;
        tv.setText(listActivity.getString(R.string.timeline_header_update_exec_text));

        ImageView updateIcon = (ImageView) ll.findViewById(R.id.UpdateIcon);
        // Clearing the animation drops the rotation that fillAfter keeps, before the icon is
        // hidden behind the progress bar.
        updateIcon.clearAnimation();
        updateIcon.setVisibility(View.GONE);
        ProgressBar progBar = (ProgressBar) ll.findViewById(R.id.UpdateProgressBar);
        progBar.setVisibility(View.VISIBLE);
    }

    /**
     * 更新領域表示内容を初期化する
     */
    private void updateHeaderInit(Date date, final boolean isPullUpdate) {

        updateHeaderShowMode = UpdateHeaderShowMode.INIT;
        final TextView tv = (TextView) headerUpdateLayout.findViewById(R.id.UpdateTitleText);

        if (tv == null) {
            // A missing title view leaves the mode as INIT_REQUIRED, so the touch listener resets
            // the header on a later touch.
            updateHeaderShowMode = UpdateHeaderShowMode.INIT_REQUIRED;
        } else {
            updateHeaderInit(tv, headerUpdateLayout, date, isPullUpdate);
        }

    }

    /**
     * 更新領域表示内容を初期化する
     */
    protected void updateHeaderInit(TextView tv, LinearLayout ll, Date date,
            final boolean isPullUpdate) {

        updateHeaderShowMode = UpdateHeaderShowMode.INIT;
        // updateRateLimit below may replace this title with the rate-limit text when the remaining
        // count is 0.
        tv.setText(listActivity.getString(R.string.timeline_header_update_text));

        // 更新状態インジケータ非表示
        ll.findViewById(R.id.UpdateProgressBar).setVisibility(View.GONE);

        updateRateLimit();

        if (!isPullUpdate) {

            // Without pull updates the arrow is hidden, so only the title and date show.
            ll.findViewById(R.id.UpdateIcon).setVisibility(View.GONE);

        } else {

            ll.findViewById(R.id.UpdateIcon).setVisibility(View.VISIBLE);

            // Turns the arrow back from 180 to 0 degrees, undoing the flip made by
            // updateHeaderShowAccepting.
            RotateAnimation rotate = new RotateAnimation(180, 0, RotateAnimation.RELATIVE_TO_SELF,
                    0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
            rotate.setFillAfter(true);
            rotate.setDuration(100);
            ImageView updateIcon = (ImageView) ll.findViewById(R.id.UpdateIcon);
            updateIcon.startAnimation(rotate);

        }

    }

    /**
     * 最終更新日時と、API制限中はリセット時刻を表示する
     */
    public void updateRateLimit() {
        RateLimitStatus rateLimitStatus = this.timeline.getRateLimitStatus();

        // Starts empty, so with no last-update date only the reset time, if any, is shown.
        String apiStatusStr = "";
        Date date = timeline.getLastUpdateDate();
        if (date != null) {

            SimpleDateFormat myFormat = new SimpleDateFormat(UPDATE_DATE_FORMAT);
            apiStatusStr = listActivity.getString(R.string.timeline_header_update_date)
                    + myFormat.format(date);
        }

        ((TextView) headerUpdateLayout.findViewById(R.id.UpdateDateText)).setText(apiStatusStr);

        // リセット情報登録
        if (rateLimitStatus != null) {

            // Seconds until the reset. Example: a reset at 1,000,600 s with the clock at
            // 1,000,000,000 ms gives (1,000,600,000 - 1,000,000,000) / 1000 = 600.
            int resetSecondsUntilReset = (int) ((rateLimitStatus.getResetTimeInSeconds() * 1000L - System
                    .currentTimeMillis()) / 1000L);

            // A reset time already in the past adds nothing, so only the last-update date is
            // shown.
            if (resetSecondsUntilReset > 0) {

                Date resetDate = new Date(rateLimitStatus.getResetTimeInSeconds() * 1000L);

                // The reset time and limit title appear only while no requests remain in the
                // window.
                if (rateLimitStatus.getRemaining() == 0) {

                    SimpleDateFormat myFormat = new SimpleDateFormat(RESET_DATE_FORMAT);

                    apiStatusStr = apiStatusStr
                            + " "
                            + String.format(
                            listActivity.getString(R.string.timeline_header_update_reset_time_format),
                                    myFormat.format(resetDate));
                    ((TextView) headerUpdateLayout.findViewById(R.id.UpdateTitleText))
                    .setText(R.string.timeline_header_update_api_rate_limit_text);

                }

            }

        }
        ((TextView) headerUpdateLayout.findViewById(R.id.UpdateDateText)).setText(apiStatusStr);

    }

    /**
     * 既読になったListViewのアイテムの日時表示色を戻す.
     */
    private void invalidateViewDays(List<Long> readStatusList) {

        ListView lv = listActivity.getListView();
        // The header row has no CreatedAt or TweetItemFlame view, so the null checks below skip
        // it.
        for (int i = 0; i < lv.getChildCount(); i++) {

            View v = lv.getChildAt(i);
            TextView textView = (TextView) v.findViewById(R.id.CreatedAt);
            if (textView == null) {
                continue;
            }
            LinearLayout item_flame = (LinearLayout) v.findViewById(R.id.TweetItemFlame);
            if (item_flame == null) {
                continue;
            }

            // contains() compares the tag with the Long status ids by equals, so only rows whose
            // frame tag holds a matching Long are recolored.
            if (readStatusList.contains(item_flame.getTag())) {

                // 色設定を戻す
                Integer color = (Integer) textView.getTag();
                if (color != null) {
                    textView.setTextColor(color);
                    textView.setTag(null);
                }
            }
        }
    }

}
