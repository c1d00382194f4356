/*
 * Builds and shows a dialog asking the user to rate the app, with a "never" checkbox, a rate-now
 * button and a later button. Rate-now opens the app's store page and then notifies the optional
 * listener. Later cancels the dialog, and the cancel handler notifies the listener only if the
 * checkbox is ticked. The class stores nothing itself; acting on the notification is left to the
 * listener.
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

/*Class for rate application dialog*/
public final class AppRateDialog {
	/*interface for listen never show event*/
	public interface OnShowNeverListener {
		/**
		 * Called after rate-now is pressed, or on cancel while the checkbox is ticked.
		 */
		public void onShowNever();
	} 
	
	/*context*/
	private final Context _context;
	/*listener of never show event*/
	private OnShowNeverListener _onShowNeverListener = null;
	
	public AppRateDialog(Context context) {
		// The same context supplies strings, builds the dialog and starts the store activity.
		_context = context;
	}
	
	/*set show never listener*/
	public void setOnShowNeverListener(OnShowNeverListener onShowNeverListener) {
		// May be null, in which case no one is notified; the handlers read this field when
		// clicked, so it can be set after show.
		_onShowNeverListener = onShowNeverListener;
	}
	
	/*show dialog*/
	public void show() {
		createDialog().show();
	}
	
	/*create dialog*/
	private Dialog createDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(_context);
		builder.setMessage(_context.getString(R.string.rate_app_dialog_message));
		// Not cancelable, so the back key does nothing; the later button's cancel call is the way
		// onCancel is reached.
		builder.setCancelable(false);
		
		/*create never show checkbox*/
		final CheckBox neverCheckBox = new CheckBox(_context);
		neverCheckBox.setText(_context.getString(R.string.rate_app_dialog_never));
		builder.setView(neverCheckBox);
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// The checkbox is read when the dialog is cancelled, so its final state decides.
				if (neverCheckBox.isChecked() && _onShowNeverListener != null) {
					_onShowNeverListener.onShowNever();
				}
			}
		});
		
		/*create positive button*/
		final String positiveButtonText = _context.getString(R.string.rate_app_dialog_now);
		builder.setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// The store opens first, and the listener then fires whether or not the checkbox
				// is ticked.
				startGooglePlayActivity();
				if (_onShowNeverListener != null) {
					_onShowNeverListener.onShowNever();
				}
			}
		});
		
		/*create negative button*/
		final String negativeButtonText = _context.getString(R.string.rate_app_dialog_later);
		builder.setNegativeButton(negativeButtonText, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// cancel, not dismiss, so the OnCancelListener runs and sees the checkbox.
				dialog.cancel();
			}
		});
		
		return builder.create();
	}
	
	/*start activity of Google Play*/
	private void startGooglePlayActivity() {
		String appPackageName = _context.getPackageName();
        try {
            // Tries the market scheme first; if no app handles it, ActivityNotFoundException leads
            // to the web link.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
            _context.startActivity(intent);
        } 
        catch (ActivityNotFoundException exc) {
        	// Web page for the same package; if nothing handles this either, the exception reaches
        	// the caller.
        	Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName));
        	_context.startActivity(intent);
        }
	}
}
