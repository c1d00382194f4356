/*
 * Runs the app's main screen. It lists audio tracks fetched from VkService, filters them with the
 * search box, plays them through a bound PlayerService or another app, and queues downloads
 * through a bound DownloadService. Each requester inner class starts VkService with an operation
 * code, its arguments and a ResultReceiver. The matching receiver decodes the operation and error
 * codes, fills the AudioListView and installs a scroll listener that asks for the next page. The
 * audio requester and its receiver share _isVkAudiosRequested and _searchText, so the public list
 * methods refuse a new list while one is pending, and each loaded page is filtered again.
 * onCreateOptionsMenu must run before anything touches _optionsMenu, the search view or the
 * history database, and a background storage scan keeps the internal cache index in step with the
 * audio files on disk.
 */
package me.mill.vmuz;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SlidingDrawer;
import android.widget.Toast;

import audio.AudioDownloadState;
import audio.AudioPlayState;
import audio.cache.AudioCache;
import audio.cache.AudioCacheArray;
import audio.cache.InternalAudioCache;
import audio.storage.ExternalAudioStorage;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.perm.kate.api.AppUpdateInfo;
import com.perm.kate.api.Audio;
import com.perm.kate.api.User;

import common.SizeConverter;

import db.SearchHistoryDb;

import downloader.DownloadService;
import downloader.DownloadServiceChecker;

import exception.AudioCachingException;

import java.io.File;
import java.util.ArrayList;

import player.PlayerService;

import settings.Settings;

import ui.dialog.AppRateDialog;
import ui.dialog.AppUpdateDialog;
import ui.dialog.VersionLogDialog;
import ui.dialog.audio.AudioDialog;
import ui.dialog.audio.AudioInfoDialog;
import ui.player.PlayerView;
import ui.table.BaseListView;
import ui.table.BaseView;
import ui.table.LoaderView;
import ui.table.audio.AudioListView;
import ui.table.audio.AudioView;
import ui.table.audio.AudioViewArray;

import vk.VkApiProvider;
import vk.VkService;

/**
 * Each field below is created in onCreate or onCreateOptionsMenu. The history database and the
 * managers that bind services are released in onDestroy, while requesters and views live as long
 * as the activity.
 */
@SuppressWarnings({"StringConcatenationMissingWhitespace", "SameReturnValue", "FieldCanBeLocal"})
public final class MainActivity extends ActionBarActivity {
    // Tag for the single log line in VkUserInfoReceiver.setUserInfo.
    final static String LOG_TAG = "MainActivity";

    // Null until onCreateOptionsMenu runs. Receivers and download callbacks that change menu items
    // dereference it, so they rely on the menu having been created first.
    private OptionsMenu _optionsMenu;
    private SearchView _searchView;
    // Suggestion adapter for the search view. It starts with no cursor, takes one from each
    // non-empty history match in onQueryTextChange, and is set back to null when the history is
    // cleared from settings.
    private SimpleCursorAdapter _searchHistoryAdapter;
    // Opened in onCreateOptionsMenu and closed in onDestroy. The query listeners read and write
    // it, which is why it is opened before initSearchView.
    private SearchHistoryDb _searchHistoryDb = null;
    private AudioListView _audioListView;
    private PlayerView _playerView;
    private AdView _adView;

    // Mirrors the search view's focus. While it is true, reaching the end of a list shows a
    // LOAD_MORE button instead of fetching the next page, and the audios and menu items stay
    // hidden.
    private boolean _isSearchViewFocused = false;
    // The runtimes count read before this launch's increment. A value of 1 triggers the one-time
    // cache wipe and the change log, and values from 2 up let the rate dialog appear.
    private int _runtimesCount;
    // Local filter text handed to AudioListView.search, where an empty string means no filter. It
    // is reapplied after each loaded page so that new rows obey the current filter.
    private String _searchText = "";
    private SlidingDrawer _playerSlidingDrawer = null;
    // Kept in step by the drawer's open and close listeners, so onKeyDown can tell whether Back
    // should close the drawer.
    private boolean _isPlayerSlidingDrawerOpened = false;

    private VkApiProvider _vkApiProvider;
    // Each requester owns one ResultReceiver. Because the requester is built on the main thread,
    // the receiver's Handler delivers VkService results on the main thread.
    private VkAppInfoRequester _vkAppInfoRequester;
    private VkUserInfoRequester _vkUserInfoRequester;
    private VkAudiosRequester _vkAudiosRequester;
    private VkAudioOperationRequester _vkAudioOperationRequester;

    // These stay null outside the span from onCreate to onDestroy. The deinit methods null them
    // after unbinding, so each one unbinds at most once.
    private PlayerManager _playerManager = null;
    private PlayerManagerExternal _playerManagerExternal = null;
    private StorageManager _storageManager = null;
    private DownloadManager _downloadManager = null;

    // Set by every paged audio request and cleared by VkAudiosReceiver in each branch it handles.
    // The public list methods of VkAudiosRequester show a "wait" toast and do nothing while it is
    // true, so a new list cannot replace one that is still loading.
    private boolean _isVkAudiosRequested = false;
    // True until applyLaunchOption first runs, either after a storage scan finishes or after a
    // login. Scans that finish later skip the launch option.
    private boolean _applyLaunchOption = true;

