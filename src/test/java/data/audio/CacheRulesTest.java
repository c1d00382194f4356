/*
 * Robolectric tests of the audio storage rules: the folder scan in ExternalAudioStorage, the
 * download cache in InternalAudioCache, lookups in AudioCacheList, and TimeConverter's duration
 * strings. The two helpers build an Audio with only its id, artist and title, and an AudioCache of
 * it in a given state. Tests that touch storage first point Settings at a folder, because both the
 * scan and the cache entries depend on the configured audio directory.
 */
package data.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.perm.kate.api.Audio;

import common.TimeConverter;

import data.audio.cache.AudioCache;
import data.audio.cache.AudioCacheList;
import data.audio.cache.InternalAudioCache;
import data.audio.storage.ExternalAudioStorage;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import settings.Settings;

/** The rules of the audio folder and the download cache that the lists and downloads rest on. */
@RunWith(RobolectricTestRunner.class)
public class CacheRulesTest {
    private static Audio audio(long aid, String artist, String title) {
        Audio audio = new Audio();
        audio.aid = aid;
        audio.artist = artist;
        audio.title = title;
        return audio;
    }

    private static AudioCache cache(Audio audio, AudioDownloadState state) {
        AudioCache cache = new AudioCache(audio);
        cache.setState(state);
        return cache;
    }

    @Test
    public void theFolderScanTakesOnlyMp3FilesAsDownloaded() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File dir = new File(app.getFilesDir(), "scan");
        dir.mkdirs();
        Settings.setAudioDirectory(dir.getPath(), app);
        for (String name : new String[] { "ab.mp3", "cover.jpg", "loud.MP3" })
            new File(dir, name).createNewFile();

        AudioCacheList found = ExternalAudioStorage.readAudios(app);
        // Only the lowercase .mp3 file counts. cover.jpg and loud.MP3 are both left out, so the
        // extension check is case-sensitive.
        assertEquals(1, found.size());
        assertEquals("ab.mp3", found.get(0).getFileName());
        // A scanned file has no VK id, so its id comes from the file name as the negated sum of
        // its character codes. For "ab.mp3" that is 97+98+46+109+112+51 = 513, giving -513.
        assertEquals(-("ab.mp3".chars().sum()), found.get(0).getAudioId());
        assertEquals(AudioDownloadState.DOWNLOADED, found.get(0).getState());

        // Pointing the setting at a file makes listing fail, and readAudios reports this by
        // throwing rather than returning an empty list.
        Settings.setAudioDirectory(new File(dir, "ab.mp3").getPath(), app);
        try {
            ExternalAudioStorage.readAudios(app);
            throw new AssertionError("a folder that can't be listed must be refused");
        } catch (exception.PathNotFoundException expected) {
        }
    }

    @Test
    public void theCacheKeepsEntriesPerFolderAndCountsUnfinishedDownloads() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Settings.setAudioDirectory("/music/one", app);
        InternalAudioCache.writeAudio(cache(audio(1, "A", "queued"), AudioDownloadState.IN_PROCESS_QUERY), app);
        InternalAudioCache.writeAudio(cache(audio(2, "A", "running"), AudioDownloadState.IN_PROCESS), app);
        InternalAudioCache.writeAudio(cache(audio(3, "A", "marked"), AudioDownloadState.IN_QUERY), app);
        InternalAudioCache.writeAudio(cache(audio(4, "A", "done"), AudioDownloadState.DOWNLOADED), app);
        // Of the four states, only IN_PROCESS_QUERY and IN_PROCESS count as in process. IN_QUERY
        // and DOWNLOADED do not, so the count is 2.
        assertEquals(2, InternalAudioCache.getAudiosInProcessCount(app));

        // After the restart marking, both in-process entries wait for a redownload, while the
        // downloaded entry does not.
        InternalAudioCache.setAudiosInProcessForRestart(app);
        assertTrue(InternalAudioCache.readAudio(1, app).isWaitingRedownload());
        assertTrue(InternalAudioCache.readAudio(2, app).isWaitingRedownload());
        assertFalse(InternalAudioCache.readAudio(4, app).isWaitingRedownload());

        // Entries are kept per audio folder: another folder sees none of them, and switching back
        // finds them again.
        Settings.setAudioDirectory("/music/two", app);
        assertTrue(InternalAudioCache.readAudios(app).isEmpty());
        Settings.setAudioDirectory("/music/one", app);
        // deleteAudiosInProcess leaves two of the four entries, including the downloaded id 4.
        // Deleting id 4 reports true the first time and false once it is already gone.
        InternalAudioCache.deleteAudiosInProcess(app);
        assertEquals(2, InternalAudioCache.readAudios(app).size());
        assertTrue(InternalAudioCache.deleteAudio(4, app));
        assertFalse(InternalAudioCache.deleteAudio(4, app));
    }

    @Test
    public void cacheLookupsMatchByIdOrByArtistAndTitleInTheFileName() {
        AudioCacheList list = new AudioCacheList();
        AudioCache scanned = new AudioCache(new File("/music/Dummy Duo - Paper Moon.mp3"));
        AudioCache downloaded = new AudioCache(audio(101, "X", "Y"), new File("/music/X-Y.mp3"));
        list.add(scanned);
        list.add(downloaded);

        // A scanned entry has only a file, yet an Audio with an unrelated id still finds it,
        // because the file name holds the artist and the title.
        assertSame(scanned, list.get(audio(104, "Dummy Duo", "Paper Moon")));
        // An entry built from an Audio matches by id alone, even when the artist and title differ.
        assertSame(downloaded, list.get(audio(101, "Other", "Name")));
        assertNull(list.get(audio(7, "Nobody", "Nothing")));
        assertFalse(list.contains(new AudioCache(audio(7, "Nobody", "Nothing"))));
        // remove takes a long id. After it, contains with an Audio of the same id no longer
        // matches.
        assertTrue(list.remove(101L));
        assertFalse(list.contains(audio(101, "X", "Y")));
    }

    @Test
    public void durationsShowAsMinutesAndTwoDigitSeconds() {
        assertEquals("3:05", TimeConverter.secondsToTimeString(185));
        assertEquals("0:00", TimeConverter.secondsToTimeString(0));
        // 3700999 ms is 3700 whole seconds, which is 61 minutes 40 seconds. Minutes do not roll
        // over into hours, and the leftover 999 ms is dropped. Likewise 185 s is 3 minutes and 5
        // seconds, shown as 3:05.
        assertEquals("61:40", TimeConverter.millisecondsToTimeString(3700999));
    }
}
