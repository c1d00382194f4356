/*
 * Builds a vertical player panel of three rows: the track name, a seek bar with elapsed and
 * remaining time, and the transport buttons. Button taps and seek drags become calls on one
 * OnEventListener. The owner pushes state in: setAudioRow names the track, setPlayState swaps the
 * play button's icon and click action, and the progress setters move the seek bar and time labels.
 * The rows are inner classes that read the outer _audioRow and _onEventListener fields directly,
 * so icons follow the row set last and events reach whichever listener is current. Shuffle and
 * repeat flags live in Settings, which the buttons both write and read.
 */
package ui.player;

import android.content.Context;
import android.graphics.Color;
import android.text.method.ScrollingMovementMethod;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import common.TimeConverter;

import data.audio.AudioDownloadState;
import data.audio.AudioPlayState;

import me.mill.vmuz.R;

import settings.Settings;

import ui.table.audio.AudioTableRow;

public class PlayerLayout extends LinearLayout {
	
	/* IMPLEMENTATION */
	public static interface OnEventListener {
		/**
		 * Events the panel raises; previous, next and the idle play button raise onPlayRandom
		 * instead whenever the shuffle setting is on at tap time.
		 */
		void onPlayPreviousClick();
		void onPauseClick();
		void onResumeClick();
		void onPlayNextClick();
		void onPlayRandom();
		/**
		 * Receives the seek bar's progress on its own scale, sent once when the finger lifts
		 * rather than on every move.
		 */
		void onSeekDrag(int seekTo);
	}
	
	static final String LOG_TAG = "PlayerLayout";
	
	/* CLASS DECLARATION */
	private AudioTableRow _audioRow = null;
	private AudioInfoRow _audioInfoRow = null;
	private ControlRow _controlRow = null;
	private ProgressRow _progressRow = null;

	/**
	 * Optional; every tap and drag handler checks it for null at event time, so events arriving
	 * before it is set are dropped.
	 */
	private OnEventListener _onEventListener = null;
	
	/* CONSTRUCTION */
	public PlayerLayout(Context context, AttributeSet attrs) {
	
		super(context, attrs);
		// construct must run before setPlayState, which uses the rows it creates; the DEFAULT
		// state then gives the play button its first icon and click action.
		construct();
		
		setPlayState(AudioPlayState.DEFAULT);
	}
	
	/* CONSTRUCTOR ASSIST */
	protected void construct() {
		
		setOrientation(LinearLayout.VERTICAL);
		setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		
		// Children stack top to bottom in the order added: track name, progress, controls.
		_audioInfoRow = new AudioInfoRow(getContext());
		addView(_audioInfoRow);

		_progressRow = new ProgressRow(getContext());
		addView(_progressRow);
		
		_controlRow = new ControlRow(getContext());
		addView(_controlRow);
	}
	
	/* SETTERS */
	public void setOnEventListener(OnEventListener onEventListener) {
		_onEventListener = onEventListener;
	}
	
	/**
	 * Expects a non-null row with its audio set. Stores the row for later icon choices and shows
	 * its name; the button icon changes only on the next setPlayState, since this method does not
	 * touch the control row.
	 */
	public void setAudioRow(AudioTableRow audioRow) {
		
		_audioRow = audioRow;
		
		String artistAndTitleText;
		
		// A null artist shows the title alone; otherwise the text is "artist - title".
		if(_audioRow.getAudio().artist == null)
			artistAndTitleText = _audioRow.getAudio().title;
		else
			artistAndTitleText = _audioRow.getAudio().artist  + " - " +  _audioRow.getAudio().title ;
		
		_audioInfoRow.setArtistAndTitle(artistAndTitleText);
	}
	
	/**
	 * Drops the reference so later icon choices take the no-row branch, which uses the
	 * downloaded-style icons.
	 */
	private void removeAudioRow() {
		
		if(_audioRow != null) {
			_audioRow = null;
		}
	}
	
