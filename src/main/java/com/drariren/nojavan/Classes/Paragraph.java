package com.drariren.nojavan.Classes;

import org.json.JSONException;
import org.json.JSONObject;

public class Paragraph {
    public String title, text,soTitle,video,audio,audioPoster,videoPoster;
    public long videoId=0,videoFeId,audioId=0,audioFeId;
    public boolean hasVideo=false,hasAudio=false;
    public int num;

    public Paragraph(JSONObject objImage)
            throws JSONException {
        // Media fields start empty or zero, so a paragraph without video or audio never holds
        // nulls there.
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
        this.title = objImage.getString("title");
        this.text = objImage.getString("text");
        this.soTitle = objImage.getString("soTitle");
        this.num = objImage.getInt("num");
        this.hasVideo = objImage.getBoolean("hasVideo");
        this.hasAudio = objImage.getBoolean("hasAudio");
        // Video keys are read only when hasVideo is true, and then all four are required.
        if (hasVideo){
            this.video = objImage.getString("video");
            this.videoFeId = objImage.getLong("videoFeId");
            this.videoId = objImage.getLong("videoId");
            this.videoPoster= objImage.getString("videoPoster");
        }
        // Audio keys are read only when hasAudio is true, and then all four are required.
        if (hasAudio){

            this.audio = objImage.getString("audio");
            this.audioFeId = objImage.getLong("audioFeId");
            this.audioId = objImage.getLong("audioId");
            this.audioPoster= objImage.getString("audioPoster");
        }


    }


}
