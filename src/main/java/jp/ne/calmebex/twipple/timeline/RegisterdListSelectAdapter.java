/*
 * Builds the rows of a list of twitter4j UserList objects. Each row shows the list's name, its
 * member and subscriber counts and its description, marks lists that are not public, and shows the
 * owner's profile image from the local cache or a placeholder. getView inflates the row layout
 * only when no recycled view is given and keeps the child views in a ViewHolder tag. It then fills
 * the views and applies text colors chosen from the base-color setting, followed by
 * ColorBaseUtil's colors and selector.
 */
package jp.ne.calmebex.twipple.timeline;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import jp.ne.calmebex.twipple.ColorBaseUtil;
import jp.ne.calmebex.twipple.ImageUtil;
import jp.ne.calmebex.twipple.R;
import jp.ne.calmebex.twipple.common.MyLog;
import jp.ne.calmebex.twipple.profile.ProfileImageSize;
import jp.ne.calmebex.twipple.setting.SettingReader;
import jp.ne.calmebex.twipple.twitter.TwitterHelper;

import twitter4j.UserList;

public class RegisterdListSelectAdapter extends ArrayAdapter<UserList> {

	/**
	 * Holds the list handed to ArrayAdapter; getView reads each row's data from this reference by
	 * position.
	 */
	private List<UserList> userLists;
	private Activity activity;

	public RegisterdListSelectAdapter(Activity activity, List<UserList> objects) {
		// Resource id 0 is passed because getView inflates its own layout and never uses
		// ArrayAdapter's default row creation.
		super(activity.getApplicationContext(), 0, objects);
		this.activity = activity;
		this.userLists = objects;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater layoutInflater = LayoutInflater.from(activity.getApplicationContext());

		UserList userList = userLists.get(position);

		Resources res = activity.getResources();
		ViewHolder view;
		// A row is inflated only when nothing is recycled; the holder stored as the tag lets later
		// reuse skip every findViewById lookup.
		if (convertView == null) {
			convertView = layoutInflater.inflate(
					R.layout.userlist_expandable_list_item_2, null);
			view = new ViewHolder();
			view.name = (TextView) convertView
					.findViewById(R.id.Name);
			view.member = (TextView) convertView
					.findViewById(R.id.Member);
			view.description = (TextView) convertView.findViewById(R.id.Description);
			view.privateImage = (ImageView) convertView.findViewById(R.id.PrivateImage);
			view.profileImage = (ImageView) convertView.findViewById(R.id.ProfileImage);
			view.badge = (TextView) convertView.findViewById(R.id.BatchView);
			convertView.setTag(view);
		} else {
			view = (ViewHolder) convertView.getTag();
		}
		view.name.setText(userList.getName());
		// Built as "<member label>:<member count> / <following label>:<subscriber count>", so the
		// number after the following label is the subscriber count.
		view.member.setText(res.getString(R.string.list_menu_member) + ":"
				+ userList.getMemberCount() + " / "

				+ res.getString(R.string.list_menu_following) + ":"
				+ userList.getSubscriberCount());

		view.description.setText(userList.getDescription());
		// Both branches set visibility, because a recycled row may still carry the previous list's
		// state.
		if (!userList.isPublic()) {
			view.privateImage.setVisibility(ImageView.VISIBLE);
		} else {
			view.privateImage.setVisibility(ImageView.GONE);
		}
		String url = userList.getUser().getProfileImageURL().toString();
		// The URL is turned into its BIGGER-size form before the cache check, so the check and the
		// load below use the same key.
		url = TwitterHelper.getInstance().getImageUrl(url, ProfileImageSize.BIGGER);

		// 画像をキャッシュから持ってくる。
		if (ImageUtil.isExistCacheProfileImageFile(
				activity.getApplicationContext(),
				url)) {
			// A load failure is only logged; the row is still returned with the rest of its views
			// filled.
			try {
				view.profileImage.setImageBitmap(ImageUtil.getImage(
						activity.getApplicationContext(),
						url));
			} catch (Exception e) {
				e.printStackTrace();
				MyLog.e("Twipple", "Exception(getChildView): "
						+ e.getLocalizedMessage());
			}
		} else {
			view.profileImage.setImageResource(R.drawable.noimage);
		}

		// Colors are applied on every call, not only on inflation, so recycled rows follow the
		// current setting.
		changeTextColor(view);
		view.badge.setVisibility(TextView.GONE);
		ColorBaseUtil.setColor(activity, convertView);
		ColorBaseUtil.setSelector(activity, convertView);
		return convertView;
	}

	private static class ViewHolder {

		TextView name;
		TextView member;
		TextView description;
		ImageView privateImage;
		ImageView profileImage;
		TextView badge;
	}
	
	/**
	 * Uses white text when the base color is black and black text for any other base color,
	 * including the hidden badge.
	 */
	private void changeTextColor(ViewHolder view){
		if(SettingReader.getInstance(activity).getBaseColor() ==SettingReader.BaseColor.BASE_COLOR_BLACK){
			view.name.setTextColor(Color.WHITE);
			view.member.setTextColor(Color.WHITE);
			view.badge.setTextColor(Color.WHITE);
			view.description.setTextColor(Color.WHITE);
		} else {
			view.name.setTextColor(Color.BLACK);
			view.member.setTextColor(Color.BLACK);
			view.badge.setTextColor(Color.BLACK);
			view.description.setTextColor(Color.BLACK);
		}
	}
}
