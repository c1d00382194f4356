/*
 * An ArrayList of AudioCache whose lookups use AudioCache's loose equals overloads and return or
 * act on the first match in list order.
 */
package data.audio.cache;

import com.perm.kate.api.Audio;

import java.util.ArrayList;

public class AudioCacheList extends ArrayList<AudioCache> {
	private static final long serialVersionUID = 1L;
	
	public boolean contains(Audio audio) {
		for (int i = 0; i < this.size(); i++) {
			AudioCache audioCache = this.get(i); 
			if (audioCache.equals(audio))
				return true;
		} 

		return false;
	}
	
	public boolean contains(AudioCache aCache) {
		for (int i = 0; i < this.size(); i++) {
			AudioCache audioCache = this.get(i); 
			if (audioCache.equals(aCache))
				return true;
		} 

		return false;
	}
	
	public AudioCache get(Audio audio) {
		for (int i = 0; i < this.size(); i++) {
			AudioCache audioCache = this.get(i); 
			if (audioCache.equals(audio))
				return audioCache;
		} 

		return null;
	}
	
	/**
	 * Removes only the first entry with exactly this id and returns false when none has it.
	 */
	public boolean remove(long aid) {
		for (int i = 0; i < this.size(); i++) {
			AudioCache aCache = this.get(i); 
			if (aCache.getAudioId() == aid) {
				// An int argument selects ArrayList.remove(int index), not this long overload.
				this.remove(i);
				return true;
			}
		} 

		return false;
	}

}
