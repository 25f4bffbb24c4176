/*
 * Holds a selectable category; the JSON constructor takes the label from desc when present and
 * from title otherwise, while the empty constructor leaves title and id null.
 */
package com.drariren.nojavan.Classes;

import org.json.JSONException;
import org.json.JSONObject;

public class ContentCategory {
    public String title, id;
    public boolean selected=false;

    public ContentCategory(JSONObject objCategory)
            throws JSONException {
        this.title = objCategory.getString(objCategory.has("desc") ? "desc" : "title");
        this.id = objCategory.getString("id");
    }
    public ContentCategory() {
    }
}
