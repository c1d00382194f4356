/*
 * Provides a player bar: one scrolling line of track text, elapsed and remaining time, a seek bar
 * with buffering progress, and transport buttons. It plays nothing itself. User actions go to an
 * OnEventListener, and the owner pushes state back through setCurrentAudio, setDownloadState,
 * setPlayState and the progress setters. The shuffle and repeat toggles are stored in Settings,
 * and while shuffle is on the previous, next and stopped-play buttons all ask for a random track.
 * The play button's icon depends on the stored download state, so setDownloadState should come
 * before setPlayState.
 */
package ui.player;

import android.content.Context;
import android.text.method.ScrollingMovementMethod;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import audio.AudioDownloadState;
import audio.AudioPlayState;

import com.perm.kate.api.Audio;

import common.TimeConverter;

import me.mill.vmuz.R;

import settings.Settings;

public final class PlayerView extends FrameLayout
{
	public interface OnEventListener
	{
		void onPlayNextClick();
		void onPlayPreviousClick();
		void onPlayRandom();
		void onPauseClick();
		void onInfoClick(Audio audio, AudioDownloadState audioDownloadState);
		void onResumeClick();
		void onSeekDrag(int progress);
	}

	private TextView _infoTextView;
	private ImageButton _infoButton;
	private TextView _currentTimeTextView;
	private SeekBar _seekBar;
	private TextView _leftTimeTextView;
	private ImageButton _shuffleButton;
	private ImageButton _playPreviousButton;
	private ImageButton _playButton;
	private ProgressBar _prepareProgressBar;
	private ImageButton _playNextButton;
	private ImageButton _repeatButton;

	/**
	 * Null until setCurrentAudio is called; the info click passes it on as is.
	 */
	private Audio _currentAudio;
	private AudioDownloadState _currentAudioDownloadState;
	private OnEventListener _onEventListener;

	static final String LOG_TAG = "PlayerLayout";

	public PlayerView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		_currentAudio = null;
		_currentAudioDownloadState = AudioDownloadState.DEFAULT;
		_onEventListener = null;

