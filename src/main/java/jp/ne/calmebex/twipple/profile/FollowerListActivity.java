/*
 * Shows the followers of the account named by the EXTRA_SELECTED_SCREEN_NAME intent extra, using
 * PageableUserListActivity for paging and display. getUsers() reads that name, loads the first
 * page and posts it as the initial items. getUsers(long) loads later pages for the same name and
 * posts them as added items, so it depends on getUsers() having run first. Both queue the fetched
 * users and report a TwitterException through sendMessageError.
 */
package jp.ne.calmebex.twipple.profile;

import android.content.Intent;
import android.os.Bundle;

import java.util.List;

import jp.ne.calmebex.twipple.PageableUserListActivity;
import jp.ne.calmebex.twipple.R;
import jp.ne.calmebex.twipple.common.MyLog;
import jp.ne.calmebex.twipple.twitter.TwitterHelper;

import twitter4j.TwitterException;
import twitter4j.User;

public class FollowerListActivity extends PageableUserListActivity {

    // ScreenName //
    protected String screenName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        titlebarCreator.setTitleText(getString(R.string.show_follower_title));
    }

    @Override
    protected void getUsers() {
        // Intentからユーザー名を取得
        MyLog.d("Twipple", "FollowerListActivity.getUsers ScreenName=" + screenName);
        Intent intent = getIntent();
        screenName = intent.getStringExtra("EXTRA_SELECTED_SCREEN_NAME");

        try {
            // The page requested is whatever currentCursor the base class holds at this point.
            pageableUsers = TwitterHelper.getInstance().getTwitter(this)
                    .getFollowersList(screenName, currentCursor);
            MyLog.d("Twipple", "FollowerListActivity.getUsers FollowerStatus="
                    + pageableUsers.size());
            sendMessageInitItem(pageableUsers);
            addUserQueue(pageableUsers);
        } catch (TwitterException e) {
            MyLog.e("Twipple", "Failed to get followers.");
            sendMessageError(R.string.list_menu_get_follower_fail);
            e.printStackTrace();
        }
    }

    @Override
    protected void getUsers(long cursor) {
        MyLog.d("Twipple", "FollowersListActivity.getUsers cursor=" + cursor);

        try {
            // The cursor argument is only logged; the request uses the inherited currentCursor
            // field.
            pageableUsers = TwitterHelper.getInstance().getTwitter(this)
                    .getFollowersList(screenName, currentCursor);
            MyLog.d("Twipple",
                    "FollowerListActivity.getUsers FollowersStatus=" + pageableUsers.size());
            sendMessageAddItem(pageableUsers);
            addUserQueue(pageableUsers);
        } catch (TwitterException e) {
            sendMessageError(R.string.list_menu_get_follower_fail);
            e.printStackTrace();
        }
    }

    // 継承用メソッド //
    @Override
    protected List<User> getInsertUsers(List<User> users) {
        // Returns the fetched page unchanged, so every follower on it is inserted.
        return users;
    }

    /**
     * 言語によって広告のキーを切り替える
     */
    @Override
    public String getMedietionID() {
        String mediaKey;
        // A device locale language of Japanese selects the jp ad key; every other language gets
        // the en key.
        if (getResources().getConfiguration().locale.getLanguage().equals("ja")) {
            mediaKey = getString(R.string.adwhirl_frame1_jp_key);
        } else {
            mediaKey = getString(R.string.adwhirl_frame1_en_key);
        }
        return mediaKey;
    }
}
