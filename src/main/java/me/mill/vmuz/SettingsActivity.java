/*
 * Builds the settings screen from the settings XML resource and wires each entry to a click or
 * change handler. onCreate inflates the hierarchy first, then runs one init method per entry; each
 * finds its preference by key and keeps it in a field so the listeners can update it later. List
 * entries show a summary matched to the stored value and refresh it when the user picks a new one.
 * Actions the calling screen must carry out (clearing search history, clearing or changing the
 * audio directory) are reported back as boolean extras on the launching intent with RESULT_OK. The
 * other entries open a store page, a web link or an informational dialog.
 */
package me.mill.vmuz;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.widget.Toast;

import exception.PathNotFoundException;

import java.io.File;

import settings.Settings;

import ui.dialog.EmailDialog;
import ui.dialog.FileDialog;
import ui.dialog.OpenSourceLicensesDialog;
import ui.dialog.VersionLogDialog;
import ui.dialog.YesNoDialog;

public final class SettingsActivity extends PreferenceActivity {

    /**
     * Extra names the caller reads from the result intent; each holds true when its action
     * happened. They share their strings with the matching preference keys below but are used only
     * as intent extras.
     */
    public static final String EXTRA_PREFERENCE_SEARCH_HISTORY_CLEAR = "searchHistoryClear";
    public static final String EXTRA_PREFERENCE_DIRECTORY_CHANGED = "audioDirectory";
    public static final String EXTRA_PREFERENCE_DIRECTORY_CLEAR = "audioDirectoryClear";

    /**
     * Each key must equal an android:key in the settings XML, or findPreference returns null and
     * the following listener call throws.
     */
    private static final String PREFERENCE_BUY_KEY = "buyKey";
    private static final String PREFERENCE_LAUNCH_OPTION_SELECTOR = "launchOptionSelector";
    private static final String PREFERENCE_SEARCH_HISTORY_CLEAR = "searchHistoryClear";
    private static final String PREFERENCE_AUDIO_DIRECTORY = "audioDirectory";
    private static final String PREFERENCE_AUDIO_DIRECTORY_CLEAR = "audioDirectoryClear";
    private static final String PREFERENCE_PLAYER_SELECTOR = "audioPlayerSelector";
    private static final String PREFERENCE_VK_GROUP = "vkGroup";
    private static final String PREFERENCE_CONTACT_DEVELOPER = "contactDeveloper";
    private static final String PREFERENCE_RATE = "rateApp";
    private static final String PREFERENCE_VERSION_LOG = "versionLog";
    private static final String PREFERENCE_OPEN_SOURCE_LICENSES = "openSourceLicenses";


    static final String LOG_TAG = "SettingsActivity";

