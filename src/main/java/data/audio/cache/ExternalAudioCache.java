/*
 * Static helpers that store serialized Audio objects as files named by audio id under a "/cache"
 * subdirectory of a given directory, using ExternalCache's file operations. I/O failures are
 * converted into AudioCachingException with a message naming the cause, while the bulk read skips
 * entries it cannot load.
 */
package data.audio.cache;

import com.perm.kate.api.Audio;

import data.cache.ExternalCache;

import exception.AudioCachingException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

@Deprecated
public final class ExternalAudioCache extends ExternalCache {
	private static final String DIR_CACHE ="/cache";

	static final String TAG = "ExternalAudioCache";

	/**
	 * writes audio in file 
	 * 
	 * @throws AudioCachingException
	 */
	public static void writeAudio(String pathAudiosDirectory, Audio audio) throws AudioCachingException {
		try {
			// The file name is the decimal id, so aid 123 is written to "123" inside the cache
			// subdirectory.
			writeObject(pathAudiosDirectory + DIR_CACHE, "" + audio.aid, audio);
		} catch (FileNotFoundException e) {
			// FileNotFoundException is caught before IOException because it is a subclass;
			// reversing them would not compile.
			throw new AudioCachingException("could not open file for writing (FileNotFoundException)");
		} catch (IOException e) {
			throw new AudioCachingException("writing in stream exception (IOException)");
		} 
	}
	
	/**
	 * Ids come from the file names, and a failed read is printed and skipped so the remaining
	 * audios still load.
	 */
	public static ArrayList<Audio> readAudios(String pathAudiosDirectory) {
		ArrayList<Audio> audios = new ArrayList<Audio>();
		
		ArrayList<Long> audiosIds = getAudiosIds(pathAudiosDirectory);
		for (Long id : audiosIds) {
			try {
				Audio audio = readAudio(pathAudiosDirectory, id);
				audios.add(audio);
			} catch (AudioCachingException e) {
				e.printStackTrace();
			}
		}
		
		return audios;
	}
	
	public static Audio readAudio(String pathAudiosDirectory, long audioId) throws AudioCachingException {
		try {
			// The cast assumes the file holds an Audio; a missing class surfaces as
			// ClassNotFoundException and is mapped below.
			return  (Audio) readObject(pathAudiosDirectory + DIR_CACHE, "" + audioId);
		} catch (FileNotFoundException e) {
			throw new AudioCachingException("file not found (FileNotFoundException)");
		} catch (IOException e) {
			throw new AudioCachingException("read from stream exception (IOException)");
		} catch (ClassNotFoundException e) {
			throw new AudioCachingException("class 'object' not found in file (ClassNotFoundException)");
		} 
	}
	
	public static void deleteAudios(String pathAudiosDirectory) {
		deleteObjects(pathAudiosDirectory + DIR_CACHE);
	}
	
	public static boolean deleteAudio(String pathAudiosDirectory, long audioId) {
		return deleteObject(pathAudiosDirectory + DIR_CACHE, "" + audioId);
	}
	
	/**
	 * Names that do not parse as a long, such as "notes.txt", are skipped silently.
	 */
	public static ArrayList<Long> getAudiosIds(String pathAudiosDirectory) {
		ArrayList<Long> audioIds = new ArrayList<Long>();
		
		String[] pathAudios = getObjects(pathAudiosDirectory + DIR_CACHE);
		
		for (String path : pathAudios) {
			try {
				Long audioId = Long.valueOf(path);
				audioIds.add(audioId);
			} catch (NumberFormatException e) {}
		}
		
		return audioIds;
	}

}
