/*
 * Renders one group as a clickable table row with the group's name in a single-line text view, and
 * hands that Group to a listener when the row is clicked. The constructor stores the group before
 * construct() builds the inner GroupRow, which reads the name from it. It then installs the click
 * handler, which passes the stored group to whatever listener setOnEventListener supplied.
 * containsText lets the owning layout filter rows with a case-insensitive substring test on the
 * shown name.
 */
package ui.table.group;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.perm.kate.api.Group;

import java.util.Locale;

import me.mill.vmuz.R;

import ui.table.BaseTableRow;

@SuppressLint("ViewConstructor")
public class GroupTableRow extends BaseTableRow 
{	
	static final String LOG_TAG = "GroupTableRow";
	
	public interface OnEventListener
	{
		void onGroupClick(Group group);
	}
	
	OnEventListener _onEventListener = null;	
	Group _group;
	
	
	public GroupTableRow(Group group, Context context) 
	{
		super(context);
		_group = group;
		// Order matters: GroupRow's constructor reads _group.name, so _group has to be assigned
		// before this call.
		construct();
		initOnClickListener();
	}

	
	@Override
	protected void construct() 
	{		
		setBackgroundResource(R.drawable.group_row_selector);
		
		TableLayout.LayoutParams tableLayoutParams = new TableLayout.LayoutParams
			       (LayoutParams.MATCH_PARENT,
			        LayoutParams.WRAP_CONTENT);
		// Margins are in pixels: 2 on the left and right, 12 above and below, spacing rows apart
		// vertically.
		tableLayoutParams.setMargins(2, 12, 2, 12);
		
		setLayoutParams(tableLayoutParams);
		
		_groupRow = new GroupRow(getContext());
		this.addView(_groupRow);

		addSeparator(2);
	}
	
	private void initOnClickListener()
	{
		this.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View view) 
			{
				// The field starts null and is called without a check, so a listener has to be set
				// before the first click.
				_onEventListener.onGroupClick(_group);
			}
		});
	}
	
	
	public void setOnEventListener(OnEventListener eventListener) 
	{
		_onEventListener = eventListener;
	}


	private class GroupRow extends TableRow
	{
		private TextView _groupInfoTextView;
		
		public GroupRow(Context context) 
		{
			super(context);
			TableRow.LayoutParams layoutParams = new TableRow.LayoutParams
					                                      (LayoutParams.MATCH_PARENT,
					                                	   LayoutParams.MATCH_PARENT);
			
			setLayoutParams(layoutParams);
			
			_groupInfoTextView = new TextView(context);
			
			// A weight of 1.0 lets the text view take the row's leftover width.
			TableRow.LayoutParams groupInfoParams = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT,
		                                                               LayoutParams.WRAP_CONTENT,
		                                                               1.0f);			
			_groupInfoTextView.setLayoutParams(groupInfoParams);
			_groupInfoTextView.setMaxLines(1);
			_groupInfoTextView.setTextSize(24);
			_groupInfoTextView.setText(_group.name);
			this.addView(_groupInfoTextView);
		}
		
		public boolean containsTextRussian(String query)
		{
			String text = _groupInfoTextView.getText().toString().toLowerCase(new Locale("RU"));			
			query = query.toLowerCase(new Locale("RU"));			
			return text.contains(query); 
		}
		
		public boolean containsTextEnglish(String query)
		{
			String text = _groupInfoTextView.getText().toString().toLowerCase(Locale.ENGLISH);			
			query = query.toLowerCase(Locale.ENGLISH);			
			return text.contains(query); 
		}
	
	}
	
	public boolean containsText(String query)
	{
		// Both lowercasings always run, because the non-short-circuit | is used, and either match
		// is enough; e.g. query "rock" matches a group named "Rock Fans" because both sides are
		// lowercased first.
		return _groupRow.containsTextEnglish(query) | _groupRow.containsTextRussian(query);
	}
	
	
	GroupRow _groupRow;
}
