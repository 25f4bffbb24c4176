/*
 * Builds a picture entry from JSON whose feId, pic and caption keys are all required.
 */
package com.drariren.nojavan.Classes;

import org.json.JSONException;
import org.json.JSONObject;

public class Pic {
    public String pic, caption, feId;

    public Pic(JSONObject objPic)
            throws JSONException {
        this.feId = objPic.getString("feId");
        this.pic = objPic.getString("pic");
        this.caption = objPic.getString("caption");

    }


}
