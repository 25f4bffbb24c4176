/*
 * Builds a member entry from JSON: each string field is read with a fallback and then passed
 * through Coding.DecodeV, and isOwner defaults to false, so reading never throws JSONException.
 */
package com.drariren.nojavan.Classes;

import com.drariren.nojavan.Tools.Coding;

import org.json.JSONObject;

public class MemberUiItem {

    public String feId;
    public String avatar;
    public String name;
    public String accountId;
    public boolean isOwner;

    public MemberUiItem(JSONObject json) {

        feId = Coding.DecodeV(json.optString("feId", "0"));
        avatar = Coding.DecodeV(json.optString("avatar", ""));
        name = Coding.DecodeV(json.optString("name", ""));
        accountId = Coding.DecodeV(json.optString("accountId", "0"));
        isOwner = json.optBoolean("isOwner", false);
    }
}
