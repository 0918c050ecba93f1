/*
 * Shows a ranked list of trending talents fetched as JSON. onActivityCreated starts
 * TrendTalentCreateTask, whose doInBackground reads the URL through JSONReader and hands the text
 * to parse. On the UI thread, onPostExecute then installs a TrendTalentAdapter or shows an error
 * toast. While the task runs, a hosting TrendTopTabFragmentActivity shows its progress indicator,
 * and the task hides it again when it finishes. Tapping a row joins that entry's search words with
 * " OR " and opens TimelineSearchMentionAcitivity with the query and the talent name as title.
 */
package jp.ne.calmebex.twipple.trend;

import android.app.Activity;
import android.content.Intent;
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
import jp.ne.calmebex.twipple.timeline.TimelineSearchMentionAcitivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrendTalentFragment extends ListFragment {

	/**
	 * Passed to the task as its single parameter and read back there as accessUrl[0].
	 */
	private static final String TREND_TALENT_URL = "http://trend.example/data/famous_ranking/recent.json";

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
		
		Log.d("TrendTalentFragment" , "TrendTalentCreateTask execute") ;
		
	    //新しいスレッドを生成して非同期処理を行う。
		if(Build.VERSION.SDK_INT >= 11){
			// From API 11 the task is put on the thread pool explicitly, so it runs in parallel
			// with other AsyncTasks instead of queuing behind them.
			new TrendTalentCreateTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,TREND_TALENT_URL);
		}else{
			// Older platforms have no executeOnExecutor, so plain execute is used.
			new TrendTalentCreateTask().execute(TREND_TALENT_URL);
		}
	}
	
	@Override
	public void onResume(){
		super.onResume();
		// The title is set only when the host is TrendTopTabFragmentActivity; any other host keeps
		// its own title.
		if(getActivity() instanceof TrendTopTabFragmentActivity){
			((TrendTopTabFragmentActivity)getActivity()).setTitleText(getString(R.string.trend_talent_title));
		}
	}
	
	@Override
	public void onListItemClick(ListView listView, View view, int position, long id) {
		super.onListItemClick(listView, view, position, id);
		// The cast holds because rows exist only after onPostExecute has installed a
		// TrendTalentAdapter.
		TrendTalent trendTalent = ((TrendTalentAdapter)getListAdapter()).getItem(position);

		//検索したい単語をつないでクエリーを作る。
		List<String> searchWords = trendTalent.getSearchWords();
		// An entry with no search words does nothing on tap. For words ["A", "B", "C"] the loop
		// builds "A", then "A OR B", then "A OR B OR C".
		if(searchWords.size() != 0){
			String searchStr = searchWords.get(0);
			for(int i = 1 ; i < searchWords.size() ; i++){
				searchStr = searchStr + " OR " + searchWords.get(i);
			}
			
			Intent i = new Intent(getActivity(), TimelineSearchMentionAcitivity.class);
			i.putExtra("EXTRA_KEY_QUERY", searchStr);
			i.putExtra("EXTRA_TITLE_TEXT", trendTalent.getTalentName());
			startActivity(i);
		}
	}
	
	/**
	 * Returns an empty list, not null, when status is not 0. A missing key or a wrong type throws
	 * JSONException. Rank is the array position plus one, so the server's order decides ranking:
	 * element 0 becomes rank 1.
	 */
	private List<TrendTalent> parse(String jsonStr) throws JSONException {
		List<TrendTalent> retList = new ArrayList<TrendTalent>();
		JSONObject jsonObj = new JSONObject(jsonStr);
		
		int status = jsonObj.getInt("status");
		if(status == 0){
			JSONArray rankingList = jsonObj.getJSONArray("rankingList");
			for(int i = 0 ; i < rankingList.length() ; i++) {
				JSONObject currentRank = (JSONObject) rankingList.get(i);
				
				JSONArray keywordsArray = currentRank.getJSONArray("keywords");
				List<String> keywordsList = new ArrayList<String>() ;
				for(int j = 0 ; j < keywordsArray.length() ; j++){
					String currentKeywords = (String)keywordsArray.get(j);
					keywordsList.add(currentKeywords);
				}
				
				String talentName = currentRank.getString("name");
				talentName = TwippleUtils.unescapeHTML(talentName);
				// sumOfFreq is passed to TrendTalent as the tweet count.
				int tweetCount = currentRank.getInt("sumOfFreq");
				
				retList.add( new TrendTalent(i+1, talentName, tweetCount, keywordsList) ) ;
			}
			return retList;
		} else {
			return retList;
		}
	}

	//トレンド芸能人のリストを生成するタスク
	class TrendTalentCreateTask extends AsyncTask<String, Void, List<TrendTalent>> {
		
		/**
		 * Runs on the UI thread before doInBackground, so the progress indicator appears before
		 * the network read starts.
		 */
		@Override
		protected void onPreExecute() {
			if(getActivity() instanceof TrendTopTabFragmentActivity){
				((TrendTopTabFragmentActivity)getActivity()).showProgressDialog();	
			}
		}

		@Override
		protected List<TrendTalent> doInBackground(String... accessUrl) {
			//サーバーからJSONを取得して、TrendTalentクラスにまとめる
			List<TrendTalent> trendTalentList = null ;
			// getActivity is read on the worker thread. A detached fragment yields null, and the
			// task then returns null, which onPostExecute treats like an empty result.
			Activity activity = getActivity();
			if(activity == null){
				return null;
			}
			// A JSONException is printed and leaves trendTalentList null, so the error toast
			// follows.
			try {
				trendTalentList = parse( new JSONReader().read(activity.getApplicationContext(), accessUrl[0]) );
				MyLog.d("Twipple", "TrendTalent list:" + trendTalentList.toString() ) ;
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return trendTalentList ;
		}
		
		@Override
		protected void onPostExecute(List<TrendTalent> result) {
			//結果をListviewに登録
			Activity activity = getActivity();
			// If the fragment is detached when the result arrives, nothing is touched, not even
			// the progress indicator.
			if(activity != null){
				if(getActivity() instanceof TrendTopTabFragmentActivity){
					((TrendTopTabFragmentActivity)getActivity()).hideProgressDialog();
				}
				// A null result (no Activity or bad JSON) and an empty list (status not 0 or no
				// rankings) both end in the same toast.
				if(result == null || result.size() == 0){
					Toast.makeText(getActivity(), getString(R.string.trend_info_error), Toast.LENGTH_LONG).show();
				}else{
					setListAdapter(new TrendTalentAdapter(getActivity(), R.layout.trend_talent_list_row, result));	
				}
			}
		}
	}
}
