/*
 * Keeps one signed-in account and one Api client from the com.perm.kate library, and routes every
 * remote call through that client. The constructor restores a VkAccount through the Context and
 * builds the client only if a saved access token exists. login saves the token and user id, then
 * builds the client; logout clears and saves them, then drops the client. The "My" methods pass
 * the stored user id to the per-user methods, which call the client with the fixed page sizes
 * below and the caller's offset. The client field is null before login and after logout, and
 * isLogined tests only that field.
 */
package vk;

import android.content.Context;

import com.perm.kate.api.Api;
import com.perm.kate.api.AppUpdateInfo;
import com.perm.kate.api.Audio;
import com.perm.kate.api.Group;
import com.perm.kate.api.KException;
import com.perm.kate.api.User;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;

import org.json.JSONException;

public class VkApiProvider {

    static final String LOG_TAG = "VkApiProvider";

    /**
     * Not final, and read only in initApi, so a new value affects only clients built after the
     * change.
     */
    public static String API_ID = "YOUR_VK_APP_ID";

    /**
     * Page sizes sent as the count of each paged request. Callers paging through a list should
     * move the offset by the matching step, so audio pages start at 0, 100, 200 and so on.
     */
    public static final long OFFSET_AUDIO_STEP = 100;
    public static final long OFFSET_FRIENDS_STEP = 200;
    public static final long OFFSET_GROUPS_STEP = 200;
    public static final int OFFSET_WALL_STEP = 50;

    private Context _context;

    /**
     * Holds the access token and user id and persists them through save and restore with the
     * Context.
     */
    private VkAccount _account;

    /**
     * Null until a token is known; every remote method dereferences it.
     */
    private Api _api;

    public VkApiProvider(Context context) {

        _context = context;

        _account = new VkAccount();

        _account.restore(_context);

        // With no saved token the client stays null, so isLogined returns false until login is
        // called.
        if (_account.getAccessToken() != null) {

            initApi(_account.getAccessToken());
        }
    }

    public boolean isLogined() {

        return _api != null;
    }

    public void login(String accessToken, long userId) {

        _account.setAccessToken(accessToken);
        _account.setUserId(userId);

        // Saving before the client is built means the next constructor call restores this same
        // account.
        _account.save(_context);

        initApi(accessToken);
    }

    public void logout() {
        _account.setAccessToken(null);
        // A user id of 0 marks the logged-out state, so getMyId returns 0 afterwards.
        _account.setUserId(0);

        _account.save(_context);
        
        deinitApi();
	}

	/**
	 * Forwards to the client and throws NullPointerException when no client exists.
	 */
	public AppUpdateInfo checkUpdate()
            throws MalformedURLException, IOException, JSONException, KException, NullPointerException {
        return _api.checkUpdate();
    }

    public long getMyId() {

        return _account.getUserId();
    }

    public User getMyInfo()
            throws MalformedURLException, IOException, JSONException, KException, ArrayIndexOutOfBoundsException, NullPointerException {
        // Resolves the stored user id through getUserInfo, so it inherits that method's fields and
        // its first-element lookup.
        return getUserInfo(_account.getUserId());
    }

    public ArrayList<Audio> getMyAudios(long offset)
            throws MalformedURLException, IOException, JSONException, KException, NullPointerException {
        return getUserAudios(_account.getUserId(), offset);
    }

    public long getMyAudiosCount()
            throws MalformedURLException, IOException, JSONException, KException, NullPointerException {
        return getUserAudiosCount(_account.getUserId());
    }

    public ArrayList<Audio> getMyAudiosWall(int offset)
        throws MalformedURLException, IOException, JSONException, KException, NullPointerException {

        return getUserAudiosWall(_account.getUserId(), offset);
    }

    /**
     * Unlike the other "My" methods, this one passes no stored user id. It only asks for
     * OFFSET_AUDIO_STEP items at the given offset.
     */
    public  ArrayList<Audio> getMyAudiosRecommendations(long offset)
        throws MalformedURLException, IOException, JSONException, KException, NullPointerException {

        return _api.getAudioRecommendations(OFFSET_AUDIO_STEP, offset, null);
    }

    /**
     * Without an offset, no count or offset reaches the client; the overload below pages by
     * OFFSET_GROUPS_STEP.
     */
    public ArrayList<Group> getMyGroups()
            throws MalformedURLException, IOException, JSONException, KException, NullPointerException {
        return getUserGroups(_account.getUserId());
    }

    public ArrayList<Group> getMyGroups(long offset)
            throws MalformedURLException, IOException, JSONException, KException, NullPointerException {
        return getUserGroups(_account.getUserId(), offset);
    }

    public ArrayList<User> getMyFriends()
            throws MalformedURLException, IOException, JSONException, KException, NullPointerException {
        return getUserFriends(_account.getUserId());
    }

    public ArrayList<User> getMyFriends(long offset)
            throws MalformedURLException, IOException, JSONException, KException, NullPointerException {
        return getUserFriends(_account.getUserId(), offset);
    }

    public User getUserInfo(long userId)
            throws MalformedURLException, IOException, JSONException, KException, ArrayIndexOutOfBoundsException, NullPointerException {
        // The profile call takes a list of ids, so the single id is wrapped in a one-element list.
        ArrayList<Long> ids = new ArrayList<Long>();
        ids.add(userId);
        String fields = "uid,first_name,last_name,sex,birthdate";
        String nameCase = "nom";

        // Returns the first profile of the result; if the list comes back empty, get(0) throws.
        return _api.getProfiles(ids, null, fields, nameCase, null, null).get(0);
    }

