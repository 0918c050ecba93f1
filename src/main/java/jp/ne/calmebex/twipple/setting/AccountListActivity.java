/*
 * Lists the stored accounts, lets the user switch the active account, view or delete one from a
 * long-press dialog, and add one through a browser-based OAuth 1.0a sign-in. menuAccountNew
 * fetches a request token off the UI thread and opens the authorization page. The browser comes
 * back through onNewIntent with the callback URI, and LoginNewAccountTask trades the verifier for
 * an access token, stores the user and reloads the list. List reloads, icon refreshes and login
 * results are posted to the handler as messages keyed by arg1, so userListHandleMessage applies
 * them on the thread that owns the handler. The shared oauth field must be set by menuAccountNew
 * before the callback arrives, because the task reuses it to get the access token.
 */
package jp.ne.calmebex.twipple.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.ne.calmebex.twipple.AgreePageActivity;
import jp.ne.calmebex.twipple.Dao;
import jp.ne.calmebex.twipple.GetMsgUpperLimit;
import jp.ne.calmebex.twipple.R;
import jp.ne.calmebex.twipple.UserBean;
import jp.ne.calmebex.twipple.UserInfoManager;
import jp.ne.calmebex.twipple.common.MyLog;
import jp.ne.calmebex.twipple.common.SynchronizationUtil;
import jp.ne.calmebex.twipple.common.TrackingUtil;
import jp.ne.calmebex.twipple.common.TwippleUtils;
import jp.ne.calmebex.twipple.menu.ActionDataStore;
import jp.ne.calmebex.twipple.menu.TwippleMenuAdapter;
import jp.ne.calmebex.twipple.menu.TwippleMenuItem;
import jp.ne.calmebex.twipple.profile.ProfileActivity;
import jp.ne.calmebex.twipple.profile.ProfileImageSize;
import jp.ne.calmebex.twipple.timeline.TimelineService;
import jp.ne.calmebex.twipple.timeline.TimelineUtil;
import jp.ne.calmebex.twipple.timeline.tab.TwippleMainActivity;
import jp.ne.calmebex.twipple.twitter.TwitterHelper;
import jp.ne.calmebex.twipple.util.LinkMaker;

import org.json.JSONException;

import twitter4j.TwitterException;
import twitter4j.User;
import twitter4j.auth.AccessToken;
import twitter4j.auth.OAuthAuthorization;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationContext;

/**
 * Activity for Account Settings.
 * 
 */
public class AccountListActivity extends ListActivity {

	/** メッセージハンドラから呼び出されるメソッドを定義 */
	private Handler handler = new Handler() {
		// The Handler is created during construction, so it binds to the UI thread's looper and
		// messages from background work are handled there.
		@Override
		public void handleMessage(Message msg) {
			userListHandleMessage(msg);
		}
	};

	/** メッセージ：ユーザリスト初期化 */
	private static final int MSG_INITITEM = 1;
	/** メッセージ：UserBitmap設定 */
	private static final int MSG_SETIMAGE = 2;
	/** メッセージ：ログイン */
	private static final int MSG_LOGIN = 3;
	
	/** アカウントメニューの新規追加 */
	private static final int MENU_ACCOUNT_NEW = 2;
	/** アカウントメニューのプロフィール表示 */
	private static final int MENU_ACCOUNT_SHOW_PROFILE = 12;
	/** アカウントメニューの削除 */
	private static final int MENU_ACCOUNT_DELETE = 13;
	
	/**
	 * Result code for a switch to a different account than the one active when the screen opened;
	 * a re-login of the same account reports RESULT_OK instead.
	 */
	public static final int RESULT_ACCOUNT_CHANGED = 101;
	public static final String EXTRA_SELECTED_ID = "EXTRA_SELECTED_ID";
	
	/** UserBean型リスト：ユーザ情報一覧 */
	private List<UserBean> mUsers;
	/** oauth.1.0a 用 */
	public OAuthAuthorization oauth = null;
	/**
	 * getCallbackURL picks between the two callback URLs, and onNewIntent accepts only URIs that
	 * start with the chosen one.
	 */
	private static final String CALLBACK_URL = "twippleapp://mainactivity";
	private static final String CALLBACK_URL_PRO = "twippleapppro://mainactivity";
	public RequestToken requestToken = null;
	private ProgressDialog mProgressDialog;
	/**
	 * Screen name active at onCreate; MSG_LOGIN compares against it to tell a re-authentication of
	 * the same account from an account change. It stays null when no accounts were stored, so any
	 * later login counts as a change.
	 */
	private String mOrgScreenName = null;

