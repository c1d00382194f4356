/*
 * Shows the app's preference screen from the settings XML and wires each entry to its handler.
 * onCreate inflates the preferences, then runs one init method per entry; each looks its
 * preference up by key and attaches a click or change listener, and the two list entries and the
 * directory entry also get a summary from the stored value. A chosen directory and a clean request
 * go back to the caller as boolean extras on the launching intent, set as the activity result, and
 * the clean request also closes the screen. Tell friends sends a wall-post request to VkService
 * with a ResultReceiver, whose callback turns the reply into a toast.
 */
package me.mill.vmuz.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.Toast;

import exception.PathNotFoundException;

import java.io.File;
import java.util.ArrayList;

import me.mill.vmuz.R;

import settings.Settings;

import ui.dialog.EmailDialog;
import ui.dialog.FileDialog;
import ui.dialog.WhatsNewDialog;
import ui.dialog.YesNoDialog;

import vk.VkService;

public final class SettingsActivity extends PreferenceActivity
{
    static final String LOG_TAG = "SettingsActivity";
    
    /**
     * Boolean extras on the result intent that tell the caller what the user did; the first two
     * use the same strings as the directory preference keys below.
     */
    public final static String EXTRA_PREFERENCE_DIRECTORY_CHANGED       = "audioDirectory";
    public final static String EXTRA_PREFERENCE_DIRECTORY_CLEAN         = "audioDirectoryClean";
    public final static String EXTRA_PREFERENCE_FEEDBACK_CHANGED        = "helpEmail";
    public final static String EXTRA_PREFERENCE_RATE_CHANGED            = "aboutRateApp";
    /**
     * Preference keys that must match the keys in the settings XML, because findPreference returns
     * null for an unknown key and the init method would then fail on its first call to that
     * preference.
     */
    private final static String PREFERENCE_LAUNCH_OPTION_SELECTOR       = "launchOptionSelector";
    private final static String PREFERENCE_PLAYER_SELECTOR               = "audioPlayerSelector";
    private final static String PREFERENCE_AUDIO_DIRECTORY              = "audioDirectory";
    private final static String PREFERENCE_AUDIO_DIRECTORY_CLEAN        = "audioDirectoryClean";
    private final static String PREFERENCE_VK_GROUP                     = "helpVkGroup";
    private final static String PREFERENCE_EMAIL                        = "helpEmail";
    private final static String PREFERENCE_RATE                         = "aboutRateApp";
    private final static String PREFERENCE_TELL_FRIENDS                 = "aboutTellFriends";
    private final static String PREFERENCE_WHATS_NEW                    = "aboutTechWhatsNew";
    
    
    
