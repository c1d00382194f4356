/*
 * Shows a cancelable two-row dialog for a user, titled with the first and last name. Row 0 calls
 * onListClick and row 1 calls onWallClick on the listener, which is read at click time. Either
 * pick then closes the dialog.
 */
package ui.dialog.user;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.perm.kate.api.User;

import me.mill.vmuz.R;

public final class UserDialog
{
	public interface OnClickListener
	{
		void onListClick(User user);
		void onWallClick(User user);
	}

	private OnClickListener _onClickListener = null;

	private final Context _context;
	private final User _user;

	public UserDialog(Context context, User user)
	{
		_context = context;
		_user = user;
	}

	public void setOnClickListener(OnClickListener onClickListener)
	{
		_onClickListener = onClickListener;
	}

	public void show()
	{
		final Dialog dialog=createDialog();
		dialog.show();
	}

	private Dialog createDialog()
	{
		String[] items={_context.getString(R.string.list), _context.getString(R.string.wall)};
		AlertDialog.Builder builder=new AlertDialog.Builder(_context);
		// Joins the names with one space, e.g. "Anna" and "Lee" give "Anna Lee"; a null part
		// appears as the text "null".
		builder.setTitle(_user.first_name+" "+_user.last_name)
		.setCancelable(true)
		.setItems(items, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int item)
			{
				if(item == 0)
				{
					if(_onClickListener != null)
						_onClickListener.onListClick(_user);
				}
				else if(item == 1)
				{
					if(_onClickListener != null)
						_onClickListener.onWallClick(_user);
				}
				// Runs for both rows, so the dialog closes even when no listener is set.
				dialog.cancel();
			}
		});
		return builder.create();
	}
}
