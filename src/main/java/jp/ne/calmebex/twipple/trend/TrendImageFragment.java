/*
 * Shows the image ranking as a list. When the activity is created, a background task fetches JSON
 * from a fixed endpoint and parses each array element into a TrendImage ranked by position. On the
 * main thread it then installs a TrendImageAdapter or shows an error toast. Tapping a row opens
 * its detail URL through LinkMaker and logs a tracking event. A TrendTopTabFragmentActivity host
 * shows and hides a progress dialog around the fetch and gets its title set on each resume.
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
 * トレンドイメージのFragment
 * 
 */
public class TrendImageFragment extends ListFragment {

    private static final String TREND_IMAGE_URL = "http://ranking.example/data/url_ranking/image/recent.json";

    // 起動時
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Log.d("TrendImageFragment", "TrendImageCreateTask execute");
        
        // From Honeycomb on, execute runs AsyncTasks one after another, so the thread pool
        // executor keeps this task from queuing behind others.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
        	new TrendImageCreateTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, TREND_IMAGE_URL);
        } else {
        	new TrendImageCreateTask().execute(TREND_IMAGE_URL);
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
            ((TrendTopTabFragmentActivity)getActivity()).setTitleText(getString(R.string.trend_image_title));
        }	
	}

	// JSONのパース処理
    private List<TrendImage> parse(String jsonStr) throws JSONException {
        // Only status 0 yields entries, and each element needs the strings "tweet",
        // "thumbnailUrl", "detailUrl" and "site". If any is missing, JSONException aborts the
        // whole parse and returns no partial list.
        List<TrendImage> retList = new ArrayList<TrendImage>();
        JSONObject jsonObj = new JSONObject(jsonStr);

        int status = jsonObj.getInt("status");
        if (status == 0) {
            // 正常な場合
            JSONArray rankingList = jsonObj.getJSONArray("rankingList");
            for (int i = 0; i < rankingList.length(); i++) {
                JSONObject currentRank = (JSONObject)rankingList.get(i);
                
                // The "tweet" field becomes the title, HTML-unescaped so that entities show as
                // characters.
                String title = currentRank.getString("tweet");

                title = TwippleUtils.unescapeHTML(title);

                String thumbImageUrl = currentRank.getString("thumbnailUrl");

                String detailUrl = currentRank.getString("detailUrl");

                String site = currentRank.getString("site");
                // Rank is index + 1, so the first element is rank 1. The constructor appends
                // "?__from=recent" to detailUrl.
                retList.add(new TrendImage(i + 1, title, thumbImageUrl, detailUrl, site));
            }
            return retList;
        } else {
            // エラー発生
            return retList;
        }
    }

    // リストをクリックすると詳細表示へ
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // The cast holds because onPostExecute sets only a TrendImageAdapter.
        TrendImageAdapter adapter = (TrendImageAdapter)getListAdapter();
        TrendImage trendImage = adapter.getItem(position);
        
        // The URL passed here already carries the "?__from=recent" suffix, and the tracking label
        // below uses the same suffixed URL under "/image/".
        LinkMaker.setActionViewForAu(getActivity(), trendImage.getDetailUrl());

        // ANALYTICS
        TrackingUtil.trackEvent(getActivity(), "Trend", "Click", "/image/" + trendImage.getDetailUrl());
    }

    // 非同期で取得処理
    class TrendImageCreateTask extends AsyncTask<String, Void, List<TrendImage>> {
        @Override
        protected void onPreExecute() {
            if (getActivity() instanceof TrendTopTabFragmentActivity) {
                ((TrendTopTabFragmentActivity)getActivity()).showProgressDialog();
            }
        }

        @Override
        protected List<TrendImage> doInBackground(String... accessUrl) {
            List<TrendImage> trendImageList = null;
            Activity activity = getActivity();
            // A detached fragment skips the download. onPostExecute checks the activity again and
            // then ignores the null.
            if (activity == null) {
                return null;
            }
            try {
                trendImageList = parse(new JSONReader().read(
                        activity.getApplicationContext(),
                        accessUrl[0]));
                MyLog.d("Twipple", "TrendImage list:" + trendImageList.toString());

            } catch (JSONException e) {
                e.printStackTrace();
            }
            // This is null after a JSONException, or an empty list after a non-zero status; both
            // end in the error toast.
            return trendImageList;
        }

        @Override
        protected void onPostExecute(List<TrendImage> result) {
            Activity activity = getActivity();
            // Results that arrive after the fragment has left its activity are dropped, because
            // getString and Toast need the activity.
            if (activity != null) {
                if (getActivity() instanceof TrendTopTabFragmentActivity) {
                    ((TrendTopTabFragmentActivity)getActivity()).hideProgressDialog();
                }
                
                if (result == null || result.size() == 0) {
                    // 通信失敗時
                    Toast.makeText(
                            getActivity(),
                            getString(R.string.trend_info_error),
                            Toast.LENGTH_LONG).show();
                } else {
                    // リスト表示を作成
                    setListAdapter(new TrendImageAdapter(
                    		TrendImageFragment.this,
                            R.layout.trend_image_list_row,
                            result));
                }
            }
        }
    }
}
