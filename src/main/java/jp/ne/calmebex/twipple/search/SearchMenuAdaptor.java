/*
 * Drives the search menu's expandable list with three fixed groups: near search, saved searches
 * and hot words, in that order. The near group has one child row. The other two show one row per
 * SavedSearch, from lists set through setSearchMemoList and setHotWordList. When
 * TwippleUtils.isAmazon is true, the near group and its child use the empty layout. Child rows
 * come from three layouts, so getChildView checks for marker views in a recycled row and inflates
 * a new one when the row is the wrong kind. Group rows are inflated fresh every time.
 */
package jp.ne.calmebex.twipple.search;

import android.app.Activity;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.ne.calmebex.twipple.ColorBaseUtil;
import jp.ne.calmebex.twipple.R;
import jp.ne.calmebex.twipple.common.MyLog;
import jp.ne.calmebex.twipple.common.TwippleUtils;
import jp.ne.calmebex.twipple.timeline.TimelineUtil;
import jp.ne.calmebex.twipple.util.LinkMaker;

import twitter4j.SavedSearch;

public class SearchMenuAdaptor extends BaseExpandableListAdapter {

	/**
	 * These indexes follow the order of groups in the constructor; changing one means reordering
	 * that array.
	 */
	public static final int INDEX_NEAR = 0;
	public static final int INDEX_MEMO = 1;
	public static final int INDEX_HOT = 2;

	private Activity activity;
	private String[] groups;
	private Resources res;
	private List<SavedSearch> searchMemos = new ArrayList<SavedSearch>();
	private List<SavedSearch> hotWords = new ArrayList<SavedSearch>();
	private LayoutInflater inflater;

	boolean isFocusEditText = false;

	public SearchMenuAdaptor(Activity activity) {
		this.activity = activity;
		this.res = activity.getResources();
		this.groups = new String[]{
				res.getString(R.string.search_menu_search_near),
				res.getString(R.string.search_menu_search_memo),
				res.getString(R.string.search_menu_japanese_hot)};
		inflater = LayoutInflater.from(activity);
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		MyLog.d("Twipple","groupPosition:" + groupPosition + " childPosition:" + childPosition );

		TextView tv;
		SavedSearch savedSearch;
		View view = convertView;

		switch (groupPosition) {
		case INDEX_NEAR:
			if (TwippleUtils.isAmazon(activity)) { 
				view = inflater.inflate(R.layout.empty, null);
				break;
			}
				
			// Only a text_row_with_icon row can be reused here: a row lacking list_text_view, or
			// an empty-layout row holding emptyFrame, is replaced.
			if (view == null || view.findViewById(R.id.list_text_view) == null || view.findViewById(R.id.emptyFrame) != null) {
				MyLog.d("Twipple","inf text_row_with_icon");
				view = inflater.inflate(R.layout.text_row_with_icon, null);
			}

			tv = (TextView)view.findViewById(R.id.list_text_view);
			tv.setText(R.string.search_menu_search_near);
			break;

		case INDEX_MEMO:
			// Memo and hot rows use expanded_group_text_row, so a recycled near row (which has
			// list_text_view) or an empty row (which has emptyFrame) is replaced.
			if (view == null || view.findViewById(R.id.list_text_view) != null || view.findViewById(R.id.emptyFrame) != null) {
				view = inflater.inflate(R.layout.expanded_group_text_row, null);
			}

			tv = (TextView)view.findViewById(R.id.expanded_group_text_view);
			savedSearch = searchMemos.get(childPosition);
			tv.setText(savedSearch.getName());
			break;

		case INDEX_HOT:
			if (view == null || view.findViewById(R.id.list_text_view) != null || view.findViewById(R.id.emptyFrame) != null) {
				view = inflater.inflate(R.layout.expanded_group_text_row, null);
			}

			tv = (TextView)view.findViewById(R.id.expanded_group_text_view);
			savedSearch = hotWords.get(childPosition);
			tv.setText(savedSearch.getName());
			break;
		}

		ColorBaseUtil.setColor(TimelineUtil.getPopupActivity(activity), view);
		return view;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		View view;

		// Group rows are inflated on every call and never recycled, so the layout-kind checks used
		// for children are not needed here.
		if (groupPosition == INDEX_NEAR && TwippleUtils.isAmazon(activity)) {
			view = inflater.inflate(R.layout.empty, null);
		} else {
			view = inflater.inflate(R.layout.expanded_group_text_row, null);
			TextView tv = (TextView)view.findViewById(R.id.expanded_group_text_view);
	
			tv.setText(getGroup(groupPosition).toString());
			LinkMaker.fixTextView(activity, tv);
	
			ColorBaseUtil.setColor(TimelineUtil.getPopupActivity(activity), view);
		}
		return view;
	}

	@Override
	public SavedSearch getChild(int groupPosition, int childPosition) {
		// Returns null for the near group, whose single child is a fixed row with no SavedSearch.
		SavedSearch ss = null;

		switch (groupPosition) {
		case INDEX_HOT:
			ss = hotWords.get(childPosition);
			break;
		case INDEX_MEMO:
			ss = searchMemos.get(childPosition);
			break;
		}

		return ss;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		int cc = 0;
		switch (groupPosition) {
		case INDEX_NEAR:
			cc = 1;
			break;
		case INDEX_MEMO:
			cc = searchMemos.size();
			break;
		case INDEX_HOT:
			cc = hotWords.size();
			break;
		}

		return cc;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groups[groupPosition];
	}

	@Override
	public int getGroupCount() {
		return groups.length;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	/**
	 * Replaces the list without notifying the view, so call notifyDataSetChanged afterwards to
	 * refresh. The list must not be null, because getChildrenCount calls size on it.
	 */
	public void setSearchMemoList(List<SavedSearch> searchMemos) {
		this.searchMemos = searchMemos;
	}

	public void setHotWordList(List<SavedSearch> hotWords) {
		this.hotWords = hotWords;
	}

}
