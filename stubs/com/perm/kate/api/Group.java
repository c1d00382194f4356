/*
 * Stand-in for the VK API client library's Group (com.perm.kate.api), which no registry serves:
 * the fields this program reads, filled by Api from the VK API's JSON reply.
 */
package com.perm.kate.api;

import java.io.Serializable;

import org.json.JSONObject;

public class Group implements Serializable {
    private static final long serialVersionUID = 1L;

    public long gid;
    public String name;

    static Group parse(JSONObject o) {
        Group group = new Group();
        group.gid = o.optLong("gid");
        group.name = o.optString("name", null);
        return group;
    }
}
