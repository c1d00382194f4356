/*
 * Holds a message and an optional Yes listener, set before showDialog. Each showDialog call builds
 * a new AlertDialog from the current message, so a later setMessage affects only later dialogs. No
 * just closes the dialog.
 */
package ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * A question with Yes and No; only Yes reaches the listener.
 */
public final class YesNoDialog {
	public interface OnYesClickListener {
		void onYesClick();
	}

	private final Context _context;
	private String _message = "";
	private OnYesClickListener _onYesClickListener = null;

	public YesNoDialog(Context context) {
		_context = context;
	}

	public void setMessage(String message) {
		_message = message;
	}

	public void setOnYesClickListener(OnYesClickListener onYesClickListener) {
		_onYesClickListener = onYesClickListener;
	}

	public void showDialog() {
		createDialog().show();
	}

	private Dialog createDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(_context);
		builder.setMessage(_message);
		builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// The field is read when the button is clicked, so a listener set after showDialog
				// but before the click is still called. If no listener is set, Yes only closes the
				// dialog.
				if (_onYesClickListener != null)
					_onYesClickListener.onYesClick();
			}
		});
		builder.setNegativeButton(android.R.string.no, null);
		return builder.create();
	}
}
