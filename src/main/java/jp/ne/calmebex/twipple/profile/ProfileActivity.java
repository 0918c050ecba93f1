/*
 * Hosts a single ProfileFragment that does the actual work. onCreate passes the launching intent
 * to it as the "intent" argument and places it in emptyFrame. Building the menu, handling menu
 * items and reloading after an edit all go through that fragment, so contentFragment must be set
 * before those callbacks run. After request 112 returns OK, the login user is fetched again on a
 * background thread and the fragment is told to redraw.
 */
package jp.ne.calmebex.twipple.profile;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import jp.ne.calmebex.twipple.ColorBaseActivity;
import jp.ne.calmebex.twipple.ColorBaseUtil;
import jp.ne.calmebex.twipple.R;
import jp.ne.calmebex.twipple.common.TrackingUtil;
import jp.ne.calmebex.twipple.common.TwippleUtils;

import twitter4j.TwitterException;

/**
 * ユーザのプロフィール画面。
 * 
 * 表示するユーザは起動Intentの"UserBean"、"ScreenName"、またはデータURI(.../user/@name)で指定する。
 * Intentはそのまま"intent"引数としてProfileFragmentに渡す。
 */
public class ProfileActivity extends ColorBaseActivity {

	/**
	 * ログイン・ユーザから見た表示中ユーザのブロック状態。NONEは未取得。
	 */
	public enum BlockState {
		NONE, BLOCK, NONBLOCK
	}

	private ProfileFragment contentFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// テーマとウィンドウ機能はsetContentViewより前に設定する
		TwippleUtils.setTheme(this);
		TwippleUtils.requestWindowFeature(this);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.empty);

		contentFragment = new ProfileFragment();
		Bundle args = new Bundle();
		args.putParcelable("intent", getIntent());
		contentFragment.setArguments(args);

		LinearLayout mainEmptyLayout = (LinearLayout) findViewById(R.id.emptyFrame);
		// Uses FrameLayout.LayoutParams with MATCH_PARENT in both directions.
		mainEmptyLayout.setLayoutParams(new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		// replace removes any fragment already in emptyFrame before adding this one under the tag
		// profileContent.
		ft.replace(R.id.emptyFrame, contentFragment, "profileContent");
		// commit is asynchronous, so the fragment's views may not exist yet when onCreate returns.
		ft.commit();
	}

	@Override
	protected void onStart() {
		super.onStart();
		TrackingUtil.trackViewEvent(this);
	}

	@Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
		View v = findViewById(R.id.Profile_back);
		// Profile_back is looked up by id and may be absent, e.g. before the fragment has built
		// its views, hence the null check.
		if (v != null) {
			ColorBaseUtil.setColor(this, v);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.clear();
		ProfileOptionMenu optionMenu = new ProfileOptionMenu();
		// The login user gets its own menu; other users get one built from the current block
		// state.
		if (contentFragment.isLoginUser()) {
			optionMenu.createOptionMenuForLoginUser(menu);
		} else {
			optionMenu.createOptionsMenu(this, menu, contentFragment.getBlockState());
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		new ProfileOptionMenu().onOptionsItemSelected(this,
				contentFragment.getTitleBarCreator(), item,
				contentFragment.getSelectedUserName());
		// Always true, so every item counts as handled once ProfileOptionMenu has run.
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// プロフィール編集後は自分の情報を取り直して再表示する
		if (requestCode == 112 && resultCode == RESULT_OK) {
			contentFragment.setProgressBarVisibility(View.VISIBLE);
			// The fetch is a network call, so it runs off the UI thread; results reach the
			// fragment through its message methods.
			new Thread() {
				public void run() {
					try {
						contentFragment.setUserBean(contentFragment.getLoginUser());
						contentFragment.sendMessageInitItem();
					} catch (TwitterException e) {
						// A Twitter error is handed to the fragment rather than thrown.
						contentFragment.sendMessageExceptionOccered(e);
					}
				}
			}.start();
		}
	}

	/**
	 * @return 表示中のProfileFragment
	 */
	public ProfileFragment getContentFragment() {
		return contentFragment;
	}
}
