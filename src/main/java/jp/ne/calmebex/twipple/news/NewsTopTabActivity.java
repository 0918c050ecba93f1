/*
 * Hosts the news tabs: sets a window without a title, loads a container layout and places a
 * NewsTabFragment in it under the tag "newstab".
 */
package jp.ne.calmebex.twipple.news;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Window;

import jp.ne.calmebex.twipple.R;

public class NewsTopTabActivity extends FragmentActivity {

	FragmentManager fm;
	FragmentTransaction ft;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because Android rejects window features requested after
		// the content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.news_top_tap_activity);
		
		fm = getSupportFragmentManager();
		ft = fm.beginTransaction();
		ft.replace(R.id.layout_content, new NewsTabFragment(), "newstab").commit();

	}

}
