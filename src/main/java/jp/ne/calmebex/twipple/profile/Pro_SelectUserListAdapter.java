/*
 * Adds a selection check to each UserListAdapter row by asking the hosting edit screen whether the
 * row's user id is selected.
 */
package jp.ne.calmebex.twipple.profile;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import jp.ne.calmebex.twipple.R;
import jp.ne.calmebex.twipple.UserListAdapter;

import twitter4j.User;

/**
 * フォロー・フォロワーリスト編集画面の行アダプタ。選択中のユーザにチェックを表示する。
 */
public class Pro_SelectUserListAdapter extends UserListAdapter {

	private final int layout;

	public Pro_SelectUserListAdapter(Activity activity, int layout, List<User> users) {
		super(activity, layout, users);
		this.layout = layout;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			// Inflated here before super.getView, so the base adapter binds into this layout.
			view = layoutInflater.inflate(layout, null);
		}
		view = super.getView(position, view, parent);

		boolean selected = false;
		long id = getItem(position).getId();
		// Only the two edit screens supply a selection; under any other activity every row shows
		// as unselected.
		if (activity instanceof Pro_EditFollowerListActivity) {
			selected = ((Pro_EditFollowerListActivity) activity).isSelectedUser(id);
		} else if (activity instanceof Pro_EditFriendsListActivity) {
			selected = ((Pro_EditFriendsListActivity) activity).isSelectedUser(id);
		}
		// Both markers are set on every call because rows are recycled.
		view.findViewById(R.id.list_member_check_yes).setVisibility(selected ? View.VISIBLE : View.GONE);
		view.findViewById(R.id.list_member_check_no).setVisibility(selected ? View.GONE : View.VISIBLE);
		return view;
	}
}
