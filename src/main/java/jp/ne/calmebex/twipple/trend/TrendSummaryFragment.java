/*
 * Shows a ranked list of trend summary items. Once the host activity exists, a background task
 * downloads ranking JSON from a fixed URL. parse turns each entry into a TrendSummary ranked by
 * its 1-based position, and the list is handed to a TrendSummaryAdapter on the UI thread. While
 * loading, a progress dialog is shown if the host is a TrendTopTabFragmentActivity; an empty or
 * failed result shows an error toast instead. Tapping a row opens the item's detail URL through
 * LinkMaker.
 */
package jp.ne.calmebex.twipple.trend;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import jp.ne.calmebex.twipple.JSONReader;
import jp.ne.calmebex.twipple.R;
import jp.ne.calmebex.twipple.common.MyLog;
import jp.ne.calmebex.twipple.common.TrackingUtil;
import jp.ne.calmebex.twipple.common.TwippleUtils;
import jp.ne.calmebex.twipple.util.LinkMaker;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * トレンド-まとめタブ
 *
 */
public class TrendSummaryFragment extends ListFragment {

    /**
     * まとめ情報取得先URL
     */
    private static final String TREND_SUMMARY_URL = "http://trend-data.example/data/custom_ranking/matome/recent.json";

    /**
     * Runs on every start, so a view event is recorded each time this tab becomes visible again.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Trackingタグ処理
        TrackingUtil.trackViewEvent(getActivity());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        //まとめ一覧取得処理を行う非同期処理タスクを生成しJSONの取得処理を行う
        Log.d("TrendSummaryFragment", "TrendSummaryCreateTask execute");

        // From API 11, plain execute puts tasks on a shared serial executor; the thread pool lets
        // this download run alongside other tasks.
        if (Build.VERSION.SDK_INT >= 11) {
            //API Level 11 以上（3.0以上）にのみある機能を使う場合のコード
            new TrendSummaryCreateTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, TREND_SUMMARY_URL);
        } else {
            new TrendSummaryCreateTask().execute(TREND_SUMMARY_URL);
        }
    }

    @Override
    public void onResume(){
        super.onResume();

        // The title is updated on each resume so it follows the visible tab; other host activities
        // are left alone.
        if (getActivity() instanceof TrendTopTabFragmentActivity) {
            ((TrendTopTabFragmentActivity) getActivity()).setTitleText(getString(R.string.trend_summary_title));
        }
    }

    /**
     * Rows exist only after onPostExecute has set a TrendSummaryAdapter, so the cast and the
     * position lookup hold whenever a click arrives.
     */
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        TrendSummaryAdapter adapter = (TrendSummaryAdapter) getListAdapter();
        TrendSummary trendSummary = adapter.getItem(position);

        LinkMaker.setActionViewForAu(getActivity(), trendSummary.getDetailUrl());
    }

    /**
     * JSON解析
     * @param jsonStr 解析対象JSON文字列
     * @return 解析結果
     * @throws JSONException
     */
    private List<TrendSummary> parse(String jsonStr) throws JSONException {
        // retList is returned empty for any non-zero status, so the caller sees a bad status the
        // same as a feed with no entries.
        List<TrendSummary> retList = new ArrayList<TrendSummary>();
        JSONObject jsonObj = new JSONObject(jsonStr);

        // A missing status or rankingList throws JSONException, which doInBackground catches and
        // turns into a null result.
        int status = jsonObj.getInt("status");
        if (status == 0) {
            JSONArray rankingList = jsonObj.getJSONArray("rankingList");

            for (int i=0; i<rankingList.length(); i++) {
                // Each element must be a JSON object; its rank is i+1, so element 0 is rank 1.
                JSONObject currentRank = (JSONObject) rankingList.get(i);

                String title = currentRank.getString("title");
                // HTML entities in titles are unescaped before display.
                title = TwippleUtils.unescapeHTML(title);
                String thumbImageUrl = currentRank.getString("thumbnailUrl");
                String detailUrl = currentRank.getString("url");
                int tweetCount = currentRank.getInt("freq");

                retList.add(new TrendSummary(i+1, title, thumbImageUrl, tweetCount, detailUrl));
            }

            return retList;
        } else {
            return retList;
        }
    }

    /**
     * トレンドまとめ一覧取得処理を非同期に行うタスク
     *
     */
    class TrendSummaryCreateTask extends AsyncTask<String, Void, List<TrendSummary>> {

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the background step, so the progress dialog appears
            // before the download starts.
            if (getActivity() instanceof TrendTopTabFragmentActivity) {
                ((TrendTopTabFragmentActivity) getActivity()).showProgressDialog();
            }
        };

        @Override
        protected List<TrendSummary> doInBackground(String... accessUrl) {
            List<TrendSummary> trendSummaryList = null;
            Activity activity = getActivity();
            // The fragment can be detached by the time the worker runs; returning null then skips
            // parsing, and onPostExecute does nothing.
            if (activity == null) {
                return null;
            }

            try {
                // Download and parse run on the worker thread; a JSONException leaves the list
                // null, which is later reported as an error.
                trendSummaryList = parse(new JSONReader().read(activity.getApplicationContext(), accessUrl[0]));
                MyLog.d("Twipple", "TrendSummary list:" + trendSummaryList.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return trendSummaryList;
        }

        /**
         * Adapterにデータを渡しListViewを表示させる。
         *
         * @param result 解析済みデータ
         */
        @Override
        protected void onPostExecute(List<TrendSummary> result) {
            // Activityがnullなら何もしない
            Activity activity = getActivity();
            // getString and Toast need an attached activity, so the whole step, dialog hiding
            // included, is skipped when the fragment has lost it.
            if (activity != null) {
                if (getActivity() instanceof TrendTopTabFragmentActivity) {
                    ((TrendTopTabFragmentActivity) getActivity()).hideProgressDialog();
                }
                // Null means a parse failure; size 0 means a non-zero status or an empty
                // rankingList. Both show the same message.
                if (result == null || result.size() == 0) {
                    // トレンド情報取得エラー
                    // エラーメッセージを表示する
                    Toast.makeText(getActivity(),
                            getString(R.string.trend_info_error),
                            Toast.LENGTH_LONG)
                            .show();
                } else {
                    // The fragment is passed so the adapter can reach its activity and set up
                    // thumbnail loading for this list.
                    setListAdapter(new TrendSummaryAdapter(TrendSummaryFragment.this, R.layout.trend_summary_list_row, result));
                }
            }
        }
    }
}
