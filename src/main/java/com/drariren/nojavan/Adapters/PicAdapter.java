/*
 * Shows a gallery of pictures, and tapping one opens a zoom view. For each Pic, onBindViewHolder
 * builds a thumbnail URL from the server address and the pic path. If ImageCaching holds a copy
 * under the pic's feId, that file is shown; otherwise the URL is loaded and passed to ImageCaching
 * under the same feId. The card click hands the raw path, not the thumbnail, to
 * PicZoomViewActivity.
 */
package com.drariren.nojavan.Adapters;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.drariren.nojavan.Classes.Pic;
import com.drariren.nojavan.R;
import com.drariren.nojavan.Tools.ChangeFont;
import com.drariren.nojavan.Tools.ImageCaching;
import com.drariren.nojavan.Tools.ShowLog;
import com.drariren.nojavan.Tools.Variables;
import com.drariren.nojavan.activities.PicZoomViewActivity;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class PicAdapter extends RecyclerView.Adapter<PicAdapter.MyViewHolder> {

    private Activity context;
    private ArrayList<Pic> pics;

    public PicAdapter(Activity context, ArrayList<Pic> pics) {
        this.context = context;
        this.pics = pics;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_gallery_pic, parent, false);
        ChangeFont.setFont(context, v, "sans.ttf");
        return new MyViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull final MyViewHolder holder, final int position) {
        try {

            // feId is a String here and serves as the cache key unchanged. No check for an empty
            // or zero value is made before the lookup.
            String feId = pics.get(position).feId;
            // The thumbnail URL is built once and used both for display and as the address given
            // to ImageCaching below.
            String pic = ImageCaching.getThumb(Variables.getServerAddress()+pics.get(position).pic, 3);

            if(ImageCaching.isCached(feId)){
                Picasso.with(context)
                    .load(ImageCaching.getImageFile(feId))
                    .placeholder(R.drawable.def_back)
                    .into(holder.pic);
            }else{
                Picasso.with(context)
                        .load(pic)
                        .placeholder(R.drawable.def_back)
                        .into(holder.pic);

                // The thumbnail URL is stored under feId, the same key the isCached check above
                // reads on later binds.
                new ImageCaching().cacheImage(pic, feId);
            }

            holder.cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, PicZoomViewActivity.class);
                    // The zoom screen receives the original pic path rather than the thumbnail
                    // URL, along with feId and download set to true.
                    intent.putExtra("pic", pics.get(position).pic);
                    intent.putExtra("feId", pics.get(position).feId);
                    intent.putExtra("download", true);
                    context.startActivity(intent);
                }
            });


        } catch (Exception e) {
            ShowLog.show("Error ---> ", e.toString());
        }
    }

    @Override
    public int getItemCount() {
        return pics.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Returning the position gives each picture its own view type, so a holder is rebound only
        // to its own position.
        return position;
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        ImageView pic;
        CardView cardView;

        public MyViewHolder(View itemView) {
            super(itemView);
            try {
                cardView = itemView.findViewById(R.id.card1);
                pic = itemView.findViewById(R.id.image1);
            } catch (Exception e) {
                ShowLog.show("error ---> ", e.toString());
            }
        }
    }
}
