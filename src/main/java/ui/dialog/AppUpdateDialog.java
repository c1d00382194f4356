/*
 * Shows a non-cancelable dialog offering an app update described by an AppUpdateInfo. The now
 * button opens the store page for the info's package name, falling back to the info's web URL when
 * no app handles the market link. The later button just closes the dialog.
 */
package ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.perm.kate.api.AppUpdateInfo;

import me.mill.vmuz.R;

/*Class for update application dialog*/
public final class AppUpdateDialog {
		
	/*context*/
	private final Context _context;
	/*information about update*/
	private final AppUpdateInfo _info;
	
	public AppUpdateDialog(Context context, AppUpdateInfo info) {
		_context = context;
		// The info is read only when the now button is pressed, through its package_name and url.
		_info = info;
	}
	
	/*show dialog*/
	public void show() {
		createDialog().show();
	}
	
	/*create dialog*/
	private Dialog createDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(_context);
		builder.setMessage(_context.getString(R.string.update_app_dialog_message));
		// Back key is ignored; the two buttons are the only way out.
		builder.setCancelable(false);

		
		/*create positive button*/
		final String positiveButtonText = _context.getString(R.string.update_app_dialog_now);
		builder.setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				startGooglePlayActivity();
			}
		});
		
		/*create negative button*/
		final String negativeButtonText = _context.getString(R.string.update_app_dialog_later);
		builder.setNegativeButton(negativeButtonText, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// No cancel listener is set, so cancelling only closes the dialog.
				dialog.cancel();
			}
		});
		
		return builder.create();
	}
	
	/*start activity of Market*/
	private void startGooglePlayActivity() {
        try {
            // Uses the package name from the update info, not the context's own package.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + _info.package_name));
            _context.startActivity(intent);
        } 
        catch (ActivityNotFoundException exc) {
        	// Fallback opens the URL carried in the update info as given; if nothing handles it,
        	// the exception reaches the caller.
        	Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(_info.url));
        	_context.startActivity(intent);
        }
	}
}
