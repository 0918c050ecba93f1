/*
 * Expandable-list adapter with three groups: the lists of a given user, subscribed lists, and a
 * single entry for registered lists. The first two groups take their children from userLists[0]
 * and userLists[1]. The last group has exactly one child, for which getChild returns null, and
 * getChildView renders that child as the registered-lists entry. List rows show name, member and
 * subscriber counts, description, a private marker and a cached profile image. Only when the lists
 * belong to the logged-in user does a row also show either a progress indicator (while that list
 * is updating) or an unread-count badge.
 */
package jp.ne.calmebex.twipple.timeline;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import jp.ne.calmebex.twipple.ColorBaseUtil;
import jp.ne.calmebex.twipple.Dao;
import jp.ne.calmebex.twipple.ImageUtil;
import jp.ne.calmebex.twipple.R;
import jp.ne.calmebex.twipple.common.MyLog;
import jp.ne.calmebex.twipple.profile.ProfileImageSize;
import jp.ne.calmebex.twipple.timeline.tab.ListSelectActivity;
import jp.ne.calmebex.twipple.twitter.TwitterHelper;
import jp.ne.calmebex.twipple.util.LinkMaker;

import twitter4j.UserList;

/**
 * ユーザリストに表示するアダプタ
 *
 */
public class ListSelectAdapter extends BaseExpandableListAdapter {

    private Activity activity = null;

    // 表示データ
    private String[] groups;

    /**
     * Indexed by group position; it must hold at least groups.length - 1 entries, which is two.
     */
    private List<UserList>[] userLists;

    private boolean isMyList = false;

    public ListSelectAdapter(Activity activity, List<UserList>[] userLists, String addUserSc) {
        this.activity = activity;
        this.userLists = userLists;

        String myName = TwitterHelper.getInstance()
                .getScreenName(activity);
        // The comparison is an exact, case-sensitive equals, and it decides whether rows show
        // progress and unread badges.
        if(myName.equals(addUserSc)) {
            isMyList = true;
        }

        Resources resource = activity.getResources();

        // Only the first title is formatted with the user's screen name; the order here fixes
        // which group is which.
        groups = new String[] {
                String.format(resource.getString(R.string.list_expandable_user), addUserSc),
                resource.getString(R.string.list_expandable_subscription),
                resource.getString(R.string.list_expandable_registered)};
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
            View v, ViewGroup parent) {

        // リスト項目作成
        View view = v;
        LayoutInflater inflater = LayoutInflater.from(activity);

        // A recycled group view is reused when given, so inflation happens only when v is null.
        if (v == null) {
            view = inflater.inflate(R.layout.userlist_expandable_list_item_1,
                    null);
        }
        TextView text = ((TextView) view.findViewById(R.id.UserListText));
        text.setText(getGroup(groupPosition).toString());
        LinkMaker.fixTextView(activity, text);
        ColorBaseUtil.setColor(TimelineUtil.getPopupActivity(activity), view);
        return view;
    }

