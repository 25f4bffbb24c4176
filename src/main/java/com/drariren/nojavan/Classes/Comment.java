package com.drariren.nojavan.Classes;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Comment {
    public String date, feId, avatar, name, text, id;
    public JSONArray reps;
    public int mf=1;

    public Comment(JSONObject objContent)
            throws JSONException {
        this.text = "";
        this.date = objContent.getString("date");
        this.feId = objContent.getString("feId");
        this.avatar = objContent.getString("avatar");
        this.name = objContent.getString("name");
        this.id = objContent.getString("id");
        this.text = objContent.getString("text");
        // mf keeps its default of 1 when the key is absent.
        if (objContent.has("mf"))
            this.mf = objContent.getInt("mf");


        // reps arrives as a string holding a JSON array and is parsed again. It stays null when
        // the key is absent.
        if (objContent.has("reps"))
            this.reps = new JSONArray(objContent.getString("reps"));
    }
}
