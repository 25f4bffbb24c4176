/*
 * Shows one slide of a slider: an image loaded through Picasso, an optional title, and a click
 * that opens the matching content screen. onCreate reads the slide's picture path, ids, title,
 * type and title flag from the arguments. onCreateView loads the image from the local cache or the
 * server, wires the touch and click handlers, and shows or hides the title. onActivityCreated then
 * applies the font. Touches are reported back to the fragment passed to setFragment, which must be
 * a HomeFragment and must be set before the image can be touched.
 */
package com.drariren.nojavan.Fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.drariren.nojavan.G;
import com.drariren.nojavan.R;
import com.drariren.nojavan.Tools.ChangeFont;
import com.drariren.nojavan.Tools.ImageCaching;
import com.drariren.nojavan.Tools.Variables;
import com.drariren.nojavan.activities.AudioPlayerActivity;
import com.drariren.nojavan.activities.GraphicContentViewActivity;
import com.drariren.nojavan.activities.MeetingContentViewActivity;
import com.drariren.nojavan.activities.PicContentViewActivity;
import com.drariren.nojavan.activities.TextContentViewActivity;
import com.drariren.nojavan.activities.VideoPlayerActivity;
import com.squareup.picasso.Picasso;

public class ImageSlideFragment extends Fragment {
    /**
     * Codes returned by getViewType and compared in the click handler to choose which activity to
     * open.
     */
    public static int VIDEO_TYPE = 0;
    public static int AUDIO_TYPE = 1;
    public static int GRAPHIC_TYPE = 2;
    public static int PIC_TYPE = 3;
    public static int TEXT_TYPE = 4;
    public static int CUSTOM_TYPE = 5;
    public static int MEETING_TYPE = 6;
    Bundle extra = null;
    String pic;
    ImageView image;
    Activity context;
    String feId;
    String title;
    View rootView;
    Fragment fragment;
    private GestureDetector gestureDetector;
    String id = null;
    String type = null;
    boolean hasTitle = true;

    /**
     * Holds the parent slider fragment; the touch listener casts it to HomeFragment, so it must be
     * set before the view receives touches.
     */
    public void setFragment(Fragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        extra = getArguments();
        context = getActivity();
        if (extra != null) {
            // The argument is a path relative to the server address, and the full URL is the two
            // strings joined directly with no separator added.
            pic = Variables.getServerAddress() + extra.getString("pic");
            feId = extra.getString("feId");
            title = extra.getString("title");
            id = extra.getString("id");
            type = extra.getString("type");
            // Titles are shown unless the caller explicitly passes false.
            hasTitle = extra.getBoolean("hasTitle", true);
        }


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_image_slide, container, false);

        image = rootView.findViewById(R.id.image);

        // A cached copy under feId is preferred; otherwise the image comes from the network, and a
        // thumbnail of the same URL is cached under feId so a later slide with that id loads
        // locally.
        if (ImageCaching.isCached(feId)) {
            Picasso.with(G.context).load(ImageCaching.getImageFile(feId)).placeholder(R.drawable.def_back).into(image);
        } else {
            Picasso.with(G.context).load(pic).placeholder(R.drawable.def_back).into(image);
            new ImageCaching().cacheImage(ImageCaching.getThumb(pic, 0), feId);
        }
        image.setOnTouchListener(new View.OnTouchListener() {
            // The parent's touched flag stays true from press until the finger lifts or the
            // gesture is cancelled: ACTION_DOWN and ACTION_MOVE set it, and ACTION_UP or
            // ACTION_CANCEL clears it.
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                ((HomeFragment) (fragment)).touched = !(event.getAction() == MotionEvent.ACTION_UP
                        || event.getAction() == MotionEvent.ACTION_CANCEL);
                // Returning false leaves the event unconsumed, so the click listener below still
                // fires.
                return false;
            }
        });
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Video and audio screens receive the id under "contentId", the other screens
                // under "id"; an unknown type string maps to PIC_TYPE and opens the picture
                // screen.
                if (getViewType(type) == VIDEO_TYPE) {
                    Intent intent = new Intent(context, VideoPlayerActivity.class);
                    intent.putExtra("contentId", id);
                    context.startActivity(intent);
                } else if (getViewType(type) == AUDIO_TYPE) {
                    Intent intent = new Intent(context, AudioPlayerActivity.class);
                    intent.putExtra("contentId", id);
                    context.startActivity(intent);
                } else if (getViewType(type) == TEXT_TYPE) {
                    Intent intent = new Intent(context, TextContentViewActivity.class);
                    intent.putExtra("id", id);
                    context.startActivity(intent);
                } else if (getViewType(type) == MEETING_TYPE) {
                    Intent intent = new Intent(context, MeetingContentViewActivity.class);
                    intent.putExtra("id", id);
                    context.startActivity(intent);
                } else if (getViewType(type) == PIC_TYPE) {
                    Intent intent = new Intent(context, PicContentViewActivity.class);
                    intent.putExtra("id", id);
                    context.startActivity(intent);
                } else if (getViewType(type) == GRAPHIC_TYPE) {
                    Intent intent = new Intent(context, GraphicContentViewActivity.class);
                    intent.putExtra("id", id);
                    context.startActivity(intent);
                }
            }
        });
        // The title view is shown only when the title is non-empty and hasTitle is set; otherwise
        // it is removed from the layout with GONE.
        if (title.length() > 0 && hasTitle) {
            rootView.findViewById(R.id.title).setVisibility(View.VISIBLE);
            ((TextView) rootView.findViewById(R.id.title)).setText(title);
        } else
            rootView.findViewById(R.id.title).setVisibility(View.GONE);

        return rootView;
    }

    /**
     * Maps the type string to a code; matching is exact and case-sensitive, so "Video" falls
     * through to the default PIC_TYPE.
     */
    int getViewType(String type) {
        switch (type) {
            case "pic":
                return PIC_TYPE;
            case "video":
                return VIDEO_TYPE;
            case "audio":
                return AUDIO_TYPE;
            case "text":
                return TEXT_TYPE;
            case "meeting":
                return MEETING_TYPE;
            case "graphic":
                return GRAPHIC_TYPE;
            default:
                return PIC_TYPE;
        }
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView in the fragment lifecycle, so rootView is already inflated when
        // the font is applied to it.
        context = getActivity();
        ChangeFont.setFont(getActivity(), rootView, "sans.ttf");

    }

}
