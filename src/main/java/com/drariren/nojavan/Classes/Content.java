/*
 * Builds a content entry from JSON with required title, feId, pic and id; when their keys are
 * missing, type stays null, layoutTypeId falls back to 1 and typeTitle to an empty string.
 */
package com.drariren.nojavan.Classes;

import org.json.JSONException;
import org.json.JSONObject;

public class Content {
    public String title, feId, pic, id, type,typeTitle;
    public long layoutTypeId;

    public Content(JSONObject objContent)
            throws JSONException {
        this.typeTitle = "";
        this.layoutTypeId = 1;
        this.title = objContent.getString("title");
        this.feId = objContent.getString("feId");
        this.pic = objContent.getString("pic");
        this.id = objContent.getString("id");
        if (objContent.has("type"))
            this.type = objContent.getString("type");
        if (objContent.has("layoutTypeId"))
            this.layoutTypeId = objContent.getLong("layoutTypeId");
        if (objContent.has("typeTitle"))
            this.typeTitle = objContent.getString("typeTitle");
    }
}
