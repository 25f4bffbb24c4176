/*
 * Renders text paragraphs, each with a number, an optional title and subtitle, optional video and
 * audio cards, and an HTML body drawn in a WebView. onBindViewHolder takes all of this from one
 * Paragraph, and an empty title or subtitle string hides its view. Each media card shows a poster,
 * taken from the local image cache when present and downloaded otherwise. Tapping a card opens the
 * matching player activity with the media id. getItemViewType returns the position, so each holder
 * is rebound only to its own row.
 */
package com.drariren.nojavan.Adapters;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.drariren.nojavan.Classes.Paragraph;
import com.drariren.nojavan.R;
import com.drariren.nojavan.Tools.ChangeFont;
import com.drariren.nojavan.Tools.ImageCaching;
import com.drariren.nojavan.Tools.ShowLog;
import com.drariren.nojavan.Tools.Variables;
import com.drariren.nojavan.activities.AudioPlayerActivity;
import com.drariren.nojavan.activities.VideoPlayerActivity;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class ParagraphAdapter extends RecyclerView.Adapter<ParagraphAdapter.MyViewHolder> {

    private Activity context;
    private ArrayList<Paragraph> paragraphs;

    public ParagraphAdapter(Activity context, ArrayList<Paragraph> paragraphs) {
        this.context = context;
        this.paragraphs = paragraphs;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_text_paragraph, null);
        ChangeFont.setFont(context, v, "sans.ttf");
        return new MyViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull final MyViewHolder holder, final int position) {
        // title and soTitle are compared with equals on the string itself, so a null value throws.
        // The catch at the end logs it, and the rest of this row, including the HTML body, stays
        // unbound.
        try {
            // Appending "" turns num into a String, so setText takes the text overload instead of
            // treating an int as a resource id.
            holder.num.setText(paragraphs.get(position).num+"");

            if (!paragraphs.get(position).title.equals("")) {
                holder.title.setVisibility(View.VISIBLE);
                holder.title.setText(paragraphs.get(position).title);
            } else {
                holder.title.setVisibility(View.GONE);
            }

            // An empty subtitle hides the enclosing soParent layout, not only the subtitle text
            // view.
            if (!paragraphs.get(position).soTitle.equals("")) {
                holder.soParent.setVisibility(View.VISIBLE);
                holder.soTitle.setText(paragraphs.get(position).soTitle);
            } else {
                holder.soParent.setVisibility(View.GONE);
            }

            if (paragraphs.get(position).hasVideo){

                holder.videoPlayerParent.setVisibility(View.VISIBLE);

                // A poster id above zero selects the cache path. If the id is cached, the stored
                // file is loaded. Otherwise the thumbnail URL built from the server address and
                // poster path is loaded and the same URL is handed to ImageCaching under that id,
                // the key isCached checks. An id of zero or below skips both and shows def_back;
                // for example, videoFeId 0 gives the default background.
                if(paragraphs.get(position).videoFeId > 0){
                    if (ImageCaching.isCached(paragraphs.get(position).videoFeId)) {
                        Picasso.with(context)
                                .load(ImageCaching.getImageFile(paragraphs.get(position).videoFeId))
                                .placeholder(R.drawable.def_back)
                                .into(holder.videoPoster);
                    } else {
                        Picasso.with(context)
                                .load(ImageCaching.getThumb(Variables.getServerAddress()+paragraphs.get(position).videoPoster, 3))
                                .placeholder(R.drawable.def_back)
                                .into(holder.videoPoster);

                        new ImageCaching().cacheImage(ImageCaching.getThumb(Variables.getServerAddress()+paragraphs.get(position).videoPoster, 3), paragraphs.get(position).videoFeId);
                    }

                }else{
                    Picasso.with(context)
                            .load(R.drawable.def_back)
                            .into(holder.videoPoster);
                }

                // The listener reads videoId from this bind's position when tapped and sends it as
                // the "contentId" extra in String form. The player receives the id, not the
                // poster.
                holder.videoPlayerParent.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(context, VideoPlayerActivity.class);
                        intent.putExtra("contentId", String.valueOf(paragraphs.get(position).videoId));
                        context.startActivity(intent);
                    }
                });

            }else{
                holder.videoPlayerParent.setVisibility(View.GONE);
            }

            // The audio card repeats the video steps using audioFeId, audioPoster and audioId, and
            // opens AudioPlayerActivity.
            if (paragraphs.get(position).hasAudio){

                holder.audioPlayerParent.setVisibility(View.VISIBLE);

                if(paragraphs.get(position).audioFeId > 0){
                    if (ImageCaching.isCached(paragraphs.get(position).audioFeId)) {
                        Picasso.with(context)
                                .load(ImageCaching.getImageFile(paragraphs.get(position).audioFeId))
                                .placeholder(R.drawable.def_back)
                                .into(holder.audioPoster);
                    } else {
                        Picasso.with(context)
                                .load(ImageCaching.getThumb(Variables.getServerAddress()+paragraphs.get(position).audioPoster, 3))
                                .placeholder(R.drawable.def_back)
                                .into(holder.audioPoster);
                        new ImageCaching().cacheImage(ImageCaching.getThumb(Variables.getServerAddress()+paragraphs.get(position).audioPoster, 3), paragraphs.get(position).audioFeId);
                    }

                }else{
                    Picasso.with(context)
                            .load(R.drawable.def_back)
                            .into(holder.audioPoster);
                }

                holder.audioPlayerParent.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(context, AudioPlayerActivity.class);
                        intent.putExtra("contentId", String.valueOf(paragraphs.get(position).audioId));
                        context.startActivity(intent);
                    }
                });

            }else{
                holder.audioPlayerParent.setVisibility(View.GONE);
            }

            String mime = "text/html";
            String encoding = "UTF-8";
            String baseUrl = Variables.getServerAddress();
            // The style block is placed before the paragraph's raw HTML. It loads the bundled sans
            // font from the app assets, forces 14px justified right-to-left text with double line
            // height, and makes images full width with rounded corners and a shadow.
            String html = "<style type='text/css'> @font-face {font-family: 'sans'; src: url('file:///android_asset/fonts/sans.ttf')}" +
                    "* {font-family:'sans' !important;font-size: 14px !important; line-height: 2; text-align: justify; direction:rtl;} " +
                    "body {padding : 0 15px;} img {width:100%; height : auto; border-radius : 10px; box-shadow : 0px 0px 8px gray;}" +
                    "</style>" + paragraphs.get(position).text;

            // Using the server address as the base URL lets relative image paths and links in the
            // paragraph HTML resolve against that server. The empty last argument is the history
            // URL.
            holder.content.loadDataWithBaseURL(baseUrl, html, mime, encoding,"");
        } catch (Exception e) {
            ShowLog.show("Error ---> ", e.toString());
        }
    }

    @Override
    public int getItemCount() {
        return paragraphs.size();
    }

    @Override
    public int getItemViewType(int position) {
        return position;
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        TextView num,title,soTitle;
        WebView content;
        RelativeLayout soParent;
        ImageView videoPoster,audioPoster;
        RelativeLayout videoPlayerParent, audioPlayerParent;

        public MyViewHolder(View itemView) {
            super(itemView);
            try {
                title = itemView.findViewById(R.id.title);
                content = itemView.findViewById(R.id.content);
                num = itemView.findViewById(R.id.num);
                soTitle = itemView.findViewById(R.id.soTitle);
                soParent = itemView.findViewById(R.id.soTitleParent);
                videoPoster = itemView.findViewById(R.id.videoPoster);
                videoPlayerParent = itemView.findViewById(R.id.videoParent);
                audioPoster = itemView.findViewById(R.id.audioPoster);
                audioPlayerParent = itemView.findViewById(R.id.audioParent);

            } catch (Exception e) {
                ShowLog.show("error ---> ", e.toString());
            }
        }
    }
}
