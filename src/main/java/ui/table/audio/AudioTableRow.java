/*
 * Builds one table entry for a single audio track: an audio row with the artist-title text, an
 * optional duration badge and one play control, plus a download progress line and a seek bar that
 * are added and removed as state changes. Tapping the row toggles the download state between
 * DEFAULT and IN_QUERY, while long presses, play-control taps and seek drags go to the registered
 * listeners. The download state picks the background and the icon variant, so every accepted
 * setDownloadState call re-applies the current play state to rebuild the control. Listeners are
 * plain fields, and each callback is skipped while its field is null.
 */
package ui.table.audio;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.perm.kate.api.Audio;

import common.TimeConverter;

import data.audio.AudioDownloadState;
import data.audio.AudioPlayState;

import java.util.Locale;

import me.mill.vmuz.R;

import ui.table.BaseTableRow;

@SuppressLint("ViewConstructor")
public class AudioTableRow extends BaseTableRow
{
	//--------------------------------------------------------------------
	static final String LOG_TAG = "AudioTableRow";
	
	//--------------------------------------------------------------------
	AudioRow _audioRow;
	/**
	 * Created only when the download state becomes IN_PROCESS and dropped on DEFAULT or
	 * DOWNLOADED; it is null at all other times, which the download progress methods check.
	 */
	DownloadRow _downloadRow;
	/**
	 * Created when the play state becomes PLAYING and removed only on DEFAULT, so PREPARE and
	 * PAUSED keep whatever seek bar is already shown.
	 */
	PlayRow _playRow;
	
	//--------------------------------------------------------------------
	AudioDownloadState _downloadState = AudioDownloadState.DEFAULT;
	/**
	 * Both states start at DEFAULT before the constructor runs, so the constructor's first
	 * setDownloadState reports DEFAULT to DEFAULT, but no listener is registered yet to hear it.
	 */
	AudioPlayState _playState = AudioPlayState.DEFAULT;
	
	//--------------------------------------------------------------------
	Audio _audio;
	
	//--------------------------------------------------------------------
	OnEventListener _onEventListener = null;
	OnDownloadStateEventListener _onDownloadStateEventListener = null;
	OnPlayerEventListener _onPlayerEventListener = null;
	
	//--------------------------------------------------------------------
	public AudioTableRow(Audio audio, Context context)
	{
		super(context);
		
		// _audio must be assigned before construct(), because the AudioRow constructor reads
		// artist, title and duration from it.
		_audio = audio;
		
		construct();
		
		initOnClickListener();
		initOnLongClickListener();
		
		// These calls apply the default background and create the first play control;
		// setDownloadState already calls setPlayState, so the control is built once there and
		// rebuilt by the next line.
		setDownloadState(AudioDownloadState.DEFAULT);
		setPlayState(AudioPlayState.DEFAULT);
	}
	//--------------------------------------------------------------------
	@Override
	protected void construct()
	{
		// The audio row is added first and followed by a separator with argument 2; addDownloadRow
		// and addPlayRow later take that separator off, append their line, and add a separator
		// with argument 1 at the end.
		setLayoutParams( new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT,
													  TableLayout.LayoutParams.WRAP_CONTENT) );
		
		_audioRow = new AudioRow(getContext());
		addView(_audioRow);
		
