/*
 * Draws each follower row: name, @screen name, a marker when the user is not in the activity's
 * friend ID list, a protected-account marker and a cached profile image. Rows come from the
 * filtered list when one exists, otherwise from the full list.
 */
package jp.ne.calmebex.twipple.profile;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import jp.ne.calmebex.twipple.ColorBaseUtil;
import jp.ne.calmebex.twipple.ImageUtil;
import jp.ne.calmebex.twipple.R;
import jp.ne.calmebex.twipple.UserListAdapter;
import jp.ne.calmebex.twipple.twitter.TwitterHelper;

import twitter4j.User;

public class Pro_FollowerListAdapter extends UserListAdapter{
	private Activity listActivity;
	/**
	 * listActivity must be a Pro_FollowerListActivity, because getView casts it to read the friend
	 * IDs.
	 */
	public Pro_FollowerListAdapter(Activity listActivity, int layout, List<User> users) {
		super(listActivity, layout, users);
		this.listActivity = listActivity;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		
		// Recycled row views are reused. Both marker visibilities are set on every call, so a
		// reused row does not keep the previous user's markers.
		if (view == null)
			view = layoutInflater.inflate(R.layout.follower_user_list_row, null);
		ImageView icon = (ImageView)view.findViewById(R.id.IconView);
		TextView name = (TextView)view.findViewById(R.id.user_name_text_view);
		TextView idView = (TextView)view.findViewById(R.id.user_id_text_view);

		User user;
		if(usersFiltered != null){
			user = usersFiltered.get(position);
		}else{
			user = users.get(position);
		}
		name.setText(user.getName());
		idView.setText("@" + user.getScreenName());
		ImageView omoware = (ImageView)view.findViewById(R.id.OmowareImage);
		if (((Pro_FollowerListActivity)listActivity).getFriendUserIdList().contains(user.getId())) {
			omoware.setVisibility(View.GONE);
		} else {
			omoware.setVisibility(View.VISIBLE);
		}
		
		if (user.isProtected()) {
			view.findViewById(R.id.PrivateUser).setVisibility(View.VISIBLE);
		} else {
			view.findViewById(R.id.PrivateUser).setVisibility(View.GONE);
		}
		
		try{
			String profileImageURL = null;
			if(user.getProfileImageURL() != null){
				profileImageURL = TwitterHelper.getInstance().getImageUrl(user.getProfileImageURL().toString(), ProfileImageSize.BIGGER);
			}
			// Only an image already in the cache is shown; otherwise the placeholder is used.
			// Errors here are printed, and the row is still coloured and returned.
			if (ImageUtil.isExistCacheProfileImageFile(context, profileImageURL)) {
				icon.setImageBitmap(ImageUtil.getImage(context, profileImageURL));
			} else {
				icon.setImageResource(R.drawable.noimage);
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		ColorBaseUtil.setColor(listActivity, view);
		return view;
	}
}