    // Request codes for startActivityForResult. They are bytes, so onActivityResult casts
    // requestCode to byte for the switch to match them; the values 1 to 4 fit without loss.
    final static byte LOGIN_ACTIVITY_CODE = 1;
    final static byte SETTINGS_ACTIVITY_CODE = 2;
    final static byte USERS_ACTIVITY_CODE = 3;
    final static byte GROUPS_ACTIVITY_CODE = 4;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);
        setTitle("");

        // The count is read before it is incremented, so _runtimesCount describes the runs
        // recorded before this one.
        _runtimesCount = Settings.getAppRuntimesCount(getApplicationContext());
        Settings.incAppRuntimesCount(getApplicationContext());
        // When the stored count reads 1, the internal audio cache index is wiped and the change
        // log is shown. The storage scan started later rebuilds the index from the files found on
        // disk.
        if (_runtimesCount == 1) {
            InternalAudioCache.deleteAudios(getApplicationContext());
            showChangeLogDialog();
        }

        // Looks up the package named by R.string.vmuzplus_package; getResourcesForApplication
        // throws NameNotFoundException when it is not installed. Only in that case is the ad view
        // set up, and either outcome is stored in Settings.
        try {
            getPackageManager().getResourcesForApplication(getString(R.string.vmuzplus_package));
            Settings.setKeyIsInstalled(true, getApplicationContext());
        } catch (PackageManager.NameNotFoundException e) {
            initAdView();
            Settings.setKeyIsInstalled(false, getApplicationContext());
        }

        // Both service managers bind with flags 0, which connects only to a service that is
        // already running. Their onServiceConnected callbacks use _audioListView and _playerView,
        // which are assigned further down; those callbacks are delivered on the main thread after
        // onCreate has returned.
        initDownloadManager();
        initPlayerManager();
        initPlayerManagerExternal();
        initVkApiProvider();
        initVkAppInfoRequester();
        initVkUserInfoRequester();
        initVkAudiosRequester();
        initVkAudioOperationRequester();
        initAudioListView();
        // The storage scan starts once the list view exists, which its background thread fills.
        // It ends by posting UI work that needs the requesters, and that work runs only after
        // onCreate finishes.
        initStorageManager();
        initPlayerView();
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onDestroy() {
        // Closes the history database, then unbinds the download and player managers. The player
        // manager's deinit stops the service only when it is not playing, so a track that is
        // playing keeps going after the activity is destroyed.
        deinitSearchHistoryDb();
        deinitDownloadManager();
        deinitPlayerManager();

        super.onDestroy();
    }

    // Ads are loaded only when the package probe in onCreate failed. The view becomes visible on
    // each loaded ad and is hidden on each failure.
    private void initAdView() {
        _adView = (AdView) findViewById(R.id.adView);

        _adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                _adView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // A failure with any code other than a network error requests a fresh ad straight
                // away, while a network error leaves the view hidden with no retry. Exceptions
                // from building or loading a request are swallowed here and at the first load
                // below.
                if (errorCode != AdRequest.ERROR_CODE_NETWORK_ERROR) {
                    try {
                        AdRequest adRequest = new AdRequest.Builder().build();
                        _adView.loadAd(adRequest);
                    } catch (Exception e) {
                    }
                }
                _adView.setVisibility(View.GONE);
            }
        });

        try {
            AdRequest adRequest = new AdRequest.Builder().build();
            _adView.loadAd(adRequest);
        } catch (Exception e) {
        }
    }

    // A single AudioListViewListener object serves long clicks, download state changes and player
    // buttons for all rows, so its action mode field is shared by every row.
    private void initAudioListView() {
        _audioListView = (AudioListView) findViewById(R.id.audioListView);

        AudioListViewListener listener = new AudioListViewListener();
        _audioListView.setOnAudioLongClickListener(listener);
        _audioListView.setOnAudioDownloadStateEventListener(listener);
        _audioListView.setOnAudioPlayerEventListener(listener);
    }

    // The drawer listeners only record the open state. The drawer is opened from
    // onCreateOptionsMenu when a player service is already connected, and it is closed by Back.
    private void initPlayerView() {
        _playerSlidingDrawer = (SlidingDrawer) findViewById(R.id.playerSlidingDrawer);
        _playerSlidingDrawer.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {
            @Override
            public void onDrawerOpened() {
                _isPlayerSlidingDrawerOpened = true;
            }
        });
        _playerSlidingDrawer.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {
            @Override
            public void onDrawerClosed() {
                _isPlayerSlidingDrawerOpened = false;
            }
        });

        _playerView = (PlayerView) findViewById(R.id.playerView);
        // PlayerViewListener forwards the drawer's player controls to _playerManager and its info
        // button to the audio dialog.
        _playerView.setOnEventListener(new PlayerViewListener());
    }

    private void initVkApiProvider() {
        _vkApiProvider = new VkApiProvider(getApplicationContext());
    }

    private void initVkAppInfoRequester() {
        _vkAppInfoRequester = new VkAppInfoRequester();
    }

    private void initVkUserInfoRequester() {
        _vkUserInfoRequester = new VkUserInfoRequester();
    }

    private void initVkAudiosRequester() {
        _vkAudiosRequester = new VkAudiosRequester();
    }

    private void initVkAudioOperationRequester() {
        _vkAudioOperationRequester = new VkAudioOperationRequester();
    }

    private void initPlayerManager() {
        _playerManager = new PlayerManager();
        // init binds without creating the service, so the manager only attaches to a PlayerService
        // that is already running, for example one started by an earlier play call.
        _playerManager.init();
    }

    private void deinitPlayerManager() {
        if (_playerManager != null) {
            _playerManager.deinit();
            _playerManager = null;
        }
    }

    private void initPlayerManagerExternal() {
        _playerManagerExternal = new PlayerManagerExternal();
    }

    private void initStorageManager() {
        _storageManager = new StorageManager();

        // scanToCache does its work on its own thread, so initStorageManager returns at once.
        _storageManager.scanToCache();
    }

    private void initDownloadManager() {
        _downloadManager = new DownloadManager();
        // As with the player manager, this binding attaches only to a download service that is
        // already running from an earlier download.
        _downloadManager.init();
    }

    private void deinitDownloadManager() {
        if (_downloadManager != null) {
            _downloadManager.deinit();
            _downloadManager = null;
        }
    }

    private void initSearchHistoryDb() {
        _searchHistoryDb = new SearchHistoryDb(getApplicationContext());

        // The database is opened here and released by deinitSearchHistoryDb in onDestroy.
        _searchHistoryDb.open();
    }

    private void deinitSearchHistoryDb() {
        if (_searchHistoryDb != null) {
            _searchHistoryDb.close();
            _searchHistoryDb = null;
        }
    }

    private void initSearchView() {
        int layout = android.R.layout.simple_list_item_1;
        String[] from = {SearchManager.SUGGEST_COLUMN_TEXT_1};
        int[] to = {android.R.id.text1};
        // The adapter shows SUGGEST_COLUMN_TEXT_1 of each history row in a simple list item. Its
        // cursor comes from SearchHistoryDb.search, so that cursor must carry that column.
        _searchHistoryAdapter = new SimpleCursorAdapter(this, layout, null, from, to);

        _searchView = (SearchView) MenuItemCompat.getActionView(_optionsMenu.actionSearch);
        _searchView.setQueryHint(getString(R.string.search));
        _searchView.setSuggestionsAdapter(_searchHistoryAdapter);
        _searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String text) {
                // Submitting drops the local filter so the incoming remote results show in full,
                // asks VkService for matches, and stores the text in the history. The history
                // insert happens even when the remote search is refused because another list is
                // still loading, and an insert result of -1 is reported with a toast naming the
                // text.
                _searchText = "";
                _audioListView.search(_searchText);

                _vkAudiosRequester.searchAudios(text);

                if (_searchHistoryDb.insert(text) == -1) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.searchhistorydb_insert_error) + ": \"" + text + "\"", Toast.LENGTH_LONG).show();
                }

                return true;
            }

            @Override
            public boolean onQueryTextChange(String text) {
                // Each keystroke filters the rows already shown and looks up history rows that
                // match the text for the suggestion list. A null or closed cursor leaves the
                // suggestions untouched.
                _searchText = text;
                _audioListView.search(_searchText);

                Cursor c = _searchHistoryDb.search(text);
                if (c != null) {
                    if (!c.isClosed()) {
                        // An empty match keeps the previous suggestions instead of clearing them,
                        // and its cursor is closed. changeCursor closes the cursor it replaces.
                        if (c.getCount() > 0) {
                            _searchHistoryAdapter.changeCursor(c);
                            _searchHistoryAdapter.notifyDataSetChanged();
                        } else {
                            c.close();
                        }
                    }
                }

                return true;
            }
        });
        _searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Gaining focus hides the audios and overflow menu items and applies the current
                // query as a filter. Losing focus shows the items again and clears the filter,
                // while the query text stays in the box.
                _isSearchViewFocused = hasFocus;
                if (_isSearchViewFocused) {
                    _optionsMenu.actionAudios.setVisible(false);
                    _optionsMenu.actionMenu.setVisible(false);

                    _searchText = _searchView.getQuery().toString();
                    _audioListView.search(_searchText);
                } else {
                    _optionsMenu.actionAudios.setVisible(true);
                    _optionsMenu.actionMenu.setVisible(true);

                    _searchText = "";
                    _audioListView.search(_searchText);
                }
            }
        });
        _searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
            @Override
            public boolean onSuggestionSelect(int position) {
                // Returning false leaves selection, for example by keyboard, to the search view's
                // default handling.
                return false;
            }

            @Override
            public boolean onSuggestionClick(int position) {
                // The adapter item at the clicked position is the history cursor moved to that
                // row. Its text is put in the box and submitted, so it goes through
                // onQueryTextSubmit like a typed search, and returning true stops the default
                // suggestion handling.
                Cursor cursor = (Cursor) _searchView.getSuggestionsAdapter().getItem(position);
                String suggestion = cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1));
                _searchView.setQuery(suggestion, true);

                return true;
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Runs each time the menu is created. The menu and its handlers come first, then the
        // history database is opened before the search view listeners that use it, and only after
        // that come the drawer and the login-dependent requests, whose results write menu item
        // titles.
        _optionsMenu = new OptionsMenu(menu);
        _optionsMenu.configure();

        initSearchHistoryDb();
        initSearchView();

        // When a PlayerService was already running and the binding from onCreate has connected,
        // the drawer opens to show the current track.
        if (_playerManager.isServiceConnected()) {
            _playerSlidingDrawer.open();
        }

        // With a saved login, an update check and the user's own info are requested; the info ends
        // up in the logout item's title.
        if (_vkApiProvider.isLogined()) {
            _vkAppInfoRequester.checkUpdate();
            _vkUserInfoRequester.getMyInfo();
        }

        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled;

        // Back with the drawer open closes the drawer: the press does not reach super.onKeyDown,
        // and false is returned as the handled flag.
        if (KeyEvent.KEYCODE_BACK == keyCode && _isPlayerSlidingDrawerOpened) {
            _playerSlidingDrawer.close();
            handled = false;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }

        return handled;
    }

    private void applyLaunchOption() {
        // The flag is cleared first, so this runs once per activity even when the user is not
        // logged in. The launch option setting picks either my audios from VkService or the
        // downloaded list from the local cache, and any other value loads nothing.
        _applyLaunchOption = false;

        if (_vkApiProvider.isLogined()) {
            String launchOption = Settings.getLaunchOption(getApplicationContext());
            if (Settings.VALUE_LAUNCH_OPTION_SHOW_MY_AUDIOS.equals(launchOption)) {
                _vkAudiosRequester.getMyAudios();
            } else if (Settings.VALUE_LAUNCH_OPTION_SHOW_DOWNLOADED_AUDIOS.equals(launchOption)) {
                _vkAudiosRequester.getDownloadedAudios();
            }
        }
    }

    private void startLoginActivity() {
        Intent intent = new Intent();
        // Each start method launches an activity for a result, and onActivityResult routes the
        // returned data by the request code given here.
        intent.setClass(this, LoginActivity.class);

        startActivityForResult(intent, LOGIN_ACTIVITY_CODE);
    }

    private void startSettingsActivity() {
        Intent intent = new Intent();
        intent.setClass(this, SettingsActivity.class);

        startActivityForResult(intent, SETTINGS_ACTIVITY_CODE);
    }

    private void startUsersActivity() {
        Intent intent = new Intent();
        intent.setClass(this, UsersActivity.class);

        startActivityForResult(intent, USERS_ACTIVITY_CODE);
    }

    private void startGroupsActivity() {
        Intent intent = new Intent();
        intent.setClass(this, GroupsActivity.class);

        startActivityForResult(intent, GROUPS_ACTIVITY_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results without data, or with a code other than RESULT_OK, are dropped, so a cancelled
        // login or picker changes nothing.
        if (data != null) {
            if (resultCode == RESULT_OK) {
                switch ((byte) requestCode) {
                    case LOGIN_ACTIVITY_CODE:
                        processLoginActivityResult(data);
                        break;
                    case SETTINGS_ACTIVITY_CODE:
                        processSettingsActivityResult(data);
                        break;
                    case USERS_ACTIVITY_CODE:
                        processUsersActivityResult(data);
                        break;
                    case GROUPS_ACTIVITY_CODE:
                        processGroupsActivityResult(data);
                        break;
                }
            }
        }
    }

    private void processLoginActivityResult(Intent data) {
        // Missing extras become a null token and an id of 0. isLogined is checked after login
        // rather than assumed, and only then do the update check, the own-info request and the
        // launch option follow; the menu is reconfigured first so the login-dependent items
        // appear.
        String accessToken = data.getStringExtra("token");
        long myId = data.getLongExtra("user_id", 0);

        _vkApiProvider.login(accessToken, myId);

        _optionsMenu.configure();

        if (_vkApiProvider.isLogined()) {
            _vkAppInfoRequester.checkUpdate();
            _vkUserInfoRequester.getMyInfo();

            applyLaunchOption();
        }
    }

    private void processSettingsActivityResult(Intent data) {
        // Missing flags default to false. Clearing the history also sets the adapter cursor to
        // null, so no stale suggestions remain.
        boolean isSearchHistoryClean = data.getBooleanExtra("searchHistoryClear", false);
        boolean isDirectoryChanged = data.getBooleanExtra("audioDirectory", false);
        boolean isDirectoryClean = data.getBooleanExtra("audioDirectoryClear", false);

        if (isSearchHistoryClean) {
            _searchHistoryDb.deleteAll();
            _searchHistoryAdapter.changeCursor(null);
            _searchHistoryAdapter.notifyDataSetChanged();
        }

        // A new directory invalidates every cache entry, so the cache is wiped before rescanning
        // from the new location.
        // With cleaning asked for too, the full delete below leaves nothing to rescan, so the
        // rescan is skipped rather than run beside the delete.
        if (isDirectoryChanged && !isDirectoryClean) {
            InternalAudioCache.deleteAudios(getApplicationContext());

            _storageManager.scanToCache();
        }

        if (isDirectoryClean) {
            // The full delete runs on a background thread behind a progress dialog and refreshes
            // the list when it is done.
            _storageManager.deleteAll();
        }
    }

    private void processUsersActivityResult(Intent data) {
        // UsersActivity returns a Result choice, the user id and the names. An id missing from the
        // extras reads as -1 and only shows an error toast; otherwise LIST loads the user's audio
        // list and WALL the user's wall audios, titled with the first and last name joined by a
        // space.
        UsersActivity.Result result = (UsersActivity.Result) data.getSerializableExtra("result");
        long userId = data.getLongExtra("user_id", -1);
        String userFirstName = data.getStringExtra("user_name");
        String userLastName = data.getStringExtra("user_surname");
        if (userId == -1) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.user_serialize_error), Toast.LENGTH_LONG).show();
        } else {
            switch (result) {
                case LIST:
                    _vkAudiosRequester.getUserAudios(userFirstName + " " + userLastName, userId);
                    break;
                case WALL:
                    _vkAudiosRequester.getUserAudiosWall(userFirstName + " " + userLastName, userId);
                    break;
            }
        }
    }

    private void processGroupsActivityResult(Intent data) {
        // Same routing as for users, with the group id, where -1 means missing, and the group name
        // as the title.
        GroupsActivity.Result result = (GroupsActivity.Result) data.getSerializableExtra("result");
        long groupId = data.getLongExtra("group_id", -1);
        String groupName = data.getStringExtra("group_name");
        if (groupId == -1) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.group_serialize_error), Toast.LENGTH_LONG).show();
        } else {
            switch (result) {
                case LIST:
                    _vkAudiosRequester.getGroupAudios(groupName, groupId);
                    break;
                case WALL:
                    _vkAudiosRequester.getGroupAudiosWall(groupName, groupId);
                    break;
            }
        }
    }

    private void showAppUpdateDialog(AppUpdateInfo info) {
        AppUpdateDialog dialog = new AppUpdateDialog(this, info);

        dialog.show();
    }

    private void showAppRateDialog() {
        boolean showAppRateDialog = Settings.getShowRateAppDialog(getApplicationContext());
        if (showAppRateDialog && (_runtimesCount >= 2)) {
            int min = 0;
            int max = 3;
            // randomNumber is evenly 0..3, because (int)(random * 4) with min 0. The dialog shows
            // only when it is 3, which is a 1 in 4 chance per call, and only from the third
            // recorded run on.
            int randomNumber = min + (int) (Math.random() * ((max - min) + 1));
            if (randomNumber == max) {
                AppRateDialog dialog = new AppRateDialog(this);
                // Choosing never in the dialog turns the setting off, so later calls return before
                // the random draw.
                dialog.setOnShowNeverListener(new AppRateDialog.OnShowNeverListener() {
                    @Override
                    public void onShowNever() {
                        Settings.setShowRateAppDialog(false, getApplicationContext());
                    }
                });
                dialog.show();
            }
        }
    }

    private void showChangeLogDialog() {
        VersionLogDialog dialog = new VersionLogDialog(this);

        dialog.show();
    }

    private void showAudioDialog(Audio audio, AudioDownloadState downloadState) {
        // The dialog receives the logged-in user's id from _vkApiProvider. Its handlers act on the
        // audio and download state the dialog was opened with, not on the row as it is now.
        AudioDialog dialog = new AudioDialog(this, audio, downloadState);
        dialog.setMyId(_vkApiProvider.getMyId());
        dialog.setOnClickListener(new AudioDialog.OnClickListener() {
            @Override
            public void onPlayClick(Audio audio, AudioDownloadState downloadState) {
                // With the external player, only a downloaded track can be played, because
                // PlayerManagerExternal needs the cached file; the internal player takes any
                // state. A player setting that matches neither value does nothing.
                String playerSelected = Settings.getPlayer(getApplicationContext());
                if (Settings.VALUE_AUDIO_PLAYER_EXTERNAL.equals(playerSelected)) {
                    if (AudioDownloadState.DOWNLOADED == downloadState) {
                        _playerManagerExternal.play(audio);
                    }
                } else if (Settings.VALUE_AUDIO_PLAYER_INTERNAL.equals(playerSelected)) {
                    _playerManager.play(audio, downloadState);
                }
            }

            @Override
            public void onSearchAuthorClick(Audio audio) {
                // The artist goes into the search box and is submitted, so it runs a remote search
                // and is stored in the history like typed text.
                _searchView.setQuery(audio.artist, true);
            }

            @Override
            public void onAddListClick(Audio audio) {
                // A track owned by the logged-in user is treated as already in the list and only
                // shows a toast. Any other track is sent to VkService with its audio and owner
                // ids.
                long audioId = audio.aid;
                long ownerId = audio.owner_id;
                long myId = _vkApiProvider.getMyId();
                if (ownerId == myId) {
                    Toast.makeText(getApplicationContext(), getString(R.string.audio_add_list_already_added), Toast.LENGTH_LONG).show();
                } else {
                    _vkAudioOperationRequester.addAudio(audioId, ownerId);
                }
            }

            @Override
            public void onDeleteListClick(Audio audio) {
                // The reverse check: only tracks owned by the logged-in user are sent for
                // deletion, and others only show a toast.
                long audioId = audio.aid;
                long ownerId = audio.owner_id;
                long myId = _vkApiProvider.getMyId();
                if (ownerId == myId) {
                    _vkAudioOperationRequester.deleteAudio(audioId, ownerId);
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.audio_delete_list_already_deleted), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onInfoClick(Audio audio) {
                showAudioInfoDialog(audio);
            }

            @Override
            public void onDownloadClick(Audio audio) {
                // The row is marked IN_PROCESS_QUERY right away, before the download service
                // reports anything. The track may not be in the current list, hence the null
                // check.
                _downloadManager.download(audio);
                AudioView audioView = _audioListView.getAudioView(audio.aid);
                if (audioView != null) {
                    audioView.setDownloadState(AudioDownloadState.IN_PROCESS_QUERY);
                }
            }

            @Override
            public void onDeleteClick(Audio audio) {
                // The row goes back to DEFAULT at once, while the file and cache deletion still
                // run on StorageManager's thread.
                _storageManager.delete(audio);
                AudioView audioView = _audioListView.getAudioView(audio.aid);
                if (audioView != null) {
                    audioView.setDownloadState(AudioDownloadState.DEFAULT);
                }
            }
        });

        dialog.show();
    }

    private void showAudioInfoDialog(Audio audio) {
        AudioInfoDialog dialog = new AudioInfoDialog(this, audio);

        dialog.show();
    }

    private class VkAppInfoRequester {
        /**
         * The receiver is built with the requester in onCreate, so its Handler uses the main
         * looper and results arrive on the main thread. Every update check passes this same
         * receiver.
         */
        private VkAppInfoReceiver _vkAppInfoReceiver = new VkAppInfoReceiver(new Handler());

        public void checkUpdate() {
            Intent intent = new Intent(MainActivity.this, VkService.class);
            // The operation enum travels as an int and is decoded again from KEY_REQUEST in the
            // reply.
            int operation = VkService.Operation.toInt(VkService.Operation.CHECK_UPDATE);
            intent.putExtra(VkService.EXTRA_REQUEST, operation);
            intent.putExtra(VkService.EXTRA_RECEIVER, _vkAppInfoReceiver);
            startService(intent);
        }
    }

    private class VkAppInfoReceiver extends ResultReceiver {
        public VkAppInfoReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle result) {
            // Only RESULT_RESPONSE_APP_INFO replies are handled, and other codes are ignored. A
            // NullPointerException while handling, for instance from a null result bundle, is
            // turned into the update-check error toast.
            try {
                super.onReceiveResult(resultCode, result);

                if (resultCode == VkService.RESULT_RESPONSE_APP_INFO) {
                    processResult(result);
                }
            } catch (NullPointerException e) {
                Toast.makeText(getApplicationContext(), getString(R.string.check_update_error), Toast.LENGTH_LONG).show();
            }
        }

        protected void processResult(Bundle result) {
            // Operation and error arrive as ints under KEY_REQUEST and KEY_RESPONSE_EXCEPTION.
            // Error NO dispatches by operation; IO shows a network toast, NULL_POINTER an
            // authorization toast, and any other error the generic one.
            VkService.Operation op = VkService.Operation.fromInt(result.getInt(VkService.KEY_REQUEST));
            VkService.Error error = VkService.Error.fromInt(result.getInt(VkService.KEY_RESPONSE_EXCEPTION));
            if (error == VkService.Error.NO) {
                switch (op) {
                    case CHECK_UPDATE:
                        setCheckUpdate(result);
                        break;
                }
            } else if (error == VkService.Error.IO) {
                Toast.makeText(getApplicationContext(), getString(R.string.network_error), Toast.LENGTH_LONG).show();
            } else if (error == VkService.Error.NULL_POINTER) {
                Toast.makeText(getApplicationContext(), getString(R.string.api_authorization_error), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.check_update_error), Toast.LENGTH_LONG).show();
            }
        }

        @SuppressWarnings("ConstantConditions")
        private void setCheckUpdate(Bundle resultData) {
            AppUpdateInfo info = (AppUpdateInfo) resultData.getSerializable(VkService.KEY_RESPONSE);

            // An important update shows the dialog whatever version is installed. Otherwise the
            // dialog appears only when version_code is greater than the installed versionCode:
            // with 12 installed, 12 available shows nothing and 13 shows the dialog. A failed
            // lookup of the app's own package shows nothing.
            if (info.is_important) {
                showAppUpdateDialog(info);
            } else {
                try {
                    int current = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
                    int available = info.version_code;
                    if (available > current) {
                        showAppUpdateDialog(info);
                    }
                } catch (PackageManager.NameNotFoundException e) {
                }
            }
        }
    }

    private class VkUserInfoRequester {
        /**
         * Both requests share one receiver, and the operation code in the reply tells them apart.
         */
        private VkUserInfoReceiver _vkUserInfoReceiver = new VkUserInfoReceiver(new Handler());

        public void getMyInfo() {
            Intent intent = new Intent(MainActivity.this, VkService.class);
            int operation = VkService.Operation.toInt(VkService.Operation.GET_MY_INFO);
            intent.putExtra(VkService.EXTRA_REQUEST, operation);
            intent.putExtra(VkService.EXTRA_RECEIVER, _vkUserInfoReceiver);
            startService(intent);
        }

        public void getUserInfo(long userId) {
            Intent intent = new Intent(MainActivity.this, VkService.class);
            int operation = VkService.Operation.toInt(VkService.Operation.GET_USER_INFO);
            intent.putExtra(VkService.EXTRA_REQUEST, operation);
            // Passes the target id as EXTRA_OWNER_ID, whereas getMyInfo sends no id.
            intent.putExtra(VkService.EXTRA_OWNER_ID, userId);
            intent.putExtra(VkService.EXTRA_RECEIVER, _vkUserInfoReceiver);
            startService(intent);
        }
    }

    private class VkUserInfoReceiver extends ResultReceiver {
        public VkUserInfoReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle result) {
            // Same NullPointerException handling as the update receiver, with the user info error
            // toast.
            try {
                super.onReceiveResult(resultCode, result);

                if (resultCode == VkService.RESULT_RESPONSE_USER_INFO) {
                    processResult(result);
                }
            } catch (NullPointerException e) {
                Toast.makeText(getApplicationContext(), getString(R.string.get_user_info_error), Toast.LENGTH_LONG).show();
            }
        }

        protected void processResult(Bundle result) {
            VkService.Operation op = VkService.Operation.fromInt(result.getInt(VkService.KEY_REQUEST));
            VkService.Error error = VkService.Error.fromInt(result.getInt(VkService.KEY_RESPONSE_EXCEPTION));
            if (error == VkService.Error.NO) {
                switch (op) {
                    case GET_MY_INFO:
                        setMyInfo(result);
                        break;
                    case GET_USER_INFO:
                        setUserInfo(result);
                        break;
                }
            } else if (error == VkService.Error.IO) {
                Toast.makeText(getApplicationContext(), getString(R.string.network_error), Toast.LENGTH_LONG).show();
            } else if (error == VkService.Error.NULL_POINTER) {
                Toast.makeText(getApplicationContext(), getString(R.string.api_authorization_error), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.get_user_info_error), Toast.LENGTH_LONG).show();
            }
        }

        private void setMyInfo(Bundle resultData) {
            User user = (User) resultData.getSerializable(VkService.KEY_RESPONSE);
            // The logout item's title shows the last name, then the first name. configure() later
            // puts the plain title back.
            _optionsMenu.actionLogout.setTitle(getString(R.string.logout) + " (" + user.last_name + " " + user.first_name + ")");
        }

        @SuppressWarnings("UnusedParameters")
        private void setUserInfo(Bundle resultData) {
            // The reply for another user is only logged.
            User user = (User) resultData.getSerializable(VkService.KEY_RESPONSE);
            Log.i(LOG_TAG, "GET_USER_INFO " + user.first_name + " " + user.last_name);
        }
    }

    private class VkAudiosRequester {
        /**
         * Every list kind has a public entry and a private paged method. The entry refuses while
         * _isVkAudiosRequested is set; otherwise it titles the screen, empties the list and asks
         * for offset 0. The scroll, retry and more handlers call the paged method directly,
         * without that check.
         */
        private VkAudiosReceiver _vkAudiosReceiver = new VkAudiosReceiver(new Handler());

        public void getMyAudios() {
            if (_isVkAudiosRequested) {
                Toast.makeText(getApplicationContext(), getString(R.string.wait_for_response), Toast.LENGTH_SHORT).show();
            } else {
                setTitle(getString(R.string.my_audios));

                _audioListView.clear();

                getMyAudios(0);
            }
        }

        private void getMyAudios(final long offset) {
            // Marks a request as pending, shows the loader, and makes its retry button repeat this
            // same offset. The scroll listener is removed so scrolling cannot ask for another page
            // while this one loads; VkAudiosReceiver installs a new one only when the returned
            // page is not empty.
            _isVkAudiosRequested = true;

            _audioListView.getLoaderView().show(LoaderView.State.LOADING);
            _audioListView.getLoaderView().setOnRetryButtonClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getMyAudios(offset);
                }
            });

            _audioListView.removeOnScrollListener();

            Intent intent = new Intent(MainActivity.this, VkService.class);
            int operation = VkService.Operation.toInt(VkService.Operation.GET_MY_AUDIOS);
            intent.putExtra(VkService.EXTRA_REQUEST, operation);
            // The offset travels with the request, and the receiver reads it back from KEY_OFFSET
            // in the reply to work out the next page.
            intent.putExtra(VkService.EXTRA_OFFSET, offset);
            intent.putExtra(VkService.EXTRA_RECEIVER, _vkAudiosReceiver);
            startService(intent);
        }

        /**
         * Wall audios of the logged-in user; the receiver advances these pages by OFFSET_WALL_STEP
         * instead of OFFSET_AUDIO_STEP.
         */
        public void getMyAudiosWall() {
            if (_isVkAudiosRequested) {
                Toast.makeText(getApplicationContext(), getString(R.string.wait_for_response), Toast.LENGTH_SHORT).show();
            } else {
                setTitle(getString(R.string.wall) + ": " + getString(R.string.my_audios));

                _audioListView.clear();

                getMyAudiosWall(0);
            }
        }

        private void getMyAudiosWall(final long offset) {
            // Same steps as getMyAudios(long), with the wall operation.
            _isVkAudiosRequested = true;

            _audioListView.getLoaderView().show(LoaderView.State.LOADING);
            _audioListView.getLoaderView().setOnRetryButtonClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getMyAudiosWall(offset);
                }
            });

            _audioListView.removeOnScrollListener();

            Intent intent = new Intent(MainActivity.this, VkService.class);
            int operation = VkService.Operation.toInt(VkService.Operation.GET_MY_AUDIOS_WALL);
            intent.putExtra(VkService.EXTRA_REQUEST, operation);
            intent.putExtra(VkService.EXTRA_OFFSET, offset);
            intent.putExtra(VkService.EXTRA_RECEIVER, _vkAudiosReceiver);
            startService(intent);
        }

        /**
         * The name is used only as the title; the id is what selects the owner.
         */
        public void getUserAudios(String userName, long userId) {
            if (_isVkAudiosRequested) {
                Toast.makeText(getApplicationContext(), getString(R.string.wait_for_response), Toast.LENGTH_SHORT).show();
            } else {
                setTitle(userName);

                _audioListView.clear();

                getUserAudios(userId, 0);
            }
        }

        private void getUserAudios(final long userId, final long offset) {
            _isVkAudiosRequested = true;

            _audioListView.getLoaderView().show(LoaderView.State.LOADING);
            _audioListView.getLoaderView().setOnRetryButtonClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getUserAudios(userId, offset);
                }
            });

            _audioListView.removeOnScrollListener();

            Intent intent = new Intent(MainActivity.this, VkService.class);
            int operation = VkService.Operation.toInt(VkService.Operation.GET_USER_AUDIOS);
            intent.putExtra(VkService.EXTRA_REQUEST, operation);
            // The owner id goes out as EXTRA_OWNER_ID and comes back under KEY_OWNER_ID, from
            // which the next page is requested.
            intent.putExtra(VkService.EXTRA_OWNER_ID, userId);
            intent.putExtra(VkService.EXTRA_OFFSET, offset);
            intent.putExtra(VkService.EXTRA_RECEIVER, _vkAudiosReceiver);
            startService(intent);
        }

        /**
         * The wall counterpart of getUserAudios, with pages advanced by OFFSET_WALL_STEP.
         */
        public void getUserAudiosWall(String userName, long userId) {
            if (_isVkAudiosRequested) {
                Toast.makeText(getApplicationContext(), getString(R.string.wait_for_response), Toast.LENGTH_SHORT).show();
            } else {
                setTitle(getString(R.string.wall) + ": " + userName);

                _audioListView.clear();

                getUserAudiosWall(userId, 0);
            }
        }

        private void getUserAudiosWall(final long userId, final long offset) {
            _isVkAudiosRequested = true;

            _audioListView.getLoaderView().show(LoaderView.State.LOADING);
            _audioListView.getLoaderView().setOnRetryButtonClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getUserAudiosWall(userId, offset);
                }
            });

            _audioListView.removeOnScrollListener();

            Intent intent = new Intent(MainActivity.this, VkService.class);
            int operation = VkService.Operation.toInt(VkService.Operation.GET_USER_AUDIOS_WALL);
            intent.putExtra(VkService.EXTRA_REQUEST, operation);
            intent.putExtra(VkService.EXTRA_OWNER_ID, userId);
            intent.putExtra(VkService.EXTRA_OFFSET, offset);
            intent.putExtra(VkService.EXTRA_RECEIVER, _vkAudiosReceiver);
            startService(intent);
        }

        /**
         * Group list; the group id is sent in the same owner id extra that carries user ids.
         */
        public void getGroupAudios(String groupName, long groupId) {
            if (_isVkAudiosRequested) {
                Toast.makeText(getApplicationContext(), getString(R.string.wait_for_response), Toast.LENGTH_SHORT).show();
            } else {
                setTitle(groupName);

                _audioListView.clear();

                getGroupAudios(groupId, 0);
            }
        }

        private void getGroupAudios(final long groupId, final long offset) {
            _isVkAudiosRequested = true;

            _audioListView.getLoaderView().show(LoaderView.State.LOADING);
            _audioListView.getLoaderView().setOnRetryButtonClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getGroupAudios(groupId, offset);
                }
            });

            _audioListView.removeOnScrollListener();

            Intent intent = new Intent(MainActivity.this, VkService.class);
            int operation = VkService.Operation.toInt(VkService.Operation.GET_GROUP_AUDIOS);
            intent.putExtra(VkService.EXTRA_REQUEST, operation);
            intent.putExtra(VkService.EXTRA_OWNER_ID, groupId);
            intent.putExtra(VkService.EXTRA_OFFSET, offset);
            intent.putExtra(VkService.EXTRA_RECEIVER, _vkAudiosReceiver);
            startService(intent);
        }

        /**
         * Group wall, with pages advanced by OFFSET_WALL_STEP.
         */
        public void getGroupAudiosWall(String groupName, long groupId) {
            if (_isVkAudiosRequested) {
                Toast.makeText(getApplicationContext(), getString(R.string.wait_for_response), Toast.LENGTH_SHORT).show();
            } else {
                setTitle(getString(R.string.wall) + ": " + groupName);

                _audioListView.clear();

                getGroupAudiosWall(groupId, 0);
            }
        }

        private void getGroupAudiosWall(final long groupId, final long offset) {
            _isVkAudiosRequested = true;

            _audioListView.getLoaderView().show(LoaderView.State.LOADING);
            _audioListView.getLoaderView().setOnRetryButtonClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getGroupAudiosWall(groupId, offset);
                }
            });

            _audioListView.removeOnScrollListener();

            Intent intent = new Intent(MainActivity.this, VkService.class);
            int operation = VkService.Operation.toInt(VkService.Operation.GET_GROUP_AUDIOS_WALL);
            intent.putExtra(VkService.EXTRA_REQUEST, operation);
            intent.putExtra(VkService.EXTRA_OWNER_ID, groupId);
            intent.putExtra(VkService.EXTRA_OFFSET, offset);
            intent.putExtra(VkService.EXTRA_RECEIVER, _vkAudiosReceiver);
            startService(intent);
        }

        /**
         * The popular and recommended lists take no owner, only the offset.
         */
        public void getPopularAudios() {
            if (_isVkAudiosRequested) {
                Toast.makeText(getApplicationContext(), getString(R.string.wait_for_response), Toast.LENGTH_SHORT).show();
            } else {
                setTitle(getString(R.string.popular));

                _audioListView.clear();

                getPopularAudios(0);
            }
        }

        private void getPopularAudios(final long offset) {
            _isVkAudiosRequested = true;

            _audioListView.getLoaderView().show(LoaderView.State.LOADING);
            _audioListView.getLoaderView().setOnRetryButtonClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getPopularAudios(offset);
                }
            });

            _audioListView.removeOnScrollListener();

            Intent intent = new Intent(MainActivity.this, VkService.class);
            int operation = VkService.Operation.toInt(VkService.Operation.GET_POPULAR_AUDIOS);
            intent.putExtra(VkService.EXTRA_REQUEST, operation);
            intent.putExtra(VkService.EXTRA_OFFSET, offset);
            intent.putExtra(VkService.EXTRA_RECEIVER, _vkAudiosReceiver);
            startService(intent);
        }

        public void getRecommendedAudios() {
            if (_isVkAudiosRequested) {
                Toast.makeText(getApplicationContext(), getString(R.string.wait_for_response), Toast.LENGTH_SHORT).show();
            } else {
                setTitle(getString(R.string.recommendations));

                _audioListView.clear();

                getRecommendedAudios(0);
            }
        }

        private void getRecommendedAudios(final long offset) {
            _isVkAudiosRequested = true;

            _audioListView.getLoaderView().show(LoaderView.State.LOADING);
            _audioListView.getLoaderView().setOnRetryButtonClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getRecommendedAudios(offset);
                }
            });

            _audioListView.removeOnScrollListener();

            Intent intent = new Intent(MainActivity.this, VkService.class);
            int operation = VkService.Operation.toInt(VkService.Operation.GET_RECOMMENDED_AUDIOS);
            intent.putExtra(VkService.EXTRA_REQUEST, operation);
            intent.putExtra(VkService.EXTRA_OFFSET, offset);
            intent.putExtra(VkService.EXTRA_RECEIVER, _vkAudiosReceiver);
            startService(intent);
        }

        /**
         * The title shows the query. The text goes out as EXTRA_TEXT and comes back under
         * KEY_TEXT, so later pages repeat the same query even if the box has changed.
         */
        public void searchAudios(String text) {
            if (_isVkAudiosRequested) {
                Toast.makeText(getApplicationContext(), getString(R.string.wait_for_response), Toast.LENGTH_SHORT).show();
            } else {
                setTitle(getString(R.string.search) + ": " + text);

                _audioListView.clear();

                searchAudios(text, 0);
            }
        }

        private void searchAudios(final String text, final long offset) {
            _isVkAudiosRequested = true;

            _audioListView.getLoaderView().show(LoaderView.State.LOADING);
            _audioListView.getLoaderView().setOnRetryButtonClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    searchAudios(text, offset);
                }
            });

            _audioListView.removeOnScrollListener();

            Intent intent = new Intent(MainActivity.this, VkService.class);
            int operation = VkService.Operation.toInt(VkService.Operation.GET_SEARCH_AUDIOS);
            intent.putExtra(VkService.EXTRA_REQUEST, operation);
            intent.putExtra(VkService.EXTRA_TEXT, text);
            intent.putExtra(VkService.EXTRA_OFFSET, offset);
            intent.putExtra(VkService.EXTRA_RECEIVER, _vkAudiosReceiver);
            startService(intent);
        }

        @SuppressWarnings("ConstantConditions")
        public void getDownloadedAudios() {
            if (!_isVkAudiosRequested) {
                setTitle(getString(R.string.downloaded));

                _audioListView.clear();
                _audioListView.removeOnScrollListener();

                AudioCacheArray array = _audioListView.getCacheContainer().getAll();
                // Entries are added from the last index down to 0: with three entries at 0, 1 and
                // 2, the rows come in the order 2, 1, 0.
                for (int i = array.size() - 1; i >= 0; i--) {
                    _audioListView.addAudio(array.get(i));
                }

                // The rows were replaced, so the player's current row is looked up again; then the
                // filter is reapplied and the loader is hidden.
                _playerManager.repickAudioView();

                if (_searchText.length() > 0) {
                    _audioListView.search(_searchText);
                }

                _audioListView.getLoaderView().hide();
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.wait_for_response), Toast.LENGTH_SHORT).show();
            }
        }
    }

    private class VkAudiosReceiver extends ResultReceiver {
        public VkAudiosReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle result) {
            // A NullPointerException while handling a reply clears the pending flag and hides the
            // loader, so a failed reply does not block later list requests.
            try {
                super.onReceiveResult(resultCode, result);

                if (resultCode == VkService.RESULT_RESPONSE_AUDIOS) {
                    processResult(result);
                }
            } catch (NullPointerException e) {
                _isVkAudiosRequested = false;

                _audioListView.getLoaderView().hide();

                Toast.makeText(getApplicationContext(), getString(R.string.get_audios_error), Toast.LENGTH_LONG).show();
            }
        }

        protected void processResult(Bundle result) {
            // On success, the matching set method appends the page. Then the player and download
            // managers look up their rows again among the new ones, the filter is reapplied, and
            // the request is marked done. Only an IO error leaves the loader in RETRY, whose
            // button repeats the request at its old offset; other errors hide the loader. Each
            // branch clears the pending flag.
            VkService.Operation op = VkService.Operation.fromInt(result.getInt(VkService.KEY_REQUEST));
            VkService.Error error = VkService.Error.fromInt(result.getInt(VkService.KEY_RESPONSE_EXCEPTION));
            if (error == VkService.Error.NO) {
                switch (op) {
                    case GET_MY_AUDIOS:
                        setMyAudios(result);
                        break;
                    case GET_MY_AUDIOS_WALL:
                        setMyAudiosWall(result);
                        break;
                    case GET_USER_AUDIOS:
                        setUserAudios(result);
                        break;
                    case GET_USER_AUDIOS_WALL:
                        setUserAudiosWall(result);
                        break;
                    case GET_GROUP_AUDIOS:
                        setGroupAudios(result);
                        break;
                    case GET_GROUP_AUDIOS_WALL:
                        setGroupAudiosWall(result);
                        break;
                    case GET_POPULAR_AUDIOS:
                        setPopularAudios(result);
                        break;
                    case GET_RECOMMENDED_AUDIOS:
                        setRecommendedAudios(result);
                        break;
                    case GET_SEARCH_AUDIOS:
                        setSearchAudios(result);
                        break;
                }

                _playerManager.repickAudioView();
                _downloadManager.repickAudioView();

                if (_searchText.length() > 0) {
                    _audioListView.search(_searchText);
                }

                _isVkAudiosRequested = false;

                _audioListView.getLoaderView().hide();
            } else if (error == VkService.Error.IO) {
                Toast.makeText(getApplicationContext(), getString(R.string.network_error), Toast.LENGTH_LONG).show();

                _isVkAudiosRequested = false;

                _audioListView.getLoaderView().show(LoaderView.State.RETRY);
            } else if (error == VkService.Error.NULL_POINTER) {
                Toast.makeText(getApplicationContext(), getString(R.string.api_authorization_error), Toast.LENGTH_LONG).show();

                _isVkAudiosRequested = false;

                _audioListView.getLoaderView().hide();
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.get_audios_error), Toast.LENGTH_LONG).show();

                _isVkAudiosRequested = false;

                _audioListView.getLoaderView().hide();
            }
        }

        @SuppressWarnings("ConstantConditions")
        private void setMyAudios(Bundle resultData) {
            // The page's offset comes back from the reply. A non-empty page installs a scroll
            // listener and a more button for the next page at offset plus OFFSET_AUDIO_STEP, so
            // pages go 0, then one step, then two steps. An empty page installs neither, so the
            // request's removal of the scroll listener ends paging.
            ArrayList<Audio> audios = (ArrayList<Audio>) resultData.getSerializable(VkService.KEY_RESPONSE);
            final long offset = resultData.getLong(VkService.KEY_OFFSET);
            for (final Audio audio : audios) {
                _audioListView.addAudio(audio);
            }

            if (audios.size() > 0) {
                _audioListView.setOnScrollListener(new BaseListView.OnScrollListener() {
                    @Override
                    public void atBegin() {
                    }

                    @Override
                    public void atEnd() {
                        // While the search box has focus, reaching the end of the list only shows
                        // a LOAD_MORE button, so filtering does not pull pages by itself; pressing
                        // the button loads the next page.
                        if (_isSearchViewFocused) {
                            _audioListView.getLoaderView().show(LoaderView.State.LOAD_MORE);
                        } else {
                            _vkAudiosRequester.getMyAudios(offset + VkApiProvider.OFFSET_AUDIO_STEP);
                        }
                    }
                });
                _audioListView.getLoaderView().setOnMoreButtonClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        _vkAudiosRequester.getMyAudios(offset + VkApiProvider.OFFSET_AUDIO_STEP);
                    }
                });
            }
        }

        @SuppressWarnings("ConstantConditions")
        private void setMyAudiosWall(Bundle resultData) {
            // Same as setMyAudios, with OFFSET_WALL_STEP between wall pages.
            ArrayList<Audio> audios = (ArrayList<Audio>) resultData.getSerializable(VkService.KEY_RESPONSE);
            final long offset = resultData.getLong(VkService.KEY_OFFSET);
            for (final Audio audio : audios) {
                _audioListView.addAudio(audio);
            }

            if (audios.size() > 0) {
                _audioListView.setOnScrollListener(new BaseListView.OnScrollListener() {
                    @Override
                    public void atBegin() {
                    }

                    @Override
                    public void atEnd() {
                        if (_isSearchViewFocused) {
                            _audioListView.getLoaderView().show(LoaderView.State.LOAD_MORE);
                        } else {
                            _vkAudiosRequester.getMyAudiosWall(offset + VkApiProvider.OFFSET_WALL_STEP);
                        }
                    }
                });
                _audioListView.getLoaderView().setOnMoreButtonClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        _vkAudiosRequester.getMyAudiosWall(offset + VkApiProvider.OFFSET_WALL_STEP);
                    }
                });
            }
        }

        private void setUserAudios(Bundle resultData) {
            ArrayList<Audio> audios = (ArrayList<Audio>) resultData.getSerializable(VkService.KEY_RESPONSE);
            final long offset = resultData.getLong(VkService.KEY_OFFSET);
            // The owner id is read back from KEY_OWNER_ID along with the offset, so both closures
            // request the same user's next page.
            final long userId = resultData.getLong(VkService.KEY_OWNER_ID);
            for (final Audio audio : audios) {
                _audioListView.addAudio(audio);
            }

            if (audios.size() > 0) {
                _audioListView.setOnScrollListener(new BaseListView.OnScrollListener() {
                    @Override
                    public void atBegin() {
                    }

                    @Override
                    public void atEnd() {
                        if (_isSearchViewFocused) {
                            _audioListView.getLoaderView().show(LoaderView.State.LOAD_MORE);
                        } else {
                            _vkAudiosRequester.getUserAudios(userId, offset + VkApiProvider.OFFSET_AUDIO_STEP);
                        }
                    }
                });
                _audioListView.getLoaderView().setOnMoreButtonClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        _vkAudiosRequester.getUserAudios(userId, offset + VkApiProvider.OFFSET_AUDIO_STEP);
                    }
                });
            }
        }

        private void setUserAudiosWall(Bundle resultData) {
            ArrayList<Audio> audios = (ArrayList<Audio>) resultData.getSerializable(VkService.KEY_RESPONSE);
            // User wall pages advance by OFFSET_WALL_STEP.
            final long offset = resultData.getLong(VkService.KEY_OFFSET);
            final long userId = resultData.getLong(VkService.KEY_OWNER_ID);
            for (final Audio audio : audios) {
                _audioListView.addAudio(audio);
            }

            if (audios.size() > 0) {
                _audioListView.setOnScrollListener(new BaseListView.OnScrollListener() {
                    @Override
                    public void atBegin() {
                    }

                    @Override
                    public void atEnd() {
                        if (_isSearchViewFocused) {
                            _audioListView.getLoaderView().show(LoaderView.State.LOAD_MORE);
                        } else {
                            _vkAudiosRequester.getUserAudiosWall(userId, offset + VkApiProvider.OFFSET_WALL_STEP);
                        }
                    }
                });
                _audioListView.getLoaderView().setOnMoreButtonClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        _vkAudiosRequester.getUserAudiosWall(userId, offset + VkApiProvider.OFFSET_WALL_STEP);
                    }
                });
            }
        }

        private void setGroupAudios(Bundle resultData) {
            ArrayList<Audio> audios = (ArrayList<Audio>) resultData.getSerializable(VkService.KEY_RESPONSE);
            final long offset = resultData.getLong(VkService.KEY_OFFSET);
            // Group list pages, keyed by the owner id from the reply, advance by
            // OFFSET_AUDIO_STEP.
            final long groupId = resultData.getLong(VkService.KEY_OWNER_ID);
            for (final Audio audio : audios) {
                _audioListView.addAudio(audio);
            }

            if (audios.size() > 0) {
                _audioListView.setOnScrollListener(new BaseListView.OnScrollListener() {
                    @Override
                    public void atBegin() {
                    }

                    @Override
                    public void atEnd() {
                        if (_isSearchViewFocused) {
                            _audioListView.getLoaderView().show(LoaderView.State.LOAD_MORE);
                        } else {
                            _vkAudiosRequester.getGroupAudios(groupId, offset + VkApiProvider.OFFSET_AUDIO_STEP);
                        }
                    }
                });
                _audioListView.getLoaderView().setOnMoreButtonClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        _vkAudiosRequester.getGroupAudios(groupId, offset + VkApiProvider.OFFSET_AUDIO_STEP);
                    }
                });
            }
        }

        private void setGroupAudiosWall(Bundle resultData) {
            ArrayList<Audio> audios = (ArrayList<Audio>) resultData.getSerializable(VkService.KEY_RESPONSE);
            final long offset = resultData.getLong(VkService.KEY_OFFSET);
            // Group wall pages advance by OFFSET_WALL_STEP.
            final long groupId = resultData.getLong(VkService.KEY_OWNER_ID);
            for (final Audio audio : audios) {
                _audioListView.addAudio(audio);
            }

            if (audios.size() > 0) {
                _audioListView.setOnScrollListener(new BaseListView.OnScrollListener() {
                    @Override
                    public void atBegin() {
                    }

                    @Override
                    public void atEnd() {
                        if (_isSearchViewFocused) {
                            _audioListView.getLoaderView().show(LoaderView.State.LOAD_MORE);
                        } else {
                            _vkAudiosRequester.getGroupAudiosWall(groupId, offset + VkApiProvider.OFFSET_WALL_STEP);
                        }
                    }
                });
                _audioListView.getLoaderView().setOnMoreButtonClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        _vkAudiosRequester.getGroupAudiosWall(groupId, offset + VkApiProvider.OFFSET_WALL_STEP);
                    }
                });
            }
        }

        private void setPopularAudios(Bundle resultData) {
            ArrayList<Audio> audios = (ArrayList<Audio>) resultData.getSerializable(VkService.KEY_RESPONSE);
            // Popular pages need only the offset, advanced by OFFSET_AUDIO_STEP.
            final long offset = resultData.getLong(VkService.KEY_OFFSET);
            for (final Audio audio : audios) {
                _audioListView.addAudio(audio);
            }

            if (audios.size() > 0) {
                _audioListView.setOnScrollListener(new BaseListView.OnScrollListener() {
                    @Override
                    public void atBegin() {
                    }

                    @Override
                    public void atEnd() {
                        if (_isSearchViewFocused) {
                            _audioListView.getLoaderView().show(LoaderView.State.LOAD_MORE);
                        } else {
                            _vkAudiosRequester.getPopularAudios(offset + VkApiProvider.OFFSET_AUDIO_STEP);
                        }
                    }
                });
                _audioListView.getLoaderView().setOnMoreButtonClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        _vkAudiosRequester.getPopularAudios(offset + VkApiProvider.OFFSET_AUDIO_STEP);
                    }
                });
            }
        }

        private void setRecommendedAudios(Bundle resultData) {
            ArrayList<Audio> audios = (ArrayList<Audio>) resultData.getSerializable(VkService.KEY_RESPONSE);
            // Recommended pages need only the offset, advanced by OFFSET_AUDIO_STEP.
            final long offset = resultData.getLong(VkService.KEY_OFFSET);
            for (final Audio audio : audios) {
                _audioListView.addAudio(audio);
            }

            if (audios.size() > 0) {
                _audioListView.setOnScrollListener(new BaseListView.OnScrollListener() {
                    @Override
                    public void atBegin() {
                    }

                    @Override
                    public void atEnd() {
                        if (_isSearchViewFocused) {
                            _audioListView.getLoaderView().show(LoaderView.State.LOAD_MORE);
                        } else {
                            _vkAudiosRequester.getRecommendedAudios(offset + VkApiProvider.OFFSET_AUDIO_STEP);
                        }
                    }
                });
                _audioListView.getLoaderView().setOnMoreButtonClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        _vkAudiosRequester.getRecommendedAudios(offset + VkApiProvider.OFFSET_AUDIO_STEP);
                    }
                });
            }
        }

        private void setSearchAudios(Bundle resultData) {
            ArrayList<Audio> audios = (ArrayList<Audio>) resultData.getSerializable(VkService.KEY_RESPONSE);
            final long offset = resultData.getLong(VkService.KEY_OFFSET);
            // The query text is read back from KEY_TEXT and captured with the offset, so more
            // results come for the original query.
            final String text = resultData.getString(VkService.KEY_TEXT);
            for (final Audio audio : audios) {
                _audioListView.addAudio(audio);
            }

            if (audios.size() > 0) {
                _audioListView.setOnScrollListener(new BaseListView.OnScrollListener() {
                    @Override
                    public void atBegin() {
                    }

                    @Override
                    public void atEnd() {
                        if (_isSearchViewFocused) {
                            _audioListView.getLoaderView().show(LoaderView.State.LOAD_MORE);
                        } else {
                            _vkAudiosRequester.searchAudios(text, offset + VkApiProvider.OFFSET_AUDIO_STEP);
                        }
                    }
                });
                _audioListView.getLoaderView().setOnMoreButtonClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        _vkAudiosRequester.searchAudios(text, offset + VkApiProvider.OFFSET_AUDIO_STEP);
                    }
                });
            }
        }
    }

    private class VkAudioOperationRequester {
        /**
         * Both requests send the audio id and its owner id, with one shared receiver.
         */
        private VkAudioOperationReceiver _vkAudioOperationReceiver = new VkAudioOperationReceiver(new Handler());

        public void addAudio(long audioId, long ownerId) {
            Intent intent = new Intent(MainActivity.this, VkService.class);
            int operation = VkService.Operation.toInt(VkService.Operation.ADD_AUDIO);
            intent.putExtra(VkService.EXTRA_REQUEST, operation);
            intent.putExtra(VkService.EXTRA_AUDIO_ID, audioId);
            intent.putExtra(VkService.EXTRA_OWNER_ID, ownerId);
            intent.putExtra(VkService.EXTRA_RECEIVER, _vkAudioOperationReceiver);
            startService(intent);
        }

        public void deleteAudio(long audioId, long ownerId) {
            Intent intent = new Intent(MainActivity.this, VkService.class);
            int operation = VkService.Operation.toInt(VkService.Operation.DELETE_AUDIO);
            intent.putExtra(VkService.EXTRA_REQUEST, operation);
            intent.putExtra(VkService.EXTRA_AUDIO_ID, audioId);
            intent.putExtra(VkService.EXTRA_OWNER_ID, ownerId);
            intent.putExtra(VkService.EXTRA_RECEIVER, _vkAudioOperationReceiver);
            startService(intent);
        }
    }

    private class VkAudioOperationReceiver extends ResultReceiver {
        public VkAudioOperationReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle result) {
            // Same NullPointerException handling as the other receivers, with the audio operation
            // error toast.
            try {
                super.onReceiveResult(resultCode, result);

                if (resultCode == VkService.RESULT_RESPONSE_AUDIO_OPERATION) {
                    processResult(result);
                }
            } catch (NullPointerException e) {
                Toast.makeText(getApplicationContext(), getString(R.string.audio_operation_error), Toast.LENGTH_LONG).show();
            }
        }

        protected void processResult(Bundle result) {
            VkService.Operation op = VkService.Operation.fromInt(result.getInt(VkService.KEY_REQUEST));
            VkService.Error error = VkService.Error.fromInt(result.getInt(VkService.KEY_RESPONSE_EXCEPTION));
            // Success only shows a toast; the list is not changed after an add or a delete.
            if (error == VkService.Error.NO) {
                switch (op) {
                    case ADD_AUDIO:
                        setAddAudio(result);
                        break;
                    case DELETE_AUDIO:
                        setDeleteAudio(result);
                        break;
                }
            } else if (error == VkService.Error.IO) {
                Toast.makeText(getApplicationContext(), getString(R.string.network_error), Toast.LENGTH_LONG).show();
            } else if (error == VkService.Error.NULL_POINTER) {
                Toast.makeText(getApplicationContext(), getString(R.string.api_authorization_error), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.audio_operation_error), Toast.LENGTH_LONG).show();
            }
        }

        private void setAddAudio(Bundle resultData) {
            Toast.makeText(getApplicationContext(), getString(R.string.audio_add_list_success), Toast.LENGTH_LONG).show();
        }

        private void setDeleteAudio(Bundle resultData) {
            Toast.makeText(getApplicationContext(), getString(R.string.audio_delete_list_success), Toast.LENGTH_LONG).show();
        }
    }

    // Holds the service reference and the list row of the current track. Service callbacks wrap
    // their work in runOnUiThread, so views change on the main thread whichever thread calls them.
    // The row reference is null when the track is not in the current list, and every row update
    // checks for that.
    private class PlayerManager implements ServiceConnection, PlayerService.OnPlayerListener {
        private PlayerService _playerService = null;
        private AudioView _currentAudioView = null;

        public void init() {
            Intent intent = new Intent(MainActivity.this, PlayerService.class);
            bindService(intent, this, 0);
        }

        public void deinit() {
            if (_playerService != null) {
                // The service is stopped only when it is not playing, so a track that is playing
                // keeps going after unbinding.
                if (!_playerService.isPlaying()) {
                    _playerService.stop();
                }
            }

            unbindService(this);
        }

        public void play(Audio audio, AudioDownloadState downloadState) {
            // startService hands the audio and its download state to the service and keeps it
            // running apart from the binding. The bind then connects so that callbacks reach this
            // manager.
            Intent intent = new Intent(MainActivity.this, PlayerService.class);
            intent.putExtra("audio", audio);
            intent.putExtra("downloadState", AudioDownloadState.toInt(downloadState));
            startService(intent);
            bindService(intent, this, 0);
        }

        public void playPrevious() {
            AudioView audioView;

            // Without a current row, the id 0 is passed as the anchor. A null result means there
            // is nothing to play.
            if (_currentAudioView == null) {
                audioView = _audioListView.getAudioViewPreviousTo(0);
            } else {
                audioView = _audioListView.getAudioViewPreviousTo(_currentAudioView.getAudioId());
            }

            if (audioView != null) {
                play(audioView.getAudio(), audioView.getDownloadState());
            }
        }

        public void playNext() {
            AudioView audioView;

            // Same scheme with the next row; at the list end nothing is played.
            if (_currentAudioView == null) {
                audioView = _audioListView.getAudioViewNextTo(0);
            } else {
                audioView = _audioListView.getAudioViewNextTo(_currentAudioView.getAudioId());
            }

            if (audioView != null) {
                play(audioView.getAudio(), audioView.getDownloadState());
            }
        }

        public void playAgain() {
            // Seeks to 0 and resumes; both steps do nothing when the service is not connected.
            seekTo(0);
            resume();
        }

        public void playRandom() {
            AudioView audioView;

            // The random pick is also anchored on the current row's id, or on 0 without a current
            // row.
            if (_currentAudioView == null) {
                audioView = _audioListView.getAudioViewRandom(0);
            } else {
                audioView = _audioListView.getAudioViewRandom(_currentAudioView.getAudioId());
            }

            if (audioView != null) {
                play(audioView.getAudio(), audioView.getDownloadState());
            }
        }

        public void stop() {
            if (_playerService != null) {
                _playerService.stop();
            }
        }

        public void pause() {
            if (_playerService != null) {
                _playerService.pause();
            }
        }

        public void resume() {
            if (_playerService != null) {
                _playerService.resume();
            }
        }

        public void seekTo(int percent) {
            if (_playerService != null) {
                _playerService.seekTo(percent);
            }
        }

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder is cast to PlayerServiceBinder to reach the service, which then reports
            // to this manager, and the views are synced to the service's current track.
            _playerService = ((PlayerService.PlayerServiceBinder) iBinder).getService();
            _playerService.setOnPlayerListener(this);

            pickAudioView(_playerService.getCurrentAudioId());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the row reference is dropped; the player view keeps its last contents.
            _playerService = null;

            dropAudioView();
        }

        public boolean isServiceConnected() {
            return _playerService != null;
        }

        @Override
        public void onPrepare(final long audioId) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Looks up the row of the track being prepared, marks it and the player view
                    // PREPARE, and resets both progress bars to 0.
                    pickAudioView(audioId);

                    if (_currentAudioView != null) {
                        _currentAudioView.setPlayState(AudioPlayState.PREPARE);
                    }
                    _playerView.setPlayState(AudioPlayState.PREPARE);

                    _playerView.setPlayProgress(0);
                    _playerView.setPlayBufferingProgress(0);
                }
            });
        }

        @Override
        public void onStart() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (_currentAudioView != null) {
                        _currentAudioView.setPlayState(AudioPlayState.PLAYING);
                    }
                    _playerView.setPlayState(AudioPlayState.PLAYING);
                }
            });
        }

        @Override
        public void onPause() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (_currentAudioView != null) {
                        _currentAudioView.setPlayState(AudioPlayState.PAUSED);
                    }
                    _playerView.setPlayState(AudioPlayState.PAUSED);
                }
            });
        }

        @Override
        public void onResume() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (_currentAudioView != null) {
                        _currentAudioView.setPlayState(AudioPlayState.PLAYING);
                    }
                    _playerView.setPlayState(AudioPlayState.PLAYING);
                }
            });
        }

        @Override
        public void onProgressTimeChange(final int totalMilliseconds, final int currentMilliseconds) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Time progress goes only to the player view, not to the row.
                    _playerView.setPlayTimeProgress(totalMilliseconds, currentMilliseconds);
                }
            });
        }

        @Override
        public void onProgressChange(final int progress) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (_currentAudioView != null) {
                        _currentAudioView.setPlayProgress(progress);
                    }
                    _playerView.setPlayProgress(progress);
                }
            });
        }

        @Override
        public void onBufferingProgressChange(final int progress) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (_currentAudioView != null) {
                        _currentAudioView.setPlayBufferingProgress(progress);
                    }
                    _playerView.setPlayBufferingProgress(progress);
                }
            });
        }

        @Override
        public void onCompletion() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Repeat takes priority over shuffle, so with both on the same track restarts.
                    // Otherwise shuffle picks a random row, and plain mode moves to the next row,
                    // which stops at the end of the list.
                    boolean isRepeat = Settings.getPlayerIsRepeat(getApplicationContext());
                    if (isRepeat) {
                        PlayerManager.this.playAgain();
                    } else {
                        boolean isShuffle = Settings.getPlayerIsShuffle(getApplicationContext());
                        if (isShuffle) {
                            PlayerManager.this.playRandom();
                        } else {
                            PlayerManager.this.playNext();
                        }
                    }
                }
            });
        }

        @Override
        public void onStop() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (_currentAudioView != null) {
                        _currentAudioView.setPlayState(AudioPlayState.DEFAULT);
                    }
                    _playerView.setPlayState(AudioPlayState.DEFAULT);
                }
            });
        }

        @Override
        public void onError(final PlayerService.Error error, String description) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The description text is not shown; the toast depends only on the error kind.
                    switch (error) {
                        case UNKNOWN:
                            Toast.makeText(getApplicationContext(), getString(R.string.audio_play_unknown_error), Toast.LENGTH_SHORT).show();
                            break;
                        case ILLEGAL_ARGUMENT:
                            Toast.makeText(getApplicationContext(), getString(R.string.audio_play_illegalargument_error), Toast.LENGTH_SHORT).show();
                            break;
                        default:
                            Toast.makeText(getApplicationContext(), getString(R.string.audio_play_error), Toast.LENGTH_SHORT).show();
                            break;
                    }
                }
            });
        }

        private void pickAudioView(long audioId) {
            // Syncs the player view from the service's state and remembers the row, but does not
            // set the row's state; the callbacks that follow do that.
            if (_playerService != null) {
                _currentAudioView = _audioListView.getAudioView(audioId);
                _playerView.setCurrentAudio(_playerService.getCurrentAudio());
                _playerView.setDownloadState(_playerService.getCurrentAudioDownloadState());
                _playerView.setPlayState(_playerService.getCurrentAudioPlayState());
                _playerView.setPlayProgress(_playerService.getCurrentAudioPlayProgress());
                _playerView.setPlayBufferingProgress(_playerService.getCurrentAudioPlayBufferingProgress());
            }
        }

        public void repickAudioView() {
            // After the list is rebuilt, the old row object may be gone, so the row is found again
            // by the service's current id. Then both the row and the player view get the service's
            // play state and progress.
            if (_playerService != null) {
                long audioId = _playerService.getCurrentAudioId();

                _currentAudioView = _audioListView.getAudioView(audioId);
                if (_currentAudioView != null) {
                    _currentAudioView.setPlayState(_playerService.getCurrentAudioPlayState());
                    _currentAudioView.setPlayProgress(_playerService.getCurrentAudioPlayProgress());
                    _currentAudioView.setPlayBufferingProgress(_playerService.getCurrentAudioPlayBufferingProgress());
                }
                _playerView.setCurrentAudio(_playerService.getCurrentAudio());
                _playerView.setDownloadState(_playerService.getCurrentAudioDownloadState());
                _playerView.setPlayState(_playerService.getCurrentAudioPlayState());
                _playerView.setPlayProgress(_playerService.getCurrentAudioPlayProgress());
                _playerView.setPlayBufferingProgress(_playerService.getCurrentAudioPlayBufferingProgress());
            }
        }

        private void dropAudioView() {
            _currentAudioView = null;
        }
    }

    private class PlayerManagerExternal {
        public void play(Audio audio) {
            // Plays through another app; a null audio or a track without a cache entry does
            // nothing. If the cached path no longer exists, a rescan is started to bring the cache
            // index in line with the disk, and a toast names the track.
            if (audio != null) {
                AudioCache cache = _audioListView.getCacheContainer().get(audio);
                if (cache != null) {
                    File audioFile = new File(cache.getFileAbsolutePath());
                    if (audioFile.exists()) {
                        startPlayerActivity(audioFile);
                    } else {
                        _storageManager.scanToCache();

                        Toast.makeText(getApplicationContext(), audio.title + " - " + audio.artist + "\n" + getResources().getString(R.string.audio_no_file_error), Toast.LENGTH_LONG).show();
                    }
                }
            }
        }

        private void startPlayerActivity(File audioFile) {
            Intent intent = new Intent();
            intent.setAction(android.content.Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(audioFile), "audio/*");
            startActivity(intent);
        }
    }

    private class StorageManager {
        public void deleteAll() {
            // Runs behind a non-cancelable progress dialog. The thread deletes the audio files,
            // the internal cache index and the in-memory container; the finally step refreshes the
            // list and closes the dialog on the UI thread whether or not deleting failed.
            final ProgressDialog progressDialog = new ProgressDialog(MainActivity.this);
            progressDialog.setMessage(getString(R.string.wait));
            progressDialog.setCancelable(false);
            progressDialog.show();

            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        ExternalAudioStorage.deleteAudios(getApplicationContext());
                        InternalAudioCache.deleteAudios(getApplicationContext());
                        _audioListView.getCacheContainer().clear();
                    } catch (Exception e) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getApplicationContext(), getString(R.string.directory_clean_eror), Toast.LENGTH_LONG).show();
                            }
                        });
                        e.printStackTrace();
                    } finally {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                _audioListView.refresh();
                                progressDialog.dismiss();
                            }
                        });
                    }
                }
            }).start();
        }

        public void delete(final Audio audio) {
            final ProgressDialog progressDialog = new ProgressDialog(MainActivity.this);
            progressDialog.setMessage(getString(R.string.wait));
            progressDialog.setCancelable(false);
            progressDialog.show();

            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Files are deleted first, then the index entry, then the container entry. Any
                    // exception shows the delete error toast, and the dialog is closed in every
                    // case. The list is not refreshed here, because the caller resets the row
                    // itself.
                    AudioCache cache = _audioListView.getCacheContainer().get(audio);
                    try {
                        ExternalAudioStorage.deleteAudio(cache, getApplicationContext());
                        InternalAudioCache.deleteAudio(cache.getAudioId(), getApplicationContext());
                        _audioListView.getCacheContainer().remove(cache.getAudioId());
                    } catch (Exception e) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getApplicationContext(), getString(R.string.audio_delete_error), Toast.LENGTH_LONG).show();
                            }
                        });
                        e.printStackTrace();
                    } finally {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressDialog.dismiss();
                            }
                        });
                    }
                }
            }).start();
        }

        public void scanToCache() {
            // Brings the internal cache index in line with the audio files found in external
            // storage, then reloads the list's cache container. For example, with index {A, B} and
            // files {B, C}, A's index entry is deleted, C's metadata is read and written, and B is
            // left alone.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        AudioCacheArray internalArray = InternalAudioCache.readAudios(getApplicationContext());

                        AudioCacheArray externalArray = ExternalAudioStorage.readAudios(getApplicationContext());

                        for (AudioCache internal : internalArray) {
                            boolean contains = externalArray.contains(internal);
                            if (!contains) {
                                InternalAudioCache.deleteAudio(internal.getAudioId(), getApplicationContext());
                            }
                        }

                        for (AudioCache external : externalArray) {
                            boolean contains = internalArray.contains(external);
                            if (!contains) {
                                try {
                                    // A file whose metadata cannot be read is skipped, and the
                                    // remaining new files are still added.
                                    external.readFileMetadata();

                                    InternalAudioCache.writeAudio(external, getApplicationContext());
                                } catch (AudioCachingException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        _audioListView.getCacheContainer().readFromCacheAll();
                    } catch (Exception e) {
                        // A failure anywhere else aborts the scan with a toast.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getApplicationContext(), getString(R.string.directory_scan_error), Toast.LENGTH_LONG).show();
                            }
                        });
                        e.printStackTrace();
                    } finally {
                        // The finally step runs after success or failure. It refreshes the list
                        // and, while _applyLaunchOption is still true, applies the launch option,
                        // so a downloaded list shown at launch sees the scanned cache.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                _audioListView.refresh();

                                if (_applyLaunchOption) {
                                    applyLaunchOption();
                                }
                            }
                        });
                    }
                }
            }).start();
        }
    }

    // Tracks the row of the track being downloaded, and shows or hides the download menu item as
    // the service reports.
    private class DownloadManager implements ServiceConnection, DownloadService.OnDownloadListener {
        private DownloadService _downloadService = null;
        private AudioView _currentAudioView = null;

        public void init() {
            Intent intent = new Intent(MainActivity.this, DownloadService.class);
            bindService(intent, this, 0);
        }

        public void deinit() {
            unbindService(this);
        }

        public void download(Audio audio) {
            // Each call starts the service with the audio and the current directory setting, and
            // binds for callbacks. It also schedules DownloadServiceChecker to wake the device
            // 30000 ms from now and then every 120000 ms. The same intent and request code 0 give
            // an equal PendingIntent, so each call replaces the earlier alarm rather than adding
            // one.
            Intent intent = new Intent(MainActivity.this, DownloadService.class);
            intent.putExtra(DownloadService.EXTRA_AUDIO, audio);
            intent.putExtra(DownloadService.EXTRA_DIR, Settings.getAudioDirectory(getApplicationContext()));
            startService(intent);
            bindService(intent, this, 0);

            Intent checkerIntent = new Intent(getApplicationContext(), DownloadServiceChecker.class);

            PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), 0, checkerIntent, 0);

            long firstTime = SystemClock.elapsedRealtime() + 30 * 1000;

            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

            alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstTime, 2 * 60 * 1000, pendingIntent);
        }

        @SuppressWarnings("ConstantConditions")
        public void stopDownload() {
            // Off the UI thread, the in-process index entries are deleted and the container is
            // reloaded. Then the service is told to stop; when it is not bound, this manager's own
            // onStop refreshes the list, hides the download item and shows a toast.
            final ProgressDialog progressDialog = new ProgressDialog(MainActivity.this);
            progressDialog.setMessage(getString(R.string.wait));
            progressDialog.setCancelable(false);
            progressDialog.show();

            new Thread(new Runnable() {
                @Override
                public void run() {
                    InternalAudioCache.deleteAudiosInProcess(getApplicationContext());

                    _audioListView.getCacheContainer().readFromCacheAll();

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (_downloadService != null) {
                                _downloadService.stop();
                            } else {
                                onStop();
                            }
                            progressDialog.dismiss();
                        }
                    });
                }
            }).start();
        }

        public void restartDownload() {
            // Off the UI thread, the entries still in process are marked for restart. Then the
            // bound service restarts; without a binding, onRestart shows the download item and a
            // toast.
            final ProgressDialog progressDialog = new ProgressDialog(MainActivity.this);
            progressDialog.setMessage(getString(R.string.wait));
            progressDialog.setCancelable(false);
            progressDialog.show();

            new Thread(new Runnable() {
                @Override
                public void run() {
                    InternalAudioCache.setAudiosInProcessForRestart(getApplicationContext());

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (_downloadService != null) {
                                _downloadService.restart();
                            } else {
                                onRestart();
                            }
                            progressDialog.dismiss();
                        }
                    });
                }
            }).start();
        }

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // Casts the binder to reach the service, registers for callbacks and remembers the row
            // of the current download.
            _downloadService = ((DownloadService.DownloadServiceBinder) iBinder).getService();
            _downloadService.setOnDownloadListener(this);

            pickAudioView(_downloadService.getCurrentAudioId());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            _downloadService = null;

            dropAudioView();
        }

        public boolean isServiceConnected() {
            return _downloadService != null;
        }

        @Override
        public void onPrepare(final long audioId) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The new download's row is marked IN_PROCESS and the download item appears.
                    pickAudioView(audioId);

                    if (_currentAudioView != null) {
                        _currentAudioView.setDownloadState(AudioDownloadState.IN_PROCESS);
                    }

                    _optionsMenu.actionDownload.setVisible(true);
                }
            });
        }

        @Override
        public void onProgressChange(final int progress) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (_currentAudioView != null) {
                        _currentAudioView.setDownloadProgress(progress);
                    }
                }
            });
        }

        @Override
        public void onSuccess() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (_currentAudioView != null) {
                        // The row's cache entry is read again before the row is marked DOWNLOADED,
                        // so the container holds the new file's entry. The download item is
                        // hidden, and the next onPrepare shows it again.
                        _audioListView.getCacheContainer().readFromCache(_currentAudioView.getAudioId());
                        _currentAudioView.setDownloadState(AudioDownloadState.DOWNLOADED);
                    }

                    _optionsMenu.actionDownload.setVisible(false);
                }
            });
        }

        @Override
        public void onStop() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The list is refreshed so the rows reflect the stopped download.
                    _audioListView.refresh();

                    _optionsMenu.actionDownload.setVisible(false);

                    Toast.makeText(getApplicationContext(), getString(R.string.audio_download_aborted), Toast.LENGTH_SHORT).show();
                }
            });
        }

        @Override
        public void onRestart() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    _optionsMenu.actionDownload.setVisible(true);

                    Toast.makeText(getApplicationContext(), getString(R.string.audio_download_restarted), Toast.LENGTH_SHORT).show();
                }
            });
        }

        @Override
        public void onError(final DownloadService.Error error) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // UNKNOWN, JSON, CONNECT and DOWNLOAD_PROCESS keep the download item visible,
                    // and any other error hides it.
                    switch (error) {
                        case UNKNOWN:
                        case JSON:
                        case CONNECT:
                        case DOWNLOAD_PROCESS:
                            _optionsMenu.actionDownload.setVisible(true);
                            break;
                        default:
                            _optionsMenu.actionDownload.setVisible(false);
                            break;
                    }
                }
            });
        }

        private void pickAudioView(long audioId) {
            // Only the row reference is updated; onPrepare sets the row's state.
            _currentAudioView = _audioListView.getAudioView(audioId);
        }

        public void repickAudioView() {
            // Finds the current download's row again after the list changes, and sets its download
            // state and progress from the values the row already holds.
            if (_downloadService != null) {
                long audioId = _downloadService.getCurrentAudioId();

                _currentAudioView = _audioListView.getAudioView(audioId);
                if (_currentAudioView != null) {
                    _currentAudioView.setDownloadState(_currentAudioView.getDownloadState());
                    _currentAudioView.setDownloadProgress(_currentAudioView.getDownloadProgress());
                }
            }
        }

        private void dropAudioView() {
            _currentAudioView = null;
        }
    }

    // Forwards the drawer's controls to _playerManager; the info button opens the same audio
    // dialog as a long press on a row.
    private class PlayerViewListener implements PlayerView.OnEventListener {
        @Override
        public void onPauseClick() {
            _playerManager.pause();
        }

        @Override
        public void onResumeClick() {
            _playerManager.resume();
        }

        @Override
        public void onSeekDrag(int newSeek) {
            _playerManager.seekTo(newSeek);
        }

        @Override
        public void onPlayPreviousClick() {
            _playerManager.playPrevious();
        }

        @Override
        public void onPlayNextClick() {
            _playerManager.playNext();
        }

        @Override
        public void onPlayRandom() {
            _playerManager.playRandom();
        }

        @Override
        public void onInfoClick(Audio audio, AudioDownloadState downloadState) {
            showAudioDialog(audio, downloadState);
        }
    }

    @SuppressWarnings({"FieldCanBeLocal", "UnusedDeclaration"})
    private class OptionsMenu {
        private final Menu _menu;

        public final MenuItem actionSearch;
        public final MenuItem actionAudios;
        public final MenuItem actionMyAudios;
        public final MenuItem actionMyAudiosList;
        public final MenuItem actionMyAudiosListWall;
        public final MenuItem actionMyFriends;
        public final MenuItem actionMyGroups;
        public final MenuItem actionPopularAudios;
        public final MenuItem actionRecommendedAudios;
        public final MenuItem actionDownloadedAudios;
        public final MenuItem actionDownload;
        public final MenuItem actionDownloadStop;
        public final MenuItem actionDownloadRestart;
        public final MenuItem actionMenu;
        public final MenuItem actionLogin;
        public final MenuItem actionLogout;
        public final MenuItem actionSettings;
        public final MenuItem actionExit;

        public OptionsMenu(Menu menu) {
            _menu = menu;
            getMenuInflater().inflate(R.menu.main, _menu);

            actionSearch = _menu.findItem(R.id.action_search);
            actionAudios = _menu.findItem(R.id.action_audios);
            actionMyAudios = _menu.findItem(R.id.action_my_audios);
            actionMyAudiosList = _menu.findItem(R.id.action_my_audios_list);
            actionMyAudiosList.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    _vkAudiosRequester.getMyAudios();

                    return true;
                }
            });
            actionMyAudiosListWall = _menu.findItem(R.id.action_my_audios_list_wall);
            actionMyAudiosListWall.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    _vkAudiosRequester.getMyAudiosWall();

                    return true;
                }
            });
            actionMyFriends = _menu.findItem(R.id.action_my_friends);
            actionMyFriends.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    startUsersActivity();

                    return true;
                }
            });
            actionMyGroups = _menu.findItem(R.id.action_my_groups);
            actionMyGroups.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    startGroupsActivity();

                    return true;
                }
            });
            actionPopularAudios = _menu.findItem(R.id.action_popular_audios);
            actionPopularAudios.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    _vkAudiosRequester.getPopularAudios();

                    return true;
                }
            });
            actionRecommendedAudios = _menu.findItem(R.id.action_recommended_audios);
            actionRecommendedAudios.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    _vkAudiosRequester.getRecommendedAudios();

                    return true;
                }
            });
            actionDownloadedAudios = _menu.findItem(R.id.action_downloaded_audios);
            actionDownloadedAudios.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    _vkAudiosRequester.getDownloadedAudios();

                    return true;
                }
            });
            actionDownload = _menu.findItem(R.id.action_download);
            actionDownloadStop = _menu.findItem(R.id.action_download_stop);
            actionDownloadStop.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    _downloadManager.stopDownload();

                    return true;
                }
            });
            actionDownloadRestart = _menu.findItem(R.id.action_download_restart);
            actionDownloadRestart.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    _downloadManager.restartDownload();

                    return true;
                }
            });
            actionMenu = _menu.findItem(R.id.action_menu);
            actionLogin = _menu.findItem(R.id.action_login);
            actionLogin.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    startLoginActivity();

                    return true;
                }
            });
            actionLogout = _menu.findItem(R.id.action_logout);
            actionLogout.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // Logging out empties the list and removes paging before the menu switches
                    // back to the logged-out items.
                    _vkApiProvider.logout();

                    _audioListView.removeOnScrollListener();
                    _audioListView.clear();

                    _optionsMenu.configure();

                    return true;
                }
            });
            actionSettings = _menu.findItem(R.id.action_settings);
            actionSettings.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    startSettingsActivity();

                    return true;
                }
            });
            actionExit = _menu.findItem(R.id.action_exit);
            actionExit.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    finish();

                    return true;
                }
            });
        }

        public void configure() {
            // The login state decides the search, audio list, friends, groups, login and logout
            // items, and the logout title is reset to the plain string. The download item is shown
            // when the internal cache counts entries still in process.
            if (_vkApiProvider.isLogined()) {
                actionSearch.setVisible(true);

                actionMyAudios.setVisible(true);

                actionMyFriends.setVisible(true);
                actionMyGroups.setVisible(true);

                actionPopularAudios.setVisible(true);
                actionRecommendedAudios.setVisible(true);

                actionLogin.setVisible(false);
                actionLogout.setVisible(true);
                actionLogout.setTitle(getString(R.string.logout));
            } else {
                actionSearch.setVisible(false);

                actionMyAudios.setVisible(false);

                actionMyFriends.setVisible(false);
                actionMyGroups.setVisible(false);

                actionPopularAudios.setVisible(false);
                actionRecommendedAudios.setVisible(false);

                actionLogin.setVisible(true);
                actionLogin.setTitle(getString(R.string.login));
                actionLogout.setVisible(false);
            }

            int audiosInProcessCount = InternalAudioCache.getAudiosInProcessCount(getApplicationContext());
            if (audiosInProcessCount > 0) {
                actionDownload.setVisible(true);
            } else {
                actionDownload.setVisible(false);
            }
        }
    }

    // One object serves every row. Long presses open the audio dialog, play buttons go to the
    // selected player, and download state changes drive the action mode that gathers tracks for
    // download.
    private class AudioListViewListener implements BaseView.OnLongClickListener, AudioView.OnDownloadStateListener, AudioView.OnPlayerEventListener {
        private ActionMode _actionMode;

        @Override
        public void onLongClick(BaseView baseView) {
            // A null baseView casts to null, so the check skips it.
            AudioView audioView = (AudioView) baseView;
            if (audioView != null) {
                showAudioDialog(audioView.getAudio(), audioView.getDownloadState());
            }
        }

        @Override
        public void onDownloadStateChanged(AudioView audioView, AudioDownloadState oldState, AudioDownloadState newState) {
            // A row moving from DEFAULT to IN_QUERY opens the action mode if none is open, and a
            // row moving back does not. Both cases update the subtitle, and updateActionMode
            // finishes the mode when the query count is 0. Other transitions are ignored.
            if (oldState == AudioDownloadState.DEFAULT && newState == AudioDownloadState.IN_QUERY) {
                if (_actionMode == null) {
                    showActionMode();
                }
                updateActionMode();
            } else if (oldState == AudioDownloadState.IN_QUERY && newState == AudioDownloadState.DEFAULT) {
                updateActionMode();
            }
        }

        private void showActionMode() {
            startSupportActionMode(new ActionMode.Callback() {
                @Override
                public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
                    // The mode is kept so updateActionMode and the item handlers can reach it.
                    // onPrepareActionMode returns false because the menu is not changed there.
                    _actionMode = actionMode;

                    _actionMode.getMenuInflater().inflate(R.menu.main_actionmode, menu);
                    _actionMode.setTitle(R.string.menu_download);

                    return true;
                }

                @Override
                public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
                    return false;
                }

                @Override
                public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
                    boolean consumed = true;

                    final int menuItemId = menuItem.getItemId();

                    switch (menuItemId) {
                        case R.id.action_query_add_all:
                            _audioListView.queryAll();
                            break;
                        case R.id.action_query_download:
                            // The queued rows are captured before processQuery and then downloaded
                            // one by one on a background thread; each download call starts the
                            // service and replaces the checker alarm. After that the mode closes
                            // and the rate dialog may show.
                            final AudioViewArray array = _audioListView.getQuery();
                            _audioListView.processQuery();

                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    for (AudioView each : array) {
                                        _downloadManager.download(each.getAudio());
                                    }
                                }
                            }).start();

                            _actionMode.finish();

                            showAppRateDialog();

                            break;
                        default:
                            consumed = false;
                            break;
                    }

                    return consumed;
                }

                @Override
                public void onDestroyActionMode(ActionMode actionMode) {
                    // Leaving the mode by any path empties the query, and nulling the field lets
                    // the next queued row open a fresh mode.
                    _actionMode = null;

                    _audioListView.clearQuery();
                }
            });
        }

        @SuppressWarnings("StringConcatenationMissingWhitespace")
        private void updateActionMode() {
            if (_actionMode != null) {
                // The subtitle shows the count and an approximate size. For example, three tracks
                // whose querySize converts to 12.5 give "3 ( ~ 12.50 " plus the megabytes string
                // and ")". String.format uses the default locale, so the decimal mark may be a
                // comma.
                int queryCount = _audioListView.getQueryCount();
                long querySize = _audioListView.getQuerySize();

                if (queryCount > 0) {
                    String queryCountString = "" + queryCount;

                    double querySizeInMegabytes = SizeConverter.bytesToMegabytes(querySize);
                    String querySizeString = String.format("%.2f", querySizeInMegabytes) + " " + getString(R.string.megabytes);

                    _actionMode.setSubtitle(queryCountString + " ( ~ " + querySizeString + ")");
                } else {
                    _actionMode.finish();
                }
            }
        }

        @Override
        public void onPlayClick(AudioView audioView) {
            Audio audio = audioView.getAudio();
            AudioDownloadState downloadState = audioView.getDownloadState();
            // Same player choice as the audio dialog's play button.
            String playerSelected = Settings.getPlayer(getApplicationContext());
            if (Settings.VALUE_AUDIO_PLAYER_EXTERNAL.equals(playerSelected)) {
                if (AudioDownloadState.DOWNLOADED == downloadState) {
                    _playerManagerExternal.play(audio);
                }
            } else if (Settings.VALUE_AUDIO_PLAYER_INTERNAL.equals(playerSelected)) {
                _playerManager.play(audio, downloadState);
            }
        }

        @Override
        public void onPauseClick() {
            // Pause, resume and seek on a row go to the internal player manager whatever player is
            // selected.
            _playerManager.pause();
        }

        @Override
        public void onResumeClick() {
            _playerManager.resume();
        }

        @Override
        public void onSeekDrag(int newSeek) {
            _playerManager.seekTo(newSeek);
        }
    }
}
