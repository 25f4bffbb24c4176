/*
 * Builds a message from JSON in which every read key is required, so one missing key fails the
 * whole construction with JSONException; the body comes from content, id is read as an int, and
 * subId and userId are read as longs.
 */
package com.drariren.nojavan.Classes;

import org.json.JSONException;
import org.json.JSONObject;

public class Message {
    public String  title, text, time, status, file1, file2,parentId,accountId;
    public long id,subId=0,userId=0;
    public String type;

    public Message(JSONObject objMsg)
            throws JSONException {
        this.title = objMsg.getString("title");
        this.text = objMsg.getString("content");
        this.type = objMsg.getString("type");
        this.time = objMsg.getString("time");
        this.status = objMsg.getString("status");
        this.file1 = objMsg.getString("file1");
        this.file2 = objMsg.getString("file2");
        this.id = objMsg.getInt("id");
        this.parentId = objMsg.getString("parentId");
        this.accountId = objMsg.getString("accountId");
        this.subId = objMsg.getLong("subId");
        this.userId = objMsg.getLong("userId");
    }




}