	public void setPlayState(AudioPlayState newState ) {
		
		switch(newState) {
		
		case DEFAULT:
			// Order matters: setPlayButtonPlay picks its icon from the row still held, and only
			// afterwards is the row dropped, so the reset shows the play icon matching the track
			// that was loaded.
			_controlRow.setPlayButtonPlay();
			_audioInfoRow.clear();
			_progressRow.clear();
			removeAudioRow();
			break;
			
		case PREPARE:
			// Swaps the play button for a spinner; there is no play, pause or resume action until
			// another state shows the button again.
			_controlRow.setPlayButtonPrepare();
			break;
			
		case PLAYING:
			// The button now shows a pause icon and its tap pauses.
			_controlRow.setPlayButtonPause();
			break;
			
		case PAUSED:
			// PAUSED shows a play icon whose tap resumes the current track rather than asking for
			// another.
			_controlRow.setPlayButtonResume();
			break;
			
		// Any other value leaves the panel unchanged.
		default:
			break;
		}
	}

	/**
	 * Both values are milliseconds; the left label shows the current time and the right label
	 * shows their difference.
	 */
	public void setPlayTimeProgress(int totalMillisecond, int currentMilliseconds) {
		
		if(_progressRow != null)
			_progressRow.setTimeProgress(totalMillisecond, currentMilliseconds);
	}
	
	/**
	 * Sets the seek bar's main progress on the bar's scale, which for an Android SeekBar is 0 to
	 * 100 by default.
	 */
	public void setPlayProgress(int progress) {
		
		if(_progressRow != null)
			_progressRow.setProgress(progress);
	}
	
	/**
	 * Secondary progress is drawn behind the main one on the same scale, marking how much is
	 * buffered.
	 */
	public void setPlayBufferingProgress(int progress) {
		
		if(_progressRow != null)
			_progressRow.setBufferingProgress(progress);
	}
	
	/* SUBCLASSES */
	private class ProgressRow extends LinearLayout {
		/**
		 * Left label: elapsed time.
		 */
		private TextView _pastMillisecondsTextView = null;
		private SeekBar _seekBar = null;
		/**
		 * Right label: time remaining.
		 */
		private TextView _futureMillisecondsTextView = null;
		
