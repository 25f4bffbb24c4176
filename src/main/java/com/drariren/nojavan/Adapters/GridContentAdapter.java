/*
 * Displays Content items as grid cards and opens a viewer activity when a card is tapped. The
 * adapter-wide type fixed at construction picks one layout for every card. In CUSTOM_TYPE, the
 * layout is chosen per item from getViewType, which maps each item's typeTitle string to one of
 * the type constants. onBindViewHolder loads the thumbnail through ImageCaching and Picasso, then
 * sets the title, the type label and the badge, and installs a click handler that routes by the
 * same constants. Adding a new kind of content therefore means touching getViewType,
 * onCreateViewHolder and the click handler together.
 */
package com.drariren.nojavan.Adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.drariren.nojavan.Classes.Content;
import com.drariren.nojavan.R;
import com.drariren.nojavan.Tools.ChangeFont;
import com.drariren.nojavan.Tools.ImageCaching;
import com.drariren.nojavan.Tools.ShowLog;
import com.drariren.nojavan.Tools.Variables;
import com.drariren.nojavan.activities.AudioPlayerActivity;
import com.drariren.nojavan.activities.FolderContentActivity;
import com.drariren.nojavan.activities.GraphicContentViewActivity;
import com.drariren.nojavan.activities.MeetingContentViewActivity;
import com.drariren.nojavan.activities.PicContentViewActivity;
import com.drariren.nojavan.activities.TextContentViewActivity;
import com.drariren.nojavan.activities.VideoPlayerActivity;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class GridContentAdapter extends RecyclerView.Adapter<GridContentAdapter.MyViewHolder> {
    private Context context;
    private ArrayList<Content> contents;
    private int type;

    /**
     * These constants serve both as adapter-wide modes and as return values of getViewType.
     * getViewType only ever returns 0, 1, 2, 3, 4 or 6, so FOLDER_TYPE and CUSTOM_TYPE act only as
     * adapter modes.
     */
    public static int VIDEO_TYPE = 0;
    public static int AUDIO_TYPE = 1;
    public static int GRAPHIC_TYPE = 2;
    public static int PIC_TYPE = 3;
    public static int TEXT_TYPE = 4;
    public static int CUSTOM_TYPE = 5;
    public static int MEETING_TYPE = 6;
    public static int FOLDER_TYPE = 7;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        CardView cardView;
        ImageView pic;
        TextView title, typeText;
        ConstraintLayout typeBadge;

        /**
         * The inner holder reads the adapter's type field, which the constructor sets before any
         * holder can be created.
         */
        public MyViewHolder(View view) {
            super(view);
            try {
                cardView = view.findViewById(R.id.cardView);
                pic = view.findViewById(R.id.image);
                title = view.findViewById(R.id.title);
                // typeText is only looked up in CUSTOM_TYPE and is null otherwise; onBindViewHolder
                // only uses it in that mode.
                if(type == CUSTOM_TYPE) {
                    typeText = view.findViewById(R.id.type);
                }

                // typeBadge is looked up in every layout, because onBindViewHolder sets its
                // visibility in every mode.
                typeBadge = view.findViewById(R.id.typeP1);

            } catch (Exception e) {
                ShowLog.show("error ---> ", e.toString());
            }


        }
    }

    public GridContentAdapter(Context context, ArrayList<Content> contents, int type) {
        this.context = context;
        this.contents = contents;
        this.type = type;
    }

    public MyViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        // Video and audio share the video layout; graphic, text and meeting share the graphic
        // layout; pic and folder share the pic layout.
        View view = null;
        if (type == VIDEO_TYPE) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_grid_content_video, null);
        } else if (type == AUDIO_TYPE) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_grid_content_video, null);
        } else if (type == GRAPHIC_TYPE) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_grid_content_graphic, null);
        } else if ( type == PIC_TYPE) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_grid_content_pic, null);
        } else if (type == TEXT_TYPE) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_grid_content_graphic, null);
        }
        else if (type == MEETING_TYPE) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_grid_content_graphic, null);
        }else if (type == FOLDER_TYPE) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_grid_content_pic, null);
        } else if (type == CUSTOM_TYPE) {
            // In CUSTOM_TYPE, viewType comes from getItemViewType, which calls getViewType. For
            // example, typeTitle "audio" gives 1, which picks the video layout.
            if (viewType == VIDEO_TYPE) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_grid_content_video, null);
            } else if (viewType == AUDIO_TYPE) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_grid_content_video, null);
            } else if (viewType == GRAPHIC_TYPE) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_grid_content_graphic, null);
            } else if (viewType == PIC_TYPE) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_grid_content_pic, null);
            } else if (viewType == TEXT_TYPE) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_grid_content_graphic, null);
            }
            else if (viewType == MEETING_TYPE) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_grid_content_graphic, null);
            }
        }
        ChangeFont.setFont(context, view, "sans.ttf");
        return new MyViewHolder(view);


    }

    public void onBindViewHolder(MyViewHolder holder, final int position) {


        try {
            // When feId is "0" no thumbnail is fetched and def_back is shown; otherwise feId is
            // the cache key.
            if (!contents.get(position).feId.equals("0"))
            {
                if (ImageCaching.isCached(contents.get(position).feId))
                {
                    Picasso.with(context).load(ImageCaching.getImageFile(contents.get(position).feId)).placeholder(R.drawable.def_back)
                            .into(holder.pic);
                } else {
                    // On a cache miss the thumbnail from getThumb with 2 is shown from the server
                    // address plus the pic path. It is then cached under feId, so later binds load
                    // the local file.
                    Picasso.with(context).load(ImageCaching.getThumb(Variables.getServerAddress()+ contents.get(position).pic, 2)).placeholder(R.drawable.def_back)
                            .into(holder.pic);
                    new ImageCaching().cacheImage(ImageCaching.getThumb(Variables.getServerAddress()+ contents.get(position).pic, 2), contents.get(position).feId);
                }
            } else {
                Picasso.with(context).load(R.drawable.def_back)
                        .into(holder.pic);
            }
            holder.title.setText(contents.get(position).title);


            holder.cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // FOLDER_TYPE is checked first and ignores the item's typeTitle. The id is
                    // sent as a String through concatenation, while the other targets get id in
                    // its own type: under "contentId" for video and audio, and under "id"
                    // otherwise. Each receiver must read the matching key and type.
                    if (type == FOLDER_TYPE) {
                        Intent intent = new Intent(context, FolderContentActivity.class);
                        intent.putExtra("id", contents.get(position).id + "");
                        context.startActivity(intent);
                    } else if (getViewType(position) == VIDEO_TYPE) {
                        Intent intent = new Intent(context, VideoPlayerActivity.class);
                        intent.putExtra("contentId", contents.get(position).id);
                        context.startActivity(intent);
                    } else if (getViewType(position) == AUDIO_TYPE) {
                        Intent intent = new Intent(context, AudioPlayerActivity.class);
                        intent.putExtra("contentId", contents.get(position).id);
                        context.startActivity(intent);
                    } else if (getViewType(position) == TEXT_TYPE) {
                        Intent intent = new Intent(context, TextContentViewActivity.class);
                        intent.putExtra("id", contents.get(position).id);
                        context.startActivity(intent);
                    }
                    else if (getViewType(position) == MEETING_TYPE) {
                        Intent intent = new Intent(context, MeetingContentViewActivity.class);
                        intent.putExtra("id", contents.get(position).id);
                        context.startActivity(intent);
                    }
                    else if (getViewType(position) == PIC_TYPE) {
                        Intent intent = new Intent(context, PicContentViewActivity.class);
                        intent.putExtra("id", contents.get(position).id);
                        context.startActivity(intent);
                    }
                    else if (getViewType(position) == GRAPHIC_TYPE) {
                        Intent intent = new Intent(context, GraphicContentViewActivity.class);
                        intent.putExtra("id", contents.get(position).id);
                        context.startActivity(intent);
                    }


                }
            });

            // Shows the raw type string, only in CUSTOM_TYPE, where typeText was looked up.
            if (type == CUSTOM_TYPE) {
                holder.typeText.setText(contents.get(position).type);
                holder.typeText.setVisibility(View.VISIBLE);
            }
            // The badge is hidden for items whose layoutTypeId is 101 and for every card in folder
            // mode. INVISIBLE keeps its space, so card layouts stay aligned.
            if (contents.get(position).layoutTypeId == 101 || type == FOLDER_TYPE)
                holder.typeBadge.setVisibility(View.INVISIBLE);
            else
                holder.typeBadge.setVisibility(View.VISIBLE);

        } catch (Exception e) {

            // Binding failures are only logged, so a card may be left without its image, title or
            // click handler.
            ShowLog.show("Error ---> ", e.toString());
        }

    }

    @Override
    public int getItemCount() {
        return contents.size();
    }

    /**
     * Unlike the other adapters, the view type here is the item's kind, so holders are shared
     * among items of the same kind. Outside CUSTOM_TYPE, onCreateViewHolder ignores viewType.
     */
    @Override
    public int getItemViewType(int i) {
        return getViewType(i);
    }

    int getViewType(int i) {
        // Any unrecognized typeTitle falls to the default and maps to PIC_TYPE. For example,
        // "folder" returns 3, which picks the pic layout and the pic viewer.
        switch (contents.get(i).typeTitle) {
            case "video":
                return VIDEO_TYPE;
            case "audio":
                return AUDIO_TYPE;
            case "meeting":
                return MEETING_TYPE;
            case "graphic":
                return GRAPHIC_TYPE;
            case "text":
                return TEXT_TYPE;
            case "pic":
                return PIC_TYPE;
            default:
                return PIC_TYPE;
        }
    }
}
