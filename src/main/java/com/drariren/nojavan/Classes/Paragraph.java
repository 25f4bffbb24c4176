/*
 * Builds a paragraph from JSON: title, text, soTitle, num and the hasVideo and hasAudio flags are
 * required, and each media block is read only when its flag is true.
 */
package com.drariren.nojavan.Classes;

import org.json.JSONException;
import org.json.JSONObject;

public class Paragraph {
    public String title, text,soTitle,video,audio,audioPoster,videoPoster;
    public long videoId=0,videoFeId,audioId=0,audioFeId;
    public boolean hasVideo=false,hasAudio=false;
    public int num;

    public Paragraph(JSONObject objParagraph)
            throws JSONException {
        // Media fields are reset first so a paragraph without video or audio ends with empty
        // strings and zero ids. Example: hasVideo false and hasAudio true leave video as "" and
        // videoId as 0, while the four audio keys must be present.
        this.video = "";
        this.videoId = 0;
        this.audioId = 0;
        this.videoPoster = "";
        this.videoFeId = 0;
        this.audioId = 0;
        this.audioPoster = "";
        this.audioFeId = 0;
        this.hasAudio = false;
        this.hasVideo = false;
        this.audio = "";
        this.title = objParagraph.getString("title");
        this.text = objParagraph.getString("text");
        this.soTitle = objParagraph.getString("soTitle");
        this.num = objParagraph.getInt("num");
        this.hasVideo = objParagraph.getBoolean("hasVideo");
        this.hasAudio = objParagraph.getBoolean("hasAudio");
        if (hasVideo){
            this.video = objParagraph.getString("video");
            this.videoFeId = objParagraph.getLong("videoFeId");
            this.videoId = objParagraph.getLong("videoId");
            this.videoPoster= objParagraph.getString("videoPoster");
        }
        if (hasAudio){

            this.audio = objParagraph.getString("audio");
            this.audioFeId = objParagraph.getLong("audioFeId");
            this.audioId = objParagraph.getLong("audioId");
            this.audioPoster= objParagraph.getString("audioPoster");
        }


    }


}
