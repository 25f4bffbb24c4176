/*
 * Builds a comment from a JSON object whose date, feId, avatar, name, id and text keys are
 * required; mf defaults to 1 and reps to null when absent.
 */
package com.drariren.nojavan.Classes;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Comment {
    public String date, feId, avatar, name, text, id;
    public JSONArray reps;
    public int mf=1;

    public Comment(JSONObject objComment)
            throws JSONException {
        this.text = "";
        this.date = objComment.getString("date");
        this.feId = objComment.getString("feId");
        this.avatar = objComment.getString("avatar");
        this.name = objComment.getString("name");
        this.id = objComment.getString("id");
        this.text = objComment.getString("text");
        if (objComment.has("mf"))
            this.mf = objComment.getInt("mf");


        // reps is read as a string and parsed a second time, so the payload must carry the array
        // as JSON text.
        if (objComment.has("reps"))
            this.reps = new JSONArray(objComment.getString("reps"));
    }
}
