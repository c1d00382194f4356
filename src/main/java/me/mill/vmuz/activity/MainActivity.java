/*
 * Drives the app's main screen: an audio table filled page by page from VkService results or from
 * the local download cache, a player drawer, and a download queue run by DownloadService. Menu
 * choices and search reach the inner requester classes, which send intents to VkService with a
 * ResultReceiver. The receivers fill the table, add a More row carrying the next offset, and
 * re-point the player and download listeners at the newly created rows. Row long clicks and the
 * action mode feed DownloadManager, and the service's callbacks update the row being downloaded.
 * StorageManager keeps the internal cache in step with the audio directory on worker threads and
 * posts table refreshes back to the UI thread, while onCreate must build the table, players and
 * managers before the scan and the service bind that use them.
 */
package me.mill.vmuz.activity;

import ad.AdmobManager;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SlidingDrawer;
import android.widget.Toast;

import com.perm.kate.api.Audio;
import com.perm.kate.api.User;

import data.audio.AudioDownloadState;
import data.audio.AudioPlayState;
import data.audio.cache.AudioCache;
import data.audio.cache.AudioCacheList;
import data.audio.cache.InternalAudioCache;
import data.audio.storage.ExternalAudioStorage;

import downloader.DownloadService;
import downloader.DownloadServiceChecker;

import exception.AudioCachingException;

import java.io.File;
import java.util.ArrayList;

import me.mill.vmuz.R;

import player.Player;

import settings.Settings;

import ui.dialog.RateAppDialog;
import ui.dialog.WhatsNewDialog;
import ui.dialog.audio.AudioDefaultDialog;
import ui.dialog.audio.AudioDownloadedDialog;
import ui.player.PlayerLayout;
import ui.table.MoreTableRow;
import ui.table.audio.AudioTableLayout;
import ui.table.audio.AudioTableRow;
import ui.table.audio.AudioTableRowList;

import vk.VkApiProvider;
import vk.VkService;

public final class MainActivity extends ActionBarActivity {
	static final String LOG_TAG = "MainActivity";

	/**
	 * Request codes are bytes because onActivityResult casts requestCode to byte before its
	 * switch; a code outside the byte range would wrap, so 257 would arrive as 1 and match the
	 * login case.
	 */
	static final byte LOGIN_ACTIVITY_CODE = 1;
	static final byte SETTINGS_ACTIVITY_CODE = 2;
	static final byte USERS_ACTIVITY_CODE = 3;
	static final byte GROUPS_ACTIVITY_CODE = 4;

	// ui
	Menu _optionsMenu;
	SearchView _searchView;
	/**
	 * Current local filter text. It starts empty so the length checks in the result handlers skip
	 * filtering until the user types, and it is reset to empty on submit or when the search box
	 * loses focus.
	 */
	String _searchText = "";

	AudioTableLayout _audioTableLayout;
	SlidingDrawer _playerSlidingDrawer = null;
	ImageView _playerSlidingDrawerButton = null;
	PlayerLayout _playerLayout;
	AdmobManager _admobManager;

	// for rating app dialog
	int _runtimesCount;

	// download service
	boolean _isDownloadServiceConnected = false;
	/**
	 * The service and its listener are non-null only between onServiceConnected and
	 * onServiceDisconnected; _isDownloadServiceConnected is the flag the result handlers check
	 * before touching the listener.
	 */
	DownloadService _downloadService = null;
	DownloadServiceListener _downloadServiceListener = null;
	ServiceConnection _downloadServiceConnection;
	Intent _downloadServiceIntent;

	/**
	 * Kept current by the drawer's open and close listeners so the back key can close the drawer
	 * instead of leaving the screen.
	 */
	boolean _isPlayerSlidingDrawerOpened = false;

	VkApiProvider _vkApiProvider;

	VkAudiosRequester _vkAudiosRequester;
	VkUserInfoRequester _vkUserInfoRequester;

	PlayerInternal _playerInternal;
	PlayerExternal _playerExternal;
	StorageManager _storageManager;
	DownloadManager _downloadManager;

	/**
	 * _applyLaunchOptions lets the launch option run at most once per activity. _storageScanned
	 * records that the first scan has finished, because the option must wait for both the scan and
	 * the menu, whichever comes last.
	 */
	boolean _applyLaunchOptions = true;
	boolean _storageScanned = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(LOG_TAG, "onCreate");

		setContentView(R.layout.main_layout);
		setTitle("");

		// The count is read before the increment, so _runtimesCount holds the stored value from
		// before this launch; it decides the what's-new dialog below and the rate dialog's
		// threshold.
		_runtimesCount = Settings.getAppRuntimesCount(this.getApplicationContext());
		Settings.incAppRuntimesCount(this.getApplicationContext());

		// Order matters here: the table must exist before initStorageManager starts its scan,
		// which uses the table's cache manager, and initDownloadManager must run before
		// initDownloadServiceConnection, which binds through it.
		initAudioTableUi();
		initPlayerUi();

		initVkAudiosRequester();
		initVkUserInfoRequester();

		initVkApiProvider();
		initPlayerInternal();
		initPlayerExternal();

		initStorageManager();
		initDownloadManager();
		initDownloadServiceConnection();

		// Shown only when the value read before the increment equals 1.
		if (_runtimesCount == 1)
			showWhatsNewDialog();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Unbinds from the download service and stops playback; a service started with
		// startService is not stopped by unbinding, so running downloads go on.
		deinitDownloadServiceConnection();
		deinitPlayerInternal();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes an open player drawer and returns false without calling super, so the
		// activity stays; with the drawer closed the key gets the default handling.
		if (KeyEvent.KEYCODE_BACK == keyCode && _isPlayerSlidingDrawerOpened) {
			_playerSlidingDrawer.close();
			return false;
		}

