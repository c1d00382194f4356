/*
 * Serializable record pairing an Audio with its local file name, a download state and a redownload
 * flag, stored whole by InternalAudioCache. It can be built from an Audio alone, from an Audio
 * plus its file, or from a bare file, in which case an id and title are derived from the file
 * name. The two equals overloads match loosely and drive the lookups in AudioCacheList.
 */
package data.audio.cache;

import com.perm.kate.api.Audio;

import data.audio.AudioDownloadState;

import java.io.File;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;

public class AudioCache implements Serializable {
	private static final long serialVersionUID = 1L;
	long _audioId = -1;
	Audio _audio = new Audio();
	String _fileName = "";
	AudioDownloadState _state = AudioDownloadState.DEFAULT;
	/**
	 * Set by InternalAudioCache on entries found mid-download so they can be fetched again.
	 */
	boolean _isWaitingRedownload = false;
	
	static final String LOG_TAG = "AudioCache";
	
	public AudioCache(Audio audio) {
		_audio = audio;
		_fileName = "";
	}
	
	public AudioCache(Audio audio, File file) {
		_audio = audio;
		_fileName = file.getName();
	}
	
	/**
	 * The id is the negated sum of the name's UTF-8 bytes, e.g. "ab" gives 97 + 98 = 195, so aid
	 * -195; bytes are signed, so non-ASCII characters lower the sum.
	 */
	public AudioCache(File file) {
		String fileName = file.getName();
		
		long aid = 0;
		try {
			byte[] bytes = fileName.getBytes("UTF-8");
			
			for (int i = 0; i < bytes.length; i++)
				aid += bytes[i];
				
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		_audio.aid = -aid;
		_fileName = file.getName();
		_audio.title = _fileName;
	}
	
	public final void waitRedownload() {
		_isWaitingRedownload = true;
	}
	
	public final boolean isWaitingRedownload() {
		return _isWaitingRedownload;
	}
	
	public void setState(AudioDownloadState state) {
		_state = state;
	}
	
	public AudioDownloadState getState() {
		return _state;
	}
	
	public long getAudioId() {
		return _audio.aid;
	}
	
	public Audio getAudio() {
		return _audio;
	}
	
	public String getFileName() {
		return _fileName;
	}
	
	/**
	 * Matches on equal ids, or a file name containing "artist - title", or one containing the id's
	 * digits, so aid 42 matches any file name with "42" in it.
	 */
	public boolean equals(Audio audio) {
		return (_audio.aid == audio.aid ||
				_fileName.contains(audio.artist + " - " + audio.title) ||
				_fileName.contains("" + audio.aid)); 
	}
	
	/**
	 * An entry with no file name (made from an Audio alone) matches by id only.
	 */
	public boolean equals(AudioCache audioCache) {
		return (_audio.aid == audioCache.getAudioId() ||
				(!audioCache.getFileName().isEmpty() && _fileName.contains(audioCache.getFileName()))); 
	}
}
