/*
 * Lets the user pick a hashtag from the stored history, or search for one and add it, and returns
 * the choice to the caller as an activity result before closing. onCreate loads the history from
 * Dao into a HashTagHistoryAdaptor and opens the search box at once. Search submits are handled in
 * onNewIntent: an ACTION_SEARCH query filters the adaptor and, when no stored tag equals it, is
 * inserted and returned, while ACTION_VIEW returns the intent's data string. Tapping a row returns
 * its displayed text. A long press offers a delete entry run by TwippleMenuExecutor, after which
 * reload re-reads the history into the same adaptor.
 */
package jp.ne.calmebex.twipple.tweet;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import jp.ne.calmebex.twipple.Dao;
import jp.ne.calmebex.twipple.R;
import jp.ne.calmebex.twipple.TitlebarCreatorSimple;
import jp.ne.calmebex.twipple.common.MyLog;
import jp.ne.calmebex.twipple.common.TrackingUtil;
import jp.ne.calmebex.twipple.common.TwippleUtils;
import jp.ne.calmebex.twipple.menu.TwippleMenuAdapter;
import jp.ne.calmebex.twipple.menu.TwippleMenuExecutor;
import jp.ne.calmebex.twipple.menu.TwippleMenuItem;

//ハッシュタグ一覧表示を行うActivity
public class HashTagHistoryActivity extends ListActivity  implements AdapterView.OnItemLongClickListener{
    /**
     * Result extra key; every tag returned under it starts with '#', as a String here or as the
     * row's CharSequence from onListItemClick.
     */
    public static final String EXTRA_SELECTED_TAG = "EXTRA_SELECTED_TAG";

    /**
     * Id of the only options-menu entry; onOptionsItemSelected does not check it.
     */
    private static final int OPTIONS_MENU_SEARCH_AND_ADD = Menu.FIRST;

    /**
     * The adaptor is given this same list reference, and reload replaces it in both places.
     */
    private List<HashTag> hashTagList;
    /**
     * Kept so the long-press menu can hand it to TwippleMenuExecutor.
     */
    private TitlebarCreatorSimple titlebarCreator;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so the views inflated below pick it up.
        TwippleUtils.setTheme(this);
        super.onCreate(savedInstanceState);
        hashTagList = Dao.getInstance(this).getHashTagHistory();
        MyLog.d("Twipple", "hash tag from DB:" + hashTagList);

        // Window features have to be requested before setContentView, hence this order.
        TwippleUtils.requestWindowFeature(this);
        setContentView(R.layout.hash_tag_history);
        titlebarCreator = new TitlebarCreatorSimple(this, R.layout.title_bar_simple);
        titlebarCreator.setTitleText(getString(R.string.title_hashtag));

        setListAdapter(new HashTagHistoryAdaptor(this, hashTagList));
        getListView().setOnItemLongClickListener(this);

