/*
 * Builds a table of user rows and filters it by text. addUser wraps each User in a UserTableRow
 * whose clicks come back to onUserClick and go on to the listener from setOnRowEventListener.
 * search shows rows whose displayed full name contains the query and hides the rest.
 */
package ui.table.user;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.perm.kate.api.User;

import ui.table.BaseTableLayout;

public class UserTableLayout extends BaseTableLayout 
						     implements UserTableRow.OnEventListener
{
	private static final String LOG_TAG = "UserTableLayout";
	/**
	 * Read at click time, so it may be set after rows are added, but it must be set before the
	 * first click because onUserClick calls it unchecked.
	 */
	UserTableRow.OnEventListener _onRowEventListener = null;
	
	public void setOnRowEventListener(UserTableRow.OnEventListener onRowEventListener) 
	{
		this._onRowEventListener = onRowEventListener;
	}
	
	
	public UserTableLayout(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
	}

	//UserTableRow.OnEventListener
	@Override
	public void onUserClick(User user) 
	{
		_onRowEventListener.onUserClick(user);
	}

	
	public void addUser(User user)
	{
		Log.d(LOG_TAG, user.uid + ": " + user.first_name + " " + user.last_name);
		
		UserTableRow userTableRow = new UserTableRow(user, getContext());
		// Rows report to this layout, which forwards to the outer listener, so replacing that
		// listener affects rows added earlier too.
		userTableRow.setOnEventListener(this);
		
    	addItem(userTableRow);
	}
	
	@Override
	public void search(String query)
	{
		// Only UserTableRow children are touched; an empty query shows every row, since any string
		// contains the empty string.
		for(int i = 0; i < getChildCount(); i++)
		{
			View child = getChildAt(i);
			if(child instanceof UserTableRow)
			{
				UserTableRow row = (UserTableRow)child;
				if(!row.containsText(query))
				{
					row.hide();
				}
				else
				{
					row.show();
				}
			}
		}
	}
}
