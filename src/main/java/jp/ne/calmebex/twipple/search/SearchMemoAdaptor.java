/*
 * Renders a list of saved searches as single-line rows, each showing getName, using the list given
 * to the constructor as it is.
 */
package jp.ne.calmebex.twipple.search;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import jp.ne.calmebex.twipple.R;

import twitter4j.SavedSearch;

public class SearchMemoAdaptor extends BaseAdapter {

	private LayoutInflater layoutInflater = null;

	private List<SavedSearch> searchMemos;
	private Context context;

	public SearchMemoAdaptor(Context context, List<SavedSearch> searchMemos) {
		this.searchMemos = searchMemos;
		this.context = context;
	}

	@Override
	public int getCount() {
		return searchMemos.size();
	}

	@Override
	public Object getItem(int position) {
		return searchMemos.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids come from each element's hashCode, not from its position.
		return searchMemos.get(position).hashCode();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		layoutInflater = LayoutInflater.from(context);
		// A recycled row is reused as it is and only its text is reset; a new row is inflated
		// without a parent.
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.search_memo_list_row, null);
		}

		TextView tv = (TextView)convertView.findViewById(R.id.search_memo_list_row_item);
		tv.setText(searchMemos.get(position).getName());

		return convertView;
	}
}
