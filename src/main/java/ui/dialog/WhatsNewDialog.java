/*
 * Shows an alert describing what changed, titled with the what's-new text, the app version string
 * and a question mark.
 */
package ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import me.mill.vmuz.R;

public final class WhatsNewDialog {
	private Context _context;
	
	public WhatsNewDialog(final Context context){
		_context			= context;
	}
	
	public void showDialog(){
		// A new dialog is built on each call.
		createDialog().show();
	}
	
	private Dialog createDialog(){
		final AlertDialog.Builder builder = new AlertDialog.Builder(_context);
		builder.setTitle(_context.getString(R.string.whats_new_title) + " " + _context.getString(R.string.app_version) + "?");
		builder.setMessage(_context.getString(R.string.whats_new_message));
		// Back presses are ignored, so the OK button is the only way to close it.
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int id) {
				dialog.cancel();
			}
		});
		return builder.create();
	}
}
