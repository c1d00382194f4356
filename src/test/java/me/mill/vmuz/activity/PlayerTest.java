/*
 * Checks playback through the main screen's rows and player panel with Robolectric's
 * ShadowMediaPlayer, which is given DURATION as the length of every source. Tests find row and
 * panel controls by view position and type, then watch each AudioTableRow's play state change as
 * pumpUntil runs the app's work. The MediaPlayer is pulled out of the activity's internal player
 * by reflection, to check its position, its playing state and its data source. Track completion is
 * triggered by moving the main looper's clock past the track's length.
 */
package me.mill.vmuz.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;

import data.audio.AudioPlayState;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import me.mill.vmuz.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import settings.Settings;
import ui.table.audio.AudioTableRow;

public class PlayerTest extends HostTestBase {
    /**
     * Track length in ms for every source; seek percentages map onto it, e.g. 50 gives 5000.
     */
    private static final int DURATION = 10000;

    /**
     * Depth-first search that returns the first visible view of the type in child order. A
     * matching view that is not visible is skipped, but its children are still searched.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view) && view.getVisibility() == View.VISIBLE)
            return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** The panel's control row: 0 shuffle, 1 (0 previous, 1 play, 3 next), 2 repeat. */
    private static View panelButton(MainActivity activity, int... path) {
        // Child 2 of the player layout is the control row. A path indexes downward, so {1, 3} is
        // child 3 of that row's child 1, the next button.
        View view = ((ViewGroup) activity._playerLayout).getChildAt(2);
        for (int index : path)
            view = ((ViewGroup) view).getChildAt(index);
        return view;
    }

    private static void drag(SeekBar seekBar, int percent) {
        seekBar.setProgress(percent);
        // Ends the drag as a user would, so the app's stop-tracking handler sees the new progress.
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
    }

    private MediaPlayer mediaPlayer(MainActivity activity) {
        // Two reflective steps: the internal player's _player field, then that object's
        // _mediaPlayer.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(activity._playerInternal, "_player"), "_mediaPlayer");
    }

    private MainActivity showList(int menuItem, int rows) {
        // Must be set before anything prepares: every source reports length DURATION and has a
        // preparation delay of 0.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        login();
        MainActivity activity = launch();
        shadowOf(activity).clickMenuItem(menuItem);
        pumpUntil(() -> rows(activity).size() == rows);
        return activity;
    }

    private void waitFor(AudioTableRow row, AudioPlayState state) {
        pumpUntil(() -> row.getPlayState() == state);
    }

    @Test
    public void playPauseResumeSeekNextAndPreviousFromRowAndPanel() {
        MainActivity activity = showList(R.id.action_my_audios_list, 4);
        AudioTableRow first = rows(activity).get(0), second = rows(activity).get(1);

        find(first, ImageButton.class).performClick();
        // PREPARE is seen straight after the click, before the looper has run the prepare step.
        assertEquals(AudioPlayState.PREPARE, first.getPlayState());
        waitFor(first, AudioPlayState.PLAYING);
        assertTrue(mediaPlayer(activity).isPlaying());

        find(first, ImageButton.class).performClick();
        waitFor(first, AudioPlayState.PAUSED);
        find(first, ImageButton.class).performClick();
        waitFor(first, AudioPlayState.PLAYING);
        drag(find(first, SeekBar.class), 50);
        // 50 % of 10000 ms is 5000 ms.
        pumpUntil(() -> mediaPlayer(activity).getCurrentPosition() == 5000);

        // The panel's play button must toggle the same row that the row button started.
        panelButton(activity, 1, 1).performClick();
        waitFor(first, AudioPlayState.PAUSED);
        panelButton(activity, 1, 1).performClick();
        waitFor(first, AudioPlayState.PLAYING);
        // Child 1 of the panel holds its own seek bar: 20 % of 10000 ms is 2000 ms.
        drag(find(((ViewGroup) activity._playerLayout).getChildAt(1), SeekBar.class), 20);
        pumpUntil(() -> mediaPlayer(activity).getCurrentPosition() == 2000);

        panelButton(activity, 1, 3).performClick();
        // Next resets the old row at once, before the second row has started playing.
        assertEquals(AudioPlayState.DEFAULT, first.getPlayState());
        waitFor(second, AudioPlayState.PLAYING);
        panelButton(activity, 1, 0).performClick();
        waitFor(first, AudioPlayState.PLAYING);
        assertEquals(AudioPlayState.DEFAULT, second.getPlayState());
        // Previous from the first row wraps round to the last of the four rows, index 3.
        panelButton(activity, 1, 0).performClick();
        waitFor(rows(activity).get(3), AudioPlayState.PLAYING);
    }

