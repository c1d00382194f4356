/*
 * Exercises the settings screen opened from the main screen: list preferences saved in Settings
 * and applied at the next launch, the audio folder picker with its rescan, folder cleaning,
 * intents to other apps, and wall posting. openSettings builds SettingsActivity from the intent
 * the main screen started for a result, and finishInto hands the result back, because Robolectric
 * does not carry it across by itself. Preferences are clicked through the PreferenceScreen's item
 * click, dialogs are driven through their shadows, and settle then runs any started services and
 * the main looper.
 */
package me.mill.vmuz.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import data.audio.cache.InternalAudioCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import me.mill.vmuz.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import settings.Settings;

public class SettingsTest extends HostTestBase {
    /**
     * Main screen of the current test, created on first use by openSettings unless the test
     * launched it earlier.
     */
    private MainActivity main;

    private SettingsActivity openSettings() {
        // Reuses an existing main screen, so that results go back to the activity that asked for
        // them.
        if (main == null)
            main = launch();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    /** Clicks the preference as its row in the screen's list does. */
    private static void click(SettingsActivity settings, String key) {
        PreferenceScreen screen = settings.getPreferenceScreen();
        // The preference's index is passed as both position and id. A key that matches nothing
        // clicks nothing.
        for (int i = 0; i < screen.getPreferenceCount(); i++)
            if (key.equals(screen.getPreference(i).getKey()))
                screen.onItemClick(null, null, i, i);
    }

    /** Picks a list preference's entry; the dialog's own dismiss waits for a window Robolectric does not attach. */
    private void choose(int entry) {
        // Picking the entry saves the value, then settle runs whatever the change posts.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(entry);
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        settle();
    }

    /** Hands the finished settings screen's result to the main screen. */
    private void finishInto(SettingsActivity settings) {
        // Some actions finish the screen themselves; finish is called only when they did not.
        if (!settings.isFinishing())
            settings.finish();
        // The original start intent lets the main screen match the result to its request.
        shadowOf(main).receiveResult(settings.getIntent(), shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
    }

    private static void write(File file) throws IOException {
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[] { 7 });
        out.close();
    }

    /**
     * Unlike PlayerTest's find, this one ignores visibility and returns the first match found
     * depth-first.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view))
            return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null)
                return found;
        }
        return null;
    }

    @Test
    public void listPreferencesSaveTheirValueAndTheNextStartAppliesIt() {
        login();
        SettingsActivity settings = openSettings();
        Preference launchOption = settings.findPreference("launchOptionSelector");
        // "Nothing" is the summary before any choice has been made.
        assertEquals("Nothing", launchOption.getSummary().toString());

        click(settings, "launchOptionSelector");
        // Entry 1 of the launch list stores "showMyAudios", and the summary follows the stored
        // value.
        choose(1);
        assertEquals("showMyAudios", Settings.getLaunchOption(app));
        assertEquals("My audios", launchOption.getSummary().toString());

        click(settings, "audioPlayerSelector");
        choose(1);
        assertEquals("external", Settings.getPlayer(app));
        assertEquals("External player", settings.findPreference("audioPlayerSelector").getSummary().toString());

        // A new launch applies the saved option by itself and loads My audios, four rows, with no
        // menu click.
        MainActivity next = launch();
        pumpUntil(() -> rows(next).size() == 4);
        assertEquals("My audios", next.getTitle().toString());
    }

    @Test
    public void pickAnAudioFolderThatTheMainScreenRescans() throws IOException {
        File other = new File(audioDir, "other");
        other.mkdirs();
        write(new File(other, "New Band - Fresh.mp3"));
        SettingsActivity settings = openSettings();

        click(settings, "audioDirectory");
        AlertDialog folders = ShadowAlertDialog.getLatestAlertDialog();
        // The picker lists "/" first and then the subfolders, so position 1 picks "other".
        assertEquals("[/, other]", Arrays.toString(shadowOf(folders).getItems()));
        folders.getListView().performItemClick(null, 1, 1);
        // The positive button confirms the folder that has been picked.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(other.getPath(), Settings.getAudioDirectory(app));

        // Returning to the main screen makes it rescan the new folder; the cache is polled until
        // it holds the one file.
        finishInto(settings);
        pumpUntil(() -> InternalAudioCache.readAudios(app).size() == 1);
        shadowOf(main).clickMenuItem(R.id.action_downloaded_audios);
        // Downloaded rows in this list are titled by the file's name.
        pumpUntil(() -> titles(main).equals(Arrays.asList("New Band - Fresh.mp3")));

        // Pointing the setting at a file rather than a folder makes the picker fail to open it,
        // which shows the open-error toast.
        Settings.setAudioDirectory(new File(other, "New Band - Fresh.mp3").getPath(), app);
        SettingsActivity unreadable = openSettings();
        click(unreadable, "audioDirectory");
        assertEquals(app.getString(R.string.directory_open_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cleanTheFolderAfterYes() throws IOException {
        write(new File(audioDir, "A - One.mp3"));
        write(new File(audioDir, "B - Two.mp3"));
        main = launch();
        // Waits until the scan has cached both files, so cleaning has something to remove.
        pumpUntil(() -> InternalAudioCache.readAudios(app).size() == 2);
        SettingsActivity settings = openSettings();

        click(settings, "audioDirectoryClean");
        // Cleaning first asks for confirmation, and only the positive button goes on.
        assertEquals(app.getString(R.string.directory_clean_answer), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // Confirming finishes the settings screen itself, so finishInto only passes on its result.
        assertTrue(settings.isFinishing());
        finishInto(settings);
        // Both the files on disk and the cached list must end up empty.
        pumpUntil(() -> audioDir.list((dir, name) -> name.endsWith(".mp3")).length == 0
                && InternalAudioCache.readAudios(app).isEmpty());
        shadowOf(main).clickMenuItem(R.id.action_downloaded_audios);
        // Checked with no pumping: the downloaded list renders straight from the now empty cache.
        assertTrue(rows(main).isEmpty());
    }

    @Test
    public void vkGroupRateAppAndEmailOpenOtherApps() {
        SettingsActivity settings = openSettings();
        click(settings, "helpVkGroup");
        Intent group = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, group.getAction());
        assertEquals(app.getString(R.string.app_vk_group), group.getDataString());

        click(settings, "aboutRateApp");
        // With activity checks off, the market URI is started without resolving.
        assertEquals("market://details?id=me.mill.vmuz", shadowOf(settings).getNextStartedActivity().getDataString());
        // With checks on, a start only succeeds when some activity resolves the intent. The market
        // URI has none, so the app must fall back to the web URL, which the registered browser
        // resolves.
        shadowOf(app).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=me.mill.vmuz"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, browser);
        click(settings, "aboutRateApp");
        assertEquals(web.getDataString(), shadowOf(settings).getNextStartedActivity().getDataString());
        // Turned off again so the later starts are not checked.
        shadowOf(app).checkActivities(false);

        click(settings, "helpEmail");
        Dialog email = ShadowDialog.getLatestDialog();
        // The dialog's text field is found by searching the dialog window's decor view.
        find(email.getWindow().getDecorView(), EditText.class).setText("Great app");
        ((AlertDialog) email).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // The email intent is wrapped in a chooser; the send intent itself is its EXTRA_INTENT.
        Intent mail = shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:" + app.getString(R.string.feedback_email), mail.getDataString());
        assertEquals("Great app", mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void tellFriendsPostsOnMyWallAndWhatsNewShowsItsDialog() throws Exception {
        login();
        SettingsActivity settings = openSettings();
        click(settings, "aboutTellFriends");
        pumpUntil(() -> app.getString(R.string.tell_friends_ok).equals(ShadowToast.getTextOfLatestToast()));
        // wallPosts records what the server received; owner 1 is the logged-in user's id.
        JSONObject post = server.wallPosts().get(0);
        assertEquals(1, post.getLong("owner_id"));
        assertEquals(app.getString(R.string.tell_friends_text), post.getString("message"));
        assertEquals("http://play.google.com/store/apps/details?id=me.mill.vmuz", post.getString("attachments"));

        // After the server stops, posting fails with a network toast, and the post count stays at
        // 1.
        server.stop();
        click(settings, "aboutTellFriends");
        pumpUntil(() -> app.getString(R.string.network_error).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, server.wallPosts().size());

        // Clears the dialogs recorded earlier, so the latest alert dialog is the one opened next.
        ShadowDialog.reset();
        click(settings, "aboutTechWhatsNew");
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()
                .startsWith(app.getString(R.string.whats_new_title)));
        // Showing the dialog leaves the settings screen open.
        assertFalse(settings.isFinishing());
    }
}
