/*
 * Builds a table of group rows and filters it by text. addGroup wraps each Group in a
 * GroupTableRow whose clicks come back to onGroupClick and go on to the listener set through
 * setOnRowEventListener. search shows or hides each row by whether its name matches the query.
 */
package ui.table.group;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.perm.kate.api.Group;

import ui.table.BaseTableLayout;

public class GroupTableLayout extends BaseTableLayout 
						  implements GroupTableRow.OnEventListener
{
	static final String LOG_TAG = "GroupTableLayout";
	
	/**
	 * Rows call this through onGroupClick at click time, so it can be set after rows are added,
	 * but it must be set before the first click.
	 */
	GroupTableRow.OnEventListener _onRowEventListener;
	
	public void setOnRowEventListener(GroupTableRow.OnEventListener onRowEventListener) 
	{
		this._onRowEventListener = onRowEventListener;
	}
	
	public GroupTableLayout(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
	}

	//GroupTableRow.OnEventListener
	@Override
	public void onGroupClick(Group group) 
	{
		_onRowEventListener.onGroupClick(group);
	}
	
	
	public void addGroup(Group group)
	{
		Log.d(LOG_TAG, group.gid + ": " + group.name);
		
		GroupTableRow groupTableRow = new GroupTableRow(group, getContext());
		// Registering this layout instead of the outer listener lets that listener be set or
		// replaced after rows already exist.
		groupTableRow.setOnEventListener(this);
		
    	this.addItem(groupTableRow);
	}
	
	@Override
	public void search(String query)
	{
		// Children that are not GroupTableRow are left as they are; an empty query shows every
		// row, since any string contains the empty string.
		for(int i = 0; i < getChildCount(); i++)
		{
			View child = getChildAt(i);
			if(child instanceof GroupTableRow)
			{
				GroupTableRow row = (GroupTableRow)child;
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
