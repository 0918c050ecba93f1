/*
 * Adapts a list of twitter4j Users to rows showing the name, the @screen name, a protected-account
 * marker and a profile icon. setQuery builds a second, prefix-filtered list, and while that list
 * exists every position-based method reads from it instead of the full list. An icon is shown only
 * when ImageUtil already has the BIGGER-size image cached; otherwise a placeholder is drawn.
 */
package jp.ne.calmebex.twipple;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.ne.calmebex.twipple.profile.BlockingUserListActivity;
import jp.ne.calmebex.twipple.profile.ProfileActivity;
import jp.ne.calmebex.twipple.profile.ProfileImageSize;
import jp.ne.calmebex.twipple.twitter.TwitterHelper;

import twitter4j.User;

public class UserListAdapter extends ArrayAdapter<User> {

	protected final Activity activity;
	protected Context context;
	protected List<User> users;
	/**
	 * Null means no filter is active. It is set by setQuery and read by getCount, getItem,
	 * getItemId and getView.
	 */
	protected List<User> usersFiltered = null;
	protected LayoutInflater layoutInflater = null;

	public UserListAdapter(Activity activity, int textViewResourceId,
			List<User> users) {
		super(activity, textViewResourceId, users);
		this.activity = activity;
		context = activity.getApplicationContext();
		this.users = users;
		layoutInflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return usersFiltered != null ? usersFiltered.size() : users.size();
	}

	@Override
	public User getItem(int position) {
		return usersFiltered != null ? usersFiltered.get(position) : users
				.get(position);
	}

	/**
	 * Always the full list passed to the constructor, regardless of any filter.
	 */
	public List<User> getAllItem() {
		return this.users;
	}

	@Override
	public long getItemId(int position) {
		return usersFiltered != null ? usersFiltered.get(position).getId()
				: users.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		// Rows are recycled: a convertView is reused, and all of its fields are set again below.
		if (view == null) {
			view = layoutInflater.inflate(R.layout.user_list_row, null);
		}
		ImageView icon = (ImageView) view.findViewById(R.id.IconView);
		TextView name  = (TextView) view.findViewById(R.id.user_name_text_view);
		TextView idView = (TextView) view.findViewById(R.id.user_id_text_view);
		
		User user;
		if (usersFiltered != null) {
			user = usersFiltered.get(position);
		} else {
			user = users.get(position);
		}
		name.setText(user.getName());
		idView.setText("@" + user.getScreenName());
		if(user.isProtected()){
			view.findViewById(R.id.PrivateUser).setVisibility(View.VISIBLE);
		}else{
			view.findViewById(R.id.PrivateUser).setVisibility(View.GONE);
		}

		// 画像の取得
		try {
			String profileImageURL = null;
			// Any exception while building the URL or reading the cache is printed, and the row is
			// still returned.
			if(user.getProfileImageURL() != null)
				profileImageURL = TwitterHelper.getInstance().getImageUrl(user.getProfileImageURL().toString(), ProfileImageSize.BIGGER);
			if (ImageUtil.isExistCacheProfileImageFile(activity, profileImageURL)) {
				Bitmap image = ImageUtil.getImage(activity, profileImageURL);
				icon.setImageBitmap(image);
			} else {
				icon.setImageResource(R.drawable.noimage);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// The listener is attached only on the blocking-user screen. There, each getView replaces
		// it, so a recycled row opens the user it currently shows.
		if(activity instanceof BlockingUserListActivity){
			//BlockingUserListだけアイコンをクリックすれば詳細に飛ぶようにする
			final String userScreenName = user.getScreenName();
			icon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(activity, ProfileActivity.class);
					i.putExtra("ScreenName", userScreenName);
					activity.startActivityForResult(i, 114);
				}
			});
		}
		
		ColorBaseUtil.setColor(activity, view);
		return view;
	}

	/**
	 * Keeps users whose name or screen name starts with the query, case-sensitively; an empty
	 * query keeps everyone. No change notification is sent here.
	 */
	public void setQuery(String query) {
		usersFiltered = new ArrayList<User>();
		for (User u : users) {
			if (u.getName().startsWith(query)
				|| u.getScreenName().startsWith(query)
			) {
				usersFiltered.add(u);
			}
		}
	}
}