		public ProgressRow(Context context) {
			
			super(context);
			
			this.setOrientation(HORIZONTAL);
			
			LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			layoutParams.setMargins(10,0,10, 0);
			this.setLayoutParams(layoutParams);
			
			_pastMillisecondsTextView = new TextView(context);
			_pastMillisecondsTextView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			addView(_pastMillisecondsTextView);
			
			_seekBar = new SeekBar(context);
			// Weight 1 lets the bar take all the width left between the two labels.
			_seekBar.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1));
			_seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					
					// Reports only when the drag ends, so the listener seeks once per gesture;
					// setProgress calls from code never trigger this.
					if(_onEventListener != null) 
						_onEventListener.onSeekDrag(seekBar.getProgress());
				}
				
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
					
				}
				
				// Left empty: moves during a drag and updates made by setProgress are not
				// reported.
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					
				}
			});
			addView(_seekBar);
			
			_futureMillisecondsTextView = new TextView(context);
			_futureMillisecondsTextView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			addView(_futureMillisecondsTextView);
		}
		
		public void setTimeProgress(int totalMilliseconds, int currentMilliseconds) {
			
			_pastMillisecondsTextView.setText(TimeConverter.millisecondsToTimeString(currentMilliseconds));
			
			// Example: total 200000 and current 65000 give 135000, shown as the remaining time.
			int futureMilliseconds = totalMilliseconds - currentMilliseconds;
			_futureMillisecondsTextView.setText(TimeConverter.millisecondsToTimeString(futureMilliseconds));		
		}
		
		public void setProgress(int progress) {
			
			_seekBar.setProgress(progress);
		}
		
		public void setBufferingProgress(int progress) {
			
			_seekBar.setSecondaryProgress(progress);
		}
		
		/**
		 * Empties both labels and zeroes both bar layers; the DEFAULT state calls this.
		 */
		public void clear() {
			
			_pastMillisecondsTextView.setText("");
			_futureMillisecondsTextView.setText("");
			
			_seekBar.setProgress(0);
			_seekBar.setSecondaryProgress(0);
		}
	}
	
	private class ControlRow extends LinearLayout {
		
		private ImageButton _shuffleButton = null;
		private ImageButton _playPreviousButton = null;
		private ImageButton _playButton = null;
		private ProgressBar _prepareProgressBar = null;
		private ImageButton _playNextButton = null;
		private ImageButton _repeatButton = null;
		
		public ControlRow(Context context) {
			
			super(context);
			
			// Fixed height of 80 pixels, since LayoutParams sizes are in pixels; the contents are
			// centred horizontally.
			LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, 80);
			layoutParams.setMargins(0,0,0, 0);
			setLayoutParams(layoutParams);
			
			setOrientation(HORIZONTAL);
			setGravity(Gravity.CENTER_HORIZONTAL);
			
			_shuffleButton = new ImageButton(context);
			layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			layoutParams.setMargins(0,0,20, 0);
			_shuffleButton.setLayoutParams(layoutParams);
			_shuffleButton.setBackgroundColor(Color.TRANSPARENT);
			_shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.shuffle_button_selector));
			_shuffleButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					// Flips the current selected state, saves the new value to Settings, then
					// shows it, so the stored flag and the button stay in step.
					boolean isChecked = _shuffleButton.isSelected() == true ? false : true;
					Settings.setPlayerIsShuffle(isChecked, getContext());					
					_shuffleButton.setSelected(isChecked);
				}
			});
			
			// The starting state comes from Settings, so it carries over when the panel is built
			// again.
			boolean isShuffle = Settings.getPlayerIsShuffle(context);
			_shuffleButton.setSelected(isShuffle);
			addView(_shuffleButton);
			
			// Groups previous, play, spinner and next so they sit together between shuffle and
			// repeat.
			LinearLayout playerControlLayout = new LinearLayout(context);
			layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			layoutParams.setMargins(0, 0, 0, 0);
			playerControlLayout.setLayoutParams(layoutParams);
			playerControlLayout.setOrientation(HORIZONTAL);
			
			/* PLAY PREVIOUS */
			_playPreviousButton = new ImageButton(context);
			_playPreviousButton.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			_playPreviousButton.setBackgroundColor(Color.TRANSPARENT);
			_playPreviousButton.setImageDrawable(getResources().getDrawable(R.drawable.playprevious_button_selector));
			_playPreviousButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					if(_onEventListener != null) {
						
						// Shuffle is read from Settings at tap time, so previous asks for a random
						// track whenever shuffle is on.
						boolean isShuffle = Settings.getPlayerIsShuffle(getContext());
						
						if(isShuffle) {
							_onEventListener.onPlayRandom();
						}
						else {
							_onEventListener.onPlayPreviousClick();
						}
					}
				}
			});
			
			/* PLAY/PAUSE & PREPARE-PROGRESSBAR*/
			_playButton = new ImageButton(context);
			layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			_playButton.setLayoutParams(layoutParams);
			_playButton.setBackgroundColor(Color.TRANSPARENT);

			// A spinner that takes the play button's place while preparing; it starts hidden.
			_prepareProgressBar = new ProgressBar(context);
			_prepareProgressBar.setVisibility(View.GONE);
			
			/* PLAY NEXT */
			_playNextButton = new ImageButton(context);
			_playNextButton.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			_playNextButton.setBackgroundColor(Color.TRANSPARENT);
			_playNextButton.setImageDrawable(getResources().getDrawable(R.drawable.playnext_button_selector));
			_playNextButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					if(_onEventListener != null) {
						
						// Same rule as previous: with shuffle on, next asks for a random track.
						boolean isShuffle = Settings.getPlayerIsShuffle(getContext());
						
						if(isShuffle) {
							_onEventListener.onPlayRandom();
						}
						else {
							_onEventListener.onPlayNextClick();
						}
					}
				}
			});
			
			playerControlLayout.addView(_playPreviousButton);
			// The spinner sits right after the play button, so swapping their visibility shows one
			// or the other in the same slot.
			playerControlLayout.addView(_playButton);
			playerControlLayout.addView(_prepareProgressBar);
			playerControlLayout.addView(_playNextButton);
			addView(playerControlLayout);
			
			_repeatButton = new ImageButton(context);
			layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			layoutParams.setMargins(20,0,0, 0);
			_repeatButton.setLayoutParams(layoutParams);
			_repeatButton.setBackgroundColor(Color.TRANSPARENT);
			_repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.repeat_button_selector));
			_repeatButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					// Same toggle as shuffle: flip, save to Settings, then show.
					boolean isChecked = _repeatButton.isSelected() == true ? false : true;
					Settings.setPlayerIsRepeat(isChecked, getContext());					
					_repeatButton.setSelected(isChecked);
				}
			});
			
			boolean isRepeat = Settings.getPlayerIsRepeat(context);
			_repeatButton.setSelected(isRepeat);
			addView(_repeatButton);
		}
		
		/**
		 * Only visibility changes here; the play button keeps its last icon and click action for
		 * when it reappears.
		 */
		public void setPlayButtonPrepare() {
			_playButton.setVisibility(View.GONE);
			_prepareProgressBar.setVisibility(View.VISIBLE);
		}
		
		public void setPlayButtonPlay() {
			
			_playButton.setVisibility(View.VISIBLE);
			_prepareProgressBar.setVisibility(View.GONE);
			
			// With no row the downloaded-style icon is used; otherwise the icon depends on whether
			// the row's download state is DOWNLOADED.
			if(_audioRow == null) {
				
				_playButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_play_downloaded));
			}
			else {
				
				if(AudioDownloadState.DOWNLOADED == _audioRow.getDownloadState())
					_playButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_play_downloaded));
				else
					_playButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_play_default));
			}
			
			// The listener is replaced on each state change, so one button starts, pauses or
			// resumes depending on the last state set. In this state a tap starts playback by
			// asking for the next track, or for a random one when shuffle is on.
			_playButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					if(_onEventListener != null) {
						boolean isShuffle = Settings.getPlayerIsShuffle(getContext());
						
						if(isShuffle) {
							_onEventListener.onPlayRandom();
						}
						else {
							_onEventListener.onPlayNextClick();
						}
					}
				}
			});
		}
		
		public void setPlayButtonPause() { 
			
			_playButton.setVisibility(View.VISIBLE);
			_prepareProgressBar.setVisibility(View.GONE);
			
			
			// Pause icons follow the same download-state rule as the play icons.
			if(_audioRow == null) {
				
				_playButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_pause_downloaded));
			}
			else {
				
				if(AudioDownloadState.DOWNLOADED == _audioRow.getDownloadState())
					_playButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_pause_downloaded));
				else
					_playButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_pause_default));
			}
			
			_playButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					if(_onEventListener != null) 
						_onEventListener.onPauseClick();
				}
			});
		}
		
		public void setPlayButtonResume() {
			
			_playButton.setVisibility(View.VISIBLE);
			_prepareProgressBar.setVisibility(View.GONE);
			
			if(_audioRow == null) {
				
				_playButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_play_downloaded));
			}
			else {
				
				if(AudioDownloadState.DOWNLOADED == _audioRow.getDownloadState())
					_playButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_play_downloaded));
				else
					_playButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_play_default));
			}
			
			// Unlike the DEFAULT action, this tap continues the current track instead of asking
			// for another.
			_playButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					if(_onEventListener != null)
						_onEventListener.onResumeClick();
				}
			});
		}
	}
	
	private class AudioInfoRow extends LinearLayout {
		
		private TextView _artistAndTitleTextView = null;
		
		public AudioInfoRow(Context context) {
			
			super(context);
			
			this.setOrientation(HORIZONTAL);
			
			LayoutParams audioInfoRowParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			audioInfoRowParams.setMargins(10,0,10,0); // left, top, right, bottom
			this.setLayoutParams(audioInfoRowParams);
			
			_artistAndTitleTextView = new TextView(context);
			
			LayoutParams artistAndTitleTextViewParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1);
			// The bottom margin of 25 pixels separates the name from the seek bar below.
			artistAndTitleTextViewParams.setMargins(5, 5, 5, 25); 
			_artistAndTitleTextView.setLayoutParams(artistAndTitleTextViewParams);
			// The name stays on one line that scrolls sideways instead of wrapping; the scrolling
			// movement method lets it be dragged through.
			_artistAndTitleTextView.setHorizontallyScrolling(true);
			_artistAndTitleTextView.setMaxLines(1);
			_artistAndTitleTextView.setTextSize(18);
			_artistAndTitleTextView.setMovementMethod(new ScrollingMovementMethod());
			_artistAndTitleTextView.setText("");
			
			addView(_artistAndTitleTextView);
		}
		
		public void setArtistAndTitle(String artistAndTitle) {
			
			_artistAndTitleTextView.setText(artistAndTitle);
		}
		
		/**
		 * Called by the DEFAULT state, along with the progress row's clear.
		 */
		public void clear() {
			
			_artistAndTitleTextView.setText("");
		}
	}
}
