/*
 * Stand-in for the VK API client library's Audio (com.perm.kate.api), which no registry serves:
 * the fields this program reads, filled by Api from the VK API's JSON reply.
 */
package com.perm.kate.api;

import java.io.Serializable;

import org.json.JSONObject;

public class Audio implements Serializable {
    private static final long serialVersionUID = 1L;

    public long aid;
    public long owner_id;
    public String artist;
    public String title;
    public long duration;
    public String url;

    public String getUrl() {
        return url;
    }

    static Audio parse(JSONObject o) {
        Audio audio = new Audio();
        audio.aid = o.optLong("aid");
        audio.owner_id = o.optLong("owner_id");
        audio.artist = o.optString("artist", null);
        audio.title = o.optString("title", null);
        audio.duration = o.optLong("duration");
        audio.url = o.optString("url", null);
        return audio;
    }
}