    public ArrayList<Audio> getUserAudios(long userId, long offset)
            throws MalformedURLException, IOException, JSONException, KException, NullPointerException {
        // The user id goes in the first slot and null in the group slot; getGroupAudios swaps
        // these two.
        return _api.getAudio(userId, null, null, null, OFFSET_AUDIO_STEP, offset, null, null, null);
    }

    public long getUserAudiosCount(long userId)
            throws MalformedURLException, IOException, JSONException, KException, NullPointerException {
        return _api.getAudioCount(userId, null);
    }

    public ArrayList<Audio> getUserAudiosWall(long userId, int offset)
        throws MalformedURLException, IOException, JSONException, KException, NullPointerException {
        // The page size is OFFSET_WALL_STEP, so wall offsets step by that constant.
        return _api.getWallAudios(userId, null, OFFSET_WALL_STEP, offset);
    }

    public ArrayList<Group> getUserGroups(long userId)
            throws MalformedURLException, IOException, JSONException, KException, NullPointerException {
        return _api.getUserGroups(userId);
    }

    public ArrayList<Group> getUserGroups(long userId, long offset)
            throws MalformedURLException, IOException, JSONException, KException, NullPointerException {
        return _api.getUserGroups(userId, OFFSET_GROUPS_STEP, offset);
    }

    /**
     * The unpaged form passes no count or offset, while the overload below pages by
     * OFFSET_FRIENDS_STEP.
     */
    public ArrayList<User> getUserFriends(long userId)
            throws MalformedURLException, IOException, JSONException, KException, NullPointerException {

            String fields = "uid, first_name, last_name";

            return _api.getFriends(userId, fields, null, null, null);
    }

    public ArrayList<User> getUserFriends(long userId, long offset)
            throws MalformedURLException, IOException, JSONException, KException, NullPointerException {

            String fields = "uid, first_name, last_name";

            return _api.getFriends(userId, fields, OFFSET_FRIENDS_STEP, offset, null, null, null);
    }


    public ArrayList<Audio> getGroupAudios(long groupId, long offset)
            throws MalformedURLException, IOException, JSONException, KException, NullPointerException {
        // A null owner and the group id in the second slot select a group's audio instead of a
        // user's.
        return _api.getAudio(null, groupId, null, null, OFFSET_AUDIO_STEP, offset, null, null, null);
    }

    public long getGroupAudiosCount(long groupId)
            throws MalformedURLException, IOException, JSONException, KException, NullPointerException {
        return _api.getAudioCount(null, groupId);
    }

    public ArrayList<Audio> getGroupAudiosWall(long groupId, int offset)
        throws MalformedURLException, IOException, JSONException, KException, NullPointerException {
        // Pages by OFFSET_WALL_STEP like the user wall method, with the group id in the second
        // slot.
        return _api.getWallAudios(null, groupId, OFFSET_WALL_STEP, offset);
    }

    public ArrayList<Audio> getPopularAudios(long offset)
            throws MalformedURLException, IOException, JSONException, KException, NullPointerException {
        return _api.getAudioPopular(OFFSET_AUDIO_STEP, offset, null);
    }

    public ArrayList<Audio> searchAudios(String text, long offset)
            throws MalformedURLException, IOException, JSONException, KException, NullPointerException {
                return _api.searchAudio(text, null, null, OFFSET_AUDIO_STEP, offset, null, null, null);
    }

    public Audio getAudioById(long audioId, long ownerId)
        throws MalformedURLException, IOException, JSONException, KException, NullPointerException {
        // Builds the owner_audio key the lookup expects; for example, owner 5 and audio 42 give
        // "5_42". Only the first returned item is used, so an empty result throws.
        String audio = ownerId + "_" + audioId;
        return _api.getAudioById(audio, null, null).get(0);
    }

    public String addAudio(long audioId, long ownerId)
        throws MalformedURLException, IOException, JSONException, KException, NullPointerException {

        // Returns the client's string result unchanged, and deleteAudio does the same.
        return _api.addAudio(audioId, ownerId, null, null, null);
    }

    public String deleteAudio(long audioId, long ownerId)
        throws MalformedURLException, IOException, JSONException, KException, NullPointerException {

        return _api.deleteAudio(audioId, ownerId);
    }

    public void postMyWall(String text, ArrayList<String> attachments)
            throws MalformedURLException, IOException, JSONException, KException, NullPointerException {

            // Names the services list passed with the post, which only this method sends.
            ArrayList<String> services = new ArrayList<String>();
            services.add("twitter");
            services.add("facebook");

            // Posts to the stored user id, so after logout it would target id 0, but the null
            // client fails first.
            _api.createWallPost(_account.getUserId(), text, attachments, services, null, false, false, false, null, null, null, null, null);
    }

    public void postUserWall(long userId, String text,  ArrayList<String> attachments)
            throws MalformedURLException, IOException, JSONException, KException, NullPointerException {
            // Uses a shorter createWallPost form with no services list and posts to the given user
            // id.
            _api.createWallPost(userId, text, attachments, null, false, false, false, null, null, null,  null, null);
    }

    private void initApi(String accessToken) {

        // Replaces any client already present and reads API_ID at this moment.
        _api = new Api(accessToken, API_ID);
    }
    private void deinitApi() {
		  // Clearing the field makes isLogined false and makes later remote calls throw
		  // NullPointerException.
		  _api = null;
	}
}
