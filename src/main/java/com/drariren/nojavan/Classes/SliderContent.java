/*
 * Holds one slider entry read from a JSON object; all six keys must be present, or the constructor
 * throws JSONException.
 */
package com.drariren.nojavan.Classes;

import org.json.JSONException;
import org.json.JSONObject;

public class SliderContent {
    public  String title;
    public  String pic;
    public  String feId;
    public  String id;
    public  String type;
    /**
     * The constructor always replaces this "0" default or throws.
     */
    public  String layout="0";

    public SliderContent(JSONObject object) throws JSONException {
        this.title=object.getString("title");
        this.pic=object.getString("pic");
        this.feId=object.getString("feId");
        this.id=object.getString("id");
        this.type=object.getString("type");
        this.layout=object.getString("layout");
    }
}
