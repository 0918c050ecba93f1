/*
 * Binds UserBean entries to list rows showing the name, the @screen name, a cached icon and a
 * check mark on the active account. It keeps the list reference passed to the constructor, so
 * count, item and id lookups read that list directly, and changes to it show up on the next
 * redraw.
 */
package jp.ne.calmebex.twipple.setting;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import jp.ne.calmebex.twipple.ImageUtil;
import jp.ne.calmebex.twipple.R;
import jp.ne.calmebex.twipple.UserBean;
import jp.ne.calmebex.twipple.twitter.TwitterHelper;

/**
 * Adapter for UserInfo.
 * 
 */
public class AccountListAdapter extends ArrayAdapter<UserBean> {

    protected List<UserBean> users = null;
    protected LayoutInflater layoutInflater = null;
    protected final Context context;
    
    public AccountListAdapter(Context context, int textViewResourceId, List<UserBean> objects) {
        super(context, textViewResourceId, objects);
        this.context = context;
        this.users = objects;
        layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    
    /* (non-Javadoc)
     * @see android.widget.ArrayAdapter#getCount()
     */
    @Override
    public int getCount() {
        return users.size();
    }

    /* (non-Javadoc)
     * @see android.widget.ArrayAdapter#getItem(int)
     */
    @Override
    public UserBean getItem(int position) {
        return users.get(position);
    }

    /* (non-Javadoc)
     * @see android.widget.ArrayAdapter#getItemId(int)
     */
    @Override
    public long getItemId(int position) {
        // The row id is the user's numeric id rather than the position.
        return users.get(position).getId();
    }
    
    /* (non-Javadoc)
     * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;
        // Recycled rows are reused; a new row always uses user_list_select_row, whatever layout id
        // was given to the constructor.
        if (convertView != null) {
            view = convertView;
        } else {
            view = layoutInflater.inflate(R.layout.user_list_select_row, null);
        }
        
        ImageView icon = (ImageView) view.findViewById(R.id.IconView);
        TextView userName = (TextView) view.findViewById(R.id.user_name_text_view);
        TextView userId = (TextView) view.findViewById(R.id.user_id_text_view);
        
        UserBean user = users.get(position);
        userName.setText(user.getName());
        userId.setText("@" + user.getScreenName());
        String imgUrl = null;
        // imgUrl stays null when the user has no image URL, and it is passed on to the cache check
        // as is.
        if (user.getImageUrl() != null) {
        	imgUrl = user.getImageUrl().toString();
        }
    	if(ImageUtil.isExistCacheProfileImageFile(context, imgUrl)) {
            try {
                icon.setImageBitmap(ImageUtil.getImage(context, imgUrl));
            } catch (Exception e) {
                e.printStackTrace();
            }            
    	} else {
    		// The bitmap is cleared so a recycled row does not keep the previous user's icon.
    		icon.setImageBitmap(null);
    	}
    	
        //PrivateUserのアイコンは非表示にしておく．
        view.findViewById(R.id.PrivateUser).setVisibility(View.GONE);
        ImageView checkImageYes = (ImageView) view.findViewById(R.id.list_member_check_yes);
        ImageView checkImageNo = (ImageView) view.findViewById(R.id.list_member_check_no);
        // Compared with the active id on every bind, so exactly the rows matching the current
        // account show the yes mark.
        if(user.getId() == TwitterHelper.getInstance().getId(context)) {
        	checkImageYes.setVisibility(View.VISIBLE);
        	checkImageNo.setVisibility(View.GONE);
        } else {
        	checkImageYes.setVisibility(View.GONE);
        	checkImageNo.setVisibility(View.VISIBLE);
        }
        
        return view;
    }

}