		addSeparator(2);
	}
	//--------------------------------------------------------------------
	private void initOnClickListener()
	{
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v)
			{
				// Only DEFAULT and IN_QUERY toggle; a tap in IN_PROCESS_QUERY, IN_PROCESS or
				// DOWNLOADED does nothing. Both directions go through setDownloadState, so the
				// download listener hears each toggle.
				if( _downloadState == AudioDownloadState.DEFAULT )
					setDownloadState(AudioDownloadState.IN_QUERY);
				else if( _downloadState == AudioDownloadState.IN_QUERY )
					setDownloadState(AudioDownloadState.DEFAULT);
			}
		});
	}
	//--------------------------------------------------------------------
	private void initOnLongClickListener()
	{
		setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v)
			{
				if( _onEventListener != null )
					_onEventListener.onAudioRowLongClick(AudioTableRow.this);
				// Returning true consumes the long press even with no listener, so Android does
				// not also deliver a click that would toggle the download state.
				return true;
			}
		});
	}
	//--------------------------------------------------------------------
	
	//--------------------------------------------------------------------
	public static interface OnEventListener {
		public void onAudioRowLongClick(AudioTableRow changedTableRow);
	}
	//--------------------------------------------------------------------
	public void setOnEventListener(OnEventListener l)
	{
		_onEventListener = l;
	}
	//--------------------------------------------------------------------
	//--------------------------------------------------------------------
	public static interface OnDownloadStateEventListener {
		public void onAudioRowDownloadStateChanged(AudioTableRow changedTableRow,
													AudioDownloadState oldState, 
													AudioDownloadState newState);
	}
	//--------------------------------------------------------------------
	public void setOnDownloadStateEventListener(OnDownloadStateEventListener l)
	{
		_onDownloadStateEventListener = l;
	}
	//--------------------------------------------------------------------
	//--------------------------------------------------------------------
	public static interface OnPlayerEventListener {
		public void onPlayerPlayClick(AudioTableRow playableRow);
		public void onPlayerPauseClick();
		public void onPlayerResumeClick();
		public void onPlayerSeekDrag(int progressInPercents);
	}
	//--------------------------------------------------------------------
	public void setOnPlayerEventListener(OnPlayerEventListener l)
	{
		_onPlayerEventListener = l;
	}
	//--------------------------------------------------------------------
	//--------------------------------------------------------------------
	public long getAudioId()
	{
		return _audio.aid;
	}
	//--------------------------------------------------------------------
	public Audio getAudio()
	{
		return _audio;
	}
	//--------------------------------------------------------------------
	//--------------------------------------------------------------------
	public void setDownloadState(AudioDownloadState state)
	{
		// The old state is kept before the field is overwritten so the listener receives both the
		// old and the new value.
		AudioDownloadState previousState = _downloadState; 
		_downloadState = state;
		
		// IN_QUERY and IN_PROCESS_QUERY change only the background and leave an existing download
		// line in place. For example, going from IN_PROCESS to IN_PROCESS_QUERY keeps the progress
		// bar visible.
		switch(_downloadState)
		{
		case DEFAULT:
			setBackgroundResource(R.drawable.audio_row_default_selector);
			removeDownloadRow();
			break;
			
		case IN_QUERY:
			setBackgroundResource(R.drawable.audio_row_inquery_selector);
			break;
			
		case IN_PROCESS_QUERY:
			setBackgroundResource(R.drawable.audio_row_inprocess_selector);
			break;
			
		case IN_PROCESS:
			setBackgroundResource(R.drawable.audio_row_inprocess_selector);
			addDownloadRow();
			break;
			
		case DOWNLOADED:
			setBackgroundResource(R.drawable.audio_row_downloaded_selector);
			removeDownloadRow();
			break;
			
		default:
			// Any other value has already been stored in _downloadState, but returning here skips
			// the play-control refresh and the listener call.
			return;
		}
		
		// Re-applying the play state rebuilds the play, pause or resume control so its icon
		// matches the new download state, for example switching to the downloaded variant on
		// DOWNLOADED.
		setPlayState(_playState);
		
		if( _onDownloadStateEventListener != null )
			_onDownloadStateEventListener.onAudioRowDownloadStateChanged(this, previousState, state);
	}
	//--------------------------------------------------------------------
	public AudioDownloadState getDownloadState()
	{
		return _downloadState;
	}
	//--------------------------------------------------------------------
	//--------------------------------------------------------------------
	public void setDownloadProgress(int progressInPercents)
	{
		// Progress sent while no download line exists is dropped. A fresh line shows an empty bar
		// and no text until the first call here.
		if( _downloadRow != null )
			_downloadRow.setProgress(progressInPercents);
	}
	//--------------------------------------------------------------------
	public int getDownloadProgress()
	{
		// With no download line the result is 100, so a row in DEFAULT, IN_QUERY or DOWNLOADED
		// reads as complete.
		return _downloadRow == null ? 100 : _downloadRow.getProgress();
	}
	//--------------------------------------------------------------------
	private void addDownloadRow()
	{
		// The guard makes repeated IN_PROCESS calls keep the same line and its current progress
		// instead of adding a second one.
		if( _downloadRow == null )
		{
			// The trailing separator is removed first so the new line sits right under the
			// existing content, then a separator is added again after it.
			removeSeparator();
			
			_downloadRow = new DownloadRow(getContext());
			addView(_downloadRow);
			
			addSeparator(1);
		}
	}
	//--------------------------------------------------------------------
	private void removeDownloadRow()
	{
		if( _downloadRow != null )
		{
			removeView(_downloadRow);
			_downloadRow = null;
		}
	}
	//--------------------------------------------------------------------
	//--------------------------------------------------------------------
	public void setPlayState(AudioPlayState state)
	{
		_playState = state;
		
		// Only DEFAULT removes the seek bar and only PLAYING creates it; the audio row's control
		// is replaced in every listed case.
		switch(_playState)
		{
		case DEFAULT:
			removePlayRow(); 
			_audioRow.setPlayButtonPlay();
			break;
		case PREPARE:
			_audioRow.setPlayButtonPrepare();
			break;
		case PLAYING:
			addPlayRow();
			_audioRow.setPlayButtonPause();
			break;
		case PAUSED:
			_audioRow.setPlayButtonResume();
			break;
		}
	}
	//--------------------------------------------------------------------
	public AudioPlayState getPlayState()
	{
		return _playState;
	}
	//--------------------------------------------------------------------
	public void setPlayProgress(int pos)
	{
		// Positions set before the first PLAYING state are dropped. The SeekBar keeps its default
		// maximum of 100, and the widget clamps values into 0 to that maximum.
		if( _playRow != null )
			_playRow.setProgress(pos);
	}
	//--------------------------------------------------------------------
	public int getPlayProgress()
	{
		// Both play getters return 0 when no seek bar exists, so callers cannot tell an absent bar
		// from one at the start.
		return _playRow == null ? 0 : _playRow.getProgress();
	}
	//--------------------------------------------------------------------
	public void setPlayBufferingProgress(int pos)
	{
		if( _playRow != null )
			_playRow.setBufferingProgress(pos);
	}
	//--------------------------------------------------------------------
	public int getPlayBufferingProgress()
	{
		return _playRow == null ? 0 : _playRow.getBufferingProgress();
	}
	//--------------------------------------------------------------------
	private void addPlayRow()
	{
		if( _playRow == null )
		{
			removeSeparator();
			
			_playRow = new PlayRow(getContext());
			addView(_playRow);
			
			addSeparator(1);
		}
	}
	//--------------------------------------------------------------------
	private void removePlayRow()
	{
		if( _playRow != null )
		{
			removeView(_playRow);
			_playRow = null;
		}
	}
	//--------------------------------------------------------------------
	//--------------------------------------------------------------------
	public boolean containsText(String text)
	{
		// The non-short-circuit | runs both case-insensitive checks on the displayed text, and the
		// row matches if either finds the text. An empty search string matches every row.
		return _audioRow.containsTextEnglish(text) | _audioRow.containsTextRussian(text);
	}
	//--------------------------------------------------------------------
	//--------------------------------------------------------------------
	private class AudioRow extends TableRow
	{
		private TextView _artistAndTitleTextView = null;
		private TextView _durationTextView = null;
		private View _playButton = null;
		//----------------------------------------------------------------
		public AudioRow(Context context)
		{
			super(context);
			// Устанавливаем для строки аудио-записи такие LayoutParams, чтобы
			// вид с названием и тайм-лейблом с аудио-записью нашел свое место
			// на экране поместившись в строке полностью.
			setLayoutParams(new LayoutParams( LayoutParams.MATCH_PARENT,
					  						  LayoutParams.WRAP_CONTENT ));
			// With no artist only the title is shown; both forms end in a newline. For example,
			// artist "A" and title "B" give "A - B\n".
			String artistAndTitleText = _audio.artist == null ? 
					_audio.title + "\n" : _audio.artist + " - " + _audio.title + "\n";
			_artistAndTitleTextView = new TextView(context);
			// Weight 1 lets the title take all remaining width, which pushes the duration badge
			// and the play control to the right edge.
			_artistAndTitleTextView.setLayoutParams( new LayoutParams(LayoutParams.WRAP_CONTENT,
					  															 LayoutParams.WRAP_CONTENT,
					  															 1f) );
			_artistAndTitleTextView.setText(artistAndTitleText);
			addView(_artistAndTitleTextView);
			
			// The badge is created only for a positive duration; with zero or less,
			// _durationTextView stays null and nothing is added.
			if( _audio.duration > 0 )
			{
				String durationText = TimeConverter.secondsToTimeString( _audio.duration );
				_durationTextView = new TextView(context);
				LayoutParams durationTextViewParams = new TableRow.LayoutParams();
				durationTextViewParams.setMargins(0, 5, 0, 2);
				_durationTextView.setLayoutParams(durationTextViewParams);
				_durationTextView.setMaxLines(1);
				_durationTextView.setGravity(Gravity.CENTER);
				_durationTextView.setBackgroundDrawable(getResources().getDrawable(R.drawable.audio_duration_background_shape));
				_durationTextView.setText(durationText);
				addView(_durationTextView);
			}
		}
		//----------------------------------------------------------------
		public void setPlayButtonPrepare()
		{
			// Each setter first removes the old control, so the row holds at most one control, and
			// appends the new one after the title and badge.
			removePlayButton();
			// A default ProgressBar has no click listener, so no player event can be sent while
			// the track is preparing.
			_playButton = new ProgressBar(getContext());
			addView(_playButton);
		}
		//----------------------------------------------------------------
		public void setPlayButtonPlay()
		{
			removePlayButton();
			
			ImageButton playButton = new ImageButton(getContext());
			playButton.setBackgroundColor(Color.TRANSPARENT);
			// Play is the only action that passes the row itself, so the listener knows which
			// track to start; pause and resume carry no row.
			playButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v)
				{
					if( _onPlayerEventListener != null )
						_onPlayerEventListener.onPlayerPlayClick( AudioTableRow.this );
				}
			});
			
			// Only DOWNLOADED selects the downloaded icon, and the four other listed states share
			// the default icon.
			switch(_downloadState)
			{
			case DEFAULT:
			case IN_QUERY:
			case IN_PROCESS_QUERY:
			case IN_PROCESS:
				playButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_play_default));
				break;
			case DOWNLOADED:
				playButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_play_downloaded));
				break;
			}
			
			_playButton = playButton;
			addView(_playButton);
		}
		//----------------------------------------------------------------
		public void setPlayButtonPause()
		{
			removePlayButton();
			
			ImageButton playButton = new ImageButton(getContext());
			playButton.setBackgroundColor(Color.TRANSPARENT);
			playButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v)
				{
					if( _onPlayerEventListener != null )
						_onPlayerEventListener.onPlayerPauseClick();
				}
			});
			
			switch(_downloadState)
			{
			case DEFAULT:
			case IN_QUERY:
			case IN_PROCESS_QUERY:
			case IN_PROCESS:
				playButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_pause_default));
				break;
			case DOWNLOADED:
				playButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_pause_downloaded));
				break;
			}
			
			_playButton = playButton;
			addView(_playButton);
		}
		//----------------------------------------------------------------
		public void setPlayButtonResume()
		{
			removePlayButton();
			
			// Resume uses the same play icons as setPlayButtonPlay but reports onPlayerResumeClick
			// instead, so the listener can continue the current track rather than start one.
			ImageButton playButton = new ImageButton(getContext());
			playButton.setBackgroundColor(Color.TRANSPARENT);
			playButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v)
				{
					if( _onPlayerEventListener != null )
						_onPlayerEventListener.onPlayerResumeClick();
				}
			});
			
			switch(_downloadState)
			{
			case DEFAULT:
			case IN_QUERY:
			case IN_PROCESS_QUERY:
			case IN_PROCESS:
				playButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_play_default));
				break;
			case DOWNLOADED:
				playButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_play_downloaded));
				break;
			}
			
			_playButton = playButton;
			addView(_playButton);
		}
		//----------------------------------------------------------------
		public void removePlayButton()
		{
			if( _playButton != null )
			{
				removeView(_playButton);
				_playButton = null;
			}
		}
		//----------------------------------------------------------------
		public boolean containsTextRussian(String text)
		{
			String currentText = (String)_artistAndTitleTextView.getText();
			// Both sides are lower-cased with the same locale before the substring test, which
			// makes the match case-insensitive. For example, "abc" is found in "Some ABC Song".
			currentText = currentText.toLowerCase(new Locale("RU"));
			text = text.toLowerCase(new Locale("RU"));
			
			return currentText.contains(text);
		}
		//----------------------------------------------------------------
		public boolean containsTextEnglish(String text)
		{
			String currentText = (String)_artistAndTitleTextView.getText();
			currentText = currentText.toLowerCase(Locale.ENGLISH);
			text = text.toLowerCase(Locale.ENGLISH);
			
			return currentText.contains(text);
		}
	}
	//--------------------------------------------------------------------
	//--------------------------------------------------------------------
	private class PlayRow extends LinearLayout
	{
		private SeekBar _seekBar = null;
		//----------------------------------------------------------------
		public PlayRow(Context context)
		{
			super(context);
			
			setOrientation(HORIZONTAL);
			
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT,
					  																				LinearLayout.LayoutParams.WRAP_CONTENT    );
			layoutParams.setMargins(10, 0, 10, 0);
			setLayoutParams(layoutParams);
			
			_seekBar = new SeekBar(context);
			_seekBar.setLayoutParams( new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
																	LinearLayout.LayoutParams.WRAP_CONTENT,
																	1f) );
			// Only onStopTrackingTouch reports, so a drag sends one seek event when the finger
			// lifts rather than one for each intermediate position. The value is the raw bar
			// position on the default 0 to 100 scale.
			_seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStopTrackingTouch(SeekBar seekBar)
				{
					if( _onPlayerEventListener != null )
						_onPlayerEventListener.onPlayerSeekDrag(seekBar.getProgress());
				}
				
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {}
				
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}
			});
			
			addView(_seekBar);
		}
		//----------------------------------------------------------------
		public void setProgress(int pos)
		{
			_seekBar.setProgress(pos);
		}
		//----------------------------------------------------------------
		public int getProgress()
		{
			return _seekBar.getProgress();
		}
		//----------------------------------------------------------------
		public void setBufferingProgress(int pos)
		{
			// Secondary progress draws the buffered amount behind the thumb on the same scale as
			// the play position.
			_seekBar.setSecondaryProgress(pos);
		}
		//----------------------------------------------------------------
		public int getBufferingProgress()
		{
			return _seekBar.getSecondaryProgress();
		}
	}
	//--------------------------------------------------------------------
	//--------------------------------------------------------------------
	private class DownloadRow extends LinearLayout
	{
		private ProgressBar _progressBar = null;
		private TextView _progressTextView = null;
		//--------------------------------------------------------------------
		public DownloadRow(Context context)
		{
			super(context);
			
			setOrientation(HORIZONTAL);
			
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT,
																					LinearLayout.LayoutParams.WRAP_CONTENT    );
			layoutParams.setMargins(10, 0, 10, 0);
			setLayoutParams(layoutParams);
			
			// The horizontal style gives a determinate bar with a default maximum of 100, which
			// matches the percentages passed to setProgress.
			_progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
			_progressBar.setLayoutParams( new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
																		LinearLayout.LayoutParams.WRAP_CONTENT,
																		1f) );
			addView(_progressBar);
			
			_progressTextView = new TextView(context);
			_progressTextView.setMaxLines(1);
			_progressTextView.setLayoutParams( new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
																			 LinearLayout.LayoutParams.WRAP_CONTENT) );
			 addView(_progressTextView);
		}
		//--------------------------------------------------------------------
		//--------------------------------------------------------------------
		public void setProgress(int percents)
		{
			_progressBar.setProgress(percents);
			// The label shows the value as given, for example "  42/100", with leading spaces
			// separating it from the bar.
			_progressTextView.setText("  " + percents + "/100");
		}
		//--------------------------------------------------------------------
		public int getProgress()
		{
			 return _progressBar.getProgress();
		}
	}
}
