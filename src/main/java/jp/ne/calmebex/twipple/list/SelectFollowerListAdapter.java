/*
 * Binds a user row for list selection and shows either the "yes" or the "no" check icon, depending
 * on whether the user's ID is in the host activity's memberList. It reads that set again on every
 * bind, so a rebind after a toggle shows the new state.
 */
package jp.ne.calmebex.twipple.list;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.List;

import jp.ne.calmebex.twipple.R;
import jp.ne.calmebex.twipple.UserListAdapter;

import twitter4j.User;

public class SelectFollowerListAdapter extends UserListAdapter {

	public SelectFollowerListAdapter(Activity activity, int customTemplateResId,  List<User> inStatuses) {
		super(activity, customTemplateResId, inStatuses);
	}


    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View view = convertView;
    	if(null == view) {
    		// A recycled view is reused as is; only a missing one is inflated from the selection
    		// row layout.
    		view =  layoutInflater.inflate(R.layout.user_list_select_row, null);
        }
        
		view = super.getView(position, view, parent);
		
		boolean member = false;
		User u = users.get(position);
		// The cast requires the adapter to be hosted by SelectFollowerListActivity; each Long is
		// unboxed and compared with the user's long ID.
		for (Long memID : ((SelectFollowerListActivity)activity).getMemberList()) {
			if (memID == u.getId()) {
				member = true;
				break;
			}
		}
		ImageView yes = (ImageView) view.findViewById(R.id.list_member_check_yes);
		ImageView no = (ImageView) view.findViewById(R.id.list_member_check_no);
		// The private-account marker is hidden on every row of this screen.
		view.findViewById(R.id.PrivateUser).setVisibility(View.GONE);

		if (member) {
			yes.setVisibility(View.VISIBLE);
			no.setVisibility(View.GONE);
		}else {
			yes.setVisibility(View.GONE);
			no.setVisibility(View.VISIBLE);
		}

        return view;
    }

}
