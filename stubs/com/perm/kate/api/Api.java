/*
 * Stand-in for the VK API client library (com.perm.kate.api.Api), which no registry serves. Only
 * the members that vk.VkApiProvider calls, in the forms it calls them. Each call is a real HTTP GET
 * of the VK API method of that name at <base>/method/<name>, with the non-null arguments and the
 * access token as parameters; the reply's JSON is parsed with org.json, and a reply holding
 * "error" throws KException. checkUpdate asks the plain method apps.get.
 * The base address is the system property "vk.api.base" (default VK's own address).
 */
package com.perm.kate.api;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Api {
    public static final String BASE_PROPERTY = "vk.api.base";

    private final String _accessToken;
    private final String _appId;

    public Api(String accessToken, String appId) {
        _accessToken = accessToken;
        _appId = appId;
    }

    public AppUpdateInfo checkUpdate() throws IOException, JSONException, KException {
        call("apps.get", params("app_id", _appId));
        return new AppUpdateInfo();
    }

    public ArrayList<User> getProfiles(Collection<Long> uids, Collection<String> domains, String fields,
            String nameCase, String captchaKey, String captchaSid) throws IOException, JSONException, KException {
        JSONArray reply = (JSONArray) call("users.get", params("user_ids", join(uids), "domains", join(domains),
                "fields", fields, "name_case", nameCase, "captcha_key", captchaKey, "captcha_sid", captchaSid));
        ArrayList<User> users = new ArrayList<User>();
        for (int i = 0; i < reply.length(); i++)
            users.add(User.parse(reply.getJSONObject(i)));
        return users;
    }

    public ArrayList<Audio> getAudio(Long uid, Long gid, Long albumId, Collection<Long> aids, Long count, Long offset,
            String captchaKey, String captchaSid, String extra) throws IOException, JSONException, KException {
        return audios(call("audio.get", params("owner_id", owner(uid, gid), "album_id", albumId, "audio_ids", join(aids),
                "count", count, "offset", offset, "captcha_key", captchaKey, "captcha_sid", captchaSid)));
    }

    public long getAudioCount(Long uid, Long gid) throws IOException, JSONException, KException {
        return ((Number) call("audio.getCount", params("owner_id", owner(uid, gid)))).longValue();
    }

    /** The audio attachments of the owner's wall posts, in post order. */
    public ArrayList<Audio> getWallAudios(Long uid, Long gid, int count, int offset)
            throws IOException, JSONException, KException {
        JSONArray posts = ((JSONObject) call("wall.get", params("owner_id", owner(uid, gid), "count", count,
                "offset", offset))).getJSONArray("items");
        ArrayList<Audio> audios = new ArrayList<Audio>();
        for (int i = 0; i < posts.length(); i++) {
            JSONArray attachments = posts.getJSONObject(i).optJSONArray("attachments");
            for (int j = 0; attachments != null && j < attachments.length(); j++) {
                JSONObject attachment = attachments.getJSONObject(j);
                if ("audio".equals(attachment.optString("type")))
                    audios.add(Audio.parse(attachment.getJSONObject("audio")));
            }
        }
        return audios;
    }

    public ArrayList<Audio> getAudioRecommendations(Long count, Long offset, Long uid)
            throws IOException, JSONException, KException {
        return audios(call("audio.getRecommendations", params("count", count, "offset", offset, "user_id", uid)));
    }

    public ArrayList<Group> getUserGroups(Long userId) throws IOException, JSONException, KException {
        return getUserGroups(userId, null, null);
    }

    public ArrayList<Group> getUserGroups(Long userId, Long count, Long offset)
            throws IOException, JSONException, KException {
        JSONArray reply = (JSONArray) call("groups.get", params("user_id", userId, "extended", 1, "count", count,
                "offset", offset));
        ArrayList<Group> groups = new ArrayList<Group>();
        for (int i = 0; i < reply.length(); i++)
            groups.add(Group.parse(reply.getJSONObject(i)));
        return groups;
    }

    public ArrayList<User> getFriends(Long userId, String fields, Integer listId, String captchaKey, String captchaSid)
            throws IOException, JSONException, KException {
        return getFriends(userId, fields, null, null, listId, captchaKey, captchaSid);
    }

    public ArrayList<User> getFriends(Long userId, String fields, Long count, Long offset, Integer listId,
            String captchaKey, String captchaSid) throws IOException, JSONException, KException {
        JSONArray reply = (JSONArray) call("friends.get", params("user_id", userId, "fields", fields, "count", count,
                "offset", offset, "list_id", listId, "captcha_key", captchaKey, "captcha_sid", captchaSid));
        ArrayList<User> users = new ArrayList<User>();
        for (int i = 0; i < reply.length(); i++)
            users.add(User.parse(reply.getJSONObject(i)));
        return users;
    }

    public ArrayList<Audio> getAudioPopular(Long count, Long offset, Integer genreId)
            throws IOException, JSONException, KException {
        return audios(call("audio.getPopular", params("count", count, "offset", offset, "genre_id", genreId)));
    }

    public ArrayList<Audio> searchAudio(String q, String sort, String lyrics, Long count, Long offset,
            String captchaKey, String captchaSid, String autoComplete) throws IOException, JSONException, KException {
        return audios(call("audio.search", params("q", q, "sort", sort, "lyrics", lyrics, "count", count,
                "offset", offset, "captcha_key", captchaKey, "captcha_sid", captchaSid, "auto_complete", autoComplete)));
    }

    public ArrayList<Audio> getAudioById(String audios, String captchaKey, String captchaSid)
            throws IOException, JSONException, KException {
        return audios(call("audio.getById", params("audios", audios, "captcha_key", captchaKey,
                "captcha_sid", captchaSid)));
    }

    public String addAudio(Long aid, Long oid, Long gid, String captchaKey, String captchaSid)
            throws IOException, JSONException, KException {
        return String.valueOf(call("audio.add", params("audio_id", aid, "owner_id", oid, "group_id", gid,
                "captcha_key", captchaKey, "captcha_sid", captchaSid)));
    }

    public String deleteAudio(Long aid, Long oid) throws IOException, JSONException, KException {
        return String.valueOf(call("audio.delete", params("audio_id", aid, "owner_id", oid)));
    }

    public long createWallPost(long ownerId, String text, Collection<String> attachments, Collection<String> services,
            String export, boolean fromGroup, boolean signed, boolean friendsOnly, Double lat, Double lon,
            Long publishDate, String captchaKey, String captchaSid) throws IOException, JSONException, KException {
        JSONObject reply = (JSONObject) call("wall.post", params("owner_id", ownerId, "message", text,
                "attachments", join(attachments), "services", join(services), "export", export,
                "from_group", fromGroup ? 1 : null, "signed", signed ? 1 : null, "friends_only", friendsOnly ? 1 : null,
                "lat", lat, "long", lon, "publish_date", publishDate, "captcha_key", captchaKey,
                "captcha_sid", captchaSid));
        return reply.getLong("post_id");
    }

    public long createWallPost(long ownerId, String text, Collection<String> attachments, String export,
            boolean fromGroup, boolean signed, boolean friendsOnly, Double lat, Double lon, Long publishDate,
            String captchaKey, String captchaSid) throws IOException, JSONException, KException {
        return createWallPost(ownerId, text, attachments, null, export, fromGroup, signed, friendsOnly, lat, lon,
                publishDate, captchaKey, captchaSid);
    }

    private static Long owner(Long uid, Long gid) {
        return gid != null ? Long.valueOf(-gid) : uid;
    }

    private static ArrayList<Audio> audios(Object reply) throws JSONException {
        JSONArray array = (JSONArray) reply;
        ArrayList<Audio> audios = new ArrayList<Audio>();
        for (int i = 0; i < array.length(); i++)
            audios.add(Audio.parse(array.getJSONObject(i)));
        return audios;
    }

    private static String join(Collection<?> values) {
        if (values == null)
            return null;
        StringBuilder joined = new StringBuilder();
        for (Object value : values)
            joined.append(joined.length() > 0 ? "," : "").append(value);
        return joined.toString();
    }

    private static Map<String, Object> params(Object... namesAndValues) {
        Map<String, Object> params = new LinkedHashMap<String, Object>();
        for (int i = 0; i < namesAndValues.length; i += 2)
            if (namesAndValues[i + 1] != null)
                params.put((String) namesAndValues[i], namesAndValues[i + 1]);
        return params;
    }

    private Object call(String method, Map<String, Object> params) throws IOException, JSONException, KException {
        params.put("access_token", _accessToken);
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, Object> param : params.entrySet()) {
            if (param.getValue() == null)
                continue;
            query.append(query.length() > 0 ? "&" : "").append(param.getKey()).append('=')
                    .append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
        }
        String base = System.getProperty(BASE_PROPERTY, "https://api.vk.com");
        HttpURLConnection connection = (HttpURLConnection) new URL(base + "/method/" + method + "?" + query)
                .openConnection();
        try {
            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream()
                    : connection.getErrorStream();
            if (in == null)
                throw new IOException("HTTP " + connection.getResponseCode());
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1;)
                body.write(buffer, 0, n);
            in.close();
            JSONObject reply = new JSONObject(body.toString("UTF-8"));
            JSONObject error = reply.optJSONObject("error");
            if (error != null)
                throw new KException(error.optInt("error_code"), error.optString("error_msg"));
            return reply.get("response");
        } finally {
            connection.disconnect();
        }
    }
}
