/*
 * Shows the timeline filter settings as an expandable list with four groups: hidden words, hidden
 * clients, hidden users and other toggles. init() reads the stored filters from Dao, appends an
 * add-entry row to each editable group and hands the lists to a new FilterAdapter. It runs again
 * after every deletion and after a successful edit in FilterDetailActivity. The toggle states in
 * the last group are loaded from the "filter" preferences in init() and written back in onPause().
 * Hidden users are kept in step with the mute list through SynchronizationUtil, and deletions made
 * without a network are queued as offline records.
 */
package jp.ne.calmebex.twipple.setting;

import android.app.AlertDialog;
import android.app.ExpandableListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ExpandableListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import jp.ne.calmebex.twipple.Dao;
import jp.ne.calmebex.twipple.R;
import jp.ne.calmebex.twipple.UserInfoManager;
import jp.ne.calmebex.twipple.common.MyLog;
import jp.ne.calmebex.twipple.common.OfflineDataBean;
import jp.ne.calmebex.twipple.common.OfflineDataBean.OfflineAction;
import jp.ne.calmebex.twipple.common.OfflineDataBean.OfflineDataType;
import jp.ne.calmebex.twipple.common.SynchronizationUtil;
import jp.ne.calmebex.twipple.common.TwippleUtils;
import jp.ne.calmebex.twipple.menu.TwippleMenuAdapter;
import jp.ne.calmebex.twipple.menu.TwippleMenuItem;
import jp.ne.calmebex.twipple.setting.FilterBean.HideCategory;
import jp.ne.calmebex.twipple.timeline.TwitterTimelineUtil;

/**
 * List activity that is also its own long-press listener; init() registers it on the list view so
 * long presses open the delete dialog.
 */
public class FilterActivity extends ExpandableListActivity implements OnItemLongClickListener {
    /**
     * Request code used when opening FilterDetailActivity; onActivityResult rebuilds the list only
     * when this code comes back with RESULT_OK.
     */
    protected static final int REQ_FILTER_UPDATE = 1;

    /**
     * Replaced on every init() call; onPause reads the toggle states from it, so init() must have
     * run first, which onCreate ensures.
     */
    private FilterAdapter adapter;

    /**
     * The "filter" preferences file, holding the toggle states as the strings "true" or "false".
     */
    private SharedPreferences sp;

    /**
     * Runs the delayed upload of offline mute changes; created in onStart and emptied in onStop.
     */
    private Handler handler;


    @Override
    public void onCreate(final Bundle savedInstanceState) {
        setTheme(R.style.BlackTheme);
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.filter_list);
        // The progress indicator feature is enabled but stays hidden until something shows it.
        setProgressBarIndeterminateVisibility(false);

