/*
 * Download tests on MainActivity under Robolectric, run against the local VK server kept by
 * HostTestBase. They cover a single download, a batch download through the action mode, stop and
 * restart, the retry alarm, a relaunch that rescans the folder, leaving a list with marked rows,
 * deletion, and error notifications. showMyAudios and showPopular log in, launch the app and open
 * a list, then wait for its fixed row count (4 or 13). Downloaded files land in audioDir and are
 * compared byte for byte with served, which rebuilds the content expected for an id.
 */
package me.mill.vmuz.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.support.v7.view.ActionMode;

import com.perm.kate.api.Api;

import data.audio.AudioDownloadState;
import data.audio.cache.AudioCache;
import data.audio.cache.InternalAudioCache;

import downloader.DownloadService;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import me.mill.vmuz.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import settings.Settings;
import ui.table.audio.AudioTableRow;
import vkstub.VkStubServer;

public class DownloadsTest extends HostTestBase {
    private MainActivity showMyAudios() {
        login();
        MainActivity activity = launch();
        shadowOf(activity).clickMenuItem(R.id.action_my_audios_list);
        pumpUntil(() -> rows(activity).size() == 4);
        return activity;
    }

    private MainActivity showPopular() {
        login();
        MainActivity activity = launch();
        shadowOf(activity).clickMenuItem(R.id.action_popular_audios);
        pumpUntil(() -> rows(activity).size() == 13);
        return activity;
    }

    /** Long press on the row, then the dialog's item (Default: 2 Download; Downloaded: 2 Delete). */
    private static void longPress(AudioTableRow row, int item) {
        row.performLongClick();
        // The index is passed as both position and id; the dialog's items are picked by position.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, item, item);
    }

    /**
     * Waits until the rows show downloaded and their cache entries say so: the download thread
     * restores an entry after it posts the row's new state to the main thread.
     */
    private void waitDownloaded(MainActivity activity, List<AudioTableRow> rows) {
        // A row whose cache entry is still missing counts as not done, so the wait continues.
        pumpUntil(() -> rows.stream().allMatch(r -> {
            AudioCache cache = activity._audioTableLayout.getCacheManager().getAudio(r.getAudio());
            return r.getDownloadState() == AudioDownloadState.DOWNLOADED
                    && cache != null && cache.getState() == AudioDownloadState.DOWNLOADED;
        }));
    }

