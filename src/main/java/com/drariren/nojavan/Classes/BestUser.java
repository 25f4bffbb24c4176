/*
 * Builds a user summary from a JSON object: name, feId, id and avatar pass through Coding.DecodeV,
 * mf is kept as read, and any missing key throws JSONException.
 */
package com.drariren.nojavan.Classes;

import com.drariren.nojavan.Tools.Coding;

import org.json.JSONException;
import org.json.JSONObject;

public class BestUser {
    public String name, feId, avatar,id,mf;

    public BestUser(JSONObject objUser)
            throws JSONException {
        this.name = Coding.DecodeV(objUser.getString("name"));
        this.feId = Coding.DecodeV(objUser.getString("feId"));
        this.id = Coding.DecodeV(objUser.getString("id"));
        this.avatar = Coding.DecodeV(objUser.getString("avatar"));
        this.mf = objUser.getString("mf");


    }
}
