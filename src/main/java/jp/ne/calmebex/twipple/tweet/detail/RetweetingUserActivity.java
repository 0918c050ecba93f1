/*
 * Lists the users who retweeted one tweet, whose id arrives as a long extra under
 * EXTRA_KEY_RETWEETING_TWEET_ID. onCreate stores the id and sets the title. getUsers, overriding
 * the UserListActivity method, reads the id again from the Intent and asks Twitter for that
 * tweet's retweets. It then hands each retweet's author to the base class through
 * sendMessageInitItem and addUserQueue.
 */
package jp.ne.calmebex.twipple.tweet.detail;

import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import jp.ne.calmebex.twipple.R;
import jp.ne.calmebex.twipple.UserListActivity;
import jp.ne.calmebex.twipple.twitter.TwitterHelper;

import twitter4j.ResponseList;
import twitter4j.Status;
import twitter4j.TwitterException;
import twitter4j.User;

/**
 * リツイートユーザー表示(リスト)
 */
public class RetweetingUserActivity extends UserListActivity {

    public static final String EXTRA_KEY_RETWEETING_TWEET_ID = "EXTRA_KEY_RETWEETING_TWEET_ID";
    /**
     * Static, so shared by every instance of this activity; getUsers reloads it from its own
     * Intent right before the API call.
     */
    private static long retweetingTweetId = 0l;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // getExtras() must return non-null here; a missing key yields 0.
        retweetingTweetId = intent.getExtras().getLong(EXTRA_KEY_RETWEETING_TWEET_ID); 
        
        titlebarCreator.setTitleText(getString(R.string.tweet_detail_show_retweeting_user));
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void getUsers() {
        Intent intent = getIntent();
        retweetingTweetId = intent.getExtras().getLong(EXTRA_KEY_RETWEETING_TWEET_ID);

        // API呼び出し
        ResponseList<Status> statuses;
        try {
            statuses = TwitterHelper.getInstance().getTwitter(getApplicationContext()).getRetweets(retweetingTweetId);
            // リツイートしたユーザーの取得
            List<User> userlist = new ArrayList<User>();
            // Each returned Status is a retweet, so its author is a retweeting user; users are
            // kept in the order returned.
            for (int i = 0; i < statuses.size(); i++) {
                userlist.add(statuses.get(i).getUser());
            }
            sendMessageInitItem(userlist);
            addUserQueue(userlist);

        } catch (TwitterException e) {
            e.printStackTrace();
            // On a Twitter error the search_error message is sent and no users are delivered.
            sendMessageError(R.string.search_error);

            return;
        }

    }
    
    @Override
    public String getMedietionID() {
    	return null;
    }
}
