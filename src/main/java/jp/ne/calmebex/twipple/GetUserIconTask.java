/*
 * Background thread that drains a queue of Twitter users and fetches each user's bigger profile
 * image through TwitterHelper. The constructor starts the thread at once, and insertQueue can feed
 * it from other threads because the queue is concurrent. The subclass's sendMessageSetImage(false)
 * reports each failed fetch, and sendMessageSetImage(true) reports once each time the queue runs
 * empty. getIconStop ends the loop, after which the queue is cleared.
 */
package jp.ne.calmebex.twipple;

import android.app.Activity;

import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import jp.ne.calmebex.twipple.common.MyLog;
import jp.ne.calmebex.twipple.profile.ProfileImageSize;
import jp.ne.calmebex.twipple.twitter.TwitterHelper;

import twitter4j.User;

public abstract class GetUserIconTask extends Thread {

    private Queue<User> userQueue;

    private volatile boolean isRunning = true;
    private Activity activity;

    public GetUserIconTask(Activity activity) {
        this.activity = activity;
        userQueue = new ConcurrentLinkedQueue<User>();
        this.start();
    }

    public void insertQueue(List<User> addUsers) {
        // ユーザリストをQueueに追加
        for (User user : addUsers) {
            userQueue.offer(user);
        }
        MyLog.d("Twipple", "addUserQueue queueSize=" + userQueue.size());
    }

    @Override
    public void run() {
        boolean isPost = false;
        // isRunning is volatile so the loop sees getIconStop from another thread. It is checked
        // only between users or after a one-second sleep, so stopping can lag by a sleep or one
        // download.
        while (isRunning) {
            // プロフィール画像を取得
            User user = userQueue.poll();
            if (user == null) {
                try {
                    // isPost keeps the "finished" callback to one per empty spell; taking a user
                    // resets it.
                    if (!isPost) {
                        sendMessageSetImage(true);
                        isPost = true;

                    }
                    // An interrupt only cuts the sleep short and does not stop the thread.
                    sleep(1000);
                } catch (InterruptedException e) {
                }
                continue;
            }
            isPost = false;
            if (!TwitterHelper.getInstance().getProfileImage(activity.getApplicationContext(),
                    user.getProfileImageURL().toString(), ProfileImageSize.BIGGER)) {
                sendMessageSetImage(false);
            }
        }
        userQueue.clear();
    }

    public abstract void sendMessageSetImage(boolean finish);

    public void getIconStop() {
        isRunning = false;
    }
}