        // Starts in search mode with an empty box; a submitted query comes back through
        // onNewIntent.
        onSearchRequested();
    }

    @Override
    protected void onStart() {
        TrackingUtil.trackViewEvent(this);
        super.onStart();
    }

    @Override
    public boolean onSearchRequested() {
        // Arguments: empty initial text, no preselection, no extra app data, local rather than
        // global search.
        startSearch("", false, null, false);
        return true;
    }

    @Override
    protected void onNewIntent(Intent intent){
        MyLog.d("Twipple", "onNewIntent");
        if(Intent.ACTION_SEARCH.equals(intent.getAction())){
            String query = intent.getStringExtra(SearchManager.QUERY);
            // Only the first '#' is removed, so '#foo' and 'foo' both become 'foo', while 'a#b'
            // becomes 'ab'.
            query = query.replaceFirst("#", "");
            // A query that was only '#' ends up empty and is ignored, leaving the screen open.
            if(query == null || query.length() == 0){
                return;
            }
            HashTagHistoryAdaptor adaptor = (HashTagHistoryAdaptor) getListAdapter();
            try {
                // setQuery throws on a malformed tag, which lands in the catch below; otherwise it
                // narrows the list to prefix matches and reports whether an exact match exists.
                boolean isExist = adaptor.setQuery(query);
                // A new tag is stored and returned at once; an existing one only narrows the list
                // so the user can tap it.
                if(!isExist){
                    Dao dao = Dao.getInstance(this);
                    dao.insertHashTagHistory(query);
                    // 追加したハッシュタグを呼び出しもとへ返す
                    Intent retIntent = new Intent();
                    setResult(RESULT_OK, retIntent);
                    retIntent.putExtra(EXTRA_SELECTED_TAG, "#"+query);
                    finish();
                }
                // Redraws the rows from the adaptor's filtered list.
                getListView().invalidateViews();
            }catch(Exception e){
                e.printStackTrace();
                // setQuery throws before changing any adaptor state, so after this toast the list
                // shows what it showed before.
                Toast.makeText(this, R.string.tweet_post_search_hashtag_error,
                        Toast.LENGTH_LONG).show();
            }
        }
        else if(Intent.ACTION_VIEW.equals(intent.getAction())){
            // The intent's data string is taken as the tag text and gets the '#' prefix below.
            String tag = intent.getDataString();
            // 選択したハッシュタグを呼び出しもとへ返す
            Intent retIntent = new Intent();
            setResult(RESULT_OK, retIntent);
            retIntent.putExtra(EXTRA_SELECTED_TAG, "#"+tag);
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // 検索・追加
        menu.add(Menu.NONE,
                OPTIONS_MENU_SEARCH_AND_ADD, Menu.NONE, R.string.tweet_post_search_or_add)
                .setIcon(R.drawable.ic_menu_search_twipple);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        MyLog.d("Twipple", "onOptionsItemSelected:onSearchRequested");
        // Any item selected here reopens the search box, since the menu holds only the one entry
        // plus whatever super adds.
        onSearchRequested();
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // The adaptor already rendered the '#' prefix into this text, so it is returned as shown.
        TextView t = (TextView) v.findViewById(R.id.HashTag);

        // 選択したハッシュタグを呼び出しもとへ返す
        Intent intent = new Intent();
        intent.putExtra(EXTRA_SELECTED_TAG, t.getText());
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK){
            // Back reports RESULT_OK with no data intent, so a caller reading EXTRA_SELECTED_TAG
            // must handle its absence.
            setResult(RESULT_OK);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view,
            int position, long id) {
        List<TwippleMenuItem> ret = new ArrayList<TwippleMenuItem>();
        // The position indexes the adaptor's current list, which is the filtered one once a query
        // is set.
        final HashTag tag = getSelectedHashTag(position);
        // The id given here is what executeSubMenu receives when the entry is chosen; the dialog
        // lists this one entry.
        ret.add(new TwippleMenuItem(445, R.string.tweet_post_delete_hash_tag, R.drawable.ic_menu_del_twipple, tag));
        final TwippleMenuAdapter adapter = new TwippleMenuAdapter(this, ret);
        new AlertDialog.Builder(this).setTitle(tag.getTag())
            .setAdapter(adapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    TwippleMenuItem selectedItem = adapter.getItem(which);
                    TwippleMenuExecutor.getInstance().executeSubMenu(selectedItem.getId(), HashTagHistoryActivity.this, titlebarCreator, tag);
                    // Re-reads the history as soon as the executor returns so the list matches the
                    // database.
                    reload();
                }
            }).show();
        return true;
    }

    private void reload() {
        hashTagList = Dao.getInstance(this).getHashTagHistory();
        MyLog.d("Twipple", "hashTagList.size():" + hashTagList.size());
        HashTagHistoryAdaptor adaptor = (HashTagHistoryAdaptor) getListAdapter();
        // Only the unfiltered list is replaced; while a query is set the adaptor keeps showing the
        // filtered list built by the last setQuery.
        adaptor.resetHashTagList(hashTagList);
        getListView().invalidateViews();
    }

    private HashTag getSelectedHashTag(int position) {
        // Goes through the ListView, so the item comes from the adaptor's getItem for that
        // position.
        return (HashTag) getListView().getItemAtPosition(position);
    }

}