    /**
     * Kept as fields because the anonymous listeners and dialog callbacks change their summaries
     * after onCreate returns.
     */
    private Preference _buyKey;
    private ListPreference _launchOptionSelector;
    private Preference _searchHistoryClear;
    private Preference _audioDirectory;
    private Preference _audioDirectoryClear;
    private ListPreference _audioPlayerSelector;
    private Preference _vkGroup;
    private Preference _contactDeveloper;
    private Preference _rateApp;
    private Preference _versionLog;
    private Preference _openSourceLicenses;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.settings));

        // Must run before the init calls, since findPreference only searches a hierarchy that is
        // already inflated.
        addPreferencesFromResource(R.xml.settings);

        initBuyKey();
        initLaunchOptionSelector();
        initSearchHistoryClear();
        initAudioDirectory();
        initAudioDirectoryClear();
        initAudioPlayerSelector();
        initVkGroup();
        initContactDeveloper();
        initRateApp();
        initVersionLog();
        initOpenSourceLicenses();
    }

    private void initBuyKey() {
        _buyKey = (Preference) findPreference(PREFERENCE_BUY_KEY);
        _buyKey.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                startGooglePlayActivity(getString(R.string.vmuzplus_package));
                return true;
            }
        });

        // The purchase entry is hidden once the key app is installed
        boolean keyIsInstalled = Settings.getKeyIsInstalled(getApplicationContext());
        // removePreference only removes direct children of the group it is called on, so this
        // hides the entry only while it sits at the top level of the screen rather than inside a
        // category.
        if (keyIsInstalled) {
            PreferenceScreen preferenceScreen = getPreferenceScreen();
            preferenceScreen.removePreference(_buyKey);
        }
    }

    private void initLaunchOptionSelector() {
        _launchOptionSelector = (ListPreference) findPreference(PREFERENCE_LAUNCH_OPTION_SELECTOR);
        // Runs before the new value is stored; returning true lets the ListPreference persist it.
        // A value matching none of the three constants leaves the summary unchanged.
        _launchOptionSelector.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if (Settings.VALUE_LAUNCH_OPTION_EMPTY.equals(newValue)) {
                    _launchOptionSelector.setSummary(getString(R.string.launchOptionEmpty));
                } else if (Settings.VALUE_LAUNCH_OPTION_SHOW_MY_AUDIOS.equals(newValue)) {
                    _launchOptionSelector.setSummary(getString(R.string.launchOptionShowMyAudios));
                } else if (Settings.VALUE_LAUNCH_OPTION_SHOW_DOWNLOADED_AUDIOS.equals(newValue)) {
                    _launchOptionSelector.setSummary(getString(R.string.launchOptionShowDownloadedAudios));
                }
                return true;
            }
        });

        // Initial summary uses the same three-way mapping as the listener; for any other stored
        // value the summary stays as declared in the XML.
        String launchOptionSelected = Settings.getLaunchOption(getApplicationContext());
        if (Settings.VALUE_LAUNCH_OPTION_EMPTY.equals(launchOptionSelected)) {
            _launchOptionSelector.setSummary(getString(R.string.launchOptionEmpty));
        } else if (Settings.VALUE_LAUNCH_OPTION_SHOW_MY_AUDIOS.equals(launchOptionSelected)) {
            _launchOptionSelector.setSummary(getString(R.string.launchOptionShowMyAudios));
        } else if (Settings.VALUE_LAUNCH_OPTION_SHOW_DOWNLOADED_AUDIOS.equals(launchOptionSelected)) {
            _launchOptionSelector.setSummary(getString(R.string.launchOptionShowDownloadedAudios));
        }
    }

    private void initSearchHistoryClear() {
        _searchHistoryClear = (Preference) findPreference(PREFERENCE_SEARCH_HISTORY_CLEAR);
        _searchHistoryClear.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                showSearchHistoryClearDialog();
                return true;
            }
        });
    }

    private void initAudioDirectory() {
        _audioDirectory = (Preference) findPreference(PREFERENCE_AUDIO_DIRECTORY);
        _audioDirectory.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The summary doubles as the current path, so the picker opens at whatever
                // directory was last stored or selected.
                File path = new File(_audioDirectory.getSummary().toString());
                showDirectorySelectDialog(path);
                return true;
            }
        });

        // The summary is the only copy of the path the click handler reads, and directorySelected
        // rewrites it after each pick.
        _audioDirectory.setSummary(Settings.getAudioDirectory(getApplicationContext()));

    }

    private void initAudioDirectoryClear() {
        _audioDirectoryClear = (Preference) findPreference(PREFERENCE_AUDIO_DIRECTORY_CLEAR);
        _audioDirectoryClear.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                showDirectoryClearDialog();
                return true;
            }
        });
    }

    private void initAudioPlayerSelector() {
        _audioPlayerSelector = (ListPreference) findPreference(PREFERENCE_PLAYER_SELECTOR);
        _audioPlayerSelector.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Same pattern as the launch option: returning true saves the choice, and a value
                // matching neither constant keeps the old summary.
                if (Settings.VALUE_AUDIO_PLAYER_INTERNAL.equals(newValue)) {
                    _audioPlayerSelector.setSummary(getString(R.string.audioPlayerInternal));
                } else if (Settings.VALUE_AUDIO_PLAYER_EXTERNAL.equals(newValue)) {
                    _audioPlayerSelector.setSummary(getString(R.string.audioPlayerExternal));
                }

                return true;
            }
        });

        // Sets the summary from the stored player choice so it is correct when the screen first
        // opens.
        String playerSelected = Settings.getPlayer(getApplicationContext());
        if (Settings.VALUE_AUDIO_PLAYER_INTERNAL.equals(playerSelected)) {
            _audioPlayerSelector.setSummary(getString(R.string.audioPlayerInternal));
        } else if (Settings.VALUE_AUDIO_PLAYER_EXTERNAL.equals(playerSelected)) {
            _audioPlayerSelector.setSummary(getString(R.string.audioPlayerExternal));
        }
    }

    private void initVkGroup() {
        _vkGroup = (Preference) findPreference(PREFERENCE_VK_GROUP);
        _vkGroup.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                startVkGroupActivity();
                return true;
            }
        });
    }

    private void initContactDeveloper() {
        _contactDeveloper = (Preference) findPreference(PREFERENCE_CONTACT_DEVELOPER);
        _contactDeveloper.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                showEmailDialog();
                return true;
            }
        });
    }

    private void initRateApp() {
        _rateApp = (Preference) findPreference(PREFERENCE_RATE);
        _rateApp.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Passes this app's own package name, so the store page opened is the one for this
                // app.
                startGooglePlayActivity(getPackageName());
                return true;
            }
        });
    }

    private void initVersionLog() {
        _versionLog = (Preference) findPreference(PREFERENCE_VERSION_LOG);
        _versionLog.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                showVersionLogDialog();
                return true;
            }
        });
    }

    private void initOpenSourceLicenses() {
        _openSourceLicenses = (Preference) findPreference(PREFERENCE_OPEN_SOURCE_LICENSES);
        _openSourceLicenses.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                showOpenSourceLicensesDialog();
                return true;
            }
        });
    }

    private void startVkGroupActivity() {
        // No fallback here: if no installed app handles the link, startActivity throws
        // ActivityNotFoundException.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.app_vk_group)));
        startActivity(intent);
    }

    private void startGooglePlayActivity(String packageName) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // No store app installed: open the store page in a browser
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + packageName));
            startActivity(intent);
        }
    }

    private void showSearchHistoryClearDialog() {
        YesNoDialog dialog = new YesNoDialog(this);
        dialog.setMessage(getString(R.string.searchhistory_clean_answer));
        dialog.setOnYesClickListener(new YesNoDialog.OnYesClickListener() {

            @Override
            public void onYesClick() {
                // The launching intent is reused as the result data, so extras set earlier in this
                // session, such as the directory-changed flag, are returned as well. The result is
                // set before finish so it reaches a caller that used startActivityForResult.
                Intent intent = getIntent();
                intent.putExtra(EXTRA_PREFERENCE_SEARCH_HISTORY_CLEAR, true);
                setResult(Activity.RESULT_OK, intent);

                finish();
            }
        });
        dialog.show();
    }

    private void showDirectoryClearDialog() {
        YesNoDialog dialog = new YesNoDialog(this);
        dialog.setMessage(getString(R.string.directory_clean_answer));
        dialog.setOnYesClickListener(new YesNoDialog.OnYesClickListener() {

            @Override
            public void onYesClick() {
                // Same pattern as the search-history dialog: the flag is added to the shared
                // intent and the activity closes, so the caller receives both this and any earlier
                // flags.
                Intent intent = getIntent();
                intent.putExtra(EXTRA_PREFERENCE_DIRECTORY_CLEAR, true);
                setResult(Activity.RESULT_OK, intent);

                finish();
            }
        });
        dialog.show();
    }

    /**
     * Email, version-log and licenses dialogs need only this activity as their context; their
     * content is built inside the dialog classes.
     */
    private void showEmailDialog() {
        EmailDialog emailDialog = new EmailDialog(this);
        emailDialog.show();
    }

    private void showDirectorySelectDialog(File path) {
        try {
            // Any call in this block that raises PathNotFoundException skips the dialog; the catch
            // below reports it without touching the stored directory.
            FileDialog fileDialog = new FileDialog(this, path);
            fileDialog.setSelectButtonText(getString(R.string.select_dir));
            fileDialog.setFileEndsWith(null);
            // Enables choosing a directory as the result, which is what directorySelected below
            // receives.
            fileDialog.setSelectDirectoryOption(true);
            fileDialog.addDirectoryListener(new FileDialog.DirectorySelectedListener() {

                @Override
                public void directorySelected(File directory) {
                    // The new path is saved at once and mirrored into the summary, so the next
                    // picker opens there.
                    Settings.setAudioDirectory(directory.toString(), getApplicationContext());
                    _audioDirectory.setSummary(directory.toString());

                    // Sets the result without finishing, so the user can keep editing; the flag
                    // reaches the caller whenever the activity finishes, including by the back
                    // key, or a later clear dialog adds its own flag to the same intent.
                    Intent intent = getIntent();
                    intent.putExtra(EXTRA_PREFERENCE_DIRECTORY_CHANGED, true);
                    setResult(Activity.RESULT_OK, intent);
                }
            });
            fileDialog.show();
        } catch (PathNotFoundException e) {
            // Logs the stack trace and shows a long toast; the stored directory and summary keep
            // their previous value.
            e.printStackTrace();
            Toast.makeText(getApplicationContext(),
                    getString(R.string.directory_open_error), Toast.LENGTH_LONG).show();
        }
    }

    private void showVersionLogDialog() {
        VersionLogDialog dialog = new VersionLogDialog(this);
        dialog.show();
    }

    private void showOpenSourceLicensesDialog() {
        OpenSourceLicensesDialog dialog = new OpenSourceLicensesDialog(this);
        dialog.show();
    }
}
