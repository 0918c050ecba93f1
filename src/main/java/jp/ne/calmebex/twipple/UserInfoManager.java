/*
 * Keeps the app's saved Twitter accounts in SharedPreferences and tracks which one is the current
 * default. Each account is stored in the "twipple" preferences as a JSON string keyed by its
 * screen name. The "current" preferences hold only that screen name, under the key "current". A
 * single shared instance keeps the current AccountBean in memory once it is set; until then,
 * getCurrentUserInfo re-reads both files on every call. setUserInfo is the write path: it saves
 * the account and then makes it current.
 */
package jp.ne.calmebex.twipple;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import jp.ne.calmebex.twipple.setting.AccountBean;
import jp.ne.calmebex.twipple.twitter.TwitterHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ユーザー情報を一元管理するためのクラス<br/>
 * シングルトンパターン<br/>
 * getInsrance()で、このクラスのインスタンスを取得する<br/>
 * <p>
 * SharedPreferencesで管理するため、SharedPreferencesアクセスのためコンテキストが必要
 * </p>
 * <p>
 * アクセストークン、アクセストークンキーなどのアカウント情報は、<br/>
 * SharedPreferencesで、｛screenName:アカウント情報のJSON表現｝で保存する。<br/>
 * JSONを格納するファイル：twipple<br/>
 * 現在のデフォルトユーザーについては、別のファイル：currentに保存する<br/>
 * このファイルにはキー"current"にデフォルトユーザーのscreenNameのみが保存される<br/>
 * </p>
 */
public class UserInfoManager {

	/**
	 * Keys read out of each stored account JSON by getUserInfo and getUserIdList.
	 */
	public static final String TOKEN_KEY = "token";
	public static final String TOKEN_SECRET_KEY = "token_secret";
	public static final String USER_ID_KEY = "id";
	public static final String SCREEN_NAME_KEY = "screenName";
	public static final String ICON_URL_KEY = "iconUrl";
	public static final String OAUTH_KEY = "OAuth";
	public static final String CONSUMER_KEY_KEY = "consumerKey";
	public static final String CONSUMER_KEY_SECRET_KEY = "consumerKeySecret";

	private static UserInfoManager instance = null;

	/**
	 * In-memory current account; it stays null until setCurrentUserInfo runs in this process.
	 */
	AccountBean currentUserInfo = null;

	private UserInfoManager()
	{}

	/**
	 * Lazy singleton; synchronized so that two threads calling it first at the same time cannot
	 * create two instances.
	 */
	public static synchronized UserInfoManager getInsrance()
	{
		if (instance == null) {
			instance = new UserInfoManager();
		}
		return instance;
	}

	/**
	 * The account is saved before it is marked current, so its JSON is already in "twipple" when
	 * its screen name is written to "current".
	 */
	public void setUserInfo(Context context, String user_id,
			String screen_name, String token, String token_secret,
			String iconUrl, boolean isOAuth, String consumerKey, String consumerSecretKey)
	{
		AccountBean userInfo = new AccountBean(user_id, screen_name, token,
				token_secret, iconUrl, isOAuth, consumerKey, consumerSecretKey);
		this.saveUserInfo(context, userInfo);
		this.setCurrentUserInfo(context, userInfo);

	}

	public void setCurrentUserInfo(Context context, AccountBean currentUser)
	{
		this.currentUserInfo = currentUser;
		this.saveCurrentUserInfo(context, currentUser.getScreenName());
	}

	/**
	 * When nothing is cached, reads the screen name from "current" and loads that account. The
	 * loaded bean is not cached, and any exception from the lookup or the JSON parse turns into
	 * null. Once setCurrentUserInfo has run, the cached bean is returned without touching
	 * preferences.
	 */
	public AccountBean getCurrentUserInfo(Context context)
	{
		if (currentUserInfo == null) {
			AccountBean bean = null;
			try {
				SharedPreferences current = context.getSharedPreferences(
						"current",
						Context.MODE_PRIVATE);
				// デフォルトユーザー情報の読み取り（ここではscreenNameのみ取得）
				String currentUserName = current.getString(
						"current", "");
				// 実際のユーザー情報を取得
				bean = this.getUserInfo(context, currentUserName);
			} catch (Exception e) {
				bean = null;
			}
			return bean;
		} else {
			return this.currentUserInfo;
		}
	}
	