    public View getChildView(int groupPosition, int childPosition,
            boolean isLastChild, View v, ViewGroup parent) {

        // 表示データ取得
        LayoutInflater inflater = LayoutInflater.from(activity);
        View view;
        // This is null exactly for the last group's single child, which selects the
        // registered-lists row below.
        final UserList userList = (UserList) getChild(groupPosition, childPosition);
        Context c = activity.getApplicationContext();
        Resources res = activity.getResources();

        /*
         * リスト項目作成
         */
        if(userList == null) {
            // 登録済みリストの項目を表示
            view = inflater.inflate(R.layout.userlist_expandable_list_item_3, null);
            ((TextView) view.findViewById(R.id.UserListText)).setText(res.getString(R.string.list_expandable_registered));
            ColorBaseUtil.setColor(TimelineUtil.getPopupActivity(activity), view);

        } else {
            // リスト情報を表示
            view = inflater.inflate(R.layout.userlist_expandable_list_item_2, null);
            ((TextView) view.findViewById(R.id.Name)).setText(userList.getName());
            ((TextView) view.findViewById(R.id.Member)).setText(res.getString(R.string.list_menu_member) + ":" 
                    + userList.getMemberCount() + " / " + res.getString(R.string.list_menu_following) + ":" + userList.getSubscriberCount());
            ((TextView) view.findViewById(R.id.Description)).setText(userList.getDescription());
            if (!userList.isPublic()) {
                ((ImageView) view.findViewById(R.id.PrivateImage))
                        .setVisibility(View.VISIBLE);
            } else {
                ((ImageView) view.findViewById(R.id.PrivateImage))
                        .setVisibility(View.GONE);
            }

            // プロフィール画像を表示
            String profileImageURL = TwitterHelper.getInstance().getImageUrl(userList.getUser().getProfileImageURL().toString(), ProfileImageSize.BIGGER);
            // Only the local cache is read here; nothing is downloaded, and uncached images fall
            // back to the noimage drawable.
            if (ImageUtil.isExistCacheProfileImageFile(activity, profileImageURL)) {
                try {
                    ((ImageView) view.findViewById(R.id.ProfileImage))
                            .setImageBitmap(ImageUtil.getImage(activity, profileImageURL));
                } catch (Exception e) {
                    e.printStackTrace();
                    // A failure while decoding the cached image is logged, and the row keeps the
                    // layout's default image.
                    MyLog.e("Twipple", "Exception(getChildView): "
                            + e.getLocalizedMessage());
                }
            } else {
                ((ImageView) view.findViewById(R.id.ProfileImage))
                        .setImageResource(R.drawable.noimage);
            }

            // For lists that are not the logged-in user's own, both the progress indicator and the
            // badge are hidden.
            if (!isMyList) {
                view.findViewById(R.id.ProgressDialog).setVisibility(View.GONE);
                view.findViewById(R.id.BatchView).setVisibility(View.GONE);
            } else if (ListSelectActivity.currentUpdateListId == userList
                    .getId()) {
                // 更新処理実行中
                view.findViewById(R.id.BatchView).setVisibility(View.GONE);
                view.findViewById(R.id.ProgressDialog).setVisibility(
                        View.VISIBLE);
            } else {
                // 未更新処理
                view.findViewById(R.id.ProgressDialog).setVisibility(View.GONE);
                view.findViewById(R.id.BatchView).setVisibility(View.VISIBLE);
                // The unread count is looked up by list id together with the logged-in user's id.
                int unreadTweetCount = Dao.getInstance(c)
                        .getUnreadTweetCount(
                                activity.getApplicationContext(),
                                userList.getId(),
                                TwitterHelper.getInstance().getId(c));
                ((TextView) view.findViewById(R.id.BatchView)).setText(String
                        .valueOf(unreadTweetCount));

                // Colors and the selector are applied to list rows only in this branch.
                ColorBaseUtil.setColor(TimelineUtil.getPopupActivity(activity), view);
                ColorBaseUtil.setSelector(activity, view);
            }
        }
        return view;
    }

    public Object getChild(int groupPosition, int childPosition) {
        // groups.length - 1 is 2, so positions 0 and 1 read from userLists and position 2 yields
        // null.
        if (groupPosition < groups.length - 1)
            return userLists[groupPosition].get(childPosition);
        else
            return null;
    }

    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    public int getChildrenCount(int groupPosition) {
        // The registered-lists group always reports one child, matching the null entry from
        // getChild.
        if (groupPosition < groups.length - 1)
            return userLists[groupPosition].size();
        else
            return 1;
    }

    public Object getGroup(int groupPosition) {
        return groups[groupPosition];
    }

    public int getGroupCount() {
        return groups.length;
    }

    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    public boolean hasStableIds() {
        return true;
    }

    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
