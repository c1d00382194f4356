/*
 * Stand-in for the VK API server (a server this project cannot reach), for tests and the start.
 * It answers the methods that the com.perm.kate.api stand-in calls from the sample data file
 * sample-data.json beside this file, with offset/count paging and q search over artist and
 * title, refuses requests without a known access_token, records wall.post, and serves each
 * audio's file (bytes of its own making, with Range support, slowly where the data says so) under
 * /files/.
 */
package vkstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class VkStubServer {
    private final HttpServer _server;
    private final JSONObject _data;
    private final List<JSONObject> _audios = new ArrayList<JSONObject>();
    private final List<JSONObject> _posts = Collections.synchronizedList(new ArrayList<JSONObject>());

    private VkStubServer(int port) throws IOException, JSONException {
        InputStream in = VkStubServer.class.getResourceAsStream("sample-data.json");
        _data = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        in.close();
        JSONArray audios = _data.getJSONArray("audios");
        for (int i = 0; i < audios.length(); i++)
            _audios.add(audios.getJSONObject(i));
        _server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        _server.createContext("/method/", this::method);
        _server.createContext("/files/", this::file);
        _server.start();
    }

    /** Starts a server on 127.0.0.1 at this port (0: any free port). */
    public static VkStubServer start(int port) throws IOException, JSONException {
        return new VkStubServer(port);
    }

    /** The address to put in the "vk.api.base" property. */
    public String address() {
        return "http://127.0.0.1:" + _server.getAddress().getPort();
    }

    public void stop() {
        _server.stop(0);
    }

    /** The wall.post requests received, each as {owner_id, message, attachments}. */
    public List<JSONObject> wallPosts() {
        return new ArrayList<JSONObject>(_posts);
    }

    private void method(HttpExchange exchange) throws IOException {
        Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
        String name = exchange.getRequestURI().getPath().substring("/method/".length());
        JSONObject reply = new JSONObject();
        try {
            String token = q.get("access_token");
            if (token == null || !_data.getJSONObject("tokens").has(token)) {
                reply.put("error", new JSONObject().put("error_code", 5).put("error_msg",
                        "User authorization failed: " + (token == null ? "no access_token passed." : "invalid access_token.")));
            } else {
                reply.put("response", answer(name, q, _data.getJSONObject("tokens").getLong(token)));
            }
        } catch (JSONException | RuntimeException e) {
            reply = new JSONObject();
            try {
                reply.put("error", new JSONObject().put("error_code", 100).put("error_msg", "One of the parameters specified was missing or invalid: " + e));
            } catch (JSONException ignored) {
            }
        }
        send(exchange, 200, reply.toString().getBytes("UTF-8"), "application/json");
    }

    /**
     * This stub ignores captcha_key and captcha_sid and never asks for a captcha, whereas the VK
     * API can refuse a call with error 14 (captcha needed).
     */
    private Object answer(String name, Map<String, String> q, long me) throws JSONException {
        switch (name) {
        case "users.get": {
            JSONArray users = new JSONArray();
            for (String id : q.getOrDefault("user_ids", "" + me).split(","))
                users.put(find("users", "uid", Long.parseLong(id.trim())));
            return users;
        }
        case "friends.get":
            return page(listed("friends", q.getOrDefault("user_id", "" + me), "users", "uid"), q);
        case "groups.get":
            return page(listed("members", q.getOrDefault("user_id", "" + me), "groups", "gid"), q);
        case "audio.get":
            return page(audiosOf(Long.parseLong(q.getOrDefault("owner_id", "" + me))), q);
        case "audio.getCount":
            return audiosOf(Long.parseLong(q.getOrDefault("owner_id", "" + me))).size();
        case "audio.getById": {
            JSONArray found = new JSONArray();
            for (String id : q.get("audios").split(",")) {
                JSONObject audio = audio(id.trim());
                if (audio != null)
                    found.put(audio);
            }
            return found;
        }
        case "audio.getPopular": {
            List<Object> popular = new ArrayList<Object>();
            List<JSONObject> sorted = new ArrayList<JSONObject>(_audios);
            sorted.sort(Comparator.comparingLong((JSONObject a) -> -a.optLong("plays")));
            for (JSONObject audio : sorted)
                popular.add(reply(audio));
            return page(popular, q);
        }
        case "audio.getRecommendations": {
            // The audios of the user's friends that the user does not own.
            List<Object> recommended = new ArrayList<Object>();
            long user = Long.parseLong(q.getOrDefault("user_id", "" + me));
            JSONArray friends = _data.getJSONObject("friends").optJSONArray("" + user);
            for (int i = 0; friends != null && i < friends.length(); i++)
                recommended.addAll(audiosOf(friends.getLong(i)));
            return page(recommended, q);
        }
        case "audio.search": {
            List<Object> found = new ArrayList<Object>();
            String text = q.getOrDefault("q", "").toLowerCase();
            for (JSONObject audio : _audios)
                if ((audio.getString("artist") + " " + audio.getString("title")).toLowerCase().contains(text))
                    found.add(reply(audio));
            return page(found, q);
        }
        case "audio.add": {
            JSONObject original = audio(q.get("owner_id") + "_" + q.get("audio_id"));
            if (original == null)
                throw new JSONException("no such audio");
            long aid = 0;
            for (JSONObject audio : _audios)
                aid = Math.max(aid, audio.getLong("aid"));
            JSONObject copy = new JSONObject(original.toString()).put("aid", aid + 1).put("owner_id", me);
            synchronized (_audios) {
                _audios.add(copy);
            }
            return aid + 1;
        }
        case "audio.delete": {
            JSONObject audio = audio(q.getOrDefault("owner_id", "" + me) + "_" + q.get("audio_id"));
            synchronized (_audios) {
                _audios.remove(audio);
            }
            return audio == null ? 0 : 1;
        }
        case "wall.get": {
            List<Object> posts = new ArrayList<Object>();
            JSONArray wall = _data.getJSONObject("walls").optJSONArray(q.getOrDefault("owner_id", "" + me));
            for (int i = 0; wall != null && i < wall.length(); i++) {
                JSONArray attachments = new JSONArray();
                JSONArray ids = wall.getJSONObject(i).getJSONArray("audios");
                for (int j = 0; j < ids.length(); j++)
                    attachments.put(new JSONObject().put("type", "audio").put("audio", audio(ids.getString(j))));
                posts.add(new JSONObject().put("text", wall.getJSONObject(i).getString("text"))
                        .put("attachments", attachments));
            }
            JSONArray items = page(posts, q);
            return new JSONObject().put("count", posts.size()).put("items", items);
        }
        case "wall.post": {
            JSONObject post = new JSONObject().put("owner_id", Long.parseLong(q.getOrDefault("owner_id", "" + me)))
                    .put("message", q.getOrDefault("message", "")).put("attachments", q.getOrDefault("attachments", ""));
            _posts.add(post);
            // post_id is the count of wall.post requests recorded so far across all walls, whereas
            // VK numbers posts per wall.
            return new JSONObject().put("post_id", _posts.size());
        }
        case "apps.get":
            return new JSONObject().put("id", q.getOrDefault("app_id", ""));
        default:
            // An unknown method name ends up as error 100 through the catch in method, whereas the
            // VK API answers an unknown method with error 3.
            throw new JSONException("unknown method " + name);
        }
    }

    private List<Object> audiosOf(long ownerId) throws JSONException {
        List<Object> audios = new ArrayList<Object>();
        synchronized (_audios) {
            for (JSONObject audio : _audios)
                if (audio.getLong("owner_id") == ownerId)
                    audios.add(reply(audio));
        }
        return audios;
    }

    /** The audio "owner_aid" as the API shows it, with the address of its file. */
    private JSONObject audio(String ownerAndAid) throws JSONException {
        synchronized (_audios) {
            for (JSONObject audio : _audios)
                if ((audio.getLong("owner_id") + "_" + audio.getLong("aid")).equals(ownerAndAid))
                    return reply(audio);
        }
        return null;
    }

    private JSONObject reply(JSONObject audio) throws JSONException {
        String file = address() + "/files/" + fileName(audio);
        return new JSONObject().put("aid", audio.getLong("aid")).put("owner_id", audio.getLong("owner_id"))
                .put("artist", audio.getString("artist")).put("title", audio.getString("title"))
                .put("duration", audio.getLong("duration")).put("url", file);
    }

    /** The entries of table whose key the data's relation lists for this id (friends, members). */
    private List<Object> listed(String relation, String id, String table, String key) throws JSONException {
        List<Object> listed = new ArrayList<Object>();
        JSONArray ids = _data.getJSONObject(relation).optJSONArray(id);
        for (int i = 0; ids != null && i < ids.length(); i++)
            listed.add(find(table, key, ids.getLong(i)));
        return listed;
    }

    private JSONObject find(String table, String key, long id) throws JSONException {
        JSONArray entries = _data.getJSONArray(table);
        for (int i = 0; i < entries.length(); i++)
            if (entries.getJSONObject(i).getLong(key) == id)
                return entries.getJSONObject(i);
        throw new JSONException("no " + key + " " + id + " in " + table);
    }

    /** The name under /files/ that serves this audio; an audio marked "noext" has no extension. */
    private static String fileName(JSONObject audio) {
        return audio.optLong("owner_id") + "_" + audio.optLong("aid") + (audio.optBoolean("noext") ? "" : ".mp3");
    }

    private static JSONArray page(List<Object> all, Map<String, String> q) {
        int offset = Integer.parseInt(q.getOrDefault("offset", "0"));
        int count = Integer.parseInt(q.getOrDefault("count", "100"));
        JSONArray page = new JSONArray();
        for (int i = offset; i < all.size() && i < offset + count; i++)
            page.put(all.get(i));
        return page;
    }

    /** Serves the bytes of an audio: its size from the data, each byte made from its id. */
    private void file(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/files/".length());
        JSONObject audio = null;
        for (JSONObject a : new ArrayList<JSONObject>(_audios))
            if (name.equals(fileName(a)))
                audio = a;
        if (audio == null) {
            send(exchange, 404, new byte[0], "text/plain");
            return;
        }
        byte[] bytes = new byte[audio.optInt("size")];
        for (int i = 0; i < bytes.length; i++)
            bytes[i] = (byte) (audio.optLong("aid") * 31 + i);
        String range = exchange.getRequestHeaders().getFirst("Range");
        int from = range == null ? 0 : Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1"));
        if (from >= bytes.length && from > 0) {
            send(exchange, 416, new byte[0], "audio/mpeg");
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.sendResponseHeaders(range == null ? 200 : 206, bytes.length - from);
        OutputStream out = exchange.getResponseBody();
        // An audio with "pause_ms" is sent slowly, a 4 KB piece at a time.
        long pause = audio.optLong("pause_ms");
        try {
            for (int at = from; at < bytes.length; at += 4096) {
                out.write(bytes, at, Math.min(4096, bytes.length - at));
                out.flush();
                if (pause > 0)
                    Thread.sleep(pause);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            out.close();
        }
    }

    private static void send(HttpExchange exchange, int code, byte[] body, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new HashMap<String, String>();
        if (raw != null)
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0)
                    q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        return q;
    }
}
