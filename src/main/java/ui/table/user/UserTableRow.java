/*
 * Renders one user as a clickable table row showing the first and last name joined by a space, and
 * passes that User to a listener on click. The constructor stores the user before construct()
 * builds the inner UserRow, which reads the names, then installs the click handler. containsText
 * gives the owning layout a case-insensitive substring test over the shown name.
 */
package ui.table.user;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.perm.kate.api.User;

import java.util.Locale;

import me.mill.vmuz.R;

import ui.table.BaseTableRow;

@SuppressLint("ViewConstructor")
public class UserTableRow extends BaseTableRow 
{	
	static final String LOG_TAG = "UserTableRow";
	
	public interface OnEventListener
	{
		void onUserClick(User user);
	}
	
	OnEventListener _onEventListener = null;	
	User _user;
	
	
	public UserTableRow(User user, Context context) 
	{
		super(context);
		_user = user;
		// _user must be assigned before this call, since UserRow's constructor reads first_name
		// and last_name from it.
		construct();
		initOnClickListener();
	}

	
	@Override
	protected void construct() 
	{		
		setBackgroundResource(R.drawable.user_row_selector);
		
		TableLayout.LayoutParams tableLayoutParams = new TableLayout.LayoutParams
			       (LayoutParams.FILL_PARENT,
			        LayoutParams.WRAP_CONTENT);
		// Margins are in pixels: 2 on the left and right, 12 above and below.
		tableLayoutParams.setMargins(2, 12, 2, 12);
		
		setLayoutParams(tableLayoutParams);
		
		_userRow = new UserRow(getContext());
		this.addView(_userRow);

		addSeparator(2);
	}
	
	private void initOnClickListener()
	{
		this.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View view) 
			{
				// The field starts null and is called without a check, so setOnEventListener has
				// to run before the first click.
				_onEventListener.onUserClick(_user);
			}
		});
	}
	
	public void setOnEventListener(OnEventListener eventListener) 
	{
		_onEventListener = eventListener;
	}

	
	private class UserRow extends TableRow
	{
		private TextView _userInfoTextView;
		
		public UserRow(Context context) 
		{
			super(context);
			TableRow.LayoutParams layoutParams = new TableRow.LayoutParams
					                                      (LayoutParams.FILL_PARENT,
					                                	   LayoutParams.FILL_PARENT);
			
			setLayoutParams(layoutParams);
			
			_userInfoTextView = new TextView(context);
			
			// A weight of 1.0 lets the name take the row's leftover width, and the single-line
			// limit keeps every row the same height.
			TableRow.LayoutParams userInfoParams = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT,
		                                                               LayoutParams.WRAP_CONTENT,
		                                                               1.0f);			
			_userInfoTextView.setLayoutParams(userInfoParams);
			_userInfoTextView.setMaxLines(1);
			_userInfoTextView.setTextSize(24);
			// Example: first_name "Anna" and last_name "Lee" give "Anna Lee", so the query "a l"
			// matches across the space.
			_userInfoTextView.setText(_user.first_name + " " + _user.last_name);
			this.addView(_userInfoTextView);
		}
		
		public boolean containsTextRussian(String query)
		{
			String text = _userInfoTextView.getText().toString().toLowerCase(new Locale("RU"));			
			query = query.toLowerCase(new Locale("RU"));			
			return text.contains(query); 
		}
		
		public boolean containsTextEnglish(String query)
		{
			String text = _userInfoTextView.getText().toString().toLowerCase(Locale.ENGLISH);			
			query = query.toLowerCase(Locale.ENGLISH);			
			return text.contains(query); 
		}
	}
	
	public boolean containsText(String query)
	{
		// Both lowercasings always run, because the non-short-circuit | is used, and either match
		// is enough; e.g. "LEE" matches "Anna Lee" after both sides are lowercased.
		return _userRow.containsTextEnglish(query) | _userRow.containsTextRussian(query);
	}
	
	
	UserRow _userRow;
}
