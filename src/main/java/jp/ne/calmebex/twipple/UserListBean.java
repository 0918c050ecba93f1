/*
 * Pairs a twitter4j UserList with a boolean check flag that starts false and changes only through
 * setCheck.
 */
package jp.ne.calmebex.twipple;

import twitter4j.UserList;

public class UserListBean {

	private UserList userList;
	private boolean isCheck = false;
	
	public UserListBean( UserList userList )
	{
		setUserList( userList );
	}
	
	public void setUserList( UserList userList )
	{
		this.userList = userList;
	}

	public UserList getUserList( )
	{
		return this.userList;
	}
	
	public void setCheck( boolean isCheck )
	{
		this.isCheck = isCheck;
	}
	
	public boolean isCheck( )
	{
		return this.isCheck;
	}

};
