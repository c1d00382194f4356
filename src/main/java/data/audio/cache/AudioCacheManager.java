/*
 * Keeps the in-memory list of cached audios, loaded from internal storage through
 * InternalAudioCache; the delete methods change only this list, not stored files.
 */
package data.audio.cache;

import android.content.Context;

import com.perm.kate.api.Audio;

import exception.AudioCachingException;

public class AudioCacheManager {
	Context _context = null;
	AudioCacheList _audioCacheList = new AudioCacheList();
	
	public AudioCacheManager(Context context) {
		_context = context;
	}
	
	public void restoreAudios() {
		_audioCacheList = InternalAudioCache.readAudios(_context);
	}
	
	/**
	 * Any in-memory entry with the id is dropped first so a reload does not duplicate it; if the
	 * read then fails, the entry stays dropped and false is returned.
	 */
	public boolean restoreAudio(long audioId) {
		deleteAudio(audioId);
		
		try {
			AudioCache audioCache = InternalAudioCache.readAudio(audioId, _context);
			_audioCacheList.add(audioCache);
			return true;
		} catch (AudioCachingException e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
	public void deleteAudios() {
		_audioCacheList.clear();
	}
	
	public boolean deleteAudio(long audioId) {
		return _audioCacheList.remove(audioId);
	}
	
	public AudioCache getAudio(Audio audio) {
		return _audioCacheList.get(audio);
	}
	
	public AudioCacheList getAudios() {
		return _audioCacheList;
	}

}
