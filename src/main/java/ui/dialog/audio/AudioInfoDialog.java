/*
 * Shows a modal info dialog for one track, with bold-labelled lines for artist, title, duration,
 * size and bitrate. The lines are joined as HTML and rendered through Html.fromHtml. A null text
 * field or a zero numeric field shows the localized "unknown" string instead. The dialog closes
 * only through its OK button.
 */
package ui.dialog.audio;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.text.TextUtils;

import com.perm.kate.api.Audio;

import common.SizeConverter;
import common.TimeConverter;

import me.mill.vmuz.R;

public final class AudioInfoDialog
{
	private final Context _context;
	private final Audio _audio;

	public AudioInfoDialog(Context context, Audio audio)
	{
		_context = context;
		_audio = audio;
	}

	public void show()
	{
		final Dialog dialog=createDialog();
		dialog.show();
	}

	private Dialog createDialog()
	{
		AlertDialog.Builder builder=new AlertDialog.Builder(_context);
		builder.setTitle(R.string.info)
		.setIcon(R.drawable.ic_action_note)
		.setCancelable(false);

		String info;
		String artist = "<b>"+_context.getString(R.string.artist)+"</b>: ";
		if(_audio.artist == null)
			artist = artist + " " + _context.getString(R.string.unknown);
		else
			artist = artist + " " + TextUtils.htmlEncode(_audio.artist);

		String title = "<b>"+_context.getString(R.string.title)+"</b>: ";
		if(_audio.title == null)
			title = title + " " + _context.getString(R.string.unknown);
		else
			title = title + " " + TextUtils.htmlEncode(_audio.title);

		String duration = "<b>"+_context.getString(R.string.duration)+"</b>: ";
		// A zero duration is treated as unknown; otherwise the value goes to secondsToTimeString,
		// so it is in seconds.
		if(_audio.duration == 0)
			duration = duration + " " + _context.getString(R.string.unknown);
		else
			duration = duration + " " + TimeConverter.secondsToTimeString(_audio.duration);

		String size = "<b>"+_context.getString(R.string.size)+"</b>: ";
		if(_audio.size == 0)
			size = size + " " + _context.getString(R.string.unknown);
		else
			size = size + " " + String.format("%.2f", SizeConverter.bytesToMegabytes(_audio.size)) +
					" " + _context.getString(R.string.megabytes);

		String bitrate = "<b>"+_context.getString(R.string.bitrate)+"</b>: ";
		if(_audio.bitrate == 0)
			bitrate = bitrate + " " + _context.getString(R.string.unknown);
		else
			bitrate = bitrate + " " + _audio.bitrate;

		// Lines are joined with <br> because Html.fromHtml does not keep plain newlines as line
		// breaks.
		info = artist + "<br>" + title + "<br>" + duration + "<br>" + size + "<br>" + bitrate;

		builder.setMessage(Html.fromHtml(info));
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.cancel();
			}
		});

		return builder.create();
	}
}
