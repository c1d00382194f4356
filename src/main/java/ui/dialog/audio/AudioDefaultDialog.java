/*
 * Shows a list dialog for one audio row with three choices, play, search by author and download,
 * and passes the picked choice to an optional listener along with that row. The caller builds it
 * with a context and a row, may set the listener, then calls showDialog, which builds and shows a
 * new dialog on each call.
 */
package ui.dialog.audio;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import me.mill.vmuz.R;

import ui.table.audio.AudioTableRow;

public final class AudioDefaultDialog {
	
	public interface OnClickListener {
		public void onPlayClick(AudioTableRow audioRow);
		public void onSearchAuthorClick(AudioTableRow audioRow);
		public void onDownloadClick(AudioTableRow audioRow);
	}
	/* CLASS DECLARATION */
	private final Context _context;
	
	private final AudioTableRow _audioRow;
	
	/**
	 * Read when an item is tapped, not when the dialog is built, so a listener set after
	 * showDialog still receives the choice; while null, a choice only closes the dialog.
	 */
	private OnClickListener _onClickListener = null;
	
	/* CONSTRUCTION */
	public AudioDefaultDialog(Context context, AudioTableRow audioRow) {
		
		_context = context;
		_audioRow = audioRow;
	}
	
	/* SETTERS */
	public void setOnClickListener(OnClickListener onClickListener) {
		_onClickListener = onClickListener;
	}
	
	/* PUBLIC METHODS */
	public void showDialog() {
		
		Dialog audioDialog = createDialog();
		audioDialog.show();
	}
	
	/* PRIVATLE METHODS */
	private Dialog createDialog() {
		
		// The order here fixes the indices checked in onClick: 0 is play, 1 is search by author, 2
		// is download.
		String[] items = {
							_context.getString(R.string.play),
							_context.getString(R.string.search_by_author),
							_context.getString(R.string.download)	};
		
		final AlertDialog.Builder builder = new AlertDialog.Builder(_context);
	
		builder
		.setTitle(_audioRow.getAudio().artist + " - " +  _audioRow.getAudio().title )
		.setIcon(R.drawable.ic_action_note)
		.setCancelable(true)
		.setItems(items, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				if(which == 0) {
					if(_onClickListener != null) {
						_onClickListener.onPlayClick(_audioRow);
					}
				}
				else if(which == 1) {
					
					if(_onClickListener != null) {
						_onClickListener.onSearchAuthorClick(_audioRow);
					}
				}
				else if(which == 2) {
					if(_onClickListener != null) {
						_onClickListener.onDownloadClick(_audioRow);
					}
				}
				
				// Runs after every tap, with or without a listener, so the dialog closes once a
				// choice is made.
				dialog.cancel();
			}
		});
		
		return builder.create();
	}
}
