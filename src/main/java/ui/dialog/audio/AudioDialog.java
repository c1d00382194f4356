/*
 * Builds a cancelable list dialog for one audio track and hands the picked row to an
 * OnClickListener. The title is "artist - title", or just the title when the artist is null. The
 * rows depend on the download state: a downloaded track gets a fifth row that calls onDeleteClick,
 * a track in the DEFAULT state gets a fifth row that calls onDownloadClick, and any other state
 * gets only the four shared rows. setMyId must be called before show, because ownership is checked
 * when the dialog is built. The listener is read only when a row is clicked, and every click
 * closes the dialog.
 */
package ui.dialog.audio;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import audio.AudioDownloadState;

import com.perm.kate.api.Audio;

import me.mill.vmuz.R;

public final class AudioDialog
{
	public interface OnClickListener
	{
		void onPlayClick(Audio audio, AudioDownloadState audioDownloadState);
		void onSearchAuthorClick(Audio audio);
		void onAddListClick(Audio audio);
		void onInfoClick(Audio audio);
		void onDeleteClick(Audio audio);
		void onDeleteListClick(Audio audio);
		void onDownloadClick(Audio audio);
	}

	/**
	 * Read at click time rather than build time, so a listener set after show still gets the
	 * clicks; while it is null, a click only closes the dialog.
	 */
	private OnClickListener _onClickListener = null;

	private final Context _context;
	private final Audio _audio;
	private final AudioDownloadState _audioDownloadState;
	/**
	 * Compared against the track's owner_id. It stays 0 unless setMyId is called, and then only a
	 * track whose owner_id is 0 counts as mine.
	 */
	private long _myId = 0;

	public AudioDialog(Context context, Audio audio, AudioDownloadState audioDownloadState)
	{
		_context = context;
		_audio = audio;
		_audioDownloadState = audioDownloadState;
	}

	public void setOnClickListener(OnClickListener onClickListener)
	{
		_onClickListener = onClickListener;
	}

	public void setMyId(long myId)
	{
		_myId = myId;
	}

	/**
	 * Builds a new dialog on every call, so the ownership check and the download state are taken
	 * at that moment.
	 */
	public void show()
	{
		final Dialog dialog=createDialog();
		dialog.show();
	}

	private Dialog createDialog()
	{
		AlertDialog.Builder builder=new AlertDialog.Builder(_context);
		String title_text;
		// A null artist drops the " - " separator, e.g. title "Song" with no artist shows just
		// "Song".
		if(_audio.artist==null)
			title_text = _audio.title;
		else
			title_text = _audio.artist +" - "+ _audio.title;
		builder.setTitle(title_text)
		.setIcon(R.drawable.ic_action_note)
		.setCancelable(true);

		long owner_id = _audio.owner_id;
		// A track of my own list offers removal from it instead of adding.
		final boolean isMine = owner_id == _myId;

		String playText = _context.getString(R.string.play);
		String searchAuthorText = _context.getString(R.string.search_by_author);
		// Row 2 keeps its index in all three layouts; only its label and its callback change with
		// ownership.
		String addDeleteText = _context.getString(isMine ? R.string.delete : R.string.add_to_list);
		String infoText = _context.getString(R.string.info);
		String deleteText = _context.getString(R.string.delete);
		String downloadText = _context.getString(R.string.download);

		// Rows 0 to 3 act the same in every branch; only row 4 differs, or is absent, so the three
		// click handlers must keep the same index mapping.
		if(AudioDownloadState.DOWNLOADED == _audioDownloadState)
		{
			String[] items = new String[]{playText, searchAuthorText, addDeleteText, infoText,
											deleteText};
			builder.setItems(items, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int item)
				{
					if(item == 0)
					{
						if(_onClickListener != null)
							_onClickListener.onPlayClick(_audio, _audioDownloadState);
					}
					else if(item == 1)
					{
						if(_onClickListener != null)
							_onClickListener.onSearchAuthorClick(_audio);
					}
					else if(item == 2)
					{
						// isMine is captured when the dialog is built, so changing the id
						// afterwards does not affect an open dialog.
						if(_onClickListener != null && isMine)
							_onClickListener.onDeleteListClick(_audio);
						else if(_onClickListener != null)
							_onClickListener.onAddListClick(_audio);
					}
					else if(item == 3)
					{
						if(_onClickListener != null)
							_onClickListener.onInfoClick(_audio);
					}
					else if(item == 4)
					{
						if(_onClickListener != null)
							_onClickListener.onDeleteClick(_audio);
					}
					// Runs after any row, so the dialog never stays open after a pick.
					dialog.cancel();
				}
			});
		}
		else if(AudioDownloadState.DEFAULT == _audioDownloadState)
		{
			String[] items = new String[]{playText, searchAuthorText, addDeleteText, infoText,
											downloadText};
			builder.setItems(items, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int item)
				{
					if(item == 0)
					{
						if(_onClickListener != null)
							_onClickListener.onPlayClick(_audio, _audioDownloadState);
					}
					else if(item == 1)
					{
						if(_onClickListener != null)
							_onClickListener.onSearchAuthorClick(_audio);
					}
					else if(item == 2)
					{
						if(_onClickListener != null && isMine)
							_onClickListener.onDeleteListClick(_audio);
						else if(_onClickListener != null)
							_onClickListener.onAddListClick(_audio);
					}
					else if(item == 3)
					{
						if(_onClickListener != null)
							_onClickListener.onInfoClick(_audio);
					}
					else if(item == 4)
					{
						if(_onClickListener != null)
							_onClickListener.onDownloadClick(_audio);
					}
					dialog.cancel();
				}
			});
		}
		else
		{
			// Only four rows here, so the item index never reaches 4 and no download or delete
			// callback can fire.
			String[] items = new String[]{playText, searchAuthorText, addDeleteText,	infoText};
			builder.setItems(items, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int item)
				{
					if(item == 0)
					{
						if(_onClickListener != null)
							_onClickListener.onPlayClick(_audio, _audioDownloadState);
					}
					else if(item == 1)
					{
						if(_onClickListener != null)
							_onClickListener.onSearchAuthorClick(_audio);
					}
					else if(item == 2)
					{
						if(_onClickListener != null && isMine)
							_onClickListener.onDeleteListClick(_audio);
						else if(_onClickListener != null)
							_onClickListener.onAddListClick(_audio);
					}
					else if(item == 3)
					{
						if(_onClickListener != null)
							_onClickListener.onInfoClick(_audio);
					}
					dialog.cancel();
				}
			});
		}
		return builder.create();
	}
}
