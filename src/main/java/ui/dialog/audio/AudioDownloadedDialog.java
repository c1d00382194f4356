/*
 * Shows a list dialog for one audio row with play, search by author and delete choices, and passes
 * the picked choice with that row to an optional listener. The caller supplies a context and a
 * row, may set the listener, then calls showDialog, which builds and shows a new dialog on each
 * call.
 */
package ui.dialog.audio;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import me.mill.vmuz.R;

import ui.table.audio.AudioTableRow;

public final class AudioDownloadedDialog {

	public interface OnClickListener {
		public void onPlayClick(AudioTableRow audioRow);
		public void onSearchAuthorClick(AudioTableRow audioRow);
		public void onDeleteClick(AudioTableRow audioRow);
	}
	/* CLASS DECLARATION */
	
	private final Context _context;
	
	private final AudioTableRow _audioRow;
	
	/**
	 * Read at tap time, so it can be set after the dialog is shown; while null, a choice only
	 * closes the dialog.
	 */
	private OnClickListener _onClickListener = null;
	
	/* CONSTRUCTION */
	public AudioDownloadedDialog(Context context, AudioTableRow audioRow) {
		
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
		
		// Indices 0, 1 and 2 in onClick follow this order, so reordering the items needs the same
		// change there.
		String[] items = {
							_context.getString(R.string.play),
							_context.getString(R.string.search_by_author),
							_context.getString(R.string.delete)};
		
		final AlertDialog.Builder builder = new AlertDialog.Builder(_context);
		
		String artistAndTitleText;
		
		// Without an artist the title is the track title alone; with artist "A" and title "T" it
		// reads "A - T".
		if(_audioRow.getAudio().artist == null)
			artistAndTitleText = _audioRow.getAudio().title;
		else
			artistAndTitleText = _audioRow.getAudio().artist  + " - " +  _audioRow.getAudio().title ;
		
		builder
		.setTitle(artistAndTitleText)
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
						_onClickListener.onDeleteClick(_audioRow);
					}
				}
				
				// Runs for every tap, including a missing listener, so the dialog closes after any
				// choice.
				dialog.cancel();
			}
		});
		
		return builder.create();
	}
}
