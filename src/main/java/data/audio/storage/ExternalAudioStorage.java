/*
 * Lists, reads and deletes the files ending in "mp3" in the audio directory that Settings gives
 * for a Context. readAudios and deleteAudios both go through getAudioFiles, which filters with
 * AudioFilter and turns a null listing into PathNotFoundException. deleteAudio instead gets one
 * file name from that audio's InternalAudioCache record.
 */
package data.audio.storage;

import android.content.Context;

import data.audio.AudioDownloadState;
import data.audio.cache.AudioCache;
import data.audio.cache.AudioCacheList;
import data.audio.cache.InternalAudioCache;

import exception.PathNotFoundException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;

import settings.Settings;

public class ExternalAudioStorage {
	
	public static AudioCacheList readAudios(Context ctx) throws PathNotFoundException {
		final AudioCacheList audios = new AudioCacheList();
		final File[] files = getAudioFiles(ctx); 
		for (File file : files) {
			AudioCache audioCache = new AudioCache(file);
			// Every file found on disk is treated as fully downloaded.
			audioCache.setState(AudioDownloadState.DOWNLOADED);
			audios.add(audioCache);
		}
		return audios;
	}
	
	public static void deleteAudios(Context ctx) throws PathNotFoundException {
		final File[] files = getAudioFiles(ctx); 
		for (File file : files) {
			// The boolean result of delete is ignored, so a file that cannot be removed is skipped
			// without notice.
			file.delete();
		}
	}
	
	public static boolean deleteAudio(long audioId, Context ctx) throws FileNotFoundException{
		try {
			AudioCache internalAudioCache = InternalAudioCache.readAudio(audioId, ctx);
			String fileName = internalAudioCache.getFileName();
			File file = new File(Settings.getAudioDirectory(ctx), fileName);
			return file.delete();
		}
		catch (Exception e) {
			throw new FileNotFoundException();
		}
	}
	
	public static File[] getAudioFiles(Context ctx) throws PathNotFoundException {
		File path = new File(Settings.getAudioDirectory(ctx)); 
		AudioFilter audioFilter = new AudioFilter();
		final File[] files = path.listFiles(audioFilter);
		// listFiles returns null, not an empty array, when the path is not a readable directory.
		if(files == null) throw new PathNotFoundException("path.listFiles() == NULL");
		return files;
	}
	
	public static String[] getAudioFilenames(Context ctx) throws PathNotFoundException {
		File path = new File(Settings.getAudioDirectory(ctx)); 
		AudioFilter audioFilter = new AudioFilter();
		final String[] files = path.list(audioFilter);
		if(files == null) throw new PathNotFoundException("path.listFiles() == NULL");
		return files;
	}
	
	private static class AudioFilter implements FilenameFilter {
		public final String[] extensions = {"mp3"};
		@Override
		public boolean accept(File dir, String filename) {
			boolean endsWith = false;
			for (String extension : extensions) {
				// The match is on the bare suffix and is case-sensitive: "track.mp3" and
				// "trackmp3" pass, but "track.MP3" does not.
				if (filename.endsWith(extension)) {
					endsWith = true;
					break;
				}
			}
			return endsWith;
		}
	}
}
