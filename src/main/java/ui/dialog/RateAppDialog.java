/*
 * Builds and shows an alert that asks the user to rate the app, with a checkbox for never asking
 * again. The rate button opens the app's store page and always notifies the optional listener.
 * Cancelling, which the later button also does, notifies the listener only when the box is
 * checked. The listener is read when the user answers, so it may be set any time before that.
 */
package ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.CheckBox;

import me.mill.vmuz.R;

public final class RateAppDialog {
	
	private final Context _context;
	private OnShowNeverListener _onShowNeverListener	= null;
	
	public RateAppDialog(final Context context){
		_context				= context;
	}

	public void setOnShowNeverListener(final OnShowNeverListener l){
		_onShowNeverListener	= l;
	}
	
	public void showDialog(){
		// Builds a new dialog on each call, so the checkbox always starts unchecked.
		createDialog().show();
	}
	
	private Dialog createDialog(){
		final AlertDialog.Builder builder = new AlertDialog.Builder(_context);
		builder.setMessage(_context.getString(R.string.rate_app_dialog_message));
		final CheckBox neverCheckBox = new CheckBox(_context);
		neverCheckBox.setText(_context.getString(R.string.rate_app_dialog_never));
		builder.setView(neverCheckBox);
		// Runs on a back press and when the later button calls cancel().
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
            	if (neverCheckBox.isChecked() && _onShowNeverListener != null){
            		_onShowNeverListener.onShowNever();
				}
            }
        });
		final String positiveButtonText		= _context.getString(R.string.rate_app_dialog_now);
		builder.setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int whichButton) {
            	startGooglePlayActivity();
            	// A button click dismisses rather than cancels, so the cancel listener does not
            	// run and the listener is notified here whatever the checkbox says.
            	if (_onShowNeverListener != null){
            		_onShowNeverListener.onShowNever();
            	}
            }
        });
		final String negativeButtonText		= _context.getString(R.string.rate_app_dialog_later);
		builder.setNegativeButton(negativeButtonText, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int whichButton) {
            	dialog.cancel();
            }
        });
		return builder.create();
	}
	
	private void startGooglePlayActivity(){
		final String appPackageName = _context.getPackageName();
	    try {
	        // Tries the store app's market scheme first and falls back to the web page when no
	        // activity handles it.
	        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
	        _context.startActivity(intent);
	    } catch (ActivityNotFoundException anfe) {
	        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName));
	        _context.startActivity(intent);
	    }
	}
	
	public interface OnShowNeverListener {
		public void onShowNever();
	}
}
