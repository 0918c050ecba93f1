/*
 * Hosts the trend screens by putting a TrendTabfragments instance into R.id.layout_content and
 * forwarding the trend_type string extra from the launching intent as its argument. The trend
 * fragments call back into it to show or hide the title-bar progress indicator and to set the
 * title. Leaving with Back deletes, on a background thread, the cache-directory files whose names
 * start with CACHE_FILE_PREFIX.
 */
package jp.ne.calmebex.twipple.trend;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Window;

import java.io.File;

import jp.ne.calmebex.twipple.R;

public class TrendTopTabFragmentActivity extends FragmentActivity {
	FragmentManager fm;
	FragmentTransaction ft;
	public static final String INTENT_TREND_TYPE = "trend_type";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must be called before setContentView. The indeterminate progress
		// toggled by showProgressDialog depends on this feature.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.news_top_tap_activity);
		
		fm = getSupportFragmentManager();
		ft = fm.beginTransaction();

		//表示内容を分けるためのIntentを取ってくる。
		String intentStr = getIntent().getStringExtra(INTENT_TREND_TYPE);

		//タブを作成
		Fragment mTab = new TrendTabfragments();
		Bundle bundle = new Bundle();
		// If the intent has no such extra, null is forwarded.
		bundle.putString(INTENT_TREND_TYPE,intentStr);
		mTab.setArguments(bundle);
		// replace drops whatever the container held. The tag "trendtab" lets the fragment be
		// looked up later.
		ft.replace(R.id.layout_content, mTab,"trendtab").commit();
	}
	
	protected void showProgressDialog() {
		this.setProgressBarIndeterminateVisibility(true);
	}

	protected void hideProgressDialog() {
		this.setProgressBarIndeterminateVisibility(false);
	}
	
	protected void setTitleText(String titleText){
		this.setTitle(titleText);
	}
	
	/**
	 * Also handed to GetImageForListView by TrendTweetAdapter. deleteCacheFile removes every cache
	 * file whose name starts with it.
	 */
	protected static final String CACHE_FILE_PREFIX = "trend";

	protected void deleteCacheFile(Context context){
		File file = context.getCacheDir();
		File files[] = file.listFiles();
		for (File f : files) {
			if (f.getName().startsWith(CACHE_FILE_PREFIX)) {
				f.delete();
			}
		}
	}
	
	@Override
	public void onBackPressed(){
		super.onBackPressed();
		
		// Deletion runs off the UI thread after the normal back handling. It uses the application
		// context, which outlives this activity.
		new Thread(){
			@Override
			public void run(){
				deleteCacheFile(getApplicationContext());
			}		
		}.start();
	}
}
