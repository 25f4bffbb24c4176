/*
 * Holds a navigation entry; the JSON constructor requires name, type and id, while the empty one
 * leaves all three null.
 */
package com.drariren.nojavan.Classes;

import org.json.JSONException;
import org.json.JSONObject;

public class NavigationItem {
    public String name, type, id;

    public NavigationItem() {

    }
    public NavigationItem(JSONObject objItem)
            throws JSONException {
        this.name = objItem.getString("name");
        this.type = objItem.getString("type");
        this.id = objItem.getString("id");



    }
}