	/**
	 * Filled asynchronously in onResume by GetMsgUpperLimit; it is left untouched when that
	 * returns null.
	 */
	private TextView txtupperlimit;

	/**
	 * <p>ハンドラーに送信されたメッセージの処理</p>
	 * @param msg 送信されたメッセージ
	 */
	private void userListHandleMessage(Message msg) {
		Resources res = getResources();
		MyLog.d("Twipple", "handle message:" + msg);
        // Every sender puts its message code in arg1, not in what, so the dispatch switches on
        // arg1.
        switch (msg.arg1) {
        case MSG_INITITEM:
    	    MyLog.d("Twipple", "MSG_INITITEM");
        	// obj is the list passed by sendMessageUserAccount; the cast is unchecked.
        	mUsers = (List<UserBean>) msg.obj;
            // The layout id only goes to the ArrayAdapter superclass; AccountListAdapter.getView
            // inflates its own row layout regardless.
            setListAdapter(new AccountListAdapter(this, R.layout.user_list_row, mUsers));
            ActionDataStore.getInstance().updateActionMenuProfileItem(this);
            break;
        case MSG_SETIMAGE:
    	    MyLog.d("Twipple", "MSG_SETIMAGE");
        	// Posted by getProfileImage each time a per-user image call returns false.
        	onContentChanged();
        	break;
        case MSG_LOGIN:
        	if (mProgressDialog != null) {
        		mProgressDialog.dismiss();
        	}
        	// obj holds the Boolean autoboxed by sendMessageLogin.
        	boolean result = (Boolean) msg.obj;
        	if(result) {
        		// Same screen name as at creation means the account did not change, so the screen
        		// only reports success. Otherwise the main timeline is started for the new user;
        		// either way the activity finishes.
        		if (mOrgScreenName != null
        				&& mOrgScreenName.equals(
        						TwitterHelper.getInstance().getScreenName(this))) {
        			Toast.makeText(this, res.getString(R.string.option_account_auth_success), Toast.LENGTH_SHORT).show();
        			setResult(Activity.RESULT_OK);
        		} else {
					setResult(RESULT_ACCOUNT_CHANGED);
					
					startNewUser();
				}
        		ActionDataStore.getInstance().updateActionMenuProfileItem(this);
        		finish();
        	} else {
        		setResult(Activity.RESULT_CANCELED);
        	}
        	
	    	break;
		default:
			break;
        }
    }

	
	/**
	 * アカウント設定画面のアクティビティを作成した際の処理
	 * 
	 * <p>アカウント設定アクティビティ画面を生成した際の画面レイアウト設定を行う。</p>
	 * <p>・レイアウトを読み込み、リスト表示を登録中アカウント分設定する。
	 * </p>
	 * @param bundle 
	 */
	@Override
	public void onCreate(Bundle bundle){
		MyLog.d("Twipple", "AccountListActivity.onCreate()");
		// Window features must be requested before super.onCreate and setContentView, or the
		// framework rejects them.
		TwippleUtils.requestWindowFeature(this);
		
		super.onCreate(bundle);
		
		// Account List Layoutの設定
		setContentView(R.layout.account_list);

		txtupperlimit = (TextView)findViewById(R.id.txtlimitmsg);
		//コンテキストメニューの登録
		registerForContextMenu(getListView());
		
		//ボタンにOnClickListener登録
		Button addButton = (Button) findViewById(R.id.otion_account_add_button);
		addButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) {
				menuAccountNew();
			}
		});
		
		// getUsers fills mUsers synchronously and also posts MSG_INITITEM. The adapter set next
		// shows the list at once, and the handler later replaces it with one built from the same
		// list.
		getUsers();
		
        setListAdapter(new AccountListAdapter(this, R.layout.user_list_select_row, mUsers));
        
        SharedPreferences sp = this.getSharedPreferences("twipple", MODE_PRIVATE);
        // An empty "twipple" preferences file means no stored accounts, since accounts are keyed
        // there by screen name, so sign-in starts immediately.
        if (sp == null || sp.getAll().size() == 0) {
        	menuAccountNew();
        } else {
        	mOrgScreenName = TwitterHelper.getInstance().getScreenName(this);
        }
	}
	
	@Override
	protected void onStart() {
		TrackingUtil.trackViewEvent(this);
		
		super.onStart();
	}


	@Override
	protected void onResume() {
		super.onResume();
		// The background timeline service is stopped while this screen is in front; onPause
		// restarts it only when auto-update is enabled.
		this.stopService(new Intent(this, TimelineService.class));
		Log.d("AccountListActivity", "onResume()");
		// On API 11 and above, executeOnExecutor with the thread pool lets this task run alongside
		// other AsyncTasks instead of queuing on the serial default. The two branches differ only
		// in how the task is started.
		if (Build.VERSION.SDK_INT >= 11) {
			new GetMsgUpperLimit(this){
				@Override
				protected void showMsg(final String result){
					if (result != null){
						txtupperlimit.setText(Html.fromHtml(result));
						LinkMaker.fixTextView(AccountListActivity.this, txtupperlimit);
					}
				}
			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}else{
			new GetMsgUpperLimit(this){
				@Override
				protected void showMsg(final String result){
					if (result != null){
						txtupperlimit.setText(Html.fromHtml(result));
						LinkMaker.fixTextView(AccountListActivity.this, txtupperlimit);
					}
				}
			}.execute();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		SettingReader sr = SettingReader.getInstance(this.getApplication());
		Intent intent = new Intent(this, TimelineService.class);
		// Starting the service is conditional, so with auto-update off it stays stopped after
		// leaving this screen.
		if (sr.isAutoUpdateEnabled()) {
			startService(intent);
		}
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	
		MyLog.d("Twipple", "AccountListActivity.onCreateOptionsMenu()");
	    MenuItem item; 
		//MenuItemを追加（追加する順に、左から右に表示される）
	    item = menu.add(Menu.NONE, MENU_ACCOUNT_NEW, 0, R.string.option_account_list_add_button_label);item.setIcon(R.drawable.ic_menu_add_twipple);
	    
		return super.onCreateOptionsMenu(menu);
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		MyLog.d("Twipple", "AccountListActivity.onOptionsItemSelected()");
		// item.getItemId()の値に応じて、処理を行う
		switch (item.getItemId()) {
			case MENU_ACCOUNT_NEW :
				//アカウントの新規追加ボタン処理
				menuAccountNew();
				break;
		}
		return super.onOptionsItemSelected(item);
	}
	/**
	 * リストコンテキストメニューが作成された時の処理
	 * 
	 * <p>コンテキストメニューを生成し、ダイアログのタイトルを設定する。
	 * 		そしてアカウントリストからユーザ情報を取得して、作成したコンテキストメニューをダイアログにセットする。
	 * </p>
	 * <p>
	 * ・各種アカウントのメニューが選択された際の処理<br />
	 *  →{@link onContextItemSelected} 
	 * </p>
	 *
	 */
	@Override
	public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo){
		MyLog.d("Twipple", "AccountListActivity.onCreateContextMenu()");
	    // アダプタの情報を取得(ここからUserBean型を取得、ユーザ情報を設定)
	    final AdapterView.AdapterContextMenuInfo mi = (AdapterView.AdapterContextMenuInfo) menuInfo;
	    // mi.position indexes the adapter, so the long-pressed row maps directly to its UserBean.
	    final UserBean selected = (UserBean) getListAdapter().getItem(mi.position);

	    List<TwippleMenuItem>items = new ArrayList<TwippleMenuItem>();
	    
	    items.add(new TwippleMenuItem(MENU_ACCOUNT_SHOW_PROFILE,R.string.option_account_menu_shouw_profile,R.drawable.ic_menu_profile,selected));
	    items.add(new TwippleMenuItem(MENU_ACCOUNT_DELETE,R.string.option_account_menu_delete,R.drawable.ic_menu_del_twipple,selected));
	    final TwippleMenuAdapter adapter = new TwippleMenuAdapter(this,items);
	    
		// Items are shown in an AlertDialog titled with the screen name rather than a platform
		// context menu. Each item carries the selected UserBean as its source, so the click
		// handler can act on it without tracking the position.
		AlertDialog dialog = new AlertDialog.Builder(this).setTitle(selected.getScreenName())
		.setAdapter(adapter,new DialogInterface.OnClickListener(){
			
			public void onClick(DialogInterface dialog, int item ) {
				TwippleMenuItem selectedItem = adapter.getItem(item);
				onContextItemSelected(selectedItem);
			}
		}).create();
		dialog.show();
	}
	/**
	 * リストコンテキストメニューが選択された時の処理
	 * 
	 *
	 */
	public boolean onContextItemSelected(TwippleMenuItem item){
		MyLog.d("Twipple", "AccountListActivity.onContextItemSelected()");
		switch(item.getId()){
		case MENU_ACCOUNT_SHOW_PROFILE:
			Intent i = new Intent(this,ProfileActivity.class);
			i.putExtra("UserBean", (UserBean) item.getSource());
			startActivity(i);
			break;
		case MENU_ACCOUNT_DELETE:
			menuAccountDelete((UserBean)item.getSource());
			break;
		}
		return true;
	}
	/**
	 * リストアイテムがクリックされた時の処理
	 * 
	 * <p>・選択アカウントを設定画面のアカウントにする
	 * </p>
	 * 
	 * 
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		
		AccountListAdapter adapter = (AccountListAdapter) getListAdapter();
        UserBean user = adapter.getItem(position);
        
        try {
			// isShowhome true makes a successful login post MSG_LOGIN, which ends this screen. Any
			// exception from the switch is reported with a toast and the screen stays open.
			this.changeLoginUser(user.getScreenName(), true);
		} catch (Exception e) {
			Toast.makeText(
					getApplicationContext(), 
					R.string.get_account_info_failure, 
					Toast.LENGTH_SHORT).show();
			MyLog.e("Twipple", e.getLocalizedMessage());
            e.printStackTrace();
		}
        
	}
	
	/**
	 * Uses whatever screen name TwitterHelper reports at call time; changeLoginUser calls this
	 * after login, so the cached lists 0 and 1 cleared belong to that name.
	 */
	private void deleteCurrentAccountListCache() {
		String screenName = TwitterHelper.getInstance().getScreenName(this);
		Dao dao = Dao.getInstance(getApplicationContext());
		dao.deleteList(0, screenName);
		dao.deleteList(1, screenName);
	}
	
	/**
	 * The login result only gates the MSG_LOGIN message. Cache clearing, the displayed list and
	 * search resets, and login tracking run even when login fails.
	 */
	private void changeLoginUser(String screenName, boolean isShowhome) throws JSONException, JSONException {
		boolean isSuccess = TwitterHelper.getInstance().login(getApplicationContext(), screenName);
		
		deleteCurrentAccountListCache();
		
		TimelineUtil.setDisplayedUserlist(getApplicationContext(), null);
		TimelineUtil.setDisplayedSearchKeyword(getApplicationContext(), null);
		
		trackingLogin();
		
        if(isSuccess && isShowhome) {
        	sendMessageLogin(true);
        }
	}
	
	/**
	 * Sends the FirstLogin event at most once. It needs first_boot to be recorded and first_login
	 * to be empty; after the commit first_login is non-empty. For example, first_boot set and
	 * first_login empty sends the event and stores the current time, and a later login finds
	 * first_login filled and does nothing.
	 */
	private void trackingLogin() {
		SharedPreferences sp = this.getSharedPreferences("tracking", MODE_PRIVATE);
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		Date currentDate = new Date();
		String currenDateStr = sdf.format(currentDate);

		//記録されている初回起動時刻を取得
		String firstBootStr = sp.getString("first_boot", "");

		//記録されている初回ログイン時刻を取得
		String firstLoginStr = sp.getString("first_login", "");
		
		//初回起動時刻が記録されて初回ログイン時刻が記録されていない場合に
		//このアプリ初回のログインなため、トラッキングを実行
		if (firstBootStr.length() != 0 && firstLoginStr.length() == 0) {
			TrackingUtil.trackEvent(this, "NewInstall", "FirstLogin", currenDateStr);
			
			//ログイン時刻を記録する
			SharedPreferences.Editor editor = sp.edit();
			editor.putString("first_login", currenDateStr);
			editor.commit();
		}
	}

	/**
	 * ユーザ情報取得処理
	 * 
	 * <p>・アカウント情報を取得してUserBeanリストに登録する<br />
	 *    ・アカウント情報一覧をメッセージ送信<br />
	 *    ・各種アカウントのプロフィール画像を取得
	 * </p>
	 * 
	 * 
	 */
	private void getUsers() {
		MyLog.d("Twipple", "AccountListActivity.getUsers()");
		// Accounts come back fresh from SettingUtil on each call, replacing the field.
		mUsers = SettingUtil.getAccounts(this);
		for (UserBean user: mUsers){
			// Matches the literal text "null" as a screen name. The loop breaks right after
			// remove, which avoids a ConcurrentModificationException from the for-each iterator,
			// so only one such entry is handled per call. menuAccountDelete then calls getUsers
			// again while accounts remain, which catches any further ones.
			if (user.getScreenName().equals("null")) {
				mUsers.remove(user);
				menuAccountDelete(user);
				break;
			}
		}
		sendMessageUserAccount(mUsers);
		getProfileImage(mUsers);
	}
	
	/**
	 * 
	 *<p>アイコン画像の取得</p>
	 *
	 * @param users
	 */
	private void getProfileImage(List<UserBean> users) {
		MyLog.d("Twipple", "AccountListActivity.getProfileImage()");
		for (UserBean user : users) {
			// Each user's bigger-size icon is requested in turn; every false return posts its own
			// MSG_SETIMAGE.
			if(!TwitterHelper.getInstance().getProfileImage(this,user.getImageUrl(),ProfileImageSize.BIGGER)){
				sendMessageSetImage();
			}
		}
	}

	/**
	 * アカウント削除処理
	 * 
	 * <p>・アカウントリストからユーザ情報を削除<br />
	 *    ・画面のアカウントを変更<br />
	 *    ・アカウント取得処理{@link getUsers}を呼び出し、{@link userListHandleMessage}に送信
	 * </p>
	 * @param userBean ユーザ情報
	 * @see getUsers userListHandleMessage
	 */
	private void menuAccountDelete(UserBean userBean) {
		MyLog.d("Twipple", "AccountListActivity.menuAccountDelete()");
		SharedPreferences sp = this.getSharedPreferences("twipple", MODE_PRIVATE);
		SharedPreferences.Editor e = sp.edit();
		// Accounts are stored under their screen name as the key, so removing that key forgets the
		// account.
		e.remove(userBean.getScreenName());
		e.commit();
		TwitterHelper twHelper = TwitterHelper.getInstance();
		// Deleting the active account logs it out first.
		if (userBean.getScreenName().equals(twHelper.getScreenName(this))) {
			twHelper.logout();
		}

		MyLog.d("Twipple", "delete account. userId = " + userBean.getScreenName());
		
		mUsers = SettingUtil.getAccounts(this);
		// When the deleted account is still reported as active and others remain, the first
		// remaining account becomes active. isShowhome false means no MSG_LOGIN is posted, so this
		// screen stays open.
		if (userBean.getScreenName().equals(twHelper.getScreenName(this)) && mUsers.size() > 0){
			try {
				this.changeLoginUser(mUsers.get(0).getScreenName(), false);
			} catch (Exception exc) {
				Toast.makeText(
						getApplicationContext(), 
						R.string.get_account_info_failure, 
						Toast.LENGTH_SHORT).show();
				MyLog.e("Twipple", exc.getLocalizedMessage());
	            exc.printStackTrace();
			}
		}
		// With no accounts left, the agreement page is opened and this screen finishes; otherwise
		// the list is reloaded through getUsers.
		if(mUsers.size() == 0){
			MyLog.d("Twipple",	"#####ALL ACCOUNT DELETE######");
			Intent intent = new Intent(this,AgreePageActivity.class);
			startActivity(intent);
			finish();
		} else {
			getUsers();
		}
	}
	

	/**
	 * 画像更新メッセージ送信処理
	 * 
	 * <p>・アカウントのプロフィール画像取得後に、画面の内容を更新する<br />
	 *    ・メッセージ{@link MSG_SETIMAGE}を作成し、handlerに登録
	 * </p>
	 */
	private void sendMessageSetImage() {
		Message msg = new Message();
		msg.arg1 = MSG_SETIMAGE;
		handler.sendMessage(msg);
	}


	/**
	 * アカウント一覧設定画面再設定メッセージ送信
	 * 
	 * <p>・アカウント情報を読み込み完了後、その後表示情報を表示するためのメッセージを送信する。<br />
	 *     ・メッセージ{@link MSG_INITITEM}でアカウント一覧を再設定、userListHandleMessageに送信
	 * </p>
	 * @param user ユーザ情報リスト
	 * @see userListHandleMessage
	 */
	private void sendMessageUserAccount(List<UserBean> user) {
		Message msg = new Message();
		msg.arg1 = MSG_INITITEM;
		msg.obj = user;
		handler.sendMessage(msg);
	}

	
	private void sendMessageLogin(boolean result) {
		MyLog.d("Twipple", "sendMessageLogin");
		Message msg = new Message();
		msg.arg1 = MSG_LOGIN;
		msg.obj = result;
		handler.sendMessage(msg);
	}

	/**
	 * 切り替えたアカウントに対する処理
	 * 
	 * <p>・タイムラインのActivityを起動する<br />
	 *    ・認証情報の切り替え<br />
	 *    ・初回更新前ならタイムラインよりtweetを取得(getAllNewTimeline)
	 * </p>
	 */
	private void startNewUser(){
	    final Intent intent = new Intent(this, TwippleMainActivity.class);
	    // FLAG_ACTIVITY_CLEAR_TOP reuses an existing main activity in the task and closes any
	    // activities above it.
	    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    startActivity(intent);
		SynchronizationUtil.getInstance(this).switchOAuthAuthorizationInfo(this);
	    SharedPreferences sp = this.getSharedPreferences("twipple", MODE_PRIVATE);
	    // The first-time timeline fetch runs only if accounts are stored and the current user
	    // exists.
	    if (sp != null && sp.getAll().size() > 0
				 && UserInfoManager.getInsrance().currentUserExists(this)) {
			
			if (!TwippleUtils.getInitUpdateState(this)) {
				TimelineUtil.showTimelineToast(this, getString(R.string.timeline_toast_getting_latest_informaiton));
				
				// The init-update flag is set before the fetch, so the fetch is attempted once
				// even if it throws; a TwitterException is only printed.
				TwippleUtils.setInitUpdateState(this, true);
				try {
					TwippleUtils.getAllNewTimeline(this, TwitterHelper.getInstance().getId(this));
				} catch (TwitterException e) {
					e.printStackTrace();
				}
			}
	    }
	}

	private void menuAccountNew() {
		// The consumer key and secret are stored encrypted and are decrypted before being given to
		// OAuthAuthorization.
		String consumerKey = TwippleUtils.decrypt(TwitterHelper.getInstance().getConsumerKey(this));
		String consumerSecret = TwippleUtils.decrypt(TwitterHelper.getInstance().getConsumerKeySecret(this));
		Configuration conf = ConfigurationContext.getInstance();
		// A fresh OAuthAuthorization is made for each add attempt. LoginNewAccountTask later uses
		// this same instance, which holds the request token, to get the access token.
		oauth = new OAuthAuthorization(conf);
		oauth.setOAuthConsumer(consumerKey, consumerSecret);
		Log.d("AccountListActivity", "AsyncTask execute");
		AsyncTask<Void, Void, RequestToken> task = new AsyncTask<Void, Void, RequestToken>() {
		
			@Override
			protected void onPreExecute() {
				// The progress dialog is indeterminate and not cancelable, so the user waits until
				// onPostExecute dismisses it.
				mProgressDialog= ProgressDialog.show(
						AccountListActivity.this , 
			        null,
			        getResources().getString(R.string.oauth_start) ,
			        true, 
			        false);
			}
			@Override
			protected RequestToken doInBackground(Void... params) {
				RequestToken req = null;
				try {
					// The network request runs in the background; a TwitterException leaves req
					// null, which onPostExecute reports with a toast.
					req= oauth.getOAuthRequestToken(getCallbackURL());
				} catch (TwitterException e) {
					e.printStackTrace();
				}
				return req;
			}
			
			@Override
			protected void onPostExecute(RequestToken req){
				mProgressDialog.dismiss();
				if (req == null) {
					Toast.makeText(getApplicationContext(), getString(R.string.oauth_error_message), Toast.LENGTH_LONG).show();
				} else {
					requestToken = req;
					String authURL = requestToken.getAuthorizationURL();
					// Turning off cookie acceptance and appending force_login=true make the
					// sign-in page ask for credentials instead of reusing a saved session, so a
					// different account can be added.
					CookieSyncManager.createInstance(AccountListActivity.this);
					CookieManager.getInstance().setAcceptCookie(false);
					startActivityForResult(
							new Intent(Intent.ACTION_VIEW, Uri.parse(authURL+"&force_login=true")),0);
				}
			}
			
		};
	    if(Build.VERSION.SDK_INT >= 11)
	    {
	    	task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	    }
	    else
	    {
	    	task.execute();
	    }
	}
	/**
	 * The browser redirect to the callback scheme arrives here. Only a URI starting with the
	 * current callback URL starts LoginNewAccountTask; a null intent, a null URI or any other URI
	 * falls through to the error toast.
	 */
	protected void onNewIntent (Intent intent){
		super.onNewIntent(intent);
		
		if (intent != null) {
			Uri uri = intent.getData();
			if (uri != null && uri.toString().startsWith(this.getCallbackURL())) {
				try {
					Log.d("AccountListActivity", "LoginNewAccountTask execute");
					if (Build.VERSION.SDK_INT >= 11) {
						new LoginNewAccountTask(getApplicationContext()).executeOnExecutor(
								AsyncTask.THREAD_POOL_EXECUTOR, uri);
					} else {
						new LoginNewAccountTask(getApplicationContext()).execute(uri);
					}
					// Returning here skips the error toast after the task is started; an exception
					// also returns without a toast.
					return;
				} catch (Exception e) {
					e.printStackTrace();
					return;
				}
			}
		}
		Toast.makeText(getApplicationContext(), getString(R.string.oauth_error_message), Toast.LENGTH_LONG).show();
	};
	
	private String getCallbackURL()
	{
		String ret = null;
		
		// Pro installs register a different callback scheme, so the URL is picked at call time.
		if (TwippleUtils.isPro(getApplicationContext()))
		{
			ret = CALLBACK_URL_PRO;
		}
		else
		{
			ret = CALLBACK_URL;
		}
		
		return ret;
	}
	
	/**
	 * Inner class, so it shares the outer oauth instance and mProgressDialog.
	 */
	class LoginNewAccountTask extends AsyncTask<Uri, Void, Boolean>{
		private Context context;
		private User loginUser;
		/**
		 * The constructor shows the progress dialog, so the task must be created on the UI thread,
		 * as onNewIntent does.
		 */
		public LoginNewAccountTask(Context context) throws TwitterException {
			this.context = context;
			mProgressDialog= ProgressDialog.show(
				AccountListActivity.this , 
		        null,
		        getResources().getString(R.string.option_account_loading) ,
		        true, 
		        false);
		}
		@Override
		protected Boolean doInBackground(Uri... params) {
			// params[0] is the callback URI; its oauth_verifier query value completes the OAuth
			// exchange.
			String verifier = params[0].getQueryParameter("oauth_verifier");
			boolean ret = true;
			try {
				AccessToken accessToken =
					oauth.getOAuthAccessToken(verifier);
				String token = accessToken.getToken();
				String tokenSecret = accessToken.getTokenSecret();
            	String consumerKey = TwitterHelper.getInstance().getConsumerKey(this.context);
            	String consumerSecret = TwitterHelper.getInstance().getConsumerKeySecret(this.context);
            	// TwitterHelper is switched to the new token before showUser, so the profile
            	// lookup runs as the new account.
            	TwitterHelper.getInstance().setTwitter(accessToken, consumerKey, consumerSecret);
            	loginUser = TwitterHelper.getInstance().getTwitter(this.context).showUser(accessToken.getUserId());
            	UserInfoManager.getInsrance().setUserInfo(this.context,
            			String.valueOf(loginUser.getId()),
						loginUser.getScreenName(),
						token,
						tokenSecret,
						TwitterHelper.getInstance().getImageUrl(loginUser.getProfileImageURL().toString(),ProfileImageSize.BIGGER),
						true,
						consumerKey,
						consumerSecret);
            	Dao.getInstance(this.context).insertUserInfo(loginUser);
			} catch (Exception e) {
				// ログ出力後、再ログインして失敗を返す
				MyLog.e("Twipple", "login error! " + e.getLocalizedMessage());
				// Any failure in the exchange, lookup or storage triggers reLogin and returns
				// false.
				TwitterHelper.getInstance().reLogin(this.context);
				ret = false;
			}
			return ret;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			mProgressDialog.dismiss();
		    if(result){
		    	// Success only reloads the list; it does not post MSG_LOGIN, so the screen stays
		    	// open and the new account is not made active here.
		    	getUsers();
		    } else {
		    	Toast.makeText(
		    			AccountListActivity.this, 
		    			this.context.getResources().getString(R.string.option_account_auth_error), 
		    			Toast.LENGTH_LONG).show();
		    }
		}
	}
}
