/*
 * Shows the ranked tweet list. onActivityCreated starts TrendTweetCreateTask, which reads the JSON
 * at TREND_TWEET_URL in the background and turns it into TrendTweet objects in parse. Back on the
 * UI thread, the task installs a TrendTweetAdapter or shows an error toast. A hosting
 * TrendTopTabFragmentActivity has its progress indicator shown before the load and hidden after,
 * and its title set on resume. Tapping a row opens TweetDetailActivity with that tweet's numeric
 * ID.
 */
package jp.ne.calmebex.twipple.trend;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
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
import jp.ne.calmebex.twipple.tweet.detail.TweetDetailActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrendTweetFragment extends ListFragment {

	private static final String TREND_TWEET_URL = "http://trend.example/data/rt_ranking/recent.json";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onStart(){
		super.onStart();
		// Runs on every onStart, so each return to this fragment is recorded again.
		TrackingUtil.trackViewEvent(getActivity());
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		//新しいスレッドを生成して非同期処理を行う。
		if(Build.VERSION.SDK_INT >= 11){
			// From API 11 the thread pool is named explicitly so the load runs in parallel with
			// other AsyncTasks; older platforms only have execute.
			new TrendTweetCreateTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,TREND_TWEET_URL);
		}else{
			new TrendTweetCreateTask().execute(TREND_TWEET_URL);
		}
	}
	
	@Override
	public void onResume(){
		super.onResume();
		if(getActivity() instanceof TrendTopTabFragmentActivity){
			((TrendTopTabFragmentActivity)getActivity()).setTitleText(getString(R.string.trend_tweet_title));
		}
	}
	
	@Override
	public void onListItemClick(ListView listView, View view, int position, long id) {
		super.onListItemClick(listView, view, position, id);
		// Rows exist only after onPostExecute has installed a TrendTweetAdapter, so the cast holds
		// here.
		TrendTweet trendTweet = ((TrendTweetAdapter)getListAdapter()).getItem(position);
		
		Intent i = new Intent(getActivity(), TweetDetailActivity.class);
		// The ID is passed as a long; parse converted it from the JSON string.
		i.putExtra("TweetId", trendTweet.getTweetId() );
		startActivity(i);
	}
	
	/**
	 * Returns an empty list when status is not 0. A missing key throws JSONException, and a
	 * non-numeric "id" makes Long.parseLong throw NumberFormatException.
	 */
	private List<TrendTweet> parse(String jsonStr) throws JSONException {
		List<TrendTweet> retList = new ArrayList<TrendTweet>();
		JSONObject jsonObj = new JSONObject(jsonStr);
		
		int status = jsonObj.getInt("status");
		if(status == 0){
			JSONArray rankingList = jsonObj.getJSONArray("rankingList");
			for(int i = 0 ; i < rankingList.length() ; i++) { //ここのlengthでツイートの数をセット出来る
				JSONObject currentRank = (JSONObject) rankingList.get(i);
				String screenName = currentRank.getString("screenName");
				String userProfileImageUrl = currentRank.getString("imageUrl");
				String text = currentRank.getString("text");
				text = TwippleUtils.unescapeHTML(text);
				String tweetId = currentRank.getString("id");
				// Rank is the array position plus one, so the server's order decides ranking:
				// element 0 becomes rank 1.
				retList.add( new TrendTweet(i+1, screenName, userProfileImageUrl, text, Long.parseLong(tweetId)) ) ;
			}
			return retList;
		} else {
			return retList;
		}
	}

	//トレンドツイートのリストを生成するタスク
	class TrendTweetCreateTask extends AsyncTask<String, Void, List<TrendTweet>> {

		/**
		 * Runs on the UI thread before doInBackground, so the indicator is visible for the whole
		 * load.
		 */
		@Override
		protected void onPreExecute() {
			if(getActivity() instanceof TrendTopTabFragmentActivity){
				((TrendTopTabFragmentActivity)getActivity()).showProgressDialog();	
			}
		}

		@Override
		protected List<TrendTweet> doInBackground(String... accessUrl) {
			//サーバーからJSONを取得して、TrendTweetクラスにまとめる
			List<TrendTweet> trendTweetList = null ;
			// A JSONException is printed and leaves trendTweetList null, which onPostExecute
			// reports with the error toast.
			try {
				// With no Activity there is no Context for JSONReader, so the task returns null at
				// once.
				Activity activity = getActivity();
				if(activity == null){
					return null;
				}
				trendTweetList = parse(new JSONReader().read(activity.getApplicationContext(), accessUrl[0]));
				MyLog.d("Twipple", "TrendTweet list:" + trendTweetList.toString() ) ;
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return trendTweetList ;
		}

		@Override
		protected void onPostExecute(List<TrendTweet> result) {
			//結果をListviewに登録
			Activity activity = getActivity();
			// If the fragment is detached when the result arrives, nothing is touched, not even
			// the progress indicator.
			if(activity != null){
				if(getActivity() instanceof TrendTopTabFragmentActivity){
					((TrendTopTabFragmentActivity)getActivity()).hideProgressDialog();	
				}
				// A null result and an empty list (status not 0 or no rankings) both end in the
				// same toast.
				if(result == null || result.size() == 0){
					Toast.makeText(getActivity(), getString(R.string.trend_info_error), Toast.LENGTH_LONG).show();
				}else{
					// The fragment itself is passed because TrendTweetAdapter builds its
					// GetImageForListView from it.
					setListAdapter(new TrendTweetAdapter(TrendTweetFragment.this, R.layout.trend_tweet_list_row, result));
				}
			}
		}
	}
}
