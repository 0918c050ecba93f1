/*
 * Shows the action menu items as square cells, with each side equal to the screen width in
 * portrait (height otherwise) divided by the column count. The constructor computes cell, font and
 * icon sizes once through calculateSize. Those sizes, the border color and the font are applied
 * only when a cell is first inflated, while icon, title, text color and badge are rebound on every
 * call. Fonts, icon size, text color and border color come from SettingReader and the current
 * Design.
 */
package jp.ne.calmebex.twipple.menu;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import jp.ne.calmebex.twipple.R;
import jp.ne.calmebex.twipple.common.CommonUtil;
import jp.ne.calmebex.twipple.common.TwippleSizeHelper;
import jp.ne.calmebex.twipple.component.ViewHolder;
import jp.ne.calmebex.twipple.design.Color;
import jp.ne.calmebex.twipple.design.Design;
import jp.ne.calmebex.twipple.setting.SettingReader;
import jp.ne.calmebex.twipple.setting.SettingReader.FontSize;
import jp.ne.calmebex.twipple.setting.SettingReader.IconSize;

public class ActionMenuAdapter extends BaseAdapter {

	/**
	 * Holds the caller's list by reference, so changes to it show after the adapter is notified.
	 */
	private List<ActionMenuItem> mItems;
	private LayoutInflater mLayoutInflater;
	private Activity mActivity;

	private int mOrientation;
	public int fontSize;
	public int iconSize;
	public int itemHeight;
	public int itemWidth;
	
	public ActionMenuAdapter(Activity activity, List<ActionMenuItem> datas) {
		mActivity = activity;
		mLayoutInflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mItems = datas;
		
		calculateSize();
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		
		// 新しい view であるときは、アクションアイテムを生成する
		if (v == null) {
			// Inflating with no parent drops layout params from the layout file, so the square
			// size is set on the next line.
			v = mLayoutInflater.inflate(R.layout.action_item, null);

			//アイコンとテキストを挟む縦長のフレーム
			v.setLayoutParams(new AbsListView.LayoutParams(itemWidth, itemHeight));
			changeBorderColor(v);
			
			//アイコンサイズの高さと幅
			ViewHolder.get(v, R.id.image).setLayoutParams(new FrameLayout.LayoutParams(iconSize, iconSize));
			
			//フォントサイズ・色の変更
			((TextView)ViewHolder.get(v, R.id.title)).setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
			((TextView)ViewHolder.get(v, R.id.title)).setTextColor(SettingReader.getInstance(mActivity).getTextColor());
			((TextView)ViewHolder.get(v, R.id.tv_num_badge)).setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
		}
		
		ImageView imgIcon = (ImageView) ViewHolder.get(v, R.id.image);
		TextView tvName = (TextView) ViewHolder.get(v, R.id.title);
		TextView tvBadge = (TextView) ViewHolder.get(v, R.id.tv_num_badge);

		// リストからデータを取得
		ActionMenuItem item = (ActionMenuItem) getItem(position);
		
		// アイコンの画像をセット
		if (item != null) {
			imgIcon.setImageDrawable(item.getIcon());
			tvName.setText(item.getTitle());
			tvName.setTextColor(SettingReader.getInstance(mActivity).getTextColor());
			
			// A badge of 0 hides the counter; for example 3 shows "3".
			if(item.getBadgeNumber() == 0) {
				tvBadge.setVisibility(View.GONE);
			}else{
				tvBadge.setText(String.valueOf(item.getBadgeNumber()));
				tvBadge.setVisibility(View.VISIBLE);
			}
		}

		return v;
	}

	public void calculateSize() {
		mOrientation = CommonUtil.getScreenOrientation(mActivity);
		
		// Portrait divides the width, other orientations the height.
		int screenSize = (mOrientation == Configuration.ORIENTATION_PORTRAIT) ? TwippleSizeHelper.getInstance().getScreenWidth() : TwippleSizeHelper.getInstance().getScreenHeight();
		
		//アクションアイテムウィジットの正方形の [縦・横]サイズ
		itemWidth = screenSize / CommonUtil.getNumberColumnForScreen(mOrientation);
		itemHeight = itemWidth;
		
		fontSize = getFontSize();
		iconSize = getIconSize();
	}

	public void changeBorderColor(View v){
		
		Design currentDesign = SettingReader.getInstance(mActivity).getCurrentDesign();
		
		if(v != null && currentDesign != null){
			Color viewColor = currentDesign.getSeparator();
			if(viewColor != null){
				// The cell background must be a GradientDrawable or this cast throws.
				GradientDrawable gr = (GradientDrawable) v.getBackground();
				
				int color = android.graphics.Color.argb(
						viewColor.getColorAlpha(), viewColor.getColorR(), viewColor.getColorG(), viewColor.getColorB());
				
				// A 1 px stroke in the Design's separator color draws the cell border.
				gr.setStroke(1, color);
				v.invalidate();
			}
		}
	}
	
	public int  getFontSize(){

		FontSize fontSize = SettingReader.getInstance(mActivity).getFontSize();

		// Default of 15sp in pixels, kept when the setting is null or matches none of the
		// branches.
		int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 15, mActivity.getResources().getDisplayMetrics());

		if(fontSize != null){
			
			if(fontSize == FontSize.VERYBIG)
				size = mActivity.getResources().getDimensionPixelSize(R.dimen.menu_font_size_verybig);

			else if(fontSize == FontSize.BIG)
				size = mActivity.getResources().getDimensionPixelSize(R.dimen.menu_font_size_big);

			else if(fontSize == FontSize.NORMAL)
				size =mActivity.getResources().getDimensionPixelSize(R.dimen.menu_font_size_normal);

			else if(fontSize == FontSize.SMALL)
				size = mActivity.getResources().getDimensionPixelSize(R.dimen.menu_font_size_small);

			else if(fontSize == FontSize.VERYSMALL)
				size = mActivity.getResources().getDimensionPixelSize(R.dimen.menu_font_size_verysmall);
		}

		return size;
	}

	public int getIconSize(){
		SettingReader reader = SettingReader.getInstance(mActivity.getApplicationContext());
		IconSize iconSize = reader.getIconSize();

		int size = 0;
		if(iconSize == null){
			mActivity.getResources().getDimensionPixelSize(R.dimen.menu_icon_size_normal);
		}

		// A null setting matches no branch and falls to the final else, so it gets the normal
		// size; only NONE yields 0.
		if(iconSize == IconSize.BIG){
			size = mActivity.getResources().getDimensionPixelSize(R.dimen.menu_icon_size_big);

		}else if(iconSize == IconSize.NORMAL){
			size = mActivity.getResources().getDimensionPixelSize(R.dimen.menu_icon_size_normal);

		}else if(iconSize == IconSize.SMALL){
			size = mActivity.getResources().getDimensionPixelSize(R.dimen.menu_icon_size_small);

		}else if(iconSize == IconSize.NONE){
			//アイコン非表示 サイズが0で固定する
			size = 0;
		}else{
			size = mActivity.getResources().getDimensionPixelSize(R.dimen.menu_icon_size_normal);
		}

		return size;
	}

}
