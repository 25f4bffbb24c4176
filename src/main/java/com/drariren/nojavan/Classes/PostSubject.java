/*
 * Builds a post subject from JSON with required id and desc; types, text and limit are optional.
 * limit keeps -1 unchanged and clamps any other value into 0 to Integer.MAX_VALUE.
 */
package com.drariren.nojavan.Classes;

import org.json.JSONException;
import org.json.JSONObject;

public class PostSubject {
    public long id;
    public String name;
    public String attachTypes;
    public String attachText;
    public int limit;

    public PostSubject(JSONObject obj) throws JSONException {
        this.id = obj.getLong("id");
        this.name = obj.getString("desc");
        this.attachTypes = obj.optString("types", "");
        this.attachText = obj.optString("text", "");
        long lim = obj.optLong("limit", 0L);
        // Example: -5 becomes 0 and 3000000000 becomes 2147483647; an absent limit gives 0.
        if (lim == -1L) this.limit = -1;
        else this.limit = (int) Math.min(Integer.MAX_VALUE, Math.max(0L, lim));
    }
}
