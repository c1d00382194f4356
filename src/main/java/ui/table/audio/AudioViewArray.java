/*
 * Holds audio rows and looks them up by audio id, steps to the next or previous row with
 * wrap-around, and picks a random row that tries to avoid a given id.
 */
package ui.table.audio;

import java.util.ArrayList;

public class AudioViewArray extends ArrayList<AudioView> {

	private static final long serialVersionUID = 1L;
	
	public AudioView get(long audioId) {
		AudioView item = null;
		for (int i = 0; i < size(); i++) {
			item = get(i);
			if (audioId == item.getAudioId()) {
				return item;
			}
		}
		
		item = null;
		return item;
	}
	
	/**
	 * Wraps around: for ids [5, 7, 9], the row after 9 is 5, and an id not in the list also gives
	 * the first row.
	 */
	public AudioView getNextTo(long audioId) {
		if (0 != size()) {
			for (int i = 0; i < size(); i++) {
				AudioView item = get(i);
				if (audioId == item.getAudioId()) {
					if (i == size() - 1) {
						return get(0);			
					}
					
					return get(++i);
				}
			}
		
			return get(0);
		}
		
		return null;
	}
	
	public AudioView getPreviousTo(long audioId) {
		if (0 != size()) {
			for (int i = size() - 1; i > 0; i--) {
				AudioView item = get(i);
				if (audioId == item.getAudioId()) {
					if (0 == i) {
						return get(size() - 1);			
					}
					
					return get(--i);
				}
			}
		
			return get(size() - 1);
		}
		
		return null;
	}
	
	/**
	 * Makes at most three random draws; if every draw hits the excluded id, the last draw is
	 * returned anyway.
	 */
	public AudioView getRandom(long excludedAudioId) {
		if (0 != size()) {
			long iter = 3; // number of iterations
			AudioView item = null;
			while (iter-- > 0) {
				int index = (int)(Math.random() * size());
				item = get(index);
				if (excludedAudioId != item.getAudioId()) {
					return item;
				}
			}
			
			return item;
		}
		
		return null;
	}
}
