/*
 * Builds one content row from a JSON object by copying its keys into public fields. These are a
 * title, six picture paths with six matching feId values, a type, an id, an openCat flag and a
 * layoutType number.
 */
package com.drariren.nojavan.Classes;

import org.json.JSONException;
import org.json.JSONObject;

public class RowContent {
    public String title="";
    public String pic1="";
    public String pic2="";
    public String pic3="";
    public String pic4="";
    public String pic5="";
    public String pic6="";
    public String type ;
    public String feId1 ;
    public String feId2;
    public String feId3;
    public String feId4;
    public String feId5;
    public String feId6;
    public boolean openCat;
    public String id;
    public int layoutType;

    /**
     * Only "title" and "pic1" may be absent, and then they keep their empty-string defaults. Every
     * later key is read with a get method, so a missing or wrongly typed key throws JSONException
     * and no object is built.
     */
    public RowContent(JSONObject jsonObject) throws JSONException {

        if (jsonObject.has("title")) {
            this.title = jsonObject.getString("title");
        }

        if (jsonObject.has("pic1")) {
            this.pic1 = jsonObject.getString("pic1");
        }
        this.pic2=jsonObject.getString("pic2");
        this.pic3=jsonObject.getString("pic3");
        this.pic4=jsonObject.getString("pic4");
        this.pic5=jsonObject.getString("pic5");
        this.pic6=jsonObject.getString("pic6");
        this.feId1=jsonObject.getString("feId1");
        this.feId2=jsonObject.getString("feId2");
        this.feId3=jsonObject.getString("feId3");
        this.feId4=jsonObject.getString("feId4");
        this.feId5=jsonObject.getString("feId5");
        this.feId6=jsonObject.getString("feId6");
        this.type=jsonObject.getString("type");
        this.openCat =jsonObject.getBoolean("openCat");
        this.id=jsonObject.getString("id");
        this.layoutType=jsonObject.getInt("layoutType");
    }
}