		return super.onKeyDown(keyCode, event);
	}

	@SuppressWarnings("unused")
	private void initAdUi() {
		LinearLayout mainLinearLayout = (LinearLayout) findViewById(R.id.mainLinearLayout);
		_admobManager = new AdmobManager();
		_admobManager.showBanner(this, null, mainLinearLayout);
	}

	private void deinitAdUi() {
		_admobManager.removeBanner();
	}

	/**
	 * One listener object serves all three row callbacks: long clicks, download state changes and
	 * the inline player controls.
	 */
	private void initAudioTableUi() {
		AudioRowEventListener audioRowEventListener = new AudioRowEventListener();

		_audioTableLayout = (AudioTableLayout) findViewById(R.id.audioTable);
		_audioTableLayout.setOnRowEventListener(audioRowEventListener);
		_audioTableLayout.setOnRowDownloadStateEventListener(audioRowEventListener);
		_audioTableLayout.setOnRowPlayerEventListener(audioRowEventListener);
	}

	/**
	 * Wires the drawer listeners that keep _isPlayerSlidingDrawerOpened current, and connects the
	 * drawer's player controls to PlayerLayoutEventListener, which forwards them to
	 * _playerInternal.
	 */
	private void initPlayerUi() {
		// sliding drawer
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

		// sliding drawer button
		_playerSlidingDrawerButton = (ImageView) findViewById(R.id.playerSlidingDrawerButton);

		// player ui
		PlayerLayoutEventListener playerLayoutEventListener = new PlayerLayoutEventListener();
		_playerLayout = (PlayerLayout) findViewById(R.id.playerLayout);
		_playerLayout.setOnEventListener(playerLayoutEventListener);
	}

	private void initVkAudiosRequester() {
		_vkAudiosRequester = new VkAudiosRequester();
	}

	private void initVkUserInfoRequester() {
		_vkUserInfoRequester = new VkUserInfoRequester();
	}

	private void initVkApiProvider() {
		_vkApiProvider = new VkApiProvider(this.getApplicationContext());
	}

	private void initPlayerInternal() {
		_playerInternal = new PlayerInternal();
	}

	private void deinitPlayerInternal() {
		_playerInternal.stop();
	}

	private void initPlayerExternal() {
		_playerExternal = new PlayerExternal();
	}

	/**
	 * Constructing the manager also starts the first background scan; its completion sets
	 * _storageScanned and may apply the launch option.
	 */
	private void initStorageManager() {
		_storageManager = new StorageManager();
		_storageManager.scanStorageToCache();
	}

	private void initDownloadManager() {
		_downloadManager = new DownloadManager();
	}

	private void initDownloadServiceConnection() {
		// These callbacks create and clear _downloadService and its listener. The download menu
		// item follows the connection, and _optionsMenu may still be null here because the menu is
		// built after onCreate.
		_downloadServiceConnection = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName className) {
				_isDownloadServiceConnected = false;
				_downloadService = null;
				_downloadServiceListener = null;

				if (_optionsMenu != null) {
					_optionsMenu.findItem(R.id.action_download).setVisible(false);
				}
			}

			@Override
			public void onServiceConnected(ComponentName className, IBinder binder) {
				_isDownloadServiceConnected = true;
				_downloadServiceListener = new DownloadServiceListener();
				_downloadService = ((DownloadService.DownloadServiceBinder) binder).getService();
				_downloadService.setOnEventListener(_downloadServiceListener);

				if (_optionsMenu != null) {
					_optionsMenu.findItem(R.id.action_download).setVisible(true);
				}
			}
		};

		// Binding uses flags 0, without BIND_AUTO_CREATE, so this bind never creates the service
		// itself; the connection comes up only once the service is running, as after
		// DownloadManager.download starts it.
		_downloadServiceIntent = new Intent(this, DownloadService.class);
		_downloadManager.bindDownloadService();
	}

	private void deinitDownloadServiceConnection() {
		_downloadManager.unbindDownloadService();
	}

	private void showWhatsNewDialog() {
		WhatsNewDialog dialog = new WhatsNewDialog(this);
		dialog.showDialog();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		_optionsMenu = menu;

		getMenuInflater().inflate(R.menu.main, _optionsMenu);

		// initSearchView needs the inflated menu; configureMenuItems then clears the table and
		// sets item visibility by login state.
		initSearchView();
		configureMenuItems();

		// The first menu setup empties the list, so a launch option waits for it.
		if (_applyLaunchOptions && _storageScanned)
			applyLaunchOptions();

		// When already logged in, requests the user info whose reply appends the name to the
		// logout item's title.
		if (_vkApiProvider.isLogined()) {
			setMyInfo();
		}

		return true;
	}

	private void initSearchView() {
		// The search box is the action view of the search item; one listener object handles text
		// changes, submits and focus loss.
		MenuItem searchItem = _optionsMenu.findItem(R.id.action_search);
		_searchView = (SearchView) MenuItemCompat.getActionView(searchItem);

		SearchViewListener listener = new SearchViewListener();
		_searchView.setQueryHint(getResources().getString(R.string.search));
		_searchView.setOnQueryTextListener(listener);
		_searchView.setOnQueryTextFocusChangeListener(listener);
	}

	private void configureMenuItems() {
		// Resets the title and the table because the visible list may no longer match the menu
		// state, for example right after logout.
		setTitle("");
		_audioTableLayout.clear();

		if (_vkApiProvider.isLogined()) {
			_optionsMenu.findItem(R.id.action_login).setVisible(false);
			_optionsMenu.findItem(R.id.action_logout).setVisible(true);
			_optionsMenu.findItem(R.id.action_audios).setVisible(true);
			_optionsMenu.findItem(R.id.action_search).setVisible(true);

			// Resets the logout title to its plain string so the name appended by
			// VkUserInfoReceiver.setMyInfo starts fresh each time.
			_optionsMenu.findItem(R.id.action_logout).setTitle(getString(R.string.logout));
		} else {
			_optionsMenu.findItem(R.id.action_login).setVisible(true);
			_optionsMenu.findItem(R.id.action_logout).setVisible(false);
			_optionsMenu.findItem(R.id.action_audios).setVisible(false);
			_optionsMenu.findItem(R.id.action_search).setVisible(false);
		}

		// Download item visibility mirrors the service binding; the connection callbacks toggle it
		// later as well.
		if (_isDownloadServiceConnected) {
			_optionsMenu.findItem(R.id.action_download).setVisible(true);
		} else {
			_optionsMenu.findItem(R.id.action_download).setVisible(false);
		}
	}

	private void setMyInfo() {
		_vkUserInfoRequester.getMyInfo();
	}

	private void applyLaunchOptions() {
		// Cleared first, even when not logged in, so neither the scan completion nor menu creation
		// runs it again; a later login calls this method directly.
		_applyLaunchOptions = false;

		if (_vkApiProvider.isLogined()) {
			String launchOption = Settings.getLaunchOption(getApplicationContext());

			// A launch option other than these two leaves the table empty after the clear done by
			// configureMenuItems.
			if (Settings.VALUE_LAUNCH_OPTION_SHOW_MY_AUDIOS.equals(launchOption)) {
				_vkAudiosRequester.getMyAudios();
			} else if (Settings.VALUE_LAUNCH_OPTION_SHOW_DOWNLOADED_AUDIOS.equals(launchOption)) {
				_vkAudiosRequester.getDownloadedAudios();
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Each case starts a request, opens a picker activity or acts on the download service;
		// every case then returns super's result.
		switch (item.getItemId()) {
		case R.id.action_my_audios_list:
			_vkAudiosRequester.getMyAudios();
			break;
		case R.id.action_my_audios_list_wall:
			_vkAudiosRequester.getMyAudiosWall();
			break;
		case R.id.action_my_audios_list_recommendations:
			_vkAudiosRequester.getMyAudiosRecommendations();
			break;
		case R.id.action_my_friends:
			startUsersActivity();
			break;
		case R.id.action_my_groups:
			startGroupsActivity();
			break;
		case R.id.action_popular_audios:
			_vkAudiosRequester.getPopularAudios();
			break;
		case R.id.action_downloaded_audios:
			_vkAudiosRequester.getDownloadedAudios();
			break;
		case R.id.action_download_stop:
			_downloadManager.stopDownload();
			break;
		case R.id.action_download_restart:
			_downloadManager.restartDownload();
			break;
		case R.id.action_login:
			startLoginActivity();
			break;
		case R.id.action_logout:
			_vkApiProvider.logout();
			// After logout the table is cleared and the menu switches to the logged-out item set.
			_audioTableLayout.clear();
			configureMenuItems();
			break;
		case R.id.action_settings:
			startSettingsActivity();
			break;
		case R.id.action_exit:
			finish();
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	private void startLoginActivity() {
		// Each picker is started for a result with its own request code so onActivityResult can
		// route the reply to the matching handler.
		Intent startIntent = new Intent();
		startIntent.setClass(this, LoginActivity.class);
		startActivityForResult(startIntent, LOGIN_ACTIVITY_CODE);
	}

	private void startSettingsActivity() {
		Intent startIntent = new Intent();
		startIntent.setClass(this, SettingsActivity.class);
		startActivityForResult(startIntent, SETTINGS_ACTIVITY_CODE);
	}

	private void startUsersActivity() {
		Intent startIntent = new Intent();
		startIntent.setClass(this, UsersActivity.class);
		startActivityForResult(startIntent, USERS_ACTIVITY_CODE);
	}

	private void startGroupsActivity() {
		Intent startIntent = new Intent();
		startIntent.setClass(this, GroupsActivity.class);
		startActivityForResult(startIntent, GROUPS_ACTIVITY_CODE);
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
		// Cancelled results and replies without data are dropped before the request code is
		// examined.
		if (intent == null || resultCode != RESULT_OK)
			return;

		// The cast matches the byte constants; codes 1 to 4 reach the four handlers and any other
		// code is ignored.
		switch ((byte) requestCode) {
		case LOGIN_ACTIVITY_CODE:
			processLoginActivityResult(intent);
			break;
		case SETTINGS_ACTIVITY_CODE:
			processSettingsActivityResult(intent);
			break;
		case USERS_ACTIVITY_CODE:
			processUsersActivityResult(intent);
			break;
		case GROUPS_ACTIVITY_CODE:
			processGroupsActivityResult(intent);
			break;
		}
	}

	private void processLoginActivityResult(Intent intent) {
		// A missing user_id extra defaults to 0 and the token may be null; isLogined below decides
		// whether the login took effect.
		String token = intent.getStringExtra("token");
		long userId = intent.getLongExtra("user_id", 0);

		_vkApiProvider.login(token, userId);

		// Menu items are reset first so they match the new state; user info and the launch option
		// follow only on a successful login.
		configureMenuItems();
		if (_vkApiProvider.isLogined()) {
			setMyInfo();
			applyLaunchOptions();
		}
	}

	private void processSettingsActivityResult(Intent intent) {
		boolean audioDirChanged = intent.getBooleanExtra(SettingsActivity.EXTRA_PREFERENCE_DIRECTORY_CHANGED, false);
		boolean audioDirFullChanged = intent.getBooleanExtra(SettingsActivity.EXTRA_PREFERENCE_DIRECTORY_CLEAN, false);

		// Both flags may be set at once; the full delete then leaves nothing to rescan, so only it
		// runs, and no rescan thread can restore entries for files it deletes.
		if (audioDirChanged && !audioDirFullChanged)
			_storageManager.scanStorageToCache();
		// deleteAll shows a blocking progress dialog and refreshes the table when its worker
		// thread ends.
		if (audioDirFullChanged)
			_storageManager.deleteAll();
	}

	private void processUsersActivityResult(Intent intent) {
		// The picker returns an enum choosing the list or the wall, plus the user's id and names;
		// -1 marks a missing id.
		UsersActivity.Result result = (UsersActivity.Result) intent.getSerializableExtra(UsersActivity.EXTRA_RESULT);
		long userId = intent.getLongExtra(UsersActivity.EXTRA_USER_ID, -1);
		String userFirstName = intent.getStringExtra(UsersActivity.EXTRA_USER_FIRST_NAME);
		String userLastName = intent.getStringExtra(UsersActivity.EXTRA_USER_LAST_NAME);

		if (userId == -1) {
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.user_serialize_error),
					Toast.LENGTH_LONG).show();
		} else {
			switch (result) {
			case LIST:
				// The title joins first and last name with a space, e.g. 'Ann' and 'Lee' give 'Ann
				// Lee'.
				_vkAudiosRequester.getUserAudios(userFirstName + " " + userLastName, userId);
				break;
			case WALL:
				_vkAudiosRequester.getUserAudiosWall(userFirstName + " " + userLastName, userId);
				break;
			}
		}
	}

	private void processGroupsActivityResult(Intent intent) {
		// Same protocol as the user picker, with a single group name used as the title.
		GroupsActivity.Result result = (GroupsActivity.Result) intent.getSerializableExtra(GroupsActivity.EXTRA_RESULT);
		long id = intent.getLongExtra(GroupsActivity.EXTRA_GROUP_ID, -1);
		String name = intent.getStringExtra(GroupsActivity.EXTRA_GROUP_NAME);

		if (id == -1) {
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.group_serialize_error),
					Toast.LENGTH_LONG).show();
		} else {
			switch (result) {
			case LIST:
				_vkAudiosRequester.getGroupAudios(name, id);
				break;
			case WALL:
				_vkAudiosRequester.getGroupAudiosWall(name, id);
				break;
			}
		}
	}

	class AudioRowEventListener implements AudioTableRow.OnEventListener, AudioTableRow.OnDownloadStateEventListener,
			AudioTableRow.OnPlayerEventListener {
		/**
		 * Held between onCreateActionMode and onDestroyActionMode; null means no download
		 * selection bar is showing, which tells the next queued row to open one.
		 */
		private ActionMode _actionMode;

		@Override
		public void onAudioRowLongClick(AudioTableRow audioRow) {
			if (AudioDownloadState.DEFAULT == audioRow.getDownloadState())
				showDefaultDialog(audioRow);
			else if (AudioDownloadState.DOWNLOADED == audioRow.getDownloadState())
				showDownloadedDialog(audioRow);

		}

		private void showDefaultDialog(AudioTableRow audioRow) {
			AudioDefaultDialog dialog = new AudioDefaultDialog(MainActivity.this, audioRow);
			dialog.setOnClickListener(new AudioDefaultDialog.OnClickListener() {
				@Override
				public void onPlayClick(AudioTableRow audioRow) {
					// Streams from the audio's URL with the internal player whatever the player
					// setting, since nothing is stored locally yet.
					_playerInternal.playUrl(audioRow);
				}

				@Override
				public void onSearchAuthorClick(AudioTableRow audioRow) {
					Audio audio = audioRow.getAudio();
					// Passing true submits the query, so onQueryTextSubmit starts a remote search
					// for the artist.
					_searchView.setQuery(audio.artist, true);
				}

				@Override
				public void onDownloadClick(AudioTableRow audioRow) {
					_downloadManager.download(audioRow.getAudio());
					// The row is marked as queued right after the request goes to the download
					// manager; DownloadServiceListener moves it to IN_PROCESS when the service
					// starts on it.
					audioRow.setDownloadState(AudioDownloadState.IN_PROCESS_QUERY);
				}
			});

			dialog.showDialog();
		}

		private void showDownloadedDialog(AudioTableRow audioRow) {
			AudioDownloadedDialog dialog = new AudioDownloadedDialog(MainActivity.this, audioRow);
			dialog.setOnClickListener(new AudioDownloadedDialog.OnClickListener() {
				@Override
				public void onPlayClick(AudioTableRow audioRow) {
					// The setting picks the player; a value matching neither constant plays
					// nothing.
					String playerType = Settings.getPlayer(getApplicationContext());

					if (Settings.VALUE_AUDIO_PLAYER_EXTERNAL.equals(playerType))
						_playerExternal.playFile(audioRow);
					else if (Settings.VALUE_AUDIO_PLAYER_INTERNAL.equals(playerType))
						_playerInternal.playFile(audioRow);
				}

				@Override
				public void onSearchAuthorClick(AudioTableRow audioRow) {
					Audio audio = audioRow.getAudio();
					_searchView.setQuery(audio.artist, true);
				}

				@Override
				public void onDeleteClick(AudioTableRow audioRow) {
					Audio audio = audioRow.getAudio();
					// Deletion runs on a worker thread, so the row is reset to DEFAULT at once
					// without waiting for the files to go.
					_storageManager.delete(audio);
					audioRow.setDownloadState(AudioDownloadState.DEFAULT);
				}
			});

			dialog.showDialog();
		}

		@Override
		public void onAudioRowDownloadStateChanged(AudioTableRow row, AudioDownloadState oldState, AudioDownloadState newState) {
			// Only transitions into and out of IN_QUERY matter: the first row queued opens the
			// action mode, and each change updates the count, which finishes the mode at zero.
			if (oldState == AudioDownloadState.DEFAULT && newState == AudioDownloadState.IN_QUERY) {
				if (_actionMode == null)
					showActionMode();

				updateActionMode();
			} else if (oldState == AudioDownloadState.IN_QUERY && newState == AudioDownloadState.DEFAULT) {
				updateActionMode();
			}
		}

		private void showActionMode() {
			startSupportActionMode(new ActionMode.Callback() {
				@Override
				public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
					// Returning false reports the menu as unchanged.
					return false;
				}

				@Override
				public void onDestroyActionMode(ActionMode actionMode) {
					// Whenever the mode ends, by the user, by finish() or at a zero count, the
					// table's query is cleared and the field reset so the next queued row opens a
					// new mode.
					_audioTableLayout.clearQuery();
					_actionMode = null;
				}

				@Override
				public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
					_actionMode = actionMode;
					_actionMode.getMenuInflater().inflate(R.menu.main_actionmode, menu);
					_actionMode.setTitle(R.string.menu_download);

					return true;
				}

				@Override
				public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
					boolean consumed = false;

					switch (menuItem.getItemId()) {
					case R.id.action_query_add_all:
						// Puts every row into the query; the item is consumed and the mode stays
						// open.
						_audioTableLayout.queryAll();
						consumed = true;
						break;
					case R.id.action_query_download:
						// The list is taken before _actionMode.finish(), because finishing runs
						// onDestroyActionMode, which clears the table's query.
						final AudioTableRowList queryAudioRows = _audioTableLayout.getQuery();
						// The downloads are handed off on a worker thread so the loop of service
						// starts and alarm setups does not run on the UI thread.
						new Thread(new Runnable() {
							@Override
							public void run() {
								for (AudioTableRow row : queryAudioRows) {
									_downloadManager.download(row.getAudio());
								}
							}
						}).start();
						consumed = true;

						// Ends the mode after the hand-off, then maybe asks the user to rate the
						// app.
						_actionMode.finish();
						showRateAppDialog();

						break;
					}

					return consumed;
				}
			});
		}

		private void updateActionMode() {
			if (_actionMode != null) {
				// With rows queued the subtitle shows their count, e.g. 3 rows give '3'; at 0 the
				// mode finishes, which also clears the query.
				int queryAudios = _audioTableLayout.getQueryCount();
				if (queryAudios > 0)
					_actionMode.setSubtitle("" + queryAudios);
				else
					_actionMode.finish();
			}
		}

		private void showRateAppDialog() {
			boolean show = Settings.getShowRateAppDialog(getApplicationContext());
			// The dialog is considered only when the user has not opted out and _runtimesCount is
			// at least 2.
			if (!show || _runtimesCount < 2)
				return;

			int min = 0, max = 3;
			// Math.random() is in [0, 1), so the product is in [0, 4) and the cast yields 0, 1, 2
			// or 3; only 3 shows the dialog, about one time in four. E.g. 0.8 gives 3.2, cast to
			// 3.
			int randomNumber = min + (int)(Math.random() * ((max - min) + 1));

			if (randomNumber == max) {
				RateAppDialog dialog = new RateAppDialog(MainActivity.this);
				dialog.setOnShowNeverListener(new RateAppDialog.OnShowNeverListener() {
					@Override
					public void onShowNever() {
						// Choosing never stores the opt-out, so later calls return at the check
						// above.
						Settings.setShowRateAppDialog(false, getApplicationContext());
					}
				});

				dialog.showDialog();
			}
		}
		
		@Override
		public void onPlayerPlayClick(AudioTableRow audioRow) {
			// Downloaded rows go to the player chosen in settings; any other state is streamed by
			// the internal player.
			if (AudioDownloadState.DOWNLOADED == audioRow.getDownloadState()) {
				String playerType = Settings.getPlayer(getApplicationContext());

				if (Settings.VALUE_AUDIO_PLAYER_EXTERNAL.equals(playerType))
					_playerExternal.playFile(audioRow);
				else if (Settings.VALUE_AUDIO_PLAYER_INTERNAL.equals(playerType))
					_playerInternal.playFile(audioRow);
			} else
				_playerInternal.playUrl(audioRow);
		}

		/**
		 * The inline row controls act on the single internal player, the same one the drawer
		 * controls drive.
		 */
		@Override
		public void onPlayerPauseClick() {
			_playerInternal.pause();
		}

		@Override
		public void onPlayerResumeClick() {
			_playerInternal.resume();
		}

		@Override
		public void onPlayerSeekDrag(int newSeek) {
			_playerInternal.seekTo(newSeek);
		}
	}

	public class DownloadServiceListener implements DownloadService.OnEventListener {
		/**
		 * Row of the download the service is working on: set by onDownloadPrepare, cleared on
		 * success or error, and swapped by repickAudioRow when the table is rebuilt.
		 */
		private AudioTableRow _audioRow = null;

		@Override
		public void onDownloadPrepare(final long audioId) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					pickAudioRow(audioId);
					if (_audioRow != null)
						_audioRow.setDownloadState(AudioDownloadState.IN_PROCESS);
				}
			});
		}

		@Override
		public void onDownloadProgress(long audioId, final int percent) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (_audioRow != null)
						_audioRow.setDownloadProgress(percent);
				}
			});
		}

		@Override
		public void onDownloadSuccess(final long audioId) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (_audioRow != null) {
						_audioRow.setDownloadState(AudioDownloadState.DOWNLOADED);
					}
					dropAudioRow();
				}
			});

			// The cache reload for this id runs on the callback's own thread, outside the posted
			// runnable, so it may happen before the row update.
			_audioTableLayout.getCacheManager().restoreAudio(audioId);
		}

		@Override
		public void onDownloadError(final long audioId) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// On error the row is only released; its download state is left as it was.
					dropAudioRow();
				}
			});

			_audioTableLayout.getCacheManager().restoreAudio(audioId);
		}

		@Override
		public void onDownloadStopped() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// After a stop the whole table is refreshed, not only the tracked row, and a
					// short toast reports the abort.
					_audioTableLayout.refresh();

					String message = getString(R.string.audio_download_aborted);
					Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
				}
			});
		}

		@Override
		public void onDownloadRestarted() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					String message = getString(R.string.audio_download_restarted);
					Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
				}
			});
		}

		public void repickAudioRow() {
			if (_audioRow != null) {
				// Rows are recreated when a list is reloaded; the new row with the same id takes
				// over the old row's state and progress, and if none exists the old reference is
				// kept.
				AudioTableRow newAudioRow = _audioTableLayout.getAudioRow(_audioRow.getAudioId());
				if (newAudioRow != null) {
					newAudioRow.setDownloadState(_audioRow.getDownloadState());
					newAudioRow.setDownloadProgress(_audioRow.getDownloadProgress());
					_audioRow = newAudioRow;
				}
			}
		}

		private void pickAudioRow(long audioId) {
			_audioRow = _audioTableLayout.getAudioRow(audioId);
		}

		private void dropAudioRow() {
			_audioRow = null;
		}
	}

	class StorageManager {

		public void deleteAll() {
			// A non-cancelable progress dialog blocks input while the worker thread deletes the
			// table's cache, the external files and the internal cache, in that order.
			final ProgressDialog progressDialog = new ProgressDialog(MainActivity.this);
			progressDialog.setMessage(getString(R.string.wait));
			progressDialog.setCancelable(false);
			progressDialog.show();

			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// An exception skips the remaining steps and shows a toast; the finally
						// block still refreshes the table and dismisses the dialog.
						_audioTableLayout.getCacheManager().deleteAudios();
						ExternalAudioStorage.deleteAudios(getApplicationContext());
						InternalAudioCache.deleteAudios(getApplicationContext());
					} catch (Exception e) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(getApplicationContext(), getString(R.string.directory_clean_eror),
										Toast.LENGTH_LONG).show();
							}
						});
						e.printStackTrace();
					} finally {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								_audioTableLayout.refresh();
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
					// The cache entry for the audio supplies the id used by all three deletions.
					AudioCache audioCache = _audioTableLayout.getCacheManager().getAudio(audio);

					try {
						_audioTableLayout.getCacheManager().deleteAudio(audioCache.getAudioId());
						ExternalAudioStorage.deleteAudio(audioCache.getAudioId(), getApplicationContext());
						InternalAudioCache.deleteAudio(audioCache.getAudioId(), getApplicationContext());
					} catch (Exception e) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(getApplicationContext(), getString(R.string.audio_delete_erorr),
										Toast.LENGTH_LONG).show();
							}
						});
						e.printStackTrace();
					} finally {
						// Only the dialog is dismissed; the caller has already reset the row's
						// state.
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

		public void scanStorageToCache() {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// Both lists are read on this worker thread; a failure reading either
						// skips the whole reconciliation and shows the scan error toast.
						AudioCacheList storageCacheList = ExternalAudioStorage.readAudios(getApplicationContext());
						AudioCacheList cachedAudios = InternalAudioCache.readAudios(getApplicationContext());

						// Cache entries whose file is no longer in the directory are dropped; entries
						// with no file yet (queued or waiting downloads) stay.
						for (AudioCache cacheFile : cachedAudios) {
							boolean contains = storageCacheList.contains(cacheFile);
							if (!contains && !cacheFile.getFileName().isEmpty()) {
								InternalAudioCache.deleteAudio(cacheFile.getAudioId(), getApplicationContext());
							}
						}

						// Directory files with no cache entry are added, and one failed write is
						// logged and skipped so the rest still get cached. E.g. directory {A, B}
						// and cache {B, C with a file name, D with an empty one}: C is deleted, D
						// kept, A written.
						for (AudioCache storageFile : storageCacheList) {
							boolean contains = cachedAudios.contains(storageFile);
							if (!contains) {
								try {
									InternalAudioCache.writeAudio(storageFile, getApplicationContext());
								} catch (AudioCachingException e) {
									e.printStackTrace();
								}
							}
						}

						// Reloads the table's cache manager from the internal cache as just
						// reconciled.
						_audioTableLayout.getCacheManager().restoreAudios();
					} catch (Exception e) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(getApplicationContext(), getString(R.string.directory_scan_error),
										Toast.LENGTH_LONG).show();
							}
						});

						e.printStackTrace();
					} finally {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Runs whether the scan succeeded or failed: the table refreshes,
								// the scan counts as done, and if the menu already exists the
								// pending launch option runs here; otherwise onCreateOptionsMenu
								// runs it later.
								_audioTableLayout.refresh();
								_storageScanned = true;
								if (_applyLaunchOptions && _optionsMenu != null) {
									applyLaunchOptions();
								}
							}
						});
					}
				}
			}).start();
		}

		public void rescanStorageToCache() {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// Unlike scanStorageToCache, the internal cache is wiped first and rebuilt
						// from the directory alone, so entries without a file are not kept.
						InternalAudioCache.deleteAudios(getApplicationContext());

						AudioCacheList cacheList = ExternalAudioStorage.readAudios(getApplicationContext());
						for (AudioCache item : cacheList) {
							try {
								InternalAudioCache.writeAudio(item, getApplicationContext());
							} catch (AudioCachingException e) {
								e.printStackTrace();
							}
						}

						_audioTableLayout.getCacheManager().restoreAudios();
					} catch (Exception e) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(getApplicationContext(), getString(R.string.directory_scan_error),
										Toast.LENGTH_LONG).show();
							}
						});

						e.printStackTrace();
					} finally {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								_audioTableLayout.refresh();
								// Applies the pending launch option after the rebuild if it has
								// not run yet.
								if (_applyLaunchOptions) {
									applyLaunchOptions();
								}
							}
						});
					}
				}
			}).start();
		}
	}

	class DownloadManager {
		/**
		 * Each download starts the service with the audio, sets the checker alarm again and binds;
		 * the bind connects once the service is running, which shows the download menu item.
		 */
		public void download(Audio audio) {
			startDownloadService(audio);

			startDownloadServiceChecker();

			bindDownloadService();
		}

		public void stopDownload() {
			// Stop and restart do nothing while no service is bound.
			if (_downloadService != null)
				_downloadService.stop();
		}

		public void restartDownload() {
			if (_downloadService != null)
				_downloadService.restart();
		}

		public void bindDownloadService() {
			bindService(_downloadServiceIntent, _downloadServiceConnection, 0);
		}

		public void unbindDownloadService() {
			unbindService(_downloadServiceConnection);
		}

		private void startDownloadService(Audio audio) {
			// The shared intent field is replaced with one carrying the audio and the current
			// directory; bindDownloadService then binds with this intent.
			_downloadServiceIntent = new Intent(MainActivity.this, DownloadService.class);
			_downloadServiceIntent.putExtra(DownloadService.EXTRA_AUDIO, audio);
			_downloadServiceIntent.putExtra(DownloadService.EXTRA_DIR, Settings.getAudioDirectory(getApplicationContext()));
			startService(_downloadServiceIntent);
		}

		private void startDownloadServiceChecker() {
			Intent serviceIntent = new Intent(getApplicationContext(), DownloadServiceChecker.class);
			// The same context, request code 0 and an equal intent yield the same PendingIntent
			// every time, and setRepeating with an equal PendingIntent replaces the earlier alarm,
			// so repeated downloads reset one schedule instead of adding alarms.
			PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), 0, serviceIntent, 0);

			// The first run is one minute out: 1 * 60 * 1000 = 60000 ms after the current
			// boot-relative time.
			long startTime = SystemClock.elapsedRealtime() + 1 * 60 * 1000;

			AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);

			// ELAPSED_REALTIME_WAKEUP counts from boot, including sleep, and wakes the device; the
			// alarm then repeats every 2 * 60 * 1000 = 120000 ms.
			alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, startTime, 2 * 60 * 1000, pendingIntent);
		}
	}

	class PlayerInternal implements Player.OnPlayerListener {
		/**
		 * One player instance lives for the activity; _audioRow is the table row tied to the
		 * current track, or null.
		 */
		private Player _player;
		private AudioTableRow _audioRow = null;

		public PlayerInternal() {
			initPlayer();
		}

		private void initPlayer() {
			_player = new Player(MainActivity.this.getApplicationContext());
			// The player reports its events to this object; each callback below posts its UI work
			// to the UI thread.
			_player.setOnPlayerListener(this);
		}

		public void playFile(AudioTableRow audioRow) {
			// The current track is stopped before the new row is picked; pickAudioRow marks the
			// new row PREPARE and the drawer is pointed at it.
			stop();
			pickAudioRow(audioRow);
			pickPlayerLayout(audioRow);

			Audio audio = audioRow.getAudio();
			AudioCache audioCache = _audioTableLayout.getCacheManager().getAudio(audio);

			if (audioCache != null) {
				String dir = Settings.getAudioDirectory(getApplicationContext());
				// The path joins the configured directory and the cached file name, e.g. '/music'
				// and 'a.mp3' give '/music/a.mp3'.
				File audioFile = new File(dir + "/" + audioCache.getFileName());

				if (audioFile.exists())
					_player.play(audioFile.getAbsolutePath());
				else {
					// A missing file means the cache is out of date, so a scan reconciles it and a
					// toast names the track.
					_storageManager.scanStorageToCache();

					String titleAndArtist = audio.title + " - " + audio.artist;
					String message = titleAndArtist + "\n" + getResources().getString(R.string.audio_no_file_error);
					Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
				}
			}
		}

		public void playUrl(AudioTableRow audioRow) {
			stop();
			pickAudioRow(audioRow);
			pickPlayerLayout(audioRow);

			Audio audio = audioRow.getAudio();
			_player.play(audio.url);
		}

		public void playPrevious() {
			AudioTableRow audioRow;

			if (_audioRow == null) {
				// With nothing playing, the row before id 0 is asked for, leaving the table to
				// choose where to start.
				audioRow = _audioTableLayout.getAudioRowPreviousTo(0);
			} else {
				audioRow = _audioTableLayout.getAudioRowPreviousTo(_audioRow.getAudioId());
			}

			// A downloaded row plays from its file and any other streams; when the table returns
			// no row, playback stops.
			if (audioRow != null) {
				AudioDownloadState downloadState = audioRow.getDownloadState();
				if (AudioDownloadState.DOWNLOADED == downloadState)
					playFile(audioRow);
				else
					playUrl(audioRow);
			} else
				stop();
		}

		public void playNext() {
			AudioTableRow audioRow;

			if (_audioRow == null) {
				// Same reference rule as playPrevious: id 0 when nothing is playing, else the
				// current row's id.
				audioRow = _audioTableLayout.getAudioRowNextTo(0);
			} else {
				audioRow = _audioTableLayout.getAudioRowNextTo(_audioRow.getAudioId());
			}

			if (audioRow != null) {
				AudioDownloadState downloadState = audioRow.getDownloadState();
				if (AudioDownloadState.DOWNLOADED == downloadState)
					playFile(audioRow);
				else
					playUrl(audioRow);
			} else
				stop();
		}

		public void playAgain() {
			// Rewinds to the start and resumes the same track without reloading it.
			seekTo(0);
			resume();
		}

		public void playRandom() {
			AudioTableRow audioRow;

			if (_audioRow == null) {
				// The current id is passed along with the random request; id 0 when nothing is
				// playing.
				audioRow = _audioTableLayout.getAudioRowRandom(0);
			} else {
				audioRow = _audioTableLayout.getAudioRowRandom(_audioRow.getAudioId());
			}

			if (audioRow != null) {
				AudioDownloadState downloadState = audioRow.getDownloadState();
				if (AudioDownloadState.DOWNLOADED == downloadState)
					playFile(audioRow);
				else
					playUrl(audioRow);
			} else
				stop();
		}

		public void stop() {
			_player.stop();
		}

		public void pause() {
			_player.pause();
		}

		public void resume() {
			_player.resume();
		}

		public void seekTo(int progress) {
			_player.seekTo(progress);
		}

		@Override
		public void onStart() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The row update is skipped when no row is tracked; the drawer layout is
					// always updated.
					if (_audioRow != null)
						_audioRow.setPlayState(AudioPlayState.PLAYING);
					_playerLayout.setPlayState(AudioPlayState.PLAYING);
				}
			});
		}

		@Override
		public void onPause() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (_audioRow != null)
						_audioRow.setPlayState(AudioPlayState.PAUSED);
					_playerLayout.setPlayState(AudioPlayState.PAUSED);
				}
			});
		}

		@Override
		public void onResume() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (_audioRow != null)
						_audioRow.setPlayState(AudioPlayState.PLAYING);
					_playerLayout.setPlayState(AudioPlayState.PLAYING);
				}
			});
		}

		@Override
		public void onProgressTimeChange(final int totalTime, final int progressTime) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Time values go only to the drawer; rows show percentages.
					_playerLayout.setPlayTimeProgress(totalTime, progressTime);
				}
			});
		}

		@Override
		public void onProgressChange(final int percent) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (_audioRow != null)
						_audioRow.setPlayProgress(percent);
					_playerLayout.setPlayProgress(percent);
				}
			});
		}

		@Override
		public void onBufferingProgressChange(final int percent) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (_audioRow != null)
						_audioRow.setPlayBufferingProgress(percent);
					_playerLayout.setPlayBufferingProgress(percent);
				}
			});
		}

		@Override
		public void onCompletion() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Repeat takes precedence over shuffle; with neither set the next row plays,
					// and running off the end of the list stops playback.
					boolean isRepeat = Settings.getPlayerIsRepeat(getApplicationContext());
					if (isRepeat)
						playAgain();
					else {
						boolean isShuffle = Settings.getPlayerIsShuffle(getApplicationContext());
						if (isShuffle)
							playRandom();
						else
							playNext();
					}
				}
			});
		}

		@Override
		public void onStop() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// A stop releases the row to DEFAULT and resets the drawer's play state; the
					// drawer keeps the last audio row it was given.
					dropAudioRow();
					dropPlayerLayout();
				}
			});
		}

		@Override
		public void onError(Player.Error error) {
			// Each error kind maps to its own short toast; only the toast is posted to the UI
			// thread.
			switch (error) {
			case UNKNOWN:
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(getApplicationContext(), getString(R.string.audio_play_unknown_error), Toast.LENGTH_SHORT)
								.show();
					}
				});
				break;
			case ILLEGAL_ARGUMENT:
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(getApplicationContext(), getString(R.string.audio_play_illegalargument_error),
								Toast.LENGTH_SHORT).show();
					}
				});
				break;
			default:
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(getApplicationContext(), getString(R.string.audio_play_error), Toast.LENGTH_SHORT)
								.show();
					}
				});
				break;
			}
		}

		public void repickAudioRow() {
			if (_audioRow != null) {
				AudioTableRow newAudioRow = _audioTableLayout.getAudioRow(_audioRow.getAudioId());
				if (newAudioRow != null) {
					// The new row inherits play state, progress and buffering so a reloaded list
					// keeps showing the current track.
					newAudioRow.setPlayState(_audioRow.getPlayState());
					newAudioRow.setPlayProgress(_audioRow.getPlayProgress());
					newAudioRow.setPlayBufferingProgress(_audioRow.getPlayBufferingProgress());
					_audioRow = newAudioRow;
				}
			}
		}

		private void pickAudioRow(AudioTableRow audioRow) {
			_audioRow = audioRow;
			// Requires a non-null row; it stays PREPARE until the player's onStart sets PLAYING.
			_audioRow.setPlayState(AudioPlayState.PREPARE);
		}

		private void dropAudioRow() {
			if (_audioRow != null) {
				// Only a tracked row is reset, so a second stop with no row does nothing.
				_audioRow.setPlayState(AudioPlayState.DEFAULT);
				_audioRow = null;
			}
		}

		private void pickPlayerLayout(AudioTableRow audioRow) {
			_playerLayout.setAudioRow(audioRow);
			_playerLayout.setPlayState(AudioPlayState.PREPARE);
		}

		private void dropPlayerLayout() {
			_playerLayout.setPlayState(AudioPlayState.DEFAULT);
		}
	}

	class PlayerExternal {
		/**
		 * Plays only downloaded files: the cache entry names the file, which is handed to another
		 * app; a missing file brings the same toast and rescan as the internal player.
		 */
		public void playFile(AudioTableRow audioRow) {
			Audio audio = audioRow.getAudio();
			AudioCache audioCache = _audioTableLayout.getCacheManager().getAudio(audio);

			if (audioCache != null) {
				File audioFile = new File(Settings.getAudioDirectory(getApplicationContext()) + "/" + audioCache.getFileName());

				if (audioFile.exists())
					startPlayerActivity(audioFile);
				else {
					String titleAndArtist = audio.title + " - " + audio.artist;
					String message = titleAndArtist + "\n" + getResources().getString(R.string.audio_no_file_error);
					Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();

					_storageManager.scanStorageToCache();
				}
			}
		}

		private void startPlayerActivity(File audioFile) {
			Intent startIntent = new Intent();
			startIntent.setAction(Intent.ACTION_VIEW);
			startIntent.setDataAndType(Uri.fromFile(audioFile), "audio/*");
			startActivity(startIntent);
		}
	}

	/**
	 * Forwards the drawer's controls to the internal player; the external player has no pause,
	 * seek or track stepping.
	 */
	class PlayerLayoutEventListener implements PlayerLayout.OnEventListener {
		@Override
		public void onPauseClick() {
			_playerInternal.pause();
		}

		@Override
		public void onResumeClick() {
			_playerInternal.resume();
		}

		@Override
		public void onSeekDrag(int progress) {
			_playerInternal.seekTo(progress);
		}

		@Override
		public void onPlayPreviousClick() {
			_playerInternal.playPrevious();
		}

		@Override
		public void onPlayNextClick() {
			_playerInternal.playNext();
		}

		@Override
		public void onPlayRandom() {
			_playerInternal.playRandom();
		}
	}

	class VkAudiosRequester {
		private VkAudiosReceiver _vkAudiosReceiver;

		public VkAudiosRequester() {
			initVkAudiosReceiver();
		}

		private void initVkAudiosReceiver() {
			// The Handler binds to the looper of the thread that builds it; built from onCreate,
			// it delivers VkService results on the UI thread.
			_vkAudiosReceiver = new VkAudiosReceiver(new Handler());
		}

		public void getMyAudios() {
			// Each public overload starts a new list: set the title, clear the table, load offset
			// 0. The private overloads, also called by More rows, append one page.
			setTitle(getString(R.string.my_audios));
			_audioTableLayout.clear();
			getMyAudios(0);
		}

		private void getMyAudios(long offset) {
			// A progress row marks the pending page; the receiver later replaces it with a More
			// row or removes it.
			_audioTableLayout.addMoreTableRow(MoreTableRow.State.PROGRESS_BAR, null);

			Intent intent = new Intent(MainActivity.this, VkService.class);
			int operation = VkService.Operation.toInt(VkService.Operation.GET_MY_AUDIOS);

			// The request carries the operation as an int, the offset and the receiver; the
			// receiver reads the operation and offset back from the result bundle to know which
			// list and page it got.
			intent.putExtra(VkService.EXTRA_REQUEST, operation);
			intent.putExtra(VkService.EXTRA_OFFSET, offset);
			intent.putExtra(VkService.EXTRA_RECEIVER, _vkAudiosReceiver);

			startService(intent);
		}

		public void getMyAudiosWall() {
			setTitle(getString(R.string.wall) + ": " + getString(R.string.my_audios));
			_audioTableLayout.clear();
			getMyAudiosWall(0);
		}

		private void getMyAudiosWall(long offset) {
			_audioTableLayout.addMoreTableRow(MoreTableRow.State.PROGRESS_BAR, null);

			Intent intent = new Intent(MainActivity.this, VkService.class);
			int operation = VkService.Operation.toInt(VkService.Operation.GET_MY_AUDIOS_WALL);

			intent.putExtra(VkService.EXTRA_REQUEST, operation);
			intent.putExtra(VkService.EXTRA_OFFSET, offset);
			intent.putExtra(VkService.EXTRA_RECEIVER, _vkAudiosReceiver);

			startService(intent);
		}

		public void getMyAudiosRecommendations() {
			setTitle(getString(R.string.recommendations));
			_audioTableLayout.clear();
			getMyAudiosRecommendations(0);
		}

		private void getMyAudiosRecommendations(long offset) {
			_audioTableLayout.addMoreTableRow(MoreTableRow.State.PROGRESS_BAR, null);

			Intent intent = new Intent(MainActivity.this, VkService.class);
			int operation = VkService.Operation.toInt(VkService.Operation.GET_RECOMMENDED_AUDIOS);

			intent.putExtra(VkService.EXTRA_REQUEST, operation);
			intent.putExtra(VkService.EXTRA_OFFSET, offset);
			intent.putExtra(VkService.EXTRA_RECEIVER, _vkAudiosReceiver);

			startService(intent);
		}

		public void getUserAudios(String userFullName, long userId) {
			setTitle(userFullName);
			_audioTableLayout.clear();
			getUserAudios(userId, 0);
		}

		private void getUserAudios(long userId, long offset) {
			_audioTableLayout.addMoreTableRow(MoreTableRow.State.PROGRESS_BAR, null);

			Intent intent = new Intent(MainActivity.this, VkService.class);
			int operation = VkService.Operation.toInt(VkService.Operation.GET_USER_AUDIOS);

			intent.putExtra(VkService.EXTRA_REQUEST, operation);
			// The owner id selects whose list is loaded; the receiver reads it back to build the
			// next page's request.
			intent.putExtra(VkService.EXTRA_OWNER_ID, userId);
			intent.putExtra(VkService.EXTRA_OFFSET, offset);
			intent.putExtra(VkService.EXTRA_RECEIVER, _vkAudiosReceiver);

			startService(intent);
		}

		public void getUserAudiosWall(String userFullName, long userId) {
			setTitle(getString(R.string.wall) + ": " + userFullName);
			_audioTableLayout.clear();
			getUserAudiosWall(userId, 0);
		}

		private void getUserAudiosWall(long userId, long offset) {
			_audioTableLayout.addMoreTableRow(MoreTableRow.State.PROGRESS_BAR, null);

			Intent intent = new Intent(MainActivity.this, VkService.class);
			int operation = VkService.Operation.toInt(VkService.Operation.GET_USER_AUDIOS_WALL);

			intent.putExtra(VkService.EXTRA_REQUEST, operation);
			intent.putExtra(VkService.EXTRA_OWNER_ID, userId);
			intent.putExtra(VkService.EXTRA_OFFSET, offset);
			intent.putExtra(VkService.EXTRA_RECEIVER, _vkAudiosReceiver);

			startService(intent);
		}

		public void getGroupAudios(String groupFullName, long groupId) {
			setTitle(groupFullName);
			_audioTableLayout.clear();
			getGroupAudios(groupId, 0);
		}

		private void getGroupAudios(long groupId, long offset) {
			_audioTableLayout.addMoreTableRow(MoreTableRow.State.PROGRESS_BAR, null);

			Intent intent = new Intent(MainActivity.this, VkService.class);
			int operation = VkService.Operation.toInt(VkService.Operation.GET_GROUP_AUDIOS);

			intent.putExtra(VkService.EXTRA_REQUEST, operation);
			intent.putExtra(VkService.EXTRA_OWNER_ID, groupId);
			intent.putExtra(VkService.EXTRA_OFFSET, offset);
			intent.putExtra(VkService.EXTRA_RECEIVER, _vkAudiosReceiver);

			startService(intent);
		}

		public void getGroupAudiosWall(String groupFullName, long groupId) {
			setTitle(getString(R.string.wall) + ": " + groupFullName);
			_audioTableLayout.clear();
			getGroupAudiosWall(groupId, 0);
		}

		private void getGroupAudiosWall(long groupId, long offset) {
			_audioTableLayout.addMoreTableRow(MoreTableRow.State.PROGRESS_BAR, null);

			Intent intent = new Intent(MainActivity.this, VkService.class);
			int operation = VkService.Operation.toInt(VkService.Operation.GET_GROUP_AUDIOS_WALL);

			intent.putExtra(VkService.EXTRA_REQUEST, operation);
			intent.putExtra(VkService.EXTRA_OWNER_ID, groupId);
			intent.putExtra(VkService.EXTRA_OFFSET, offset);
			intent.putExtra(VkService.EXTRA_RECEIVER, _vkAudiosReceiver);

			startService(intent);
		}

		public void getPopularAudios() {
			setTitle(getString(R.string.popular));
			_audioTableLayout.clear();
			getPopularAudios(0);
		}

		private void getPopularAudios(long offset) {
			_audioTableLayout.addMoreTableRow(MoreTableRow.State.PROGRESS_BAR, null);

			Intent intent = new Intent(MainActivity.this, VkService.class);
			int operation = VkService.Operation.toInt(VkService.Operation.GET_POPULAR_AUDIOS);

			intent.putExtra(VkService.EXTRA_REQUEST, operation);
			intent.putExtra(VkService.EXTRA_OFFSET, offset);
			intent.putExtra(VkService.EXTRA_RECEIVER, _vkAudiosReceiver);

			startService(intent);
		}

		public void searchAudios(String query) {
			setTitle(getString(R.string.search) + ": " + query);
			_audioTableLayout.clear();
			searchAudios(query, 0);
		}

		private void searchAudios(String query, long offset) {
			_audioTableLayout.addMoreTableRow(MoreTableRow.State.PROGRESS_BAR, null);

			Intent intent = new Intent(MainActivity.this, VkService.class);
			int operation = VkService.Operation.toInt(VkService.Operation.GET_SEARCH_AUDIOS);

			intent.putExtra(VkService.EXTRA_REQUEST, operation);
			// The query text travels with the request and comes back under KEY_TEXT for paging.
			intent.putExtra(VkService.EXTRA_TEXT, query);
			intent.putExtra(VkService.EXTRA_OFFSET, offset);
			intent.putExtra(VkService.EXTRA_RECEIVER, _vkAudiosReceiver);

			startService(intent);
		}

		public void getDownloadedAudios() {
			setTitle(getString(R.string.downloaded));
			_audioTableLayout.clear();

			// Built from the cache manager without any service call, so no progress or More row is
			// added.
			AudioCacheList audioCacheList = _audioTableLayout.getCacheManager().getAudios();

			// Added from the last cache entry to the first, e.g. entries A, B, C are added as C,
			// B, A.
			for (int i = audioCacheList.size() - 1; i >= 0; --i) {
				AudioCache audioCache = audioCacheList.get(i);
				_audioTableLayout.addAudio(audioCache.getAudio());
			}

			// Reapplies the filter typed in the search box to the new rows.
			if (_searchText.length() > 0)
				_audioTableLayout.search(_searchText);

			// Only the player is re-pointed here; the download listener keeps its old row.
			_playerInternal.repickAudioRow();
		}
	}

	class VkUserInfoRequester {
		private VkUserInfoReceiver _vkUserInfoReceiver;

		public VkUserInfoRequester() {
			initVkUserInfoReceiver();
		}

		private void initVkUserInfoReceiver() {
			_vkUserInfoReceiver = new VkUserInfoReceiver(new Handler());
		}

		/**
		 * Same intent protocol as the audio requests, answered through VkUserInfoReceiver.
		 */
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
			intent.putExtra(VkService.EXTRA_OWNER_ID, userId);
			intent.putExtra(VkService.EXTRA_RECEIVER, _vkUserInfoReceiver);

			startService(intent);
		}
	}

	class VkAudiosReceiver extends ResultReceiver {
		public VkAudiosReceiver(Handler handler) {
			super(handler);
		}

		@Override
		protected void onReceiveResult(int resultCode, Bundle resultData) {
			super.onReceiveResult(resultCode, resultData);

			switch (resultCode) {
			// Only RESULT_RESPONSE_AUDIOS is handled; any other code is ignored and the progress row
			// stays.
			case VkService.RESULT_RESPONSE_AUDIOS:
				processAudiosResult(resultData);
				break;
			}
		}

		protected void processAudiosResult(Bundle resultData) {
			// The operation and error come back as ints; with no error the reply is dispatched by
			// operation, and an operation without a list handler only drops the progress row.
			VkService.Operation op = VkService.Operation.fromInt(resultData.getInt(VkService.KEY_REQUEST));
			VkService.Error ex = VkService.Error.fromInt(resultData.getInt(VkService.KEY_RESPONSE_EXCEPTION));

			if (ex == VkService.Error.NO) {
				switch (op) {
				case GET_MY_AUDIOS:
					setMyAudios(resultData);
					break;
				case GET_MY_AUDIOS_WALL:
					setMyAudiosWall(resultData);
					break;
				case GET_RECOMMENDED_AUDIOS:
					setMyAudiosRecommendations(resultData);
					break;
				case GET_USER_AUDIOS:
					setUserAudios(resultData);
					break;
				case GET_USER_AUDIOS_WALL:
					setUserAudiosWall(resultData);
					break;
				case GET_GROUP_AUDIOS:
					setGroupAudios(resultData);
					break;
				case GET_GROUP_AUDIOS_WALL:
					setGroupAudiosWall(resultData);
					break;
				case GET_POPULAR_AUDIOS:
					setPopularAudios(resultData);
					break;
				case GET_SEARCH_AUDIOS:
					setSearchAudios(resultData);
					break;
				default:
					_audioTableLayout.removeMoreTableRow();
					break;
				}
			} else {
				// IO errors get the network toast and others the generic list toast; in both cases
				// the progress row goes.
				if (ex == VkService.Error.IO)
					Toast.makeText(getApplicationContext(), getString(R.string.network_error), Toast.LENGTH_LONG).show();
				else
					Toast.makeText(getApplicationContext(), getString(R.string.get_audios_error), Toast.LENGTH_LONG).show();

				_audioTableLayout.removeMoreTableRow();
			}
		}

		private void setMyAudios(Bundle resultData) {
			// The unchecked cast relies on VkService putting an ArrayList of Audio under
			// KEY_RESPONSE.
			ArrayList<Audio> audioList = (ArrayList<Audio>) resultData.getSerializable(VkService.KEY_RESPONSE);
			final long offset = resultData.getLong(VkService.KEY_OFFSET);

			for (Audio audio : audioList) {
				_audioTableLayout.addAudio(audio);
			}

			// A non-empty page adds a More row whose listener captures this page's offset, e.g.
			// offset 0 requests 0 + OFFSET_AUDIO_STEP next; an empty page ends the list with a
			// toast.
			if (audioList.size() > 0) {
				MoreTableRow.OnEventListener listener = new MoreTableRow.OnEventListener() {
					@Override
					public void onMoreButtonClick() {
						_vkAudiosRequester.getMyAudios(offset + VkApiProvider.OFFSET_AUDIO_STEP);
					}
				};

				_audioTableLayout.addMoreTableRow(MoreTableRow.State.TEXT, listener);
			} else {
				_audioTableLayout.removeMoreTableRow();

				String message = getString(R.string.audio_list_end);
				Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
			}

			// The new rows get the live filter, then the player and, only when bound, the download
			// listener move onto the recreated rows; the connection check keeps the null listener
			// from being called.
			if (_searchText.length() > 0)
				_audioTableLayout.search(_searchText);

			_playerInternal.repickAudioRow();
			if (_isDownloadServiceConnected)
				_downloadServiceListener.repickAudioRow();
		}

		private void setMyAudiosWall(Bundle resultData) {
			ArrayList<Audio> audioList = (ArrayList<Audio>) resultData.getSerializable(VkService.KEY_RESPONSE);
			final long offset = resultData.getLong(VkService.KEY_OFFSET);

			for (Audio audio : audioList) {
				_audioTableLayout.addAudio(audio);
			}

			if (audioList.size() > 0) {
				MoreTableRow.OnEventListener listener = new MoreTableRow.OnEventListener() {
					@Override
					public void onMoreButtonClick() {
						// Wall pages step by the wall page size instead of 100: offsets 0, 50, 100, ...
						_vkAudiosRequester.getMyAudiosWall(offset + VkApiProvider.OFFSET_WALL_STEP);
					}
				};

				_audioTableLayout.addMoreTableRow(MoreTableRow.State.TEXT, listener);
			} else {
				_audioTableLayout.removeMoreTableRow();

				String message = getString(R.string.audio_list_end);
				Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
			}

			if (_searchText.length() > 0)
				_audioTableLayout.search(_searchText);

			_playerInternal.repickAudioRow();
			if (_isDownloadServiceConnected)
				_downloadServiceListener.repickAudioRow();
		}

		/**
		 * Same flow as setMyAudios, paging by OFFSET_AUDIO_STEP.
		 */
		private void setMyAudiosRecommendations(Bundle resultData) {
			ArrayList<Audio> audioList = (ArrayList<Audio>) resultData.getSerializable(VkService.KEY_RESPONSE);
			final long offset = resultData.getLong(VkService.KEY_OFFSET);

			for (Audio audio : audioList) {
				_audioTableLayout.addAudio(audio);
			}

			if (audioList.size() > 0) {
				MoreTableRow.OnEventListener listener = new MoreTableRow.OnEventListener() {
					@Override
					public void onMoreButtonClick() {
						_vkAudiosRequester.getMyAudiosRecommendations(offset + VkApiProvider.OFFSET_AUDIO_STEP);
					}
				};

				_audioTableLayout.addMoreTableRow(MoreTableRow.State.TEXT, listener);
			} else {
				_audioTableLayout.removeMoreTableRow();

				String message = getString(R.string.audio_list_end);
				Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
			}

			if (_searchText.length() > 0)
				_audioTableLayout.search(_searchText);

			_playerInternal.repickAudioRow();
			if (_isDownloadServiceConnected)
				_downloadServiceListener.repickAudioRow();
		}

		private void setUserAudios(Bundle resultData) {
			ArrayList<Audio> audioList = (ArrayList<Audio>) resultData.getSerializable(VkService.KEY_RESPONSE);
			final long offset = resultData.getLong(VkService.KEY_OFFSET);
			// The owner id from the reply is captured so More continues the same user's list.
			final long userId = resultData.getLong(VkService.KEY_OWNER_ID);

			for (Audio audio : audioList) {
				_audioTableLayout.addAudio(audio);
			}

			if (audioList.size() > 0) {
				MoreTableRow.OnEventListener listener = new MoreTableRow.OnEventListener() {
					@Override
					public void onMoreButtonClick() {
						_vkAudiosRequester.getUserAudios(userId, offset + VkApiProvider.OFFSET_AUDIO_STEP);
					}
				};

				_audioTableLayout.addMoreTableRow(MoreTableRow.State.TEXT, listener);
			} else {
				_audioTableLayout.removeMoreTableRow();

				String message = getString(R.string.audio_list_end);
				Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
			}

			if (_searchText.length() > 0)
				_audioTableLayout.search(_searchText);

			_playerInternal.repickAudioRow();
			if (_isDownloadServiceConnected)
				_downloadServiceListener.repickAudioRow();
		}

		private void setUserAudiosWall(Bundle resultData) {
			ArrayList<Audio> audioList = (ArrayList<Audio>) resultData.getSerializable(VkService.KEY_RESPONSE);
			final long offset = resultData.getLong(VkService.KEY_OFFSET);
			final long userId = resultData.getLong(VkService.KEY_OWNER_ID);

			for (Audio audio : audioList) {
				_audioTableLayout.addAudio(audio);
			}

			if (audioList.size() > 0) {
				MoreTableRow.OnEventListener listener = new MoreTableRow.OnEventListener() {
					@Override
					public void onMoreButtonClick() {
						// Wall pages step by the wall page size like the other wall lists.
						_vkAudiosRequester.getUserAudiosWall(userId, offset + VkApiProvider.OFFSET_WALL_STEP);
					}
				};

				_audioTableLayout.addMoreTableRow(MoreTableRow.State.TEXT, listener);
			} else {
				_audioTableLayout.removeMoreTableRow();

				String message = getString(R.string.audio_list_end);
				Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
			}

			if (_searchText.length() > 0)
				_audioTableLayout.search(_searchText);

			_playerInternal.repickAudioRow();
			if (_isDownloadServiceConnected)
				_downloadServiceListener.repickAudioRow();
		}

		private void setGroupAudios(Bundle resultData) {
			ArrayList<Audio> audioList = (ArrayList<Audio>) resultData.getSerializable(VkService.KEY_RESPONSE);
			final long offset = resultData.getLong(VkService.KEY_OFFSET);
			// The group id is captured so More continues the same group's list.
			final long groupId = resultData.getLong(VkService.KEY_OWNER_ID);

			for (Audio audio : audioList) {
				_audioTableLayout.addAudio(audio);
			}

			if (audioList.size() > 0) {
				MoreTableRow.OnEventListener listener = new MoreTableRow.OnEventListener() {
					@Override
					public void onMoreButtonClick() {
						_vkAudiosRequester.getGroupAudios(groupId, offset + VkApiProvider.OFFSET_AUDIO_STEP);
					}
				};

				_audioTableLayout.addMoreTableRow(MoreTableRow.State.TEXT, listener);
			} else {
				_audioTableLayout.removeMoreTableRow();

				String message = getString(R.string.audio_list_end);
				Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
			}

			if (_searchText.length() > 0)
				_audioTableLayout.search(_searchText);

			_playerInternal.repickAudioRow();
			if (_isDownloadServiceConnected)
				_downloadServiceListener.repickAudioRow();
		}

		private void setGroupAudiosWall(Bundle resultData) {
			ArrayList<Audio> audioList = (ArrayList<Audio>) resultData.getSerializable(VkService.KEY_RESPONSE);
			final long offset = resultData.getLong(VkService.KEY_OFFSET);
			final long groupId = resultData.getLong(VkService.KEY_OWNER_ID);

			for (Audio audio : audioList) {
				_audioTableLayout.addAudio(audio);
			}

			if (audioList.size() > 0) {
				MoreTableRow.OnEventListener listener = new MoreTableRow.OnEventListener() {
					@Override
					public void onMoreButtonClick() {
						// Wall pages step by the wall page size like the other wall lists.
						_vkAudiosRequester.getGroupAudiosWall(groupId, offset + VkApiProvider.OFFSET_WALL_STEP);
					}
				};

				_audioTableLayout.addMoreTableRow(MoreTableRow.State.TEXT, listener);
			} else {
				_audioTableLayout.removeMoreTableRow();

				String message = getString(R.string.audio_list_end);
				Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
			}

			if (_searchText.length() > 0)
				_audioTableLayout.search(_searchText);

			_playerInternal.repickAudioRow();
			if (_isDownloadServiceConnected)
				_downloadServiceListener.repickAudioRow();
		}

		/**
		 * Same flow as setMyAudios for the popular list.
		 */
		private void setPopularAudios(Bundle resultData) {
			ArrayList<Audio> audioList = (ArrayList<Audio>) resultData.getSerializable(VkService.KEY_RESPONSE);
			final long offset = resultData.getLong(VkService.KEY_OFFSET);

			for (Audio audio : audioList) {
				_audioTableLayout.addAudio(audio);
			}

			if (audioList.size() > 0) {
				MoreTableRow.OnEventListener listener = new MoreTableRow.OnEventListener() {
					@Override
					public void onMoreButtonClick() {
						_vkAudiosRequester.getPopularAudios(offset + VkApiProvider.OFFSET_AUDIO_STEP);
					}
				};

				_audioTableLayout.addMoreTableRow(MoreTableRow.State.TEXT, listener);
			} else {
				_audioTableLayout.removeMoreTableRow();

				String message = getString(R.string.audio_list_end);
				Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
			}

			if (_searchText.length() > 0)
				_audioTableLayout.search(_searchText);

			_playerInternal.repickAudioRow();
			if (_isDownloadServiceConnected)
				_downloadServiceListener.repickAudioRow();
		}

		private void setSearchAudios(Bundle resultData) {
			ArrayList<Audio> audioList = (ArrayList<Audio>) resultData.getSerializable(VkService.KEY_RESPONSE);
			final long offset = resultData.getLong(VkService.KEY_OFFSET);
			// Paging reuses the text sent with the request, not whatever the search box holds now.
			final String text = resultData.getString(VkService.KEY_TEXT);

			for (Audio audio : audioList) {
				_audioTableLayout.addAudio(audio);
			}

			if (audioList.size() > 0) {
				MoreTableRow.OnEventListener listener = new MoreTableRow.OnEventListener() {
					@Override
					public void onMoreButtonClick() {
						_vkAudiosRequester.searchAudios(text, offset + VkApiProvider.OFFSET_AUDIO_STEP);
					}
				};

				_audioTableLayout.addMoreTableRow(MoreTableRow.State.TEXT, listener);
			} else {
				_audioTableLayout.removeMoreTableRow();

				String message = getString(R.string.audio_list_end);
				Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
			}

			if (_searchText.length() > 0)
				_audioTableLayout.search(_searchText);

			_playerInternal.repickAudioRow();
			if (_isDownloadServiceConnected)
				_downloadServiceListener.repickAudioRow();
		}
	}

	class VkUserInfoReceiver extends ResultReceiver {
		public VkUserInfoReceiver(Handler handler) {
			super(handler);
		}

		@Override
		protected void onReceiveResult(int resultCode, Bundle resultData) {
			super.onReceiveResult(resultCode, resultData);

			switch (resultCode) {
			// Only RESULT_RESPONSE_USER_INFO is handled; other codes are ignored.
			case VkService.RESULT_RESPONSE_USER_INFO:
				processUserInfoResult(resultData);
				break;
			}
		}

		protected void processUserInfoResult(Bundle resultData) {
			// Errors only show a toast; the menu is left unchanged.
			VkService.Operation op = VkService.Operation.fromInt(resultData.getInt(VkService.KEY_REQUEST));
			VkService.Error ex = VkService.Error.fromInt(resultData.getInt(VkService.KEY_RESPONSE_EXCEPTION));

			if (ex == VkService.Error.NO) {
				switch (op) {
				case GET_MY_INFO:
					setMyInfo(resultData);
					break;
				case GET_USER_INFO:
					setUserInfo(resultData);
					break;
				}
			} else {
				if (ex == VkService.Error.IO)
					Toast.makeText(getApplicationContext(), getString(R.string.network_error), Toast.LENGTH_LONG).show();
				else
					Toast.makeText(getApplicationContext(), getString(R.string.get_user_info_error), Toast.LENGTH_LONG).show();
			}
		}

		private void setMyInfo(Bundle resultData) {
			User user = (User) resultData.getSerializable(VkService.KEY_RESPONSE);
			// Needs the menu to exist. Appends ' (last first)' to the current title, so a title T
			// becomes 'T (Lee Ann)'; configureMenuItems restores the plain title.
			_optionsMenu.findItem(R.id.action_logout).setTitle(
					_optionsMenu.findItem(R.id.action_logout).getTitle() + " (" + user.last_name + " " + user.first_name + ")");
		}

		private void setUserInfo(Bundle resultData) {
			User user = (User) resultData.getSerializable(VkService.KEY_RESPONSE);
			// The reply is only logged.
			Log.i(LOG_TAG, "GET_USER_INFO " + user.first_name + " " + user.last_name);
		}
	}

	class SearchViewListener implements SearchView.OnQueryTextListener, View.OnFocusChangeListener {
		@Override
		public boolean onQueryTextChange(String query) {
			// Typing filters the loaded rows locally and stores the text so later pages get the
			// same filter.
			_searchText = query;
			_audioTableLayout.search(query);

			return true;
		}

		@Override
		public boolean onQueryTextSubmit(String query) {
			// Submitting drops the local filter and loads remote search results for the query.
			_searchText = "";
			_vkAudiosRequester.searchAudios(query);

			return true;
		}

		@Override
		public void onFocusChange(View view, boolean isFocused) {
			// Losing focus clears the filter and shows all loaded rows again.
			if (!isFocused) {
				_searchText = "";
				_audioTableLayout.search(_searchText);
			}
		}
	}
}