    private String notificationText() {
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(DownloadService.SERVICE_ID);
        // Returns null while no download notification is posted, so the pumpUntil conditions
        // compare text only once one exists.
        return notification == null ? null : String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private static byte[] served(long aid, int size) {
        byte[] bytes = new byte[size];
        // Byte i is the low 8 bits of aid*31+i. For aid 101, byte 0 is 3131 mod 256 = 59, then 60,
        // 61 and so on, wrapping after 255.
        for (int i = 0; i < size; i++)
            bytes[i] = (byte) (aid * 31 + i);
        return bytes;
    }

    @Test
    public void downloadOneAudioIntoTheFolder() throws Exception {
        MainActivity activity = showMyAudios();
        AudioTableRow row = rows(activity).get(0);
        longPress(row, 2);
        // The row moves to IN_PROCESS_QUERY at once, before any network work finishes.
        assertEquals(AudioDownloadState.IN_PROCESS_QUERY, row.getDownloadState());

        waitDownloaded(activity, Arrays.asList(row));
        // The file name joins the artist and the title with a bare hyphen and adds .mp3.
        File file = new File(audioDir, "The Placeholders-First Light.mp3");
        assertArrayEquals(served(101, 24000), Files.readAllBytes(file.toPath()));
        assertEquals(AudioDownloadState.DOWNLOADED, InternalAudioCache.readAudio(101, app).getState());
        assertEquals("Downloaded (1/1)", notificationText());
        assertTrue(activity._optionsMenu.findItem(R.id.action_download).isVisible());

        shadowOf(activity).clickMenuItem(R.id.action_downloaded_audios);
        // The downloaded list then holds only the one audio just fetched.
        assertEquals(Arrays.asList("First Light"), titles(activity));
    }

    @Test
    public void batchDownloadThroughTheActionMode() throws Exception {
        MainActivity activity = showMyAudios();
        // Clicking rows marks them and opens the action mode, whose subtitle counts the marked
        // rows: 2 after two clicks, and 4 after add-all on a list of four.
        rows(activity).get(1).performClick();
        rows(activity).get(2).performClick();
        // The action mode sits in private fields, so it is read by reflection. These field names
        // must match the layout and listener code.
        Object listener = ReflectionHelpers.getField(activity._audioTableLayout, "_onDownloadStateEventListener");
        ActionMode mode = ReflectionHelpers.getField(listener, "_actionMode");
        assertEquals("2", mode.getSubtitle().toString());

        mode.getMenu().performIdentifierAction(R.id.action_query_add_all, 0);
        assertEquals("4", mode.getSubtitle().toString());
        mode.getMenu().performIdentifierAction(R.id.action_query_download, 0);
        // Starting the queued download closes the action mode, which clears the field to null.
        assertNull(ReflectionHelpers.getField(listener, "_actionMode"));

        waitDownloaded(activity, rows(activity));
        // One file per row, four files in all.
        assertEquals(4, audioDir.list().length);
        shadowOf(activity).clickMenuItem(R.id.action_downloaded_audios);
        assertEquals(Arrays.asList("Paper Moon", "Night Drive", "Second Wind", "First Light"), titles(activity));
    }

    @Test
    public void stopAndRestartARunningDownload() {
        MainActivity activity = showPopular();
        // Row 12, the last popular row, is the download that can be caught while IN_PROCESS and
        // stopped.
        AudioTableRow slow = rows(activity).get(12);
        longPress(slow, 2);
        pumpUntil(() -> slow.getDownloadState() == AudioDownloadState.IN_PROCESS);
        shadowOf(activity).clickMenuItem(R.id.action_download_stop);
        pumpUntil(() -> activity.getString(R.string.audio_download_aborted).equals(ShadowToast.getTextOfLatestToast()));
        // A stopped download leaves no file behind.
        assertFalse(new File(audioDir, "Slow Band-Long Set.mp3").exists());

        longPress(rows(activity).get(12), 2);
        pumpUntil(() -> rows(activity).get(12).getDownloadState() == AudioDownloadState.IN_PROCESS);
        shadowOf(activity).clickMenuItem(R.id.action_download_restart);
        pumpUntil(() -> activity.getString(R.string.audio_download_restarted).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Download restarted", notificationText());
        // The check only bounds the file length below 400000 bytes; it does not wait for the
        // restarted download to end.
        assertTrue(new File(audioDir, "Slow Band-Long Set.mp3").length() < 400000);
    }

    @Test
    public void theCheckerRestartsWaitingDownloadsThenCancelsItsAlarm() throws Exception {
        MainActivity activity = showMyAudios();
        // The port is the text after the last colon of the address. It is reused so that the new
        // server answers at the same address.
        int port = Integer.parseInt(server.address().replaceAll(".*:", ""));
        server.stop();
        longPress(rows(activity).get(0), 2);
        // With the server down, the download fails with "Could not connect", and the entry is kept
        // as waiting for a redownload.
        pumpUntil(() -> notificationText() != null && notificationText().equals("Could not connect"));
        AudioCache waiting = InternalAudioCache.readAudio(101, app);
        assertTrue(waiting.isWaitingRedownload());

        server = VkStubServer.start(port);
        // The API base is set again from the new server's address, through the system property
        // named by Api.BASE_PROPERTY.
        System.setProperty(Api.BASE_PROPERTY, server.address());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // The failure scheduled an alarm whose PendingIntent starts the checker service. The test
        // starts that service directly instead of waiting for the alarm to fire.
        PendingIntent checker = alarms.getScheduledAlarms().get(0).operation;
        app.startService(shadowOf(checker).getSavedIntent());
        pumpUntil(() -> new File(audioDir, "The Placeholders-First Light.mp3").length() == 24000
                && rows(activity).get(0).getDownloadState() == AudioDownloadState.DOWNLOADED);
        // After restarting the waiting download, the checker keeps its alarm. Only the second run,
        // with nothing left to restart, cancels it.
        assertEquals(1, alarms.getScheduledAlarms().size());

        app.startService(shadowOf(checker).getSavedIntent());
        pumpUntil(() -> alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void aWaitingDownloadOutlivesTheFolderScanOfARestart() throws Exception {
        MainActivity activity = showMyAudios();
        server.stop();
        longPress(rows(activity).get(0), 2);
        pumpUntil(() -> "Could not connect".equals(notificationText()));
        // Relaunching scans the audio folder again, and the waiting entry must survive that scan.
        launch();
        assertTrue(InternalAudioCache.readAudio(101, app).isWaitingRedownload());
    }

    @Test
    public void leavingAListTakesItsMarkedRowsOffTheQueue() {
        MainActivity activity = showMyAudios();
        rows(activity).get(1).performClick();
        // One clicked row gives a queue count of one. Opening another list clears the count and
        // closes the action mode.
        assertEquals(1, activity._audioTableLayout.getQueryCount());
        shadowOf(activity).clickMenuItem(R.id.action_popular_audios);
        pumpUntil(() -> rows(activity).size() == 13);
        assertEquals(0, activity._audioTableLayout.getQueryCount());
        Object listener = ReflectionHelpers.getField(activity._audioTableLayout, "_onDownloadStateEventListener");
        assertNull(ReflectionHelpers.getField(listener, "_actionMode"));
    }

    @Test
    public void deleteADownloadedAudio() throws Exception {
        MainActivity activity = showMyAudios();
        AudioTableRow row = rows(activity).get(1);
        longPress(row, 2);
        waitDownloaded(activity, Arrays.asList(row));
        File file = new File(audioDir, "The Placeholders-Second Wind.mp3");
        assertTrue(file.exists());

        longPress(row, 2);
        // The row returns to DEFAULT at once, while the file and cache entry go later, hence the
        // wait.
        assertEquals(AudioDownloadState.DEFAULT, row.getDownloadState());
        pumpUntil(() -> !file.exists() && InternalAudioCache.readAudios(app).isEmpty());
        assertNull(activity._audioTableLayout.getCacheManager().getAudio(row.getAudio()));
    }

    @Test
    public void downloadErrorsShowInTheNotification() throws Exception {
        login();
        MainActivity activity = launch();
        shadowOf(activity).clickMenuItem(R.id.action_popular_audios);
        pumpUntil(() -> rows(activity).size() == 13);
        // Row 11's download fails with the notification_download_error_empty_url_extension text
        // and leaves no cache entry behind.
        longPress(rows(activity).get(11), 2);
        pumpUntil(() -> activity.getString(R.string.notification_download_error_empty_url_extension).equals(notificationText()));
        assertTrue(InternalAudioCache.readAudios(app).isEmpty());

        // A regular file named file.mp3 makes its "sub" child impossible to create as a folder, so
        // the next download reports the create_dir error.
        File notADir = new File(audioDir, "file.mp3");
        Files.write(notADir.toPath(), new byte[] { 1 });
        Settings.setAudioDirectory(new File(notADir, "sub").getPath(), app);
        longPress(rows(activity).get(0), 2);
        pumpUntil(() -> activity.getString(R.string.notification_download_error_create_dir).equals(notificationText()));
    }
}
