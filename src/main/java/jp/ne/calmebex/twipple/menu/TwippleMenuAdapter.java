/*
 * Binds TwippleMenuItem objects to twipple_menu_row rows and shows an icon only when the item has
 * a non-zero drawable id.
 */
package jp.ne.calmebex.twipple.menu;

import java.util.List;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import jp.ne.calmebex.twipple.R;

/**
 * TwippleMenuItem をアイコンとテキストの行で表示するダイアログ用アダプタ。
 * テキストは getTextStr が null でなければそれを、null なら getTextRes の文字列を表示する。
 */
public class TwippleMenuAdapter extends ArrayAdapter<TwippleMenuItem> {

	private LayoutInflater inflater;

	public TwippleMenuAdapter(Context context, List<TwippleMenuItem> items) {
		super(context, R.layout.twipple_menu_row, items);
		inflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			// Inflating with the parent and false keeps the row's XML layout params without
			// attaching the row; the list attaches it itself.
			v = inflater.inflate(R.layout.twipple_menu_row, parent, false);
		}
		TwippleMenuItem item = getItem(position);
		ImageView icon = (ImageView) v.findViewById(R.id.twipple_menu_icon);
		TextView text = (TextView) v.findViewById(R.id.twipple_menu_text);
		// 0 means no icon. The icon is hidden with GONE so it takes no space, and it is made
		// VISIBLE again explicitly because a recycled row may have hidden it.
		if (item.getIcon() != 0) {
			icon.setImageResource(item.getIcon());
			icon.setVisibility(View.VISIBLE);
		} else {
			icon.setVisibility(View.GONE);
		}
		if (item.getTextStr() != null) {
			text.setText(item.getTextStr());
		} else {
			// Assumes getTextRes holds a valid string id whenever getTextStr is null; otherwise
			// getString throws Resources.NotFoundException.
			text.setText(getContext().getString(item.getTextRes()));
		}
		return v;
	}
}
