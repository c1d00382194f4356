/*
 * Static helpers that persist AudioCache entries through InternalCache, one object per audio keyed
 * by its decimal id, in the directory given by Settings.getAudioDirectory. Each public method
 * resolves that directory and delegates to a protected overload taking an explicit path. Reads
 * rebuild an AudioCacheList from every numeric key; entries in IN_PROCESS or IN_PROCESS_QUERY
 * count as unfinished and can be flagged for redownload, deleted or counted, each operation
 * rereading all entries from storage.
 */
package data.audio.cache;

import android.content.Context;

import data.audio.AudioDownloadState;
import data.cache.InternalCache;

import exception.AudioCachingException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import settings.Settings;

public class InternalAudioCache extends InternalCache {
	static final String TAG = "InternalAudioCache";
	
	public static void writeAudios(ArrayList<AudioCache> audioCacheList, Context context) throws AudioCachingException {
		writeAudios(audioCacheList, Settings.getAudioDirectory(context), context);
	}
	
	/**
	 * The first failing write ends the loop with an exception; entries before it stay written and
	 * later ones are not written.
	 */
	protected static void writeAudios(ArrayList<AudioCache> audioCacheList, String pathAudiosDirectory, Context context) throws AudioCachingException {
		for (AudioCache a : audioCacheList)
			writeAudio(a, pathAudiosDirectory, context);
	}
	
	public static void writeAudio(AudioCache audioCache, Context context) throws AudioCachingException {
		writeAudio(audioCache, Settings.getAudioDirectory(context), context);
	}
	
	/**
	 * writes audio in file 
	 * 
	 * @throws AudioCachingException
	 */
	protected static void writeAudio(AudioCache audioCache, String pathAudiosDirectory, Context context) throws AudioCachingException {
		try {
			// The key is the audio id, so an entry derived from a file name is stored under a
			// negative key such as "-195".
			writeObject("" + audioCache.getAudioId(), audioCache, pathAudiosDirectory, context);
		} catch (IOException e) {
			throw new AudioCachingException("writing in stream exception (IOException)");
		} 
	}
	
	public static AudioCacheList readAudios(Context context) {
		return readAudios(Settings.getAudioDirectory(context), context);
	}
	
	/**
	 * Entries that fail to load are printed and skipped, so the list can be shorter than the
	 * number of stored keys.
	 */
	protected static AudioCacheList readAudios(String pathAudiosDirectory, Context context) {
		AudioCacheList audios = new AudioCacheList();
		
		ArrayList<Long> audiosIds = getAudiosIds(pathAudiosDirectory, context);
		for (Long id : audiosIds) {
			try {
				AudioCache audioCache = readAudio(id, pathAudiosDirectory, context);
				audios.add(audioCache);
			} catch (AudioCachingException e) {
				e.printStackTrace();
			}
		}
		
		return audios;
	}
	
	public static AudioCache readAudio(long audioId, Context context) throws AudioCachingException {
		return readAudio(audioId, Settings.getAudioDirectory(context), context);
	}
	
	protected static AudioCache readAudio(long audioId, String pathAudiosDirectory, Context context) throws AudioCachingException {
		try {
			// Unlike ExternalAudioCache, the key comes before the directory in InternalCache
			// calls.
			return (AudioCache) readObject("" + audioId, pathAudiosDirectory, context);
		} catch (FileNotFoundException e) {
			throw new AudioCachingException("file not found (FileNotFoundException)");
		} catch (IOException e) {
			throw new AudioCachingException("read from stream exception (IOException)");
		} catch (ClassNotFoundException e) {
			throw new AudioCachingException("class 'object' not found in file (ClassNotFoundException)");
		} 
	}
	
	public static void deleteAudios(Context context) {
		deleteAudios(Settings.getAudioDirectory(context), context);
	}
	
	protected static void deleteAudios(String pathAudiosDirectory, Context context) {
		// Delegates the whole directory to InternalCache.deleteObjects rather than deleting by
		// audio id.
		deleteObjects(pathAudiosDirectory, context);
	}
	
	public static boolean deleteAudio(long audioId, Context context) {
		return deleteAudio(audioId, Settings.getAudioDirectory(context), context);
	}
	
	protected static boolean deleteAudio(long audioId, String pathAudiosDirectory, Context context) {
		return deleteObject("" + audioId, pathAudiosDirectory, context);
	}
	
	protected static ArrayList<Long> getAudiosIds(String pathAudiosDirectory, Context context) {
		ArrayList<Long> audioIds = new ArrayList<Long>();
		
		String[] pathAudios = getObjects(pathAudiosDirectory, context);
		
		for (String path : pathAudios) {
			try {
				// Long.valueOf accepts a leading minus, so negative keys from file-derived entries
				// parse back, e.g. "-195" to -195; non-numeric names are printed and skipped.
				Long audioId = Long.valueOf(path);
				audioIds.add(audioId);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		
		return audioIds;
	}
	
	public static void setAudiosInProcessForRestart(Context context) {
		setAudiosInProcessForRestart(Settings.getAudioDirectory(context), context);
	}
	
	/**
	 * State is left unchanged and only the redownload flag is set, then the entry is rewritten so
	 * the flag persists; a failed write is printed and the loop continues.
	 */
	protected static void setAudiosInProcessForRestart(String pathAudiosDirectory, Context context) {
		AudioCacheList audioCacheList = readAudios(pathAudiosDirectory, context);

		for (AudioCache audioCache : audioCacheList) {
			if (audioCache.getState() == AudioDownloadState.IN_PROCESS ||
				audioCache.getState() == AudioDownloadState.IN_PROCESS_QUERY) {
				
				try {
					audioCache.waitRedownload();
					writeAudio(audioCache, pathAudiosDirectory, context);
				} catch (AudioCachingException e) {
					e.printStackTrace();
				}

			}
		}		
	}
	
	public static void deleteAudiosInProcess(Context context) {
		deleteAudiosInProcess(Settings.getAudioDirectory(context), context);
	}
	
	/**
	 * Removes stored entries only; no in-memory AudioCacheList, including one held by
	 * AudioCacheManager, is updated.
	 */
	protected static void deleteAudiosInProcess(String pathAudiosDirectory, Context context) {
		AudioCacheList audioCacheList = readAudios(pathAudiosDirectory, context);
		
		for (AudioCache audioCache : audioCacheList) {
			if (audioCache.getState() == AudioDownloadState.IN_PROCESS ||
				audioCache.getState() == AudioDownloadState.IN_PROCESS_QUERY)
				
				deleteAudio(audioCache.getAudioId(), pathAudiosDirectory, context);
		}
	}
	
	public static int getAudiosInProcessCount(Context context) {
		return getAudiosInProcessCount(Settings.getAudioDirectory(context), context);
	}
	
	/**
	 * Only the two in-process states count, so entries in IN_PROCESS, IN_QUERY and
	 * IN_PROCESS_QUERY give 2; IN_QUERY, DEFAULT and DOWNLOADED are not counted.
	 */
	protected static int getAudiosInProcessCount(String pathAudiosDirectory, Context context) {
		int count = 0;
		
		AudioCacheList audioCacheList = readAudios(pathAudiosDirectory, context);
		
		for (AudioCache audioCache : audioCacheList) {
			if (audioCache.getState() == AudioDownloadState.IN_PROCESS ||
				audioCache.getState() == AudioDownloadState.IN_PROCESS_QUERY)
				count++;
		}
		
		return count;
	}
}
