/*
 * Application object that holds state shared by all activities: tweets chosen as reply targets and
 * two stored user lists. On creation it sets up logging, shows an offline toast when no network is
 * connected, and runs a one-time change of the image service preference. Reply targets are
 * compared by tweet id throughout.
 */
package jp.ne.calmebex.twipple;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import jp.ne.calmebex.twipple.common.MyLog;
import jp.ne.calmebex.twipple.setting.SettingReader;

import twitter4j.User;

public class MyApplication extends Application {
    // リプライ対象TweetBean
    private List<TweetBean> replyTweetList = Collections.synchronizedList(new LinkedList<TweetBean>());
    // 保存しておくユーザ一覧
    private List<User> showUserList = new ArrayList<User>();
    private List<User> showOnewayUserList = new ArrayList<User>();

    @Override
    public void onCreate() {
        // Logging is set up before the first log call and before the rest of startup.
        MyLog.init(this);
        MyLog.d("Twipple", "MyApplication onCreate");
        super.onCreate();

        // 接続できなかった時通知
        ConnectivityManager cMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cMgr.getActiveNetworkInfo();
        // The toast appears when there is no active network, or it is unavailable or not
        // connected; startup continues either way.
        if (netInfo == null || !netInfo.isAvailable() || !netInfo.isConnected()) {
            Toast.makeText(this, R.string.error_offline, Toast.LENGTH_LONG).show();
        }

        deleteTwitpicFromUploadMedias();
    }

    /**
     * 写真共有サービスでTwitpicを選択している場合、画像共有サービスを「Twippleのみ」に変更する。
     * 
     * 変更は一度だけ行う。
     */
    private void deleteTwitpicFromUploadMedias() {

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // 写真共有サービスでTwitpicを選択しているとき
        if (!sp.getBoolean(getString(R.string.delete_twitpic_from_upload_medias), false)
                && Integer.parseInt(sp.getString("option_cooperation_image_service_key", "1")) == 2) {

            // 写真共有サービスを「Twippleのみ」に変更
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("option_cooperation_image_service_key", String.valueOf(1));
            editor.putBoolean(getString(R.string.delete_twitpic_from_upload_medias), true);

            // commit writes synchronously, so the flag is stored before onCreate goes on.
            editor.commit();

        }

    }

    @Override
    public void onTerminate() {
        MyLog.d("Twipple", "MyApplication onTerminate");
        super.onTerminate();
    }

    /**
     * Home画面からtaskキルする
     */
    public void exitApplication(Activity activity) {
        // Home画面へ遷移
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        startActivity(intent);

        // taskキルされるまで待つ
        try {
            // Blocks the calling thread for one second while the home screen comes up, before the
            // package restart is requested.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        ActivityManager manager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        manager.restartPackage(getPackageName());
    }

    /**
     * The argument c is not used; the color is read from SettingReader with the application
     * context.
     */
    public SettingReader.BaseColor getBaseColor(Context c) {
        return SettingReader.getInstance(getApplicationContext()).getBaseColor();
    }

    public void setBaseColor(SettingReader.BaseColor baseColor) {
    }

    /**
     * リプライ先ユーザ名のString型配列を返す
     * 
     * @return
     */
    public String[] getReplyUsersStr() {
        // リプライ先ユーザ名のリスト
        Set<String> replyUserNames = new LinkedHashSet<String>();

        // A LinkedHashSet drops repeated screen names but keeps the order of first appearance;
        // e.g. replies to a, b, a give [a, b].
        for (TweetBean replyTweet : replyTweetList) {
            replyUserNames.add(replyTweet.getScreenName());
        }

        // 同じユーザ名を除いてStringの配列を返す
        MyLog.d("Twipple", "replyUserNames size=" + replyUserNames.size());
        String[] users = new String[replyUserNames.size()];
        replyUserNames.toArray(users);
        return users;

    }

    /**
     * リプライ対象Statusを返す
     * 
     * @return リプライ対象Status
     */
    public TweetBean getReplyTweet() {
        return replyTweetList.isEmpty() ? null : replyTweetList.get(0);
    }

    /**
     * リプライ対象を追加する
     * 
     * @param addTweet リプライ対象Status
     */

    public synchronized void addReplyTweet(TweetBean addTweet) {
        // Duplicates are not checked, so the same tweet can be added twice.
        replyTweetList.add(addTweet);
    }

    /**
     * リプライ対象Statusをクリアする
     */
    public void clearReplyTweet() {
        replyTweetList.clear();
    }

    /**
     * リプライ対象を削除する
     * 
     * @param rmTweet
     * @return replyTweetListが空の場合trueを返す
     */
    public boolean removeReplyTweet(TweetBean rmTweet) {
        for (TweetBean replyTweet : replyTweetList) {
            // Only the first entry with a matching id is removed; the break also ends the loop
            // right after removing, since continuing to iterate would throw
            // ConcurrentModificationException.
            if (replyTweet.getId() == rmTweet.getId()) {
                replyTweetList.remove(replyTweet);
                break;
            }
        }

        return replyTweetList.isEmpty();
    }

    /**
     * tweetがリプライ先として選択されているか
     * 
     * @param tw 選択されているか調べたいTweetBean
     * @return trueなら選択されている
     */
    public boolean isReplyTweet(TweetBean tw) {
        for (TweetBean replyTweet : replyTweetList) {
            if (replyTweet.getId() == tw.getId()) {
                return true;
            }
        }
        return false;
    }

    /** ユーザー一覧保存用 **/
    public void setShowUserList(List<User> list) {
        // Stores the caller's list itself, so later changes by the caller show here.
        showUserList = list;
    }

    public List<User> getShowUserList() {
        return showUserList;
    }

    public void clearShowUserList() {
        // The null check covers a null list passed to setShowUserList.
        if (showUserList != null) {
            showUserList.clear();
        }
    }

    /** 片思いユーザー一覧保存用 **/
    public void setShowOnewayUserList(List<User> list) {
        // Stores the caller's list itself, like setShowUserList.
        showOnewayUserList = list;
    }

    public List<User> getShowOnewayUserList() {
        return showOnewayUserList;
    }

    public void clearShowOnewayUserList() {
        if (showOnewayUserList != null) {
            showOnewayUserList.clear();
        }
    }
}
