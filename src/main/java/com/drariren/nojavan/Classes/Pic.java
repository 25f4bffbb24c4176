package com.drariren.nojavan.Classes;

import org.json.JSONException;
import org.json.JSONObject;

public class Pic {
    public String pic, caption, feId;

    /**
     * All three keys are required; a missing one throws JSONException.
     */
    public Pic(JSONObject objAttach)
            throws JSONException {
        this.feId = objAttach.getString("feId");
        this.pic = objAttach.getString("pic");
        this.caption = objAttach.getString("caption");

    }


}
