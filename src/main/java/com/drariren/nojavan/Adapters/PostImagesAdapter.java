/*
 * Pages through a post's images, each shown in a full-size ImageView created in code. images and
 * feIds are parallel arrays matched by index. A bind uses the local cache file when the feId is
 * usable; otherwise it loads a thumbnail from the user-content server and caches it under that
 * feId. When the path is blank it falls back to def_back. One click listener, set through
 * setOnImageClickListener, is shared by all images.
 */
package com.drariren.nojavan.Adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.drariren.nojavan.R;
import com.drariren.nojavan.Tools.ImageCaching;
import com.drariren.nojavan.Tools.Variables;
import com.squareup.picasso.Picasso;

public class PostImagesAdapter extends RecyclerView.Adapter<PostImagesAdapter.ViewHolder> {

    private final Context context;
    private final String[] images;
    private final String[] feIds;
    private View.OnClickListener imageClickListener;

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView image;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            image = (ImageView) itemView;
        }
    }

    public PostImagesAdapter(Context context, String[] images, String[] feIds) {
        this.context = context;
        // Null arrays become empty ones, so getItemCount returns 0 and onBindViewHolder never
        // indexes a null array.
        this.images = images == null ? new String[0] : images;
        this.feIds = feIds == null ? new String[0] : feIds;
    }

    public void setOnImageClickListener(View.OnClickListener imageClickListener) {
        this.imageClickListener = imageClickListener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        ImageView image = new ImageView(context);
        image.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setAdjustViewBounds(false);
        image.setClickable(true);
        return new ViewHolder(image);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        final String source = images[position].trim();
        // feIds may be shorter than images, and a missing entry counts as "0", which turns off
        // both the cache lookup and caching. For example, images {"a.jpg","b.jpg"} with feIds
        // {"7"}: position 1 gets "0" and loads the b.jpg thumbnail without caching it.
        final String feId = position < feIds.length ? feIds[position].trim() : "0";

        // Cancelling first stops a load still pending for this ImageView from an earlier bind from
        // landing on top of the new image.
        Picasso.with(context).cancelRequest(holder.image);

        if (!"0".equals(feId) && !feId.isEmpty() && ImageCaching.isCached(feId)) {
            Picasso.with(context)
                    .load(ImageCaching.getImageFile(feId))
                    .placeholder(R.drawable.def_back)
                    .into(holder.image);
        } else if (!source.isEmpty()) {
            final String thumbUrl = ImageCaching.getThumb(Variables.getUGCServerAddress() + source,
                    2);
            Picasso.with(context)
                    .load(thumbUrl)
                    .placeholder(R.drawable.def_back)
                    .into(holder.image);
            if (!"0".equals(feId) && !feId.isEmpty()) {
                new ImageCaching().cacheImage(thumbUrl, feId);
            }
        } else {
            // With no cached file and a blank path, the default drawable is set directly, without
            // Picasso.
            holder.image.setImageResource(R.drawable.def_back);
        }

        // The lambda reads imageClickListener at each tap, so a listener set or replaced after
        // binding still applies. The tapped view is passed on, not the position.
        holder.image.setOnClickListener(view -> {
            if (imageClickListener != null) imageClickListener.onClick(view);
        });
    }

    @Override
    public void onViewRecycled(@NonNull ViewHolder holder) {
        // Cancelling the load and clearing the listener here means a recycled view carries no
        // pending load or old click handler while it waits to be rebound.
        Picasso.with(context).cancelRequest(holder.image);
        holder.image.setOnClickListener(null);
        super.onViewRecycled(holder);
    }

    @Override
    public int getItemCount() {
        return images.length;
    }
}
