/*
 * Routes an incoming view link to the matching content screen by looking for a type keyword
 * anywhere in the link and taking the text after its last "=" as the content id. onCreate stores
 * the activity as the launch context, and onResume does the routing. The first resume with an
 * ACTION_VIEW intent opens a viewer. A later resume of the same instance opens MainActivity and
 * finishes this one, so returning from the viewer leads to the main screen.
 */
package com.drariren.nojavan.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.drariren.nojavan.R;

public class RouterActivity extends AppCompatActivity {

    /**
     * Set to false after the first routed resume; being an instance field, it starts true again if
     * the activity is recreated.
     */
    boolean first = true;
    public static int VIDEO_TYPE = 0;
    public static int GRAPHIC_TYPE = 2;
    public static int AUDIO_TYPE = 1;
    public static int TEXT_TYPE = 4;
    public static int PIC_TYPE = 3;
    public static int MEETING_TYPE = 6;
    /**
     * Assigned in onCreate, which the lifecycle runs before onResume, so it is set by the time the
     * routing intents are built.
     */
    Activity context;

    @Override
    protected void onResume() {
        super.onResume();


        Intent appLinkIntent = getIntent();
        String appLinkAction = appLinkIntent.getAction();
        appLinkIntent.getData();

        if (Intent.ACTION_VIEW.equals(appLinkAction)) {
            if (first) {
                first = false;
                String fullPath = appLinkIntent.getDataString();
                String path = appLinkIntent.getDataString();
                // The id is whatever follows the last "=", e.g. "...?video=42" splits into
                // ["...?video", "42"] and gives "42"; with no "=" the whole data string becomes
                // the id.
                String[] pathParts = path.split("=");
                String id = pathParts[pathParts.length - 1];
                // Video and audio viewers receive the id under "contentId", while the other
                // viewers receive it under "id".
                if (getViewType(fullPath) == VIDEO_TYPE) {
                    Intent intent = new Intent(context, VideoPlayerActivity.class);
                    intent.putExtra("contentId", id);
                    startActivity(intent);
                } else if (getViewType(fullPath) == AUDIO_TYPE) {
                    Intent intent = new Intent(context, AudioPlayerActivity.class);
                    intent.putExtra("contentId", id);
                    startActivity(intent);
                } else if (getViewType(fullPath) == TEXT_TYPE) {
                    Intent intent = new Intent(context, TextContentViewActivity.class);
                    intent.putExtra("id", id);
                    startActivity(intent);
                } else if (getViewType(fullPath) == MEETING_TYPE) {
                    Intent intent = new Intent(context, MeetingContentViewActivity.class);
                    intent.putExtra("id", id);
                    startActivity(intent);
                } else if (getViewType(fullPath) == PIC_TYPE) {
                    Intent intent = new Intent(context, PicContentViewActivity.class);
                    intent.putExtra("id", id);
                    startActivity(intent);
                } else if (getViewType(fullPath) == GRAPHIC_TYPE) {
                    Intent intent = new Intent(context, GraphicContentViewActivity.class);
                    intent.putExtra("id", id);
                    startActivity(intent);
                }

            } else {
                Intent intent = new Intent(context, MainActivity.class);
                startActivity(intent);
                finish();
            }

        }


    }

    /**
     * The order of checks decides ties: a string containing both "text" and "video" maps to
     * TEXT_TYPE, and one that matches no keyword also falls back to TEXT_TYPE.
     */
    public static int getViewType(String typeName) {
        if (typeName.contains("text"))
            return TEXT_TYPE;
        else if (typeName.contains("audio"))
            return AUDIO_TYPE;
        else if (typeName.contains("meeting"))
            return MEETING_TYPE;
        else if (typeName.contains("pic"))
            return PIC_TYPE;
        else if (typeName.contains("video"))
            return VIDEO_TYPE;
        else if (typeName.contains("graphic"))
            return GRAPHIC_TYPE;
        else
            return TEXT_TYPE;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_router);

        context = this;

    }
}
