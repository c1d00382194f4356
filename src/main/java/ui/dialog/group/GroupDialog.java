/*
 * Shows a cancelable two-row dialog for a group, titled with its name. Row 0 calls onListClick and
 * row 1 calls onWallClick on the listener, which is read at click time. Either pick then closes
 * the dialog.
 */
package ui.dialog.group;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.perm.kate.api.Group;

import me.mill.vmuz.R;

public final class GroupDialog
{
	public interface OnClickListener
	{
		void onListClick(Group group);
		void onWallClick(Group group);
	}

	private OnClickListener _onClickListener = null;

	private final Context _context;
	private final Group _group;

	public GroupDialog(Context context, Group group)
	{
		_context = context;
		_group = group;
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
		// Concatenating with "" means a null name becomes the text "null" instead of a null title.
		builder.setTitle(""+_group.name)
		.setCancelable(true)
		.setItems(items, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int item)
			{
				if(item == 0)
				{
					if(_onClickListener != null)
						_onClickListener.onListClick(_group);
				}
				else if(item == 1)
				{
					if(_onClickListener != null)
						_onClickListener.onWallClick(_group);
				}
				// Runs for both rows, so the dialog closes even when no listener is set.
				dialog.cancel();
			}
		});
		return builder.create();
	}
}
