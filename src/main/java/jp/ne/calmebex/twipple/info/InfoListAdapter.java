/*
 * Adapts a list of announcement categories to a two-level expandable list. Each category is a
 * group row showing its name, and each announcement in it is a child row with title, yyyy/MM/dd
 * date and a "new" marker. getChild sorts the category's own list by descending id before
 * indexing, and getChildView goes through getChild, so children appear newest-id-first. Group ids
 * and child ids are simply their positions.
 */
package jp.ne.calmebex.twipple.info;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import jp.ne.calmebex.twipple.R;

/**
 * Holds the category list by reference, and getChild reorders each category's announcement list in
 * place, so the caller sees the sorted order too.
 */
public class InfoListAdapter extends BaseExpandableListAdapter {

	/** アクティビティ */
	private Activity activity;
	/** お知らせカテゴリー一覧 */
	private List<InfoCategory> infoCategoryList;
	
	public InfoListAdapter(Activity activity,List<InfoCategory> infoCategoryList) {
		this.activity = activity;
		this.infoCategoryList = infoCategoryList;
	}
	
	@Override
	public Info getChild(int groupPosition, int childPosition) {

		// 親情報を取得
		InfoCategory groupInfo = infoCategoryList.get(groupPosition);
		
		// 親情報からお知らせのリストを取得
		List<Info> info = groupInfo.getInfoList();
		
		// 降順にソート
		Collections.sort(info, new Comparator<Info>(){
			@Override
			public int compare(Info object1, Info object2) {
				// Subtracting in reverse gives descending order: ids [3, 7, 5] become [7, 5, 3],
				// so childPosition 1 returns id 5.
				return object2.getId() - object1.getId();
			}
		});
		
		return info.get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Child ids are positions within their group, so children in different groups share ids.
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {

		// 見つかったレイアウトを再利用する場合のために引数の「convertView」を別の変数にセットしておく
		View conView = convertView;
		
		// 子の詳細情報を取得
		Info info = getChild(groupPosition, childPosition);
		
		// 子リストのレイアウトをインフレーション
        LayoutInflater inflater = LayoutInflater.from(activity);
        // A recycled row is reused as is; only a null convertView inflates a new child layout.
        if (conView == null) {
            conView = inflater.inflate(R.layout.info_expandablelist_child, null);
        }
        
        // タイトルを設定
        TextView title = (TextView) conView.findViewById(R.id.InfoTitle);
        title.setText(info.getTitle());
        
        Date date = info.getDate();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
        
        // 日付を設定
        TextView infoDate = (TextView) conView.findViewById(R.id.InfoDate);
        infoDate.setText(sdf.format(date));
        
        // 未読チェック
        TextView infoNew = (TextView) conView.findViewById(R.id.InfoNew);
        // Both branches set visibility, because a recycled row may still show the marker from the
        // announcement it last displayed.
        if (info.isNew()) {
        	infoNew.setVisibility(View.VISIBLE);
        } else {
        	infoNew.setVisibility(View.GONE);
        }
        
		return conView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// 親情報を取得
		InfoCategory groupInfo = infoCategoryList.get(groupPosition);
		
		// 親情報からお知らせのリストを取得
		List<Info> info = groupInfo.getInfoList();
		// Only counts the list and does not sort it. Ordering depends on getChild being used to
		// fetch each item.
		return info.size();
	}

	@Override
	public InfoCategory getGroup(int groupPosition) {
		return infoCategoryList.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return infoCategoryList.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {

		// 見つかったレイアウトを再利用する場合のために引数の「convertView」を別の変数にセットしておく
		View conView = convertView;

		// 親リストのレイアウトをインフレーション
        LayoutInflater inflater = LayoutInflater.from(activity);
        // Same reuse rule as getChildView: a new group row is inflated only when there is none to
        // recycle.
        if (conView == null) {
            conView = inflater.inflate(R.layout.info_expandablelist_parent, null);
        }
        
        // タイトルを設定
        TextView title = (TextView) conView.findViewById(R.id.CategoryTitle);
        title.setText(getGroup(groupPosition).getCategoryName());
        
		return conView;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

}
