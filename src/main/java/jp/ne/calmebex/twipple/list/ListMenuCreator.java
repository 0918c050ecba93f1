/*
 * Builds the action items for a selected list's menu, in one of four sets chosen by whether the
 * list is the user's own, whether it is viewed as a member and whether it is subscribed. Every
 * item carries the same userList object as its payload, and each call returns a new list with at
 * least one item.
 */
package jp.ne.calmebex.twipple.list;

import java.util.ArrayList;
import java.util.List;

import jp.ne.calmebex.twipple.R;
import jp.ne.calmebex.twipple.menu.TwippleMenuItem;

/**
 * List機能であるメニューを作成します。
 */
public class ListMenuCreator {
	/**
	 * メニューを作成します。<br/>
	 * - 自身のListにかする場合の入れる実装<br/>
	 * - 他者のListに関する場合の入れる実装がある
	 * @param availableMyList
	 * @param isSubsribeList
	 * @param isMember
	 * @param userList 選択されたUserList
	 * @return
	 */
	public List<TwippleMenuItem> createListMenu(boolean availableMyList, boolean isSubsribeList, boolean isMember, Object userList) {
		List<TwippleMenuItem> list = new ArrayList<TwippleMenuItem>();
		
		/* 自身のリスト */
		if(availableMyList) {
			// For an own list, isMember gives only the show-members item; otherwise edit, edit
			// members and delete.
			if (isMember) {
				list.add(new TwippleMenuItem(426
											,R.string.timeline_show_listmember
											,R.drawable.ic_menu_list_member
											,userList));
			} else {
				list.add(new TwippleMenuItem(430
						,R.string.list_menu_edit_list
						,R.drawable.ic_menu_edit_twipple
						,userList));
			
				list.add(new TwippleMenuItem(431
						,R.string.list_menu_edit_list_member
						,R.drawable.ic_menu_list_edit
						,userList));
			
				list.add(new TwippleMenuItem(432
						,R.string.list_menu_delete_list
						,R.drawable.ic_menu_del_twipple
						,userList));
			}
		/* 他人のリスト */
		} else {
			// For another user's list, show-members comes first, followed by unsubscribe when
			// subscribed or subscribe when not.
			if (isSubsribeList) {
				list.add(new TwippleMenuItem(426
											,R.string.timeline_show_listmember
											,R.drawable.ic_menu_list_member
											,userList));
		
				list.add(new TwippleMenuItem(428
						,R.string.timeline_cancel_subscribe_list
						,R.drawable.ic_menu_list_unsubscribe
						,userList));
			} else {
				list.add(new TwippleMenuItem(426
						,R.string.timeline_show_listmember
						,R.drawable.ic_menu_list_member
						,userList));

				list.add(new TwippleMenuItem(427
										,R.string.timeline_subscribe_list
										,R.drawable.ic_menu_list_subscribe
										,userList));
			}
		}
				
		// Items keep insertion order, which is the order they appear in the menu.
		return list;
	}
}
