/*
 * A Robolectric test of two launches. A file put in the audio folder beforehand must show up under
 * the downloaded-audios menu item, and the what's-new dialog must appear on the first launch but
 * not on the second.
 */
package me.mill.vmuz.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import me.mill.vmuz.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class StartTest extends HostTestBase {
    @Test
    public void firstStartShowsWhatsNewAndScansTheAudioFolder() throws Exception {
        // The file is written before the first launch, so the audio folder already holds it when
        // the app starts. Its three bytes only need to exist.
        FileOutputStream out = new FileOutputStream(new File(audioDir, "Some Band - Old Song.mp3"));
        out.write(new byte[] { 1, 2, 3 });
        out.close();

        MainActivity activity = launch();
        Dialog whatsNew = ShadowDialog.getLatestDialog();
        assertNotNull(whatsNew);
        assertTrue(whatsNew.isShowing());
        assertTrue(shadowOf((AlertDialog) whatsNew).getTitle().toString().startsWith(activity.getString(R.string.whats_new_title)));

        shadowOf(activity).clickMenuItem(R.id.action_downloaded_audios);
        assertEquals(Arrays.asList("Some Band - Old Song.mp3"), titles(activity));
        assertEquals(activity.getString(R.string.downloaded), activity.getTitle().toString());

        // reset clears the recorded latest dialog. A null afterwards therefore means the second
        // launch opened no dialog, rather than reporting the first launch's dialog again.
        ShadowDialog.reset();
        launch();
        assertNull(ShadowDialog.getLatestDialog());
    }
}
