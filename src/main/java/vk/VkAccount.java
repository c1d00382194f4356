/*
 * A plain holder of the VK access token and user id. save writes both to the default shared
 * preferences with a synchronous commit, and restore reads them back, giving null and 0 for values
 * that were never saved.
 */
package vk;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The logged-in VK account: its access token and user id, kept in the app's preferences.
 */
public class VkAccount {
	static final String KEY_ACCESS_TOKEN = "vkAccessToken";
	static final String KEY_USER_ID = "vkUserId";

	private String _accessToken = null;
	/**
	 * 0 matches the default that restore falls back to when no id was stored.
	 */
	private long _userId = 0;

	public String getAccessToken() {
		return _accessToken;
	}

	public void setAccessToken(String accessToken) {
		_accessToken = accessToken;
	}

	public long getUserId() {
		return _userId;
	}

	public void setUserId(long userId) {
		_userId = userId;
	}

	public void save(Context context) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putString(KEY_ACCESS_TOKEN, _accessToken);
		editor.putLong(KEY_USER_ID, _userId);
		editor.commit();
	}

	public void restore(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		_accessToken = sp.getString(KEY_ACCESS_TOKEN, null);
		_userId = sp.getLong(KEY_USER_ID, 0);
	}
}
