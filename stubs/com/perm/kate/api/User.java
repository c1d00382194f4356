/*
 * Stand-in for the VK API client library's User (com.perm.kate.api), which no registry serves:
 * the fields this program reads, filled by Api from the VK API's JSON reply.
 */
package com.perm.kate.api;

import java.io.Serializable;

import org.json.JSONObject;

public class User implements Serializable {
    private static final long serialVersionUID = 1L;

    public long uid;
    public String first_name;
    public String last_name;
    public int sex;
    public String birthdate;

    static User parse(JSONObject o) {
        User user = new User();
        user.uid = o.optLong("uid");
        user.first_name = o.optString("first_name", null);
        user.last_name = o.optString("last_name", null);
        user.sex = o.optInt("sex");
        user.birthdate = o.optString("bdate", null);
        return user;
    }
}
