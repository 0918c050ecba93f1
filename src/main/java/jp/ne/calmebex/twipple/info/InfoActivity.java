/*
 * Loads a list of notices in the background, shows them grouped by category in an expandable list,
 * and remembers which notices the user has seen. onCreate starts GetInfoList, which reads the JSON
 * from the info_json_url resource and the stored read-ID string from the "updatemessage"
 * preferences, then has InfoConvertor build categoryList with each notice's new flag set.
 * onPostExecute then calls init to bind the list, or shows a toast and finishes if nothing was
 * loaded. Tapping a notice opens InfoDetailActivity for a result; the returned ID clears that
 * notice's new flag. onPause merges every shown ID into the stored read list. categoryList stays
 * null until a load succeeds, and onPause and onActivityResult check for that.
 */
package jp.ne.calmebex.twipple.info;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.Toast;

import java.util.List;

import jp.ne.calmebex.twipple.JSONReader;
import jp.ne.calmebex.twipple.R;
import jp.ne.calmebex.twipple.common.MyLog;
import jp.ne.calmebex.twipple.common.TrackingUtil;
import jp.ne.calmebex.twipple.menu.ActionDataStore;
import jp.ne.calmebex.twipple.util.LinkMaker;

/**
 * お知らせアクティビティ
 */
public class InfoActivity extends Activity implements ExpandableListView.OnChildClickListener {
    /* お知らせ一覧のrequest code */
    public static final int REQ_CODE_INFO_LIST = 0;
    /* 詳細画面から戻ってきた時の為のrequest code */
    public static final int REQ_CODE_INFO_DATA = 1;
    /* お知らせデータを受け渡すextra識別子 */
    public static final String INFO_DATA = "info_data";
    /* お知らせIDを受け渡すextra識別子 */
    public static final String INFO_ID = "info_id";
    
    private InfoConvertor convertor;
    private List<InfoCategory> categoryList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.info_list);

        // The converter must exist before the task starts, because doInBackground uses it to parse
        // the JSON and the stored ID string.
        this.convertor = new InfoConvertor(this.getApplicationContext());

        // infoのリストアップ
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // 3.0以降
            new GetInfoList().executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR,
                    this.getString(R.string.info_json_url));
        } else {
            // 3.0未満
            new GetInfoList().execute(this.getString(R.string.info_json_url));
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        TrackingUtil.trackViewEvent(this);
    }

    /**
     * 表示項目設定
     */
    private void init() {
        ExpandableListView listView =
                (ExpandableListView) findViewById(android.R.id.list);
        // The adapter gets the list that the background task built, so init may only run after a
        // load that produced a non-null list.
        InfoListAdapter adapter =
                new InfoListAdapter(this, this.categoryList);
        listView.setAdapter(adapter);
        listView.setOnChildClickListener(this);

        // 全てのグループを開く
        for (int i = 0; i < this.categoryList.size(); i++) {
            // convert drops categories with no items, so each group expanded here has at least one
            // child.
            listView.expandGroup(i);
        }
        
        // The caller gets RESULT_OK only when the list was actually shown; the menu badge count is
        // then reset to zero.
        setResult(RESULT_OK);
        ActionDataStore.getInstance().setInfoBadge(0);
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v,
            int groupPosition, int childPosition, long id) {
        Intent intent = new Intent(InfoActivity.this,
                InfoDetailActivity.class);
        // The notice is fetched from the list's own adapter at the tapped group and child position
        // and attached under INFO_DATA.
        ExpandableListView lv = (ExpandableListView) findViewById(android.R.id.list);
        ExpandableListAdapter adapter = lv.getExpandableListAdapter();
        intent.putExtra(InfoActivity.INFO_DATA,
                (Info) adapter.getChild(groupPosition, childPosition));
        
        // The request code makes the detail screen's result come back to onActivityResult, which
        // uses it to mark the notice read.
        LinkMaker.showExternalLinkForResultDialog(this, null,
                intent, REQ_CODE_INFO_DATA);
        return false;
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        
        // If loading failed or is still running, nothing is written and the stored read list is
        // left as it was.
        if (this.categoryList != null) {
            SharedPreferences spUpdateMessage =
                    this.getApplicationContext().getSharedPreferences(
                            "updatemessage", Activity.MODE_PRIVATE);
            
            // Every notice that was on screen counts as read when the screen is left, whether it
            // was opened or not. The old IDs are kept first so that IDs the server no longer sends
            // stay stored.
            List<Integer> beforeIdList = this.convertor.getIdList(spUpdateMessage.getString(
                    "info_already_read_id", ""));
            SharedPreferences.Editor editor = spUpdateMessage.edit();
            editor.putString("info_already_read_id",
                    this.convertor.getIdsStr(beforeIdList, this.categoryList));
            // commit writes synchronously, so the next load or badge count sees the new list.
            editor.commit();
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result without INFO_ID gives -1, which is then matched against the notice IDs.
        if (requestCode == REQ_CODE_INFO_DATA &&
                resultCode == Activity.RESULT_OK) {
            // infoの既読管理を行う
            int readId = data.getIntExtra(InfoActivity.INFO_ID, -1);

            if (this.categoryList == null) {
                return;
            }

            for (InfoCategory current : this.categoryList) {
                List<Info> infoList = current.getInfoList();
                for (Info currentInfo : infoList) {
                    if (currentInfo.getId() == readId) {
                        currentInfo.setNew(false);
                        // The break only ends the search in the current category; the outer loop
                        // still checks the other categories.
                        break;
                    }
                }
            }
            ExpandableListView listView =
                    (ExpandableListView) findViewById(android.R.id.list);
            // Redraws the visible rows so the cleared new flag shows without rebuilding the
            // adapter.
            listView.invalidateViews();
        }
        
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    // 非同期タスク
    class GetInfoList extends AsyncTask<String, Void, List<InfoCategory>> {
        @Override
        protected void onPreExecute() {
            setProgressBarIndeterminateVisibility(true);
        }

        protected List<InfoCategory> doInBackground(String... url) {
            try {
                JSONReader reader = new JSONReader();
                String infoJsonStr = reader.read(
                        InfoActivity.this.getApplicationContext(), url[0]);
                
                String idsStr = InfoActivity.this.getApplicationContext().getSharedPreferences(
                                "updatemessage", Activity.MODE_PRIVATE).
                        getString("info_already_read_id", "");
                
                // The activity field is set here on the worker thread. If reading or parsing
                // throws, the catch below leaves the field as it was (null on a first load).
                InfoActivity.this.categoryList = InfoActivity.this.convertor.convert(
                        infoJsonStr, InfoActivity.this.convertor.getIdList(idsStr));

                MyLog.d("Twipple", "info:{" + InfoActivity.this.categoryList.toString() + "}");
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Returning the field, not a local, means a failed load returns null, and
            // onPostExecute then shows the error toast and finishes.
            return InfoActivity.this.categoryList;
        }

        protected void onPostExecute(List<InfoCategory> categoryList) {
            setProgressBarIndeterminateVisibility(false);
            if (categoryList != null) {
                init();
            } else {
            	Toast.makeText(getApplicationContext(), R.string.info_json_error, Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }
}
