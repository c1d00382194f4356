/*
 * Each showDialog call builds a fresh AlertDialog holding a text box of at least three lines. Send
 * puts the typed text into an ACTION_SENDTO mail intent, with the app name and version as its
 * subject, and offers it through a chooser. Cancel only closes the dialog.
 */
package ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import me.mill.vmuz.R;

/**
 * Lets the user write a message and hands it to a mail app, addressed to the feedback address.
 */
public final class EmailDialog {
	private final Context _context;

	public EmailDialog(Context context) {
		_context = context;
	}

	public void showDialog() {
		createDialog().show();
	}

	private Dialog createDialog() {
		final EditText messageEditText = new EditText(_context);
		messageEditText.setMinLines(3);

		AlertDialog.Builder builder = new AlertDialog.Builder(_context);
		builder.setTitle(R.string.feedback);
		builder.setView(messageEditText);
		builder.setPositiveButton(R.string.send, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// ACTION_SENDTO with a mailto: URI reaches only apps that handle mailto links. The
				// recipient is the feedback_email string resource.
				Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + _context.getString(R.string.feedback_email)));
				intent.putExtra(Intent.EXTRA_SUBJECT, _context.getString(R.string.app_name) + " " + _context.getString(R.string.app_version));
				intent.putExtra(Intent.EXTRA_TEXT, messageEditText.getText().toString());
				_context.startActivity(Intent.createChooser(intent, _context.getString(R.string.send)));
			}
		});
		builder.setNegativeButton(android.R.string.cancel, null);
		return builder.create();
	}
}
