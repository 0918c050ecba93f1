/*
 * Shows the hot-word ranking as a list. When the activity is created, a background task downloads
 * JSON from a fixed endpoint and parses it into TrendHot entries numbered from 1. Back on the main
 * thread it either installs a TrendHotAdapter or shows an error toast. Tapping a row opens a
 * search screen for that word. A TrendTopTabFragmentActivity host shows and hides a progress
 * dialog around the fetch and gets its title set on each resume.
 */
package jp.ne.calmebex.twipple.trend;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import jp.ne.calmebex.twipple.JSONReader;
import jp.ne.calmebex.twipple.R;
import jp.ne.calmebex.twipple.common.MyLog;
import jp.ne.calmebex.twipple.common.TrackingUtil;
import jp.ne.calmebex.twipple.common.TwippleUtils;
import jp.ne.calmebex.twipple.timeline.TimelineSearchMentionAcitivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrendHotFragment extends ListFragment {

    private static final String TREND_HOT_URL = "http://ranking.example/data/ranking/recent.json";

    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    // 起動時
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Log.d("TrendHotFragment", "TrendHotCreateTask execute");
        
        // From Honeycomb on, execute runs AsyncTasks one after another, so the thread pool
        // executor keeps this fetch from waiting behind other queued tasks.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
        	new TrendHotCreateTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, TREND_HOT_URL);
        } else {
        	new TrendHotCreateTask().execute(TREND_HOT_URL);
        }
        
    }
    
    /**
     * 集計のTrackingコード
     */
	@Override
	public void onStart() {
		super.onStart();

        // ANALYTICS
        TrackingUtil.trackViewEvent(getActivity());
	}

	@Override
	public void onResume() {
		super.onResume();
        if (getActivity() instanceof TrendTopTabFragmentActivity) {
            ((TrendTopTabFragmentActivity)getActivity()).setTitleText(getString(R.string.trend_hot_title));
        }
    }

 
    // JSONのパース処理
    private List<TrendHot> parse(String jsonStr) throws JSONException {
        // Expects an object with an integer "status", and only status 0 yields entries. Any other
        // status returns an empty list, which onPostExecute treats like a failed fetch. A missing
        // key or wrong type throws JSONException.
        List<TrendHot> retList = new ArrayList<TrendHot>();
        JSONObject jsonObj = new JSONObject(jsonStr);

        int status = jsonObj.getInt("status");
        if (status == 0) {
            // 正常な場合
            JSONArray rankingList = jsonObj.getJSONArray("rankingList");
            for (int i = 0; i < rankingList.length(); i++) {
                JSONObject currentRank = (JSONObject)rankingList.get(i);
                
                String word = currentRank.getString("word");
                word = TwippleUtils.unescapeHTML(word);

                double score = currentRank.getDouble("score");
                int tweetCount = currentRank.getInt("sumOfFreq");
                // Rank comes from array order, not from a field, so the third element becomes rank
                // 3 and the list keeps the server's order.
                retList.add(new TrendHot(i + 1, word, score, tweetCount));
            }
            return retList;
        } else {
            // エラー発生
            return retList;
        }
    }

    // リストをクリックすると検索へ
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // The cast holds because onPostExecute sets only a TrendHotAdapter, and rows to click
        // exist only after that.
        TrendHotAdapter adapter = (TrendHotAdapter)getListAdapter();
        TrendHot trendHot = adapter.getItem(position);
        Intent i = new Intent(getActivity(), TimelineSearchMentionAcitivity.class);
        // The search screen receives the word already HTML-unescaped by parse.
        i.putExtra("EXTRA_KEY_QUERY", trendHot.getWord());
        startActivity(i);
    }

    // 非同期で取得処理
    class TrendHotCreateTask extends AsyncTask<String, Void, List<TrendHot>> {
        
        @Override
        protected void onPreExecute() {
            if (getActivity() instanceof TrendTopTabFragmentActivity) {
                ((TrendTopTabFragmentActivity)getActivity()).showProgressDialog();
            }
        }
        
        @Override
        protected List<TrendHot> doInBackground(String... accessUrl) {
            List<TrendHot> trendHotList = null;
            Activity activity = getActivity();
            // A detached fragment skips the download. onPostExecute then checks the activity again
            // and does nothing.
            if (activity == null) {
                return null;
            }
            try {
                trendHotList = parse(new JSONReader().read(
                        activity.getApplicationContext(),
                        accessUrl[0]));
                MyLog.d("Twipple", "TrendHot list:" + trendHotList.toString());

            } catch (JSONException e) {
                e.printStackTrace();
            }
            // After a JSONException this is still null, which leads to the error toast.
            return trendHotList;
        }

        @Override
        protected void onPostExecute(List<TrendHot> result) {
            Activity activity = getActivity();
            // The fragment may have left its activity while the download ran. getString and the
            // toast need the activity, so the result is dropped.
            if (activity != null) {
                if (getActivity() instanceof TrendTopTabFragmentActivity) {
                    ((TrendTopTabFragmentActivity)getActivity()).hideProgressDialog();
                }
                // An empty list, from a non-zero status or an empty ranking, gets the same message
                // as a failed request.
                if (result == null || result.size() == 0) {
                    // 通信失敗時
                    Toast.makeText(
                            getActivity(),
                            getString(R.string.trend_info_error),
                            Toast.LENGTH_LONG).show();
                } else {
                    // リスト表示を作成
                    setListAdapter(new TrendHotAdapter(
                            getActivity(),
                            R.layout.trend_hot_list_row,
                            result));
                }
            }
        }
    }
}
