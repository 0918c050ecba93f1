/*
 * Base for user lists that load page by page with a cursor. A footer row at the end of the list
 * requests the next page: its click hides it and runs getUsers with the saved cursor on a new
 * thread. When a page arrives as a message, MSG_INITITEM and MSG_ADDITEM both end in updateFooter,
 * which saves the next cursor and shows the footer again, or removes it when no further page
 * exists.
 */
package jp.ne.calmebex.twipple;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ListView;

import java.util.List;

import jp.ne.calmebex.twipple.common.MyLog;
import jp.ne.calmebex.twipple.profile.Pro_FollowerListActivity;
import jp.ne.calmebex.twipple.profile.Pro_FriendsListActivity;

import twitter4j.PagableResponseList;
import twitter4j.User;

public abstract class PageableUserListActivity extends UserListActivity {

    /**
     * -1 is the cursor used before any page has been loaded; updateFooter replaces it with each
     * page's next cursor.
     */
    protected long currentCursor = -1;
    protected PagableResponseList<User> pageableUsers;
    protected View footer;

    @Override
    protected void userListHandleMessage(Message msg) {
        super.userListHandleMessage(msg);

        PagableResponseList<User> users = null;
        // Messages whose obj is not a PagableResponseList leave users null, and updateFooter needs
        // a non-null list.
        if (msg.obj instanceof PagableResponseList<?>) {
            users = (PagableResponseList<User>) msg.obj;
        }

        switch (msg.arg1) {
            case MSG_INITITEM:
                this.updateFooter(users);
                break;
            case MSG_ADDITEM:
                // Pro_FollowerListActivity and Pro_FriendsListActivity do not get users appended
                // here, but still have their views refreshed and footer updated.
                if (!(this instanceof Pro_FollowerListActivity) && !(this instanceof Pro_FriendsListActivity)) {
                    for (User user : getInsertUsers(users)) {
                        ((UserListAdapter) getListAdapter()).add(user);
                    }
                }
                getListView().invalidateViews();
                this.updateFooter(users);
                titlebarCreator.setProgressDialogVisible(View.GONE);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.footer = getLayoutInflater().inflate(R.layout.tweet_footer, null);
        // The footer is added up front; updateFooter later removes or re-adds it depending on
        // whether another page exists.
        getListView().addFooterView(footer, null, true);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        MyLog.d("Twipple", "UserListActivity onListItemClick:" + position);
        // The footer row is recognised by its view id, not by its position in the list.
        if (v.getId() == R.id.TweetFooter) {
            // 次のページを取得する
            titlebarCreator.setProgressDialogVisible(View.VISIBLE);

            this.readMore();
        } else {
            super.onListItemClick(l, v, position, id);
        }
    }

    protected void readMore() {
        MyLog.i("Twipple", "footer click.");
        // Hiding the footer first keeps it from being clicked again while the page loads.
        this.footer.setVisibility(View.GONE);
        new Thread() {

            @Override
            public void run() {
                // getUsers runs on this new thread, not on the UI thread.
                getUsers(currentCursor);
            }

        }.start();
    }

    /**
     * リストに追加するユーザリストの取得
     * 
     * @return 取得あるいは更新されたユーザリスト
     */
    protected abstract List<User> getInsertUsers(List<User> users);

    /**
     * ユーザリストの取得
     * 
     * @param cursor 取得したいページを示すカーソル
     */
    protected abstract void getUsers(long cursor);

    /**
     * フッターの表示と、カーソルの更新
     * 
     * 次のページがなければフッターを外す
     * 
     * @param users 取得あるいは更新されたユーザリスト
     */
    protected void updateFooter(PagableResponseList<User> users) {
        // 次のページがあるかないか
        if (!users.hasNext()) {
            // On the last page the footer is removed and the cursor keeps its old value.
            if (this.getListView().getFooterViewsCount() > 0) {
                this.getListView().removeFooterView(this.footer);
            }
            return;
        }

        currentCursor = users.getNextCursor();

        // A footer that was removed earlier is added back and gets its selector again; one still
        // attached is just made visible.
        if (getListView().getFooterViewsCount() == 0) {
            // フッター追加時にセレクタ(背景色)をセット
            this.getListView().addFooterView(this.footer, null, true);
            ColorBaseUtil.setSelector(this, this.footer);
        } else {
            this.footer.setVisibility(View.VISIBLE);
        }
        this.getListView().invalidateViews();

        MyLog.d("Twipple", "nextCusor=" + currentCursor);
    }
}
