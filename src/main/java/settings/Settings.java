/*
 * Reads and writes the app's settings in the default SharedPreferences of the given Context, one
 * static getter and often a matching setter per key. Each getter passes a default that is returned
 * while the key has never been stored, so callers never need to check whether a value exists. Each
 * setter opens an editor, puts one value and commits it. Launch option and player choice are only
 * read here, never written.
 */
package settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import me.mill.vmuz.R;

/*Class for work with settings*/
public final class Settings {	
	
	/*default audio directory path*/
	public static final String VALUE_AUDIO_DIRECTORY_DEFAULT = Environment.getExternalStorageDirectory().toString() + "/Music";
	
	/*values for audio player and launch option keys*/
	public static final String VALUE_AUDIO_PLAYER_INTERNAL = "internal";
	/**
	 * Values for the string stored under KEY_PLAYER_STRING; getPlayer falls back to the internal
	 * one.
	 */
	public static final String VALUE_AUDIO_PLAYER_EXTERNAL = "external";
	/**
	 * Values for the string stored under KEY_LAUNCH_OPTION_STRING; the empty value is what
	 * getLaunchOption returns when nothing is stored.
	 */
	public static final String VALUE_LAUNCH_OPTION_SHOW_MY_AUDIOS = "showMyAudios";
	public static final String VALUE_LAUNCH_OPTION_SHOW_DOWNLOADED_AUDIOS = "showDownloadedAudios";
	public static final String VALUE_LAUNCH_OPTION_EMPTY = "empty";
	
	/*preferences keys*/
	public static final String KEY_KEY_INSTALLED_BOOLEAN = "keyInstalled";
	/**
	 * Values are found by these exact strings, so renaming a key makes any value already saved
	 * under the old string unreachable, and getters return their defaults again.
	 */
	public static final String KEY_LAUNCH_OPTION_STRING = "launchOptionSelector";		
	public static final String KEY_AUDIO_DIRECTORY_STRING = "audioDirectory";
	public static final String KEY_AUDIO_DOWNLOAD_BY_WIFI_BOOLEAN = "audioDownloadByWifi";
	public static final String KEY_PLAYER_SHUFFLE_BOOLEAN = "playerShuffle";
	public static final String KEY_PLAYER_REPEAT_BOOLEAN = "playerRepeat";
	public static final String KEY_PLAYER_STRING = "audioPlayerSelector";
	public static final String KEY_SHOW_RATE_APP_DIALOG_BOOLEAN = "showRateAppDialog";	
	
	/*get current runtimes of application*/
	public static int getAppRuntimesCount(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		// The counter's key is the app version string resource, so each version keeps its own
		// count, and a new version starts again from the default.
		String key = context.getString(R.string.app_version);
		// The default of 1 means a run that was never counted reports 1, not 0.
		return sp.getInt(key, 1);
	}
	
	/*Increment application runtimes count*/
	public static void incAppRuntimesCount(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);			
		String key = context.getString(R.string.app_version);
		// Worked case: with no stored count the read gives the default 1, so 2 is stored and
		// getAppRuntimesCount then returns 2.
		int runtimesCount = sp.getInt(key, 1) + 1;
		
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt(key, runtimesCount);
		// commit writes the change to storage before returning; its boolean result is not checked
		// here.
		editor.commit();
	}
	
	/*get launch option*/
	public static String getLaunchOption(Context context) {
		// Returns VALUE_LAUNCH_OPTION_EMPTY when no launch option was ever stored.
		return PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_LAUNCH_OPTION_STRING, VALUE_LAUNCH_OPTION_EMPTY);
	}
	
	/*get key installed*/
	public static boolean getKeyIsInstalled(Context context) {
		// False until setKeyIsInstalled stores a value.
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_KEY_INSTALLED_BOOLEAN, false);
	}
	
	/*set key installed*/
	public static void setKeyIsInstalled(boolean isInstalled, Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);	
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean(KEY_KEY_INSTALLED_BOOLEAN, isInstalled);
		editor.commit();		
	}
	
	/*get audio directory*/
	public static String getAudioDirectory(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		// Without a stored value, the Music folder under external storage is returned; that path
		// is built once when the class loads.
		return sp.getString(KEY_AUDIO_DIRECTORY_STRING, VALUE_AUDIO_DIRECTORY_DEFAULT);
	}
	
	/*set audio directory*/
	public static void setAudioDirectory(String audioDirectory, Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(KEY_AUDIO_DIRECTORY_STRING, audioDirectory);
		editor.commit();
	}		
	 
	/*get value of download audios by wifi option*/
	public static boolean getDownloadByWifi(Context context) {
		// False until setDownloadByWifi stores a value.
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_AUDIO_DOWNLOAD_BY_WIFI_BOOLEAN, false);
	}
	
	/*set value of download audios by wifi*/
	public static void setDownloadByWifi(boolean downloadByWifi, Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean(KEY_AUDIO_DOWNLOAD_BY_WIFI_BOOLEAN , downloadByWifi);
		editor.commit();
	}		
	
	/*show app rate dialog?*/
	public static boolean getShowRateAppDialog(Context context) {
		// Defaults to true, so the rate dialog counts as wanted until false is stored.
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_SHOW_RATE_APP_DIALOG_BOOLEAN, true);
	}
	
	/*set app rate dialog showing*/
	public static void setShowRateAppDialog(boolean showRateAppDialog, Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean(KEY_SHOW_RATE_APP_DIALOG_BOOLEAN, showRateAppDialog);
		editor.commit();
	}
	
	/*get key of audio player*/
	public static String getPlayer(Context context) {
		// Returns VALUE_AUDIO_PLAYER_INTERNAL when no player was ever chosen.
		return PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_PLAYER_STRING, VALUE_AUDIO_PLAYER_INTERNAL);		
	}
	
	/*get player is repeat?*/
	public static boolean getPlayerIsRepeat(Context context) {
		// False until setPlayerIsRepeat stores a value.
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_PLAYER_REPEAT_BOOLEAN, false);
	}
	
	/*set player is repeat*/
	public static void setPlayerIsRepeat(boolean isRepeat, Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean(KEY_PLAYER_REPEAT_BOOLEAN , isRepeat);
		editor.commit();		
	}
	
	/*get player is shuffle?*/
	public static boolean getPlayerIsShuffle(Context context) {
		// False until setPlayerIsShuffle stores a value.
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_PLAYER_SHUFFLE_BOOLEAN, false);
	}
	
	/*set player is shuffle*/
	public static void setPlayerIsShuffle(boolean isShuffle, Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean(KEY_PLAYER_SHUFFLE_BOOLEAN , isShuffle);
		editor.commit();		
	}	
}