    @Test
    public void completionRepeatsShufflesOrPlaysTheNextRow() {
        MainActivity activity = showList(R.id.action_popular_audios, 13);
        AudioTableRow first = rows(activity).get(0), second = rows(activity).get(1);
        find(first, ImageButton.class).performClick();
        waitFor(first, AudioPlayState.PLAYING);

        // Moving the clock 100 ms past the end lets the shadow player complete, after which the
        // next row starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION + 100));
        waitFor(second, AudioPlayState.PLAYING);

        // With repeat on, completion restarts the same row: its position drops below DURATION
        // while it keeps playing.
        panelButton(activity, 2).performClick();
        assertTrue(Settings.getPlayerIsRepeat(app));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION + 100));
        pumpUntil(() -> mediaPlayer(activity).getCurrentPosition() < DURATION && mediaPlayer(activity).isPlaying());
        assertEquals(AudioPlayState.PLAYING, second.getPlayState());

        // Turns repeat off, then shuffle on. After completion the second row returns to DEFAULT
        // and some row plays; which one is not asserted.
        panelButton(activity, 2).performClick();
        panelButton(activity, 0).performClick();
        assertTrue(Settings.getPlayerIsShuffle(app));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION + 100));
        pumpUntil(() -> second.getPlayState() == AudioPlayState.DEFAULT
                && rows(activity).stream().anyMatch(row -> row.getPlayState() == AudioPlayState.PLAYING));
        // Next in shuffle mode must also leave some row playing.
        panelButton(activity, 1, 3).performClick();
        pumpUntil(() -> rows(activity).stream().anyMatch(row -> row.getPlayState() == AudioPlayState.PLAYING));
    }

    @Test
    public void downloadedRowsPlayTheirFileInternallyOrExternally() throws IOException {
        // Placed in the host's audio folder so the downloaded list finds exactly one row; the
        // bytes are not decoded by the shadow player.
        File file = new File(audioDir, "Some Band - Old Song.mp3");
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[] { 1, 2, 3 });
        out.close();
        MainActivity activity = showList(R.id.action_downloaded_audios, 1);
        AudioTableRow row = rows(activity).get(0);

        find(row, ImageButton.class).performClick();
        waitFor(row, AudioPlayState.PLAYING);
        // The data source is the file's absolute path, so the local copy was played and not a URL.
        assertEquals(DataSource.toDataSource(file.getAbsolutePath()), shadowOf(mediaPlayer(activity)).getDataSource());
        find(row, ImageButton.class).performClick();
        waitFor(row, AudioPlayState.PAUSED);

        // Switches to the external player. commit writes synchronously, before the next click
        // reads the setting.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(Settings.KEY_PLAYER_STRING, Settings.VALUE_AUDIO_PLAYER_EXTERNAL).commit();
        // Stopping the internal player first returns the row to DEFAULT, so the next click goes
        // the external route from a fresh state.
        activity._playerInternal.stop();
        waitFor(row, AudioPlayState.DEFAULT);
        find(row, ImageButton.class).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(file), view.getData());
        assertEquals("audio/*", view.getType());

        file.delete();
        find(row, ImageButton.class).performClick();
        // Once the file is gone, the click shows a toast whose text ends with the missing-file
        // error; the start of the text is not checked.
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(activity.getString(R.string.audio_no_file_error)));
    }

    @Test
    public void aUrlThePlayerCannotPrepareShowsThePlayError() {
        MainActivity activity = showList(R.id.action_my_audios_list, 4);
        AudioTableRow row = rows(activity).get(2);
        // Registering an exception for this row's URL makes the shadow player fail when the source
        // is set.
        ShadowMediaPlayer.addException(DataSource.toDataSource(row.getAudio().url), new IOException("cannot prepare"));
        find(row, ImageButton.class).performClick();
        pumpUntil(() -> activity.getString(R.string.audio_play_error).equals(ShadowToast.getTextOfLatestToast()));
        waitFor(row, AudioPlayState.DEFAULT);
        // The failure must not fall through to another row playing; the first row is checked as an
        // example.
        assertNotEquals(AudioPlayState.PLAYING, rows(activity).get(0).getPlayState());
    }
}
