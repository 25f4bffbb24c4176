package com.drariren.nojavan.Classes;

import com.drariren.nojavan.Tools.Coding;

import org.json.JSONException;
import org.json.JSONObject;

public class BestUser {
    public String name, feId, avatar,id,mf;

    public BestUser(JSONObject objAttach)
            throws JSONException {
        // Every field but mf passes through Coding.DecodeV; mf stays raw. Any missing key throws
        // JSONException.
        this.name = Coding.DecodeV(objAttach.getString("name"));
        this.feId = Coding.DecodeV(objAttach.getString("feId"));
        this.id = Coding.DecodeV(objAttach.getString("id"));
        this.avatar = Coding.DecodeV(objAttach.getString("avatar"));
        this.mf = objAttach.getString("mf");


    }
}
