/*
 * Builds a post from a JSON object and passes most string values through Coding.DecodeV; the
 * stored title is read from the type key and type from attachType. Optional groups hang on one
 * marker key each: when avatar is present, avatarFeId and name must be present too, and when
 * content is present, accId, video, rated, fav and rate are required.
 */
package com.drariren.nojavan.Classes;

import com.drariren.nojavan.Tools.Coding;
import com.drariren.nojavan.Tools.PersianCalendar;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Post {
    /**
     * Only statusDesc starts as an empty string here; the other strings stay null unless the
     * constructor fills them.
     */
    public String title, feId, pic, type, id, date, accId, avatar, avFeId, name, content, video,statusDesc = "";
    public int status = 1, mf = 1;
    public double rate;
    public int myRate = 0;
    public boolean rated, fav;

    public boolean isAdmin=false;
    public Post(JSONObject objAttach)
            throws JSONException {
        this.isAdmin = false;
        this.title = Coding.DecodeV(objAttach.getString("type"));
        this.feId = Coding.DecodeV(objAttach.getString("feId"));

        this.pic = Coding.DecodeV(objAttach.getString("pic"));
        this.type = Coding.DecodeV(objAttach.getString("attachType"));
        this.id = Coding.DecodeV(objAttach.getString("id"));

        // date holds epoch milliseconds and is stored as text produced by
        // PersianCalendar.getPersianDate.
        Date postDate = new Date(objAttach.getLong("date"));
        this.date = PersianCalendar.getPersianDate(postDate);

        if (objAttach.has("status"))
            this.status = objAttach.getInt("status");
        if (objAttach.has("statusDesc"))
            this.statusDesc = objAttach.getString("statusDesc");
        if (objAttach.has("avatar")) {
            this.avatar = Coding.DecodeV(objAttach.getString("avatar"));
            this.avFeId = Coding.DecodeV(objAttach.getString("avatarFeId"));
            this.name = Coding.DecodeV(objAttach.getString("name"));
        }
        if (objAttach.has("mf"))
            this.mf = objAttach.getInt("mf");

        if (objAttach.has("content")) {


            this.accId = Coding.DecodeV(objAttach.getString("accId"));
            this.content = Coding.DecodeV(objAttach.getString("content"));
            this.video = Coding.DecodeV(objAttach.getString("video"));
            this.rated = objAttach.getBoolean("rated");
            this.fav = objAttach.getBoolean("fav");
            if (objAttach.has("myRate"))
                this.myRate = objAttach.getInt("myRate");
            // rate arrives as a string; if it is not numeric after Coding.DecodeV, parseDouble
            // throws an unchecked NumberFormatException.
            this.rate = Double.parseDouble(Coding.DecodeV(objAttach.getString("rate")));
        }
        if (objAttach.has("isAdmin"))
            this.isAdmin = objAttach.getBoolean("isAdmin");

    }

}
