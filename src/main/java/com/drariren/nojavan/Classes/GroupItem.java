/*
 * Builds a group entry from JSON using optString with fallbacks, so missing keys yield "0" or
 * empty strings instead of throwing; id comes from teamworkId and membersCount from memberCount,
 * kept as text.
 */
package com.drariren.nojavan.Classes;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupItem {

    public String id;
    public String name;
    public String avatar;
    public String feId;
    public String inviteId = "0";
    public String inviteStatus = "0";
    public String membersCount;

    public GroupItem(JSONObject obj) throws JSONException {
        id = obj.optString("teamworkId", "0");
        name = obj.optString("name", "");
        avatar = obj.optString("avatar", "");
        feId = obj.optString("feId", "0");
        inviteId = obj.optString("inviteId", "0");
        inviteStatus = obj.optString("inviteStatus", "0");
        membersCount = obj.optString("memberCount", "");
    }
}