        sp = this.getSharedPreferences("filter", MODE_PRIVATE);
        // Builds the list only after sp is open, because init() reads the toggle states from it.
        this.init();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Asks SynchronizationUtil to fetch the mute users for this screen each time it becomes
        // visible.
        SynchronizationUtil.getInstance(this).getMuteUsersOnFilterActivity(this);
        handler = new Handler();
        // Five seconds after the screen starts, uploads the mute-user changes that were queued
        // while offline.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                MyLog.d("thanh2018" ,"filter.handler start delay");
                SynchronizationUtil.getInstance(FilterActivity.this).registerOfflineMuteUser(FilterActivity.this);
            }
        }, 5000);
    }

    @Override
    protected void onStop() {
        if (handler != null) {
            // Dropping all pending callbacks keeps the delayed upload from firing after the screen
            // stops; a quick stop and start schedules it again with a fresh 5 second delay.
            handler.removeCallbacksAndMessages(null);
        }
        super.onStop();
    }

    /**
     * フィルタ項目をタップした場合
     */
    @Override
    public boolean onChildClick(final ExpandableListView parent, final View v, final int groupPosition, final int childPosition, final long id) {
        MyLog.d("Twipple", "chile click!!");
        Intent i = new Intent(this, FilterDetailActivity.class);
        // Placeholder add rows are FilterBeans too, so tapping one also opens the detail screen,
        // with isFilterData false.
        FilterBean selected = (FilterBean) adapter.getChild(groupPosition, childPosition);
        i.putExtra("EXTRA_FILTER_INFO", selected);
        // For user filters the activity registers itself as SynchronizationUtil's loading
        // activity; a cancelled result and onDestroy clear that registration again.
        if (selected.getCategory() == HideCategory.USER) {
            SynchronizationUtil.getInstance(this).setLoadingActivity(this);
        }
        this.startActivityForResult(i, REQ_FILTER_UPDATE);
        return super.onChildClick(parent, v, groupPosition, childPosition, id);
    }

    // 削除ダイアログの表示
    @Override
    public boolean onItemLongClick(final AdapterView<?> adaptorView, final View view, final int position, final long id) {

        // Group headers are Strings, so only child rows pass this check.
        if (adaptorView.getItemAtPosition(position) instanceof FilterBean) {
            final FilterBean selected = (FilterBean) adaptorView.getItemAtPosition(position);

            // Placeholder add rows and the toggle rows of the last group have isFilterData false
            // and get no dialog.
            if (selected.isFilterData() == false) {
                return false;
            } else {
                // The dialog offers a single delete item, so the click handler does not look at
                // which.
                TwippleMenuItem item = new TwippleMenuItem(452, R.string.filter_delete, R.drawable.ic_menu_del_twipple, null);
                List<TwippleMenuItem> itemList = new ArrayList<TwippleMenuItem>();
                itemList.add(item);
                TwippleMenuAdapter adapter = new TwippleMenuAdapter(this, itemList);

                new AlertDialog.Builder(this).setTitle(R.string.list_menu_edit_list_title).setTitle(selected.getText()).setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        // User filters need extra handling; word and client filters are just
                        // deleted from Dao and the list is rebuilt.
                        if (HideCategory.USER == selected.getCategory()) {
                            // An entry matching the signed-in user's own screen name is removed
                            // only locally, without touching the mute list.
                            if (selected.getText().equals(UserInfoManager.getInsrance().getCurrentUserInfo(FilterActivity.this).getScreenName())) {
                                Dao.getInstance(getApplicationContext()).deleteFilter(selected.getCategory(), selected.getText());
                                init();
                            } else {
                                // With a network, removal goes through SynchronizationUtil with
                                // this activity registered as the loading activity; the list is
                                // not rebuilt here.
                                if (TwippleUtils.isNetworkConnected(FilterActivity.this)) {
                                    SynchronizationUtil.getInstance(FilterActivity.this).setLoadingActivity(FilterActivity.this);
                                    SynchronizationUtil.getInstance(FilterActivity.this).removeMuteUsers(FilterActivity.this, selected.getText());
                                } else {
                                    // save fail data
                                    OfflineDataBean offlineMutedUser = new OfflineDataBean(
                                            0
                                            , Long.valueOf(UserInfoManager.getInsrance().getCurrentUserInfo(FilterActivity.this).getId())
                                            , OfflineDataType.OFFLINE_MUTE_USER
                                            , selected.getText()
                                            , OfflineAction.DELETE
                                            , Dao.getInstance(getApplicationContext()).getMutedUserId(selected.getText())
                                    );
                                    // Without a network, a DELETE record is stored for the delayed
                                    // upload in onStart. It carries the current account id and the
                                    // muted user id from Dao. The filter is then deleted locally
                                    // at once and the list rebuilt.
                                    Dao.getInstance(FilterActivity.this).insertOrUpdateOfflineMutedUser(offlineMutedUser);
                                    Toast.makeText(FilterActivity.this, R.string.failed_to_save_user_list, Toast.LENGTH_SHORT).show();
                                    Dao.getInstance(getApplicationContext()).deleteFilter(selected.getCategory(), selected.getText());
                                    init();
                                }
                            }
                        } else {
                            Dao.getInstance(getApplicationContext()).deleteFilter(selected.getCategory(), selected.getText());
                            init();
                        }
                    }
                }).show();
                // Returning true consumes the long press.
                return true;
            }
        }
        // Returns false for rows without a delete dialog, so those long presses are not consumed.
        return false;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // A successful edit rebuilds the list from Dao; a cancel for any request clears the
        // loading activity set in onChildClick.
        if (requestCode == REQ_FILTER_UPDATE && resultCode == RESULT_OK) {
            init();
        } else if (resultCode == RESULT_CANCELED) {
            SynchronizationUtil.getInstance(this).setLoadingActivity(null);
        }
    }

    @Override
    protected void onDestroy() {
        // Clears the loading activity registration as the screen is destroyed.
        SynchronizationUtil.getInstance(this).setLoadingActivity(null);
        super.onDestroy();
    }

    /**
     * データ項目の作成
     */
    public void init() {
        // Each call rebuilds the whole list, re-reading every category from Dao and replacing the
        // adapter.
        ExpandableListView listView = getExpandableListView();
        listView.setOnItemLongClickListener(this);

        List<String> parentsList = new ArrayList<String>();
        List<List<FilterBean>> childrenList = new ArrayList<List<FilterBean>>();

        // Dao is queried once per category; groups are added in WORD, CLIENT, USER, OTHER order,
        // which puts the toggles last, where FilterAdapter expects them.
        Collection<FilterBean> wordFilterList = Dao.getInstance(getApplicationContext()).getFilter(HideCategory.WORD);
        Collection<FilterBean> clientFilterList = Dao.getInstance(getApplicationContext()).getFilter(HideCategory.CLIENT);
        Collection<FilterBean> userFilterList = Dao.getInstance(getApplicationContext()).getFilter(HideCategory.USER);

        // word
        parentsList.add(getString(R.string.filter_hidden_words));

        List<FilterBean> childList = new ArrayList<FilterBean>();

        // Stored entries are marked as real filter data, and the add placeholder goes last, where
        // the adapter's isLastChild check gives it the add-row layout. For example, two stored
        // words give the children [word1, word2, add].
        for (FilterBean current : wordFilterList) {
            current.setFilterData(true);
            childList.add(current);
        }
        FilterBean addFilter = new FilterBean();
        addFilter.setCategory(HideCategory.WORD);
        addFilter.setText(getString(R.string.filter_add_hidden_word));
        addFilter.setFilterData(false);
        childList.add(addFilter);
        childrenList.add(childList);

        // client
        parentsList.add(getString(R.string.filter_hidden_clients));

        childList = new ArrayList<FilterBean>();
        for (FilterBean current : clientFilterList) {
            current.setFilterData(true);
            childList.add(current);
        }
        FilterBean addClientFilter = new FilterBean();
        addClientFilter.setCategory(HideCategory.CLIENT);
        addClientFilter.setText(getString(R.string.filter_add_hidden_client));
        addClientFilter.setFilterData(false);
        childList.add(addClientFilter);

        childrenList.add(childList);

        // user
        parentsList.add(getString(R.string.filter_hidden_users));

        childList = new ArrayList<FilterBean>();
        for (FilterBean current : userFilterList) {
            current.setFilterData(true);
            childList.add(current);
        }
        FilterBean addUserFilter = new FilterBean();
        addUserFilter.setCategory(HideCategory.USER);
        addUserFilter.setText(getString(R.string.filter_add_hidden_user));
        addUserFilter.setFilterData(false);
        childList.add(addUserFilter);
        childrenList.add(childList);


        // other
        parentsList.add(getString(R.string.filter_other));
        childList = new ArrayList<FilterBean>();
        // Toggle rows are added in mention, language, English DM order, matching child positions
        // 0, 1 and 2 or more in FilterAdapter.getChildView.
        FilterBean addMentionFilter = new FilterBean();
        addMentionFilter.setCategory(HideCategory.OTHER);
        addMentionFilter.setText(getString(R.string.filter_hide_mention_exceot_follow_users));
        addMentionFilter.setFilterData(false);
        childList.add(addMentionFilter);

        FilterBean addLanguageFilter = new FilterBean();
        addLanguageFilter.setCategory(HideCategory.OTHER);
        addLanguageFilter.setText(getString(R.string.filter_hide_different_language_users));
        addLanguageFilter.setFilterData(false);
        childList.add(addLanguageFilter);

        childrenList.add(childList);

        FilterBean addEnglishDmFilter = new FilterBean();
        addEnglishDmFilter.setCategory(HideCategory.OTHER);
        addEnglishDmFilter.setText(getString(R.string.filter_hide_english_dm));
        addEnglishDmFilter.setFilterData(false);
        childList.add(addEnglishDmFilter);
        childrenList.add(childList);
        adapter = new FilterAdapter(this, parentsList, childrenList);

        // Boolean.valueOf gives true only for "true", ignoring case, so the "false" default or any
        // other text leaves a toggle off.
        boolean diffLang = Boolean.valueOf(sp.getString("diff_lang", "false"));
        boolean noFriendsMention = Boolean.valueOf(sp.getString("no_friends_mention", "false"));
        boolean noEnglishDm = Boolean.valueOf(sp.getString("english_dm", "false"));

        adapter.setDiffLang(diffLang);
        adapter.setNoFriendsMention(noFriendsMention);
        adapter.setNoEnglishDm(noEnglishDm);

        this.getExpandableListView().setAdapter(adapter);

        // Every group is expanded so all rows show without tapping the headers.
        for (int i = 0; i < parentsList.size(); i++) {
            listView.expandGroup(i);
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        sp = this.getSharedPreferences("filter", MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();

        // The toggles are written back as "true"/"false" strings, matching how init() parses them.
        ed.putString("diff_lang", String.valueOf(adapter.isDiffLang()));
        ed.putString("no_friends_mention", String.valueOf(adapter.isNoFriendsMention()));

        // Refreshes the friend user ids on a background thread, off the UI thread.
        new Thread() {
            @Override
            public void run() {
                TwitterTimelineUtil.getFriendUserIDs(getApplicationContext(), false);
            }
        }.start();

        // Read before english_dm is written below: an empty value means the key was never saved,
        // and only then does Dao.setEnglishDMFlag run in the background.
        String noEnglishDm = sp.getString("english_dm", "");
        if (noEnglishDm.length() == 0) {
            new Thread() {
                @Override
                public void run() {
                    Dao.getInstance(getApplicationContext()).setEnglishDMFlag();
                }
            }.start();
        }

        ed.putString("english_dm", String.valueOf(adapter.isNoEnglishDm()));
        // commit writes synchronously on the UI thread; its result is not checked.
        ed.commit();
    }

}
