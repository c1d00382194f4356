/*
 * Wraps one Audio record together with the download and play state shown for it in a list row, and
 * turns user actions on the row into state changes or player events. Each setter stores its value
 * and then calls the single listener registered for that kind, if one is set. The getters let a
 * row be drawn from scratch. A click moves the download state between DEFAULT and IN_QUERY, while
 * other download states and all play state arrive from outside through the setters. List filtering
 * matches against a lower-cased string of artist and title.
 */
package ui.table.audio;

import audio.AudioDownloadState;
import audio.AudioPlayState;

import com.perm.kate.api.Audio;

import java.util.Locale;

import ui.table.BaseView;

public class AudioView extends BaseView {
	
	// members
	
	public interface OnInfoListener {
		void onSizeChanged(AudioView audioView, int newValue);
		void onBitrateChanged(AudioView audioView, int newValue);
	}
	private OnInfoListener _onInfoListener = null;
		
	public interface OnDownloadStateListener {
		void onDownloadStateChanged(AudioView audioView, AudioDownloadState oldState, AudioDownloadState newState);
	}
	private OnDownloadStateListener _onDownloadStateListener = null;	
	/**
	 * A second download-state listener, notified after the row one, so a list-level observer and
	 * the row adapter both see every change.
	 */
	private OnDownloadStateListener _onListDownloadStateListener = null;
	
	public interface OnDownloadProgressListener {
		void onDownloadProgressChanged(AudioView audioView, int newProgress);
	}
	private OnDownloadProgressListener _onDownloadProgressListener = null;
	
	public interface OnPlayStateListener {
		void onPlayStateChanged(AudioView audioView, AudioPlayState oldState, AudioPlayState newState);
	}
	private OnPlayStateListener _onPlayStateListener = null;
	
	public interface OnPlayProgressListener {
		void onPlayProgressChanged(AudioView audioView, int newProgress);
		void onPlayBufferingProgressChanged(AudioView audioView, int newProgress);
	}
	private OnPlayProgressListener _onPlayProgressListener = null;
	
	public interface OnPlayerEventListener {
		void onPlayClick(AudioView audioView);
		void onPauseClick();
		void onResumeClick();
		void onSeekDrag(int newSeek);
	}
	/**
	 * onPlayButtonClick and onPlayerSeekDrag only forward requests to this listener and change no
	 * state themselves.
	 */
	private OnPlayerEventListener _onPlayerEventListener = null;
	
	private final Audio _audio;
	
	private AudioDownloadState _downloadState = AudioDownloadState.DEFAULT;
	private int _downloadProgress = 0;
	
	private AudioPlayState _playState = AudioPlayState.DEFAULT;
	private int _playProgress = 0;
	private int _playBufferingProgress = 0;
	
	// constructors
	
	public AudioView(Audio audio) {
		super(BaseView.Type.AUDIO);
		_audio = audio;
	}
	
	// setters
	
	public void setOnInfoListener(OnInfoListener listener) {
		_onInfoListener = listener;
	}
	public void setOnDownloadStateListener(OnDownloadStateListener listener) {
		_onDownloadStateListener = listener;
	}
	public void setOnListDownloadStateListener(OnDownloadStateListener listener) {
		_onListDownloadStateListener = listener;
	}
	public void setOnDownloadProgressListener(OnDownloadProgressListener listener) {
		_onDownloadProgressListener = listener;
	}
	public void setOnPlayStateListener(OnPlayStateListener listener) {
		_onPlayStateListener = listener;
	}
	public void setOnPlayProgressListener(OnPlayProgressListener listener) {
		_onPlayProgressListener = listener;
	}
	public void setOnPlayerEventListener(OnPlayerEventListener listener) {
		_onPlayerEventListener = listener;
	}
	@Override
	public void onClick() {
		// A click toggles between DEFAULT and IN_QUERY and leaves any other download state as it
		// is; BaseView's onClick runs in every case.
		if (AudioDownloadState.DEFAULT == _downloadState) {
			setDownloadState(AudioDownloadState.IN_QUERY);
		}
		else if (AudioDownloadState.IN_QUERY == _downloadState) {
			setDownloadState(AudioDownloadState.DEFAULT);
		}
		super.onClick();
	}
	public void onPlayButtonClick() {
		// PREPARE falls to default and is ignored, so taps during preparation send nothing.
		switch(_playState) {
		case DEFAULT: {
			if (_onPlayerEventListener != null) {
				_onPlayerEventListener.onPlayClick(this);
			}
		} break;
		case PLAYING: {
			if (_onPlayerEventListener != null) {
				_onPlayerEventListener.onPauseClick();
			}
		} break;
		case PAUSED: {
			if (_onPlayerEventListener != null) {
				_onPlayerEventListener.onResumeClick();
			}
		} break;
		default:
			break;
		}
	}
	public void onPlayerSeekDrag(int newSeek) {
		if (_onPlayerEventListener != null) {
			_onPlayerEventListener.onSeekDrag(newSeek);
		}
	}
	
