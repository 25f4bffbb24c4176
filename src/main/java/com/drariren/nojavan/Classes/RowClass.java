/*
 * Builds a layout row from JSON with required rowNo and rowType. The contents value is read as a
 * string and parsed into its own object. Each of content1 to content4 is parsed the same way into
 * a RowContent only when present, and absent slots stay null.
 */
package com.drariren.nojavan.Classes;

import org.json.JSONException;
import org.json.JSONObject;

public class RowClass {
    public String rowNo;
    public int rowType;
    public RowContent content1=null, content2=null, content3=null, content4=null;
    public String id;

    public RowClass(JSONObject obj)
            throws JSONException {

        this.rowNo = obj.getString("rowNo");
        this.rowType = obj.getInt("rowType");

        JSONObject objContents = new JSONObject(obj.getString("contents"));
        if (objContents.has("content1"))
            this.content1 = new RowContent(new JSONObject(objContents.getString("content1")));
        if (objContents.has("content2"))
            this.content2 = new RowContent(new JSONObject(objContents.getString("content2")));
        if (objContents.has("content3"))
            this.content3 = new RowContent(new JSONObject(objContents.getString("content3")));
        if (objContents.has("content4"))
            this.content4 = new RowContent(new JSONObject(objContents.getString("content4")));
    }

}
