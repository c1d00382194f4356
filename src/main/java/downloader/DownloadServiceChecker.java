/*
 * Runs one check of the download cache each time this service is created, on a background thread
 * so the read stays off the main thread. The check restarts downloads for entries marked as
 * waiting for a redownload and notes whether any entry is still downloading. If nothing is
 * downloading or waiting, it cancels the alarm registered for this service. The service then stops
 * itself whatever the outcome, so each alarm firing costs one short-lived service start.
 */
package downloader;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import data.audio.AudioDownloadState;
import data.audio.cache.AudioCache;
import data.audio.cache.AudioCacheList;
import data.audio.cache.InternalAudioCache;

import com.perm.kate.api.Audio;

import settings.Settings;

public class DownloadServiceChecker extends Service {
    final static String LOG_TAG = "DownloadServiceChecker";

    public DownloadServiceChecker() {
	}

    @Override
    public IBinder onBind(Intent intent) {
	return null;
    }

    @Override
    public void onCreate() {
	super.onCreate();
	Log.d(LOG_TAG, "onCreate()");
	checkDownloadProcess();
    }

    @Override
    public void onDestroy() {
	super.onDestroy();
	Log.d(LOG_TAG, "onDestroy()");
    }

    /**
     * The decision needs the whole list, so both flags are computed in one pass before acting. An
     * empty cache list leaves isAllDownloaded true and hasWaitingRedownload false, which cancels
     * the repeating alarm.
     */
    private void checkDownloadProcess() {
	Log.d(LOG_TAG, "checkDownloadProcess");

	new Thread(new Runnable() {
	    public void run() {
		boolean isAllDownloaded = true;
		boolean hasWaitingRedownload = false;
		AudioCacheList audioCacheArray = InternalAudioCache
			.readAudios(getApplicationContext());

		for (AudioCache audioCache : audioCacheArray) {
		    if (audioCache.isWaitingRedownload()) {
			hasWaitingRedownload = true;
			Audio audio = audioCache.getAudio();
			startDownloadService(audio);
		    }

		    // Only IN_PROCESS and IN_PROCESS_QUERY count as unfinished, so other states still
		    // allow the alarm to be cancelled.
		    if ((audioCache.getState() == AudioDownloadState.IN_PROCESS)
			    || (audioCache.getState() == AudioDownloadState.IN_PROCESS_QUERY)) {
			isAllDownloaded = false;
		    }
		}

		if (isAllDownloaded && !hasWaitingRedownload) {
		    stopRepeating();
		}

		// Runs on the worker thread after the loop, so the service ends only once the scan and any
		// restarts are done.
		stopService();
	    }
	}).start();
    }

    private void startDownloadService(Audio audio) {
	Intent intent = new Intent(getApplicationContext(),
		DownloadService.class);
	intent.putExtra(DownloadService.EXTRA_AUDIO, audio);
	intent.putExtra(DownloadService.EXTRA_DIR,
		Settings.getAudioDirectory(getApplicationContext()));
	startService(intent);
    }

    private void stopService() {
	stopSelf();
	Log.d(LOG_TAG, "stopService");
    }

    private void stopRepeating() {
	Intent intent = new Intent(getApplicationContext(),
		DownloadServiceChecker.class);
	// AlarmManager.cancel matches by intent filter equality, so the component here must equal the
	// one used when the alarm was set.
	PendingIntent pi = PendingIntent.getService(
		getApplicationContext(), 0, intent, 0);
	AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
	am.cancel(pi);

	Log.d(LOG_TAG, "stopRepeating");
    }
}