	/**
	 * Reads the current user through getCurrentUserInfo, so the preference fallback is used when
	 * the in-memory field is not set. Token, OAuth flag and consumer keys are kept, and the entry
	 * is saved under the new screen name; the entry under the old screen name is removed.
	 */
	public void editCurrentUserInfo(Context context, String userId, String screenName, String iconUrl) throws JSONException{
		AccountBean current = this.getCurrentUserInfo(context);
		String oldScreenName = current.getScreenName();
		this.setUserInfo(context, userId, screenName, 
				current.getToken(), 
				current.getToken_secret(), 
				iconUrl, 
				current.isOAuth(), 
				current.getConsumerKey(), 
				current.getConsumerSecretKey());
		// The removal runs after the save, and only when the name changed; with an unchanged name
		// it would delete the entry that was just written.
		if (oldScreenName != null && !oldScreenName.equals(screenName)) {
			context.getSharedPreferences("twipple", Context.MODE_PRIVATE)
					.edit().remove(oldScreenName).commit();
		}
	}

	/**
	 * スクリーンネームをもとにアカウント情報取得
	 * 
	 * @param screenName
	 * @return
	 */
	public AccountBean getUserInfo(Context context, String screenName)
			throws Exception
	{
		SharedPreferences sp = context.getSharedPreferences(
				"twipple", Context.MODE_PRIVATE);
		String accountInfo = sp.getString(screenName, "");

		// A stored string that is not a JSON object makes this constructor throw, and the
		// exception goes to the caller.
		JSONObject json = new JSONObject(accountInfo);
		// Entries without the OAuth key are read as false.
		boolean isoauth = false;
		try {
			isoauth = json.getBoolean(UserInfoManager.OAUTH_KEY);
		} catch (org.json.JSONException json_e) {
		}
		//キーがない場合は旧ConsumerKeyを使う(アップデート前のデータの救済処置)
		String consumerKey = null;
		String consumerSecret = null;
		// If either consumer key is absent, both are replaced by TwitterHelper's old pair, so the
		// two values never come from different sources.
		try {
			consumerKey = json.getString(UserInfoManager.CONSUMER_KEY_KEY);
			consumerSecret = json.getString(UserInfoManager.CONSUMER_KEY_SECRET_KEY);
		} catch (org.json.JSONException json_e) {
			consumerKey = TwitterHelper.getInstance().getOldConsumerKey(context);
			consumerSecret = TwitterHelper.getInstance().getOldConcumerKeySecret(context);
		}
		// The five remaining keys are required; a missing one throws JSONException out of this
		// method.
		AccountBean ab = new AccountBean(json
				.getString(UserInfoManager.USER_ID_KEY),
				json.getString(UserInfoManager.SCREEN_NAME_KEY),
				json.getString(UserInfoManager.TOKEN_KEY),
				json.getString(UserInfoManager.TOKEN_SECRET_KEY),
				json.getString(UserInfoManager.ICON_URL_KEY), isoauth,
				consumerKey,
				consumerSecret);

		return ab;
	}

	/**
	 * 現在登録されているユーザーのID(JSONの"id"キーから取得)リストを取得する。<br/>
	 * 
	 * @return ユーザーIDリスト
	 * @throws JSONException
	 */
	public List<String> getUserIdList(Context context) throws JSONException
	{
		List<String> retList = new ArrayList<String>();
		SharedPreferences sp = context.getSharedPreferences(
				"twipple", Context.MODE_PRIVATE);
		// Walks every key in the file in the key set's iteration order. One entry that fails to
		// parse aborts the whole list with JSONException.
		Set<String> nameSet = sp.getAll().keySet();
		for (String name : nameSet) {
			String accountInfo = sp.getString(name, "");
			JSONObject json = new JSONObject(accountInfo);
			retList.add(json.getString(UserInfoManager.USER_ID_KEY));
		}

		return retList;
	}

	/**
	 * 
	 * 現在のデフォルトユーザーが存在するかチェック
	 */
	public boolean currentUserExists(Context context)
	{
		if (getCurrentUserInfo(context) == null) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * ユーザー情報をJSONオブジェクトの形に直して保存 [file形式] Map<screen_name, JSONオブジェクトの文字列>
	 */
	private void saveUserInfo(Context context, AccountBean user)
	{
		SharedPreferences sp = context.getSharedPreferences(
				"twipple", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = sp.edit();

		JSONObject json = new JSONObject(user.getMap());
		// Keyed by screen name, so saving an account whose screen name already exists replaces
		// that entry.
		edit.putString(user.getScreenName(), json.toString());
		edit.commit();
	}

	/**
	 * 現在のデフォルトユーザーのscreennameを保存
	 * 
	 * @param context
	 *            コンテキスト
	 * @param screen_name
	 *            デフォルトユーザーのスクリーンネーム
	 */
	private void saveCurrentUserInfo(Context context, String screen_name)
	{
		SharedPreferences sp = context.getSharedPreferences(
				"current", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = sp.edit();
		
		// Clearing first leaves the file holding only the single "current" key.
		edit.clear();
		edit.putString("current", screen_name);

		edit.commit();
	}

}