    /**
     * Set once in onCreate and read back by the listeners; for example, the directory click takes
     * its starting path from _audioDirectory's summary.
     */
    ListPreference _launchOptionSelector;
    ListPreference _audioPlayerSelector;
    Preference     _audioDirectory;
    Preference     _audioDirectoryClean;
    Preference     _helpVkGroup;
    Preference     _helpEmail;
    Preference     _aboutRateApp;
    Preference     _aboutTellFriends;
    Preference     _aboutWhatsNew;


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The preferences must be inflated before the init calls below, since each init looks its
        // preference up with findPreference.
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.settings));
        addPreferencesFromResource(R.xml.settings);
        
        // Each init touches only its own preference, so their order among themselves does not
        // matter.
        initLaunchOptionSelector();
        initAudioDirectory();
        initAudioDirectoryClean();
        initAudioPlayerSelector();
        initHelpVkGroup();
        initHelpEmail();
        initAboutRateApp();
        initAboutTellFriends();
        initAboutWhatsNew();
    }
    
    
    
    private void initLaunchOptionSelector()
    {
        _launchOptionSelector = (ListPreference) findPreference(PREFERENCE_LAUNCH_OPTION_SELECTOR);
        // The summary is updated before the new value is saved; returning true lets the
        // ListPreference store the value. A value matching none of the three constants leaves the
        // old summary in place.
        _launchOptionSelector.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
        {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                if(Settings.VALUE_LAUNCH_OPTION_EMPTY.equals(newValue))
                    _launchOptionSelector.setSummary(getString(R.string.launchOptionEmpty));
                else if(Settings.VALUE_LAUNCH_OPTION_SHOW_MY_AUDIOS.equals(newValue))
                    _launchOptionSelector.setSummary(getString(R.string.launchOptionShowMyAudios));
                else if(Settings.VALUE_LAUNCH_OPTION_SHOW_DOWNLOADED_AUDIOS.equals(newValue))
                    _launchOptionSelector.setSummary(getString(R.string.launchOptionShowDownloadedAudios));
                
                return true;
            }
        });
        
        // The same mapping is applied to the stored value so the summary is right when the screen
        // opens, because the change listener fires only on later changes.
        String launchOptionSelected = Settings.getLaunchOption( getApplicationContext() );
        
        if(Settings.VALUE_LAUNCH_OPTION_EMPTY.equals(launchOptionSelected))
            _launchOptionSelector.setSummary( getString(R.string.launchOptionEmpty) );
        else if(Settings.VALUE_LAUNCH_OPTION_SHOW_MY_AUDIOS.equals(launchOptionSelected))
            _launchOptionSelector.setSummary( getString(R.string.launchOptionShowMyAudios) );
        else if(Settings.VALUE_LAUNCH_OPTION_SHOW_DOWNLOADED_AUDIOS.equals(launchOptionSelected))
            _launchOptionSelector.setSummary( getString(R.string.launchOptionShowDownloadedAudios) );
    }

    
    
    private void initAudioDirectory()
    {
        _audioDirectory = findPreference(PREFERENCE_AUDIO_DIRECTORY);
        // The click builds its starting folder from the summary text, so the summary also holds
        // the current directory; after a selection it shows the new folder and the next dialog
        // opens there.
        _audioDirectory.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                File path = new File( _audioDirectory.getSummary().toString() );
                showDirectorySelectDialog(path);
                return true;
            }
        });
        
        // Sets the summary that the click above later reads as the starting path.
        _audioDirectory.setSummary( Settings.getAudioDirectory(getApplicationContext()) );
    }
    
    
    
    private void initAudioDirectoryClean()
    {
        _audioDirectoryClean = findPreference(PREFERENCE_AUDIO_DIRECTORY_CLEAN);
        // Nothing is deleted here; the click only asks for confirmation and hands the request back
        // to the caller.
        _audioDirectoryClean.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                showDirectoryCleanDialog();
                return true;
            }
        });
    }


    
    private void initAudioPlayerSelector()
    {
        _audioPlayerSelector = (ListPreference) findPreference(PREFERENCE_PLAYER_SELECTOR);
        // Same pattern as the launch option selector, with two possible values: internal or
        // external player.
        _audioPlayerSelector.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
        {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                if(Settings.VALUE_AUDIO_PLAYER_INTERNAL.equals(newValue))
                    _audioPlayerSelector.setSummary(getString(R.string.audioPlayerInternal));
                else if(Settings.VALUE_AUDIO_PLAYER_EXTERNAL.equals(newValue))
                    _audioPlayerSelector.setSummary(getString(R.string.audioPlayerExternal));
                
                return true;
            }
        });
        
        // Sets the initial summary from the stored player; a stored value matching neither
        // constant leaves the XML summary unchanged.
        String playerSelected = Settings.getPlayer(getApplicationContext());
        
        if(Settings.VALUE_AUDIO_PLAYER_INTERNAL.equals(playerSelected))
            _audioPlayerSelector.setSummary( getString(R.string.audioPlayerInternal) );
        else if(Settings.VALUE_AUDIO_PLAYER_EXTERNAL.equals(playerSelected))
            _audioPlayerSelector.setSummary( getString(R.string.audioPlayerExternal) );
    }
    
    
    
    private void initHelpVkGroup()
    {
        _helpVkGroup = findPreference(PREFERENCE_VK_GROUP);
        // Opens the group page on click; see startVkGroupActivity.
        _helpVkGroup.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                startVkGroupActivity();
                return true;
            }
        });
    }
    
    
    
    private void initHelpEmail()
    {
        _helpEmail = findPreference(PREFERENCE_EMAIL);
        _helpEmail.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                showEmailDialog();
                return true;
            }
        });
    }
    
    
    
    private void initAboutRateApp()
    {
        _aboutRateApp = findPreference(PREFERENCE_RATE);
        // Opens the store listing on click, with a web fallback; see startGooglePlayActivity.
        _aboutRateApp.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                startGooglePlayActivity();
                return true;
            }
        });
    }
    
    
    
    private void initAboutTellFriends()
    {
        // Built here, on the main thread, so the post's result arrives where toasts can show.
        final VkWallPostRequester vkWallPostRequester = new VkWallPostRequester();
        
        // The requester built above is captured by this listener and reused on every click, so
        // every post reports to the same receiver.
        _aboutTellFriends = findPreference(PREFERENCE_TELL_FRIENDS);
        _aboutTellFriends.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                // A new list for each click, holding one attachment: the app's store web address.
                ArrayList<String> attachments = new ArrayList<String>();
                attachments.add(getStoreWebAddress());
                // Returns as soon as the service is started; the outcome arrives later through
                // VkWallPostReceiver as a toast.
                vkWallPostRequester.postMyWall(getString(R.string.tell_friends_text), attachments);
                return true;
            }
        });
    }
    
    
    
    private void initAboutWhatsNew()
    {
        _aboutWhatsNew = findPreference(PREFERENCE_WHATS_NEW);
        _aboutWhatsNew.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                showWhatsNewDialog();
                return true;
            }
        });
    }
    
    
    
    private void showDirectoryCleanDialog()
    {
        // Only a yes listener is set, so any other answer leaves the screen open and the result
        // untouched.
        YesNoDialog dialog = new YesNoDialog(this);
        dialog.setMessage( getString(R.string.directory_clean_answer) );
        dialog.setOnYesClickListener(new YesNoDialog.OnYesClickListener()
        {        
            @Override
            public void onYesClick()
            {
                // Reuses the launching intent as the result data, so the caller gets back its own
                // extras plus the clean flag; finish returns that result at once.
                Intent intent = getIntent();
                intent.putExtra(EXTRA_PREFERENCE_DIRECTORY_CLEAN, true);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });
        dialog.showDialog();
    }
    
    
    
    private void showEmailDialog()
    {
        EmailDialog emailDialog = new EmailDialog(this);
        emailDialog.showDialog();
    }
    
    
    
    private void showDirectorySelectDialog(File path)
    {
        try
        {
            // A PathNotFoundException from building or setting up the dialog goes to the catch
            // below; nothing is saved in that case.
            FileDialog fileDialog = new FileDialog(this, path);
            fileDialog.setSelectButtonText( getString(R.string.select_dir) );
            fileDialog.setFileEndsWith(null);
            fileDialog.setSelectDirectoryOption(true);
            fileDialog.addDirectoryListener(new FileDialog.DirectorySelectedListener()
            {
                @Override
                public void directorySelected(File directory)
                {
                    // On selection the path is stored, shown as the summary and flagged in the
                    // result. The screen stays open, so the result reaches the caller only when
                    // the user leaves; a later selection sets the same intent again.
                    Settings.setAudioDirectory( directory.toString(), getApplicationContext() );
                    _audioDirectory.setSummary( directory.toString() );
                    
                    Intent intent = getIntent();
                    intent.putExtra(EXTRA_PREFERENCE_DIRECTORY_CHANGED, true);
                    setResult(Activity.RESULT_OK, intent);
                }
            });
            
            fileDialog.show();
        }
        catch(PathNotFoundException e)
        {
            // The summary and stored directory stay as they were, and a long toast tells the user
            // the folder could not be opened.
            e.printStackTrace();
            Toast.makeText( getApplicationContext(), getString(R.string.directory_open_error), Toast.LENGTH_LONG).show();
        }
    }
    
    
    
    private void showWhatsNewDialog()
    {
        WhatsNewDialog whatsNew = new WhatsNewDialog(this);
        whatsNew.showDialog();
    }



    private void startVkGroupActivity()
    {
        // The group address comes from a string resource and opens in whichever app handles
        // ACTION_VIEW for it.
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse( getString(R.string.app_vk_group) ));
        startActivity(intent);
    }



    /**
     * The app's page in the store on the web: the rate entry's fallback and the address that Tell
     * friends attaches.
     */
    private String getStoreWebAddress()
    {
        // Built from the package name at runtime, so it always points at the installed package's
        // store page.
        return "http://play.google.com/store/apps/details?id=" + getPackageName();
    }
    
    
    
    private void startGooglePlayActivity()
    {
        // Tries the store app's market: link first; if no activity can handle it, startActivity
        // throws ActivityNotFoundException and the web address is opened instead.
        String appPackageName = getPackageName();
        
        try
        {
            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
            startActivity(intent);
        }
        catch(ActivityNotFoundException notFoundEx)
        {
            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getStoreWebAddress()));
            startActivity(intent);
        }
    }
    
    
    
    /**
     * Обработчик результатов запроса от VkService.
     * */
    class VkWallPostReceiver extends ResultReceiver
    {
        /**
         * The handler decides which thread runs onReceiveResult; here it is the one made in
         * VkWallPostRequester.
         */
        public VkWallPostReceiver(Handler handler)
        {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData)
        {
            super.onReceiveResult(resultCode, resultData);
            
            // Only RESULT_RESPONSE_AUDIO_OPERATION is handled; other result codes are ignored with
            // no message.
            switch( resultCode )
            {
                case VkService.RESULT_RESPONSE_AUDIO_OPERATION:
                    processWallPostResult(resultData);
                    break;
            }
        }



        protected void processWallPostResult(Bundle resultData)
        {
            // The operation and error arrive as ints in the bundle and are mapped back with
            // fromInt.
            VkService.Operation op = VkService.Operation.fromInt( resultData.getInt(VkService.KEY_REQUEST) );
            VkService.Error ex = VkService.Error.fromInt( resultData.getInt(VkService.KEY_RESPONSE_EXCEPTION) );
            
            // With Error.NO only POST_MY_WALL leads to a message, so other operations stay silent.
            // Error.IO gives a network error toast, and any other error gives the generic post
            // failure toast.
            if(ex == VkService.Error.NO)
            {
                switch(op)
                {
                    case POST_MY_WALL:
                        processPostMyWall(resultData);
                        break;
                }
            }
            else if(ex == VkService.Error.IO)
                Toast.makeText(getApplicationContext(), SettingsActivity.this.getString(R.string.network_error), Toast.LENGTH_LONG).show();
            else 
                Toast.makeText(getApplicationContext(), SettingsActivity.this.getString(R.string.post_wall_error), Toast.LENGTH_LONG).show();
        }
        
        
        
        private void processPostMyWall(Bundle resultData)
        {
            // Success only shows a confirmation toast; nothing else in the reply bundle is read.
            Toast.makeText(getApplicationContext(), SettingsActivity.this.getString(R.string.tell_friends_ok), Toast.LENGTH_LONG).show();
        }
    }
    
    
    
    /**
     * Класс-посредник для запроса к VkService
     * */
    class VkWallPostRequester
    {
        /**
         * One receiver for each requester, made in the constructor, so every request from this
         * requester reports to it.
         */
        private VkWallPostReceiver _vkWallPostReceiver;


        
        public VkWallPostRequester()
        {
            initVkWallPostReceiver();
        }
        
        
        
        private void initVkWallPostReceiver()
        {
            // The no-argument Handler binds to the looper of the thread that builds the requester;
            // on a thread without a looper this constructor throws.
            _vkWallPostReceiver = new VkWallPostReceiver( new Handler() );
        }


        
        public void postMyWall(String text, ArrayList<String> attachments)
        {
            // An explicit intent for VkService; each startService call delivers a separate
            // request.
            Intent intent = new Intent(SettingsActivity.this, VkService.class);
            // The operation goes as an int via toInt, matching the fromInt decoding on the
            // receiving side.
            intent.putExtra(VkService.EXTRA_REQUEST, VkService.Operation.toInt( VkService.Operation.POST_MY_WALL ));
            intent.putExtra(VkService.EXTRA_TEXT, text);
            intent.putExtra(VkService.EXTRA_ATTACHMENTS, attachments);
            // The receiver travels as a Parcelable extra, so the service can send its result back
            // to this screen.
            intent.putExtra(VkService.EXTRA_RECEIVER, _vkWallPostReceiver);

            SettingsActivity.this.startService(intent);
        }


        public void postUserWall(long userId, String text, ArrayList<String> attachments)
        {
            // Same extras as postMyWall plus EXTRA_OWNER_ID carrying userId.
            Intent intent = new Intent(SettingsActivity.this, VkService.class);
            intent.putExtra(VkService.EXTRA_REQUEST, VkService.Operation.toInt( VkService.Operation.POST_MY_WALL ));
            intent.putExtra(VkService.EXTRA_OWNER_ID, userId);
            intent.putExtra(VkService.EXTRA_TEXT, text);
            intent.putExtra(VkService.EXTRA_ATTACHMENTS, attachments);
            intent.putExtra(VkService.EXTRA_RECEIVER, _vkWallPostReceiver);

            SettingsActivity.this.startService(intent);
        }
    }
}
