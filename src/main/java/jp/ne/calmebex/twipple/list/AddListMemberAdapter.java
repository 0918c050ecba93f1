/*
 * Shows each UserListBean as a row with the list name and one of two check markers chosen by
 * isCheck, then applies the app color theme to the row.
 */
package jp.ne.calmebex.twipple.list;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import jp.ne.calmebex.twipple.ColorBaseUtil;
import jp.ne.calmebex.twipple.R;
import jp.ne.calmebex.twipple.UserListBean;

/**
 * 自分のリスト一覧の行アダプタ。ユーザが登録済みのリストにチェックを表示する。
 */
public class AddListMemberAdapter extends ArrayAdapter<UserListBean> {

	private final Activity activity;
	private final int layout;
	private final LayoutInflater layoutInflater;

	public AddListMemberAdapter(Activity activity, int layout, List<UserListBean> lists) {
		super(activity, layout, lists);
		this.activity = activity;
		this.layout = layout;
		this.layoutInflater = activity.getLayoutInflater();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			// Inflated without a parent, so the root layout params from the XML are not applied.
			view = layoutInflater.inflate(layout, null);
		}
		UserListBean item = getItem(position);
		((TextView) view.findViewById(R.id.mylist_row_name)).setText(item.getUserList().getName());
		// Both markers are set on every call because rows are recycled; setting only one would
		// leave a stale marker from an earlier item.
		view.findViewById(R.id.list_member_check_yes).setVisibility(item.isCheck() ? View.VISIBLE : View.GONE);
		view.findViewById(R.id.list_member_check_no).setVisibility(item.isCheck() ? View.GONE : View.VISIBLE);
		// Runs on every bind, recycled rows included, so each row takes the current theme colors.
		ColorBaseUtil.setColor(activity, view);
		return view;
	}
}
