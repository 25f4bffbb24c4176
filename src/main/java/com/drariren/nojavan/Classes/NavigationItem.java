package com.drariren.nojavan.Classes;

import org.json.JSONException;
import org.json.JSONObject;

public class NavigationItem {
    public String name, type, id;

    public NavigationItem() {

    }
    /**
     * All three keys are required. The no-arg constructor leaves every field null.
     */
    public NavigationItem(JSONObject objAttach)
            throws JSONException {
        this.name = objAttach.getString("name");
        this.type = objAttach.getString("type");
        this.id = objAttach.getString("id");



    }
}