		initView();
		// Starts in the DEFAULT state, which clears the texts and progress and hides the info
		// button until a track is set.
		setPlayState(AudioPlayState.DEFAULT);
	}

	private void initView()
	{
		final View view = inflate(getContext(), R.layout.player_view, null);
		addView(view);

		_infoTextView = (TextView)view.findViewById(R.id.infoTextView);
		_infoTextView.setMaxLines(1);
		_infoTextView.setHorizontallyScrolling(true);
		// Keeps the track text on one line that the user can drag sideways to read a long name.
		_infoTextView.setMovementMethod(new ScrollingMovementMethod());

		_infoButton = (ImageButton)view.findViewById(R.id.infoButton);
		_infoButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The info button is hidden in the DEFAULT state and shown by setCurrentAudio, so
				// this normally fires with a track set.
				if(_onEventListener != null)
					_onEventListener.onInfoClick(_currentAudio, _currentAudioDownloadState);
			}
		});

		_currentTimeTextView = (TextView)view.findViewById(R.id.currentTimeTexView);

		_seekBar = (SeekBar)view.findViewById(R.id.seekBar);
		_seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar){}

			// Seeks only when the finger is lifted, so dragging does not send a seek for every
			// intermediate position.
			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
				if(_onEventListener != null)
					_onEventListener.onSeekDrag(seekBar.getProgress());
			}
		});

		_leftTimeTextView = (TextView)view.findViewById(R.id.leftTimeTextView);

		_shuffleButton = (ImageButton)view.findViewById(R.id.shuffleButton);
		// Both toggles start from the stored settings that playback uses.
		_shuffleButton.setSelected(Settings.getPlayerIsShuffle(getContext()));
		_shuffleButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				boolean isShuffle;
				// Flips the current selected state, then stores it before updating the button, so
				// the playback buttons read the new value on their next click.
				if(_shuffleButton.isSelected())
					isShuffle = false;
				else
					isShuffle = true;
				Settings.setPlayerIsShuffle(isShuffle, getContext());
				_shuffleButton.setSelected(isShuffle);
			}
		});

		_playPreviousButton = (ImageButton)view.findViewById(R.id.playPreviousButton);
		_playPreviousButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(_onEventListener != null)
				{
					// Read at click time, so toggling shuffle takes effect on the very next press.
					boolean isShuffle = Settings.getPlayerIsShuffle(getContext());
					if(isShuffle)
						_onEventListener.onPlayRandom();
					else
						_onEventListener.onPlayPreviousClick();
				}
			}
		});

		_playButton = (ImageButton)view.findViewById(R.id.playButton);
		_prepareProgressBar = (ProgressBar)view.findViewById(R.id.prepareProgressBar);

		_playNextButton = (ImageButton)view.findViewById(R.id.playNextButton);
		_playNextButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(_onEventListener != null)
				{
					boolean isShuffle = Settings.getPlayerIsShuffle(getContext());
					if(isShuffle)
						_onEventListener.onPlayRandom();
					else
						_onEventListener.onPlayNextClick();
				}
			}
		});

		_repeatButton = (ImageButton)view.findViewById(R.id.repeatButton);
		_repeatButton.setSelected(Settings.getPlayerIsRepeat(getContext()));
		_repeatButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				boolean isRepeat;
				if(_repeatButton.isSelected())
					isRepeat = false;
				else
					isRepeat = true;
				Settings.setPlayerIsRepeat(isRepeat, getContext());
				_repeatButton.setSelected(isRepeat);
			}
		});
	}

	public void setOnEventListener(OnEventListener onEventListener)
	{
		_onEventListener = onEventListener;
	}

	public void setCurrentAudio(Audio audio)
	{
		_currentAudio = audio;
		String info;
		if(_currentAudio.artist == null)
			info = _currentAudio.title;
		else
			info = _currentAudio.artist + " - " + _currentAudio.title;
		_infoTextView.setText(info);
		// Resets the horizontal scroll left over from the previous track's text.
		_infoTextView.scrollTo(0, 0);
		_infoButton.setVisibility(VISIBLE);
	}

	public void setDownloadState(AudioDownloadState audioDownloadState)
	{
		_currentAudioDownloadState = audioDownloadState;
	}

	public void setPlayState(AudioPlayState audioPlayState)
	{
		switch(audioPlayState)
		{
		// Each case swaps the play button's icon and its click listener; setOnClickListener
		// replaces the old one, so the button has one action per state.
		case PAUSED:
			setPlayButtonResume();
			break;
		case PLAYING:
			setPlayButtonPause();
			break;
		case PREPARE:
			setPlayButtonPrepare();
			break;
		// Clears every display field and both progress values, returning the bar to its empty
		// starting look.
		case DEFAULT:
			setPlayButtonPlay();
			_infoButton.setVisibility(GONE);
			_infoTextView.setText("");
			_currentTimeTextView.setText("");
			_leftTimeTextView.setText("");
			_seekBar.setProgress(0);
			_seekBar.setSecondaryProgress(0);
			break;
		// Any other state leaves the bar unchanged.
		default:
			break;
		}
	}

	/**
	 * Hides the button behind the spinner and keeps its previous listener, which cannot be clicked
	 * while it is hidden.
	 */
	private void setPlayButtonPrepare()
	{
		_prepareProgressBar.setVisibility(VISIBLE);
		_playButton.setVisibility(GONE);
	}

	private void setPlayButtonPlay()
	{
		_prepareProgressBar.setVisibility(GONE);
		_playButton.setVisibility(VISIBLE);

		if(AudioDownloadState.DOWNLOADED == _currentAudioDownloadState)
			_playButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_play_downloaded));
		else
			_playButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_play_default));

		// When nothing is playing, the play button starts the next track, or a random one under
		// shuffle, rather than resuming.
		_playButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(_onEventListener != null)
				{
					boolean isShuffle = Settings.getPlayerIsShuffle(getContext());
					if(isShuffle)
						_onEventListener.onPlayRandom();
					else
						_onEventListener.onPlayNextClick();
				}
			}
		});
	}

	private void setPlayButtonPause()
	{
		_prepareProgressBar.setVisibility(GONE);
		_playButton.setVisibility(VISIBLE);

		if(AudioDownloadState.DOWNLOADED == _currentAudioDownloadState)
			_playButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_pause_downloaded));
		else
			_playButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_pause_default));

		// While playing, the same button pauses.
		_playButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(_onEventListener != null)
					_onEventListener.onPauseClick();
			}
		});
	}

	private void setPlayButtonResume()
	{
		_prepareProgressBar.setVisibility(GONE);
		_playButton.setVisibility(VISIBLE);

		if(AudioDownloadState.DOWNLOADED == _currentAudioDownloadState)
			_playButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_play_downloaded));
		else
			_playButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_play_default));

		// While paused, the same button resumes instead of moving to another track.
		_playButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(_onEventListener != null)
					_onEventListener.onResumeClick();
			}
		});
	}

	/**
	 * Both values are in milliseconds; the remaining time is duration minus position, e.g. 200000
	 * and 50000 show the time for 150000 ms.
	 */
	public void setPlayTimeProgress(int duration, int currentPosition)
	{
		String currentTime = TimeConverter.millisecondsToTimeString(currentPosition);
		_currentTimeTextView.setText(currentTime);
		String leftTime = TimeConverter.millisecondsToTimeString(duration - currentPosition);
		_leftTimeTextView.setText(leftTime);
	}

	/**
	 * Uses the seek bar's own scale; onSeekDrag reports back on that same scale.
	 */
	public void setPlayProgress(int progress)
	{
		_seekBar.setProgress(progress);
	}

	public void setPlayBufferingProgress(int percent)
	{
		// Fills the seek bar's secondary bar on the same scale as the primary progress.
		_seekBar.setSecondaryProgress(percent);
	}
}