	public Audio getAudio() {
		return _audio;
	}
	public long getAudioId() {
		return _audio.aid;
	}
	public void setAudioSize(int size) {
		// Writes into the shared Audio object.
		_audio.size = size;
		if (_onInfoListener != null) {
			_onInfoListener.onSizeChanged(this, size);
		}
	}
	public void setAudioBitrate(int bitrate) {
		// Stored in the Audio record too, so configure reads the new bitrate when the row is
		// redrawn.
		_audio.bitrate = bitrate;
		if (_onInfoListener != null) {
			_onInfoListener.onBitrateChanged(this, bitrate);
		}
	}
	
	public void setDownloadState(AudioDownloadState newState) {
		AudioDownloadState oldState = _downloadState;
		_downloadState = newState;
		// Re-sends the unchanged play state after storing the new download state, so the play
		// button is redrawn with the downloaded or default icon; the listener then sees equal old
		// and new states.
		setPlayState(_playState);
		if (_onDownloadStateListener != null) {
			_onDownloadStateListener.onDownloadStateChanged(this, oldState, newState);
		}
		if (_onListDownloadStateListener != null) {
			_onListDownloadStateListener.onDownloadStateChanged(this, oldState, newState);
		}
	}
	public AudioDownloadState getDownloadState() {
		return _downloadState;
	}
	public void setDownloadProgress(int progress) {
		_downloadProgress = progress;
		if (_onDownloadProgressListener != null) {
			_onDownloadProgressListener.onDownloadProgressChanged(this, progress);
		}
	}
	public int getDownloadProgress() {
		return _downloadProgress;
	}
	
	public void setPlayState(AudioPlayState newState) {
		AudioPlayState oldState = _playState;
		_playState = newState;
		if (_onPlayStateListener != null) {
			_onPlayStateListener.onPlayStateChanged(this, oldState, newState);
		}
	}
	public AudioPlayState getPlayState() {
		return _playState;
	}
	public void setPlayProgress(int progress) {
		_playProgress = progress;
		if (_onPlayProgressListener != null) {
			_onPlayProgressListener.onPlayProgressChanged(this, progress);
		}
	}
	public int getPlayProgress() {
		return _playProgress;
	}
	public void setPlayBufferingProgress(int progress) {
		_playBufferingProgress = progress;
		if (_onPlayProgressListener != null) {
			_onPlayProgressListener.onPlayBufferingProgressChanged(this, progress);
		}
	}
	public int getPlayBufferingProgress() {
		return _playBufferingProgress;
	}
	
	public boolean contains(CharSequence cs) {
		// Both sides are lower-cased with the same locale. For artist Foo and title Bar the text
		// is foobar, so a query of " BAR " matches, and so does ob across the join.
		return toString().contains(cs.toString().trim().toLowerCase(new Locale("EN")));
	}
	
	// overriden object methods
	
	@Override
	public String toString() {
		String result = _audio.artist + _audio.title;
		return result.trim().toLowerCase(new Locale("EN"));
	}
}
