/*
 * Binds posts from a shared list into grid cards. Each card shows one image or, for picture posts
 * with several comma-separated URLs, a swipeable pager with a page counter. It also shows the
 * title, the date and a play icon for video and audio, and a tap opens a viewer activity chosen by
 * post type. The constructor used picks the footer: the author's avatar and name, the post's own
 * review status, or nothing. onBindViewHolder first resets the per-row state that onViewRecycled
 * also clears, so a reused card does not keep the previous post's pager, callback or visibility.
 */
package com.drariren.nojavan.Adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.drariren.nojavan.Classes.Post;
import com.drariren.nojavan.PostTextViewActivity;
import com.drariren.nojavan.R;
import com.drariren.nojavan.Tools.ChangeFont;
import com.drariren.nojavan.Tools.ImageCaching;
import com.drariren.nojavan.Tools.ShowLog;
import com.drariren.nojavan.Tools.Variables;
import com.drariren.nojavan.activities.PostPicViewActivity;
import com.drariren.nojavan.activities.PostVideoPlayerActivity;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class GridPostAdapter extends RecyclerView.Adapter<GridPostAdapter.MyViewHolder> {

    private Context context;
    private ArrayList<Post> contents;
    /**
     * userInfo selects the author footer and is checked before myPost, so it wins when both are
     * set; with neither set, the footer is hidden.
     */
    private boolean userInfo = false, myPost;

    public GridPostAdapter(Context context, ArrayList<Post> content) {

        this.context = context;
        this.contents = content;

    }

    /**
     * Selects the footer that shows each post's review status in place of an author name.
     */
    public GridPostAdapter(Context context, ArrayList<Post> content, int val) {

        this.context = context;
        this.contents = content;
        this.myPost = true;

    }

    public GridPostAdapter(Context context, ArrayList<Post> content, boolean userInfo) {

        this.context = context;
        this.contents = content;
        this.userInfo = userInfo;

    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_grid_post, parent, false);
        ChangeFont.setFont(context, view, "sans.ttf");
        return new MyViewHolder(view);

    }

    @Override
    public void onBindViewHolder(@NonNull final MyViewHolder holder, int position) {

        try {

            // Holders are reused, so a callback left from an earlier multi-image post is removed
            // first; otherwise it would keep writing that post's image count into the counter.
            if (holder.pageChangeCallback != null) {

                holder.imagesPager.unregisterOnPageChangeCallback(holder.pageChangeCallback);
                holder.pageChangeCallback = null;

            }

            // Dropping the old pager adapter releases the previous post's pages, whether or not
            // this post uses the pager.
            holder.imagesPager.setAdapter(null);

            // Default layout is a single visible image with pager, counter, play icon and status
            // hidden; the branches below switch on only what they need.
            holder.pic.setVisibility(View.VISIBLE);
            holder.imagesPager.setVisibility(View.GONE);
            holder.imageCounter.setVisibility(View.GONE);
            holder.playIcon.setVisibility(View.GONE);
            holder.status.setVisibility(View.GONE);
            // Taps on the image are forwarded to the card, whose listener is set further down per
            // post type; picture posts replace this with a direct listener.
            holder.pic.setOnClickListener(v -> holder.cardView.performClick());

            final Post post = contents.get(position);

            // Both fields may hold comma-separated lists; entry i of feIds is used as the cache
            // key for image i.
            final String[] imageUrls = splitValues(post.pic);
            final String[] feIds = splitValues(post.feId);

            // Only picture posts with at least two URLs get the pager; a single URL, or another
            // type even with several URLs, takes the single-image path using the first entry.
            if ("PIC".equals(post.type) && imageUrls.length > 1) {

                holder.pic.setVisibility(View.GONE);
                holder.imagesPager.setVisibility(View.VISIBLE);
                holder.imageCounter.setVisibility(View.VISIBLE);

                // Right-to-left layout makes the first image the rightmost page, so swiping runs
                // from right to left.
                holder.imagesPager.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
                holder.imagesPager.setOrientation(ViewPager2.ORIENTATION_HORIZONTAL);
                holder.imagesPager.setUserInputEnabled(true);

                PostImagesAdapter imagesAdapter = new PostImagesAdapter(context, imageUrls, feIds);
                imagesAdapter.setOnImageClickListener(v -> holder.cardView.performClick());

                holder.imagesPager.setAdapter(imagesAdapter);
                // Passing false skips the scroll animation, so a rebound pager shows the first
                // image at once.
                holder.imagesPager.setCurrentItem(0, false);

                holder.imageCounter.setText("1 / " + imageUrls.length);

                holder.pageChangeCallback = new ViewPager2.OnPageChangeCallback() {

                    @Override
                    public void onPageSelected(int position) {

                        // onPageSelected gives a zero-based index: with 3 images, the third page
                        // yields "3 / 3".
                        holder.imageCounter.setText((position + 1) + " / " + imageUrls.length);

                    }

                };

                holder.imagesPager.registerOnPageChangeCallback(holder.pageChangeCallback);

            } else {

                final String firstImage = imageUrls.length > 0 ? imageUrls[0] : "";
                // "0" is the value splitValues treats as no ID, so loadPostImage skips the cache
                // when feIds is empty.
                final String firstFeId = feIds.length > 0 ? feIds[0] : "0";

                loadPostImage(holder.pic, firstImage, firstFeId);

            }

            // Both views are sized because the pager and the single image swap visibility from
            // post to post.
            setImageRatio(holder.pic);
            setImageRatio(holder.imagesPager);

            holder.title.setText(post.title);
            holder.date.setText(post.date);

            if ("VIDEO".equals(post.type)) {

                holder.playIcon.setVisibility(View.VISIBLE);

                holder.cardView.setOnClickListener(v -> {

                    Intent i = new Intent(context, PostVideoPlayerActivity.class);
                    i.putExtra("id", "" + post.id);

                    context.startActivity(i);

                });

            } else if ("PIC".equals(post.type)) {

                holder.playIcon.setVisibility(View.GONE);

                View.OnClickListener openPostListener = v -> {

                    Intent i = new Intent(context, PostPicViewActivity.class);
                    i.putExtra("id", String.valueOf(post.id));

                    context.startActivity(i);

                };

                holder.cardView.setOnClickListener(openPostListener);
                holder.pic.setOnClickListener(openPostListener);

            } else if ("AUDIO".equals(post.type)) {

                holder.playIcon.setVisibility(View.VISIBLE);

                holder.cardView.setOnClickListener(v -> {

                    Intent i = new Intent(context, PostVideoPlayerActivity.class);
                    i.putExtra("id", "" + post.id);
                    i.putExtra("isAudio", "true");

                    context.startActivity(i);

                });

            } else {

                holder.playIcon.setVisibility(View.GONE);

                holder.cardView.setOnClickListener(v -> {

                    Intent i = new Intent(context, PostTextViewActivity.class);
                    i.putExtra("id", "" + post.id);

                    context.startActivity(i);

                });

            }

            if (userInfo) {

                holder.userInfo.setVisibility(View.VISIBLE);

                // An avFeId of "0" means there is no cache key. A null avFeId or statusDesc throws
                // here and is caught below, leaving the rest of the row unbound.
                if (!post.avFeId.equals("0")) {

                    // Uses the cached local file when present; otherwise it loads the thumbnail
                    // from the UGC server and starts caching it under avFeId, so later binds read
                    // from disk.
                    if (ImageCaching.isCached(post.avFeId)) {

                        Picasso.with(context)
                                .load(ImageCaching.getImageFile(post.avFeId))
                                .placeholder(R.drawable.ic_boy)
                                .into(holder.avatar);

                    } else {

                        String pic = ImageCaching.getThumb(
                                Variables.getUGCServerAddress() + post.avatar,
                                2
                        );

                        Picasso.with(context)
                                .load(pic)
                                .placeholder(R.drawable.ic_boy)
                                .into(holder.avatar);

                        new ImageCaching().cacheImage(pic, post.avFeId);

                    }

                } else {

                    // With no avatar key, mf equal to 1 selects one default drawable and any other
                    // value selects the other.
                    if (post.mf == 1) {

                        holder.avatar.setImageResource(R.drawable.ic_boy);

                    } else {

                        holder.avatar.setImageResource(R.drawable.ic_girl);

                    }

                }

                holder.name.setText(post.name);

                // An empty statusDesc leaves the status view hidden from the reset above. Status 3
                // colors it red, 1 green and 0 orange; any other value shows it with whatever
                // background it already had.
                if (!post.statusDesc.equals("")) {

                    holder.status.setVisibility(View.VISIBLE);

                    switch (post.status) {

                        case 3:

                            holder.status.setBackgroundColor(context.getResources().getColor(R.color.red));

                            break;

                        case 1:

                            holder.status.setBackgroundColor(context.getResources().getColor(R.color.green));

                            break;

                        case 0:

                            holder.status.setBackgroundColor(context.getResources().getColor(R.color.orange));

                            break;

                    }

                }

            } else if (myPost == true) {

                holder.userInfo.setVisibility(View.VISIBLE);

                // Uses the same colors as the author footer, but the name field is reused to show
                // a fixed status label in the matching color instead of an author name.
                if (!post.statusDesc.equals("")) {

                    holder.status.setVisibility(View.VISIBLE);

                    switch (post.status) {

                        case 3:

                            holder.status.setBackgroundColor(context.getResources().getColor(R.color.red));
                            holder.name.setText("حذف شده");
                            holder.name.setTextColor(context.getResources().getColor(R.color.red));

                            break;

                        case 1:

                            holder.status.setBackgroundColor(context.getResources().getColor(R.color.green));
                            holder.name.setText("تایید شده");
                            holder.name.setTextColor(context.getResources().getColor(R.color.green));

                            break;

                        case 0:

                            holder.status.setBackgroundColor(context.getResources().getColor(R.color.orange));
                            holder.name.setText("در انتظار تایید");
                            holder.name.setTextColor(context.getResources().getColor(R.color.orange));

                            break;

                    }

                }

            } else {

                holder.userInfo.setVisibility(View.GONE);

            }

        } catch (Exception e) {

            // Any exception during binding is only logged, so the card keeps whatever was set
            // before the failure.
            ShowLog.show("Error ---> ", e.toString());

        }

    }

    /**
     * Height is set after layout, once the measured width is known: a width of 300 gives (int)(300
     * × 0.667) = 200. If the view has not been measured yet (width 0), its height is left
     * unchanged.
     */
    private void setImageRatio(@NonNull View targetView) {

        targetView.post(() -> {

            int width = targetView.getMeasuredWidth();

            if (width <= 0) {

                return;

            }

            ViewGroup.LayoutParams layoutParams = targetView.getLayoutParams();
            layoutParams.height = (int) (width * 0.667f);

            targetView.setLayoutParams(layoutParams);

        });

    }

    /**
     * Splits a comma-separated field into trimmed, non-empty parts; null, blank or "0" yields an
     * empty array. For example, " a.jpg, ,b.jpg " gives ["a.jpg", "b.jpg"].
     */
    private String[] splitValues(String value) {

        if (value == null || value.trim().isEmpty() || value.equals("0")) {

            return new String[0];

        }

        String[] values = value.split(",");
        ArrayList<String> list = new ArrayList<>();

        for (String item : values) {

            String clean = item.trim();

            if (!clean.isEmpty()) {

                list.add(clean);

            }

        }

        return list.toArray(new String[0]);

    }

    /**
     * A blank path shows the default drawable. A usable feId that is already cached loads the
     * local file. Otherwise the thumbnail URL is built from the UGC server address and the trimmed
     * path, then loaded and cached under feId when there is one, so the next bind takes the local
     * path.
     */
    private void loadPostImage(@NonNull ImageView imageView, String path, String feId) {

        if (path == null || path.trim().isEmpty()) {

            Picasso.with(context).load(R.drawable.def_back).into(imageView);
            return;

        }

        if (feId != null && !feId.equals("0") && ImageCaching.isCached(feId)) {

            Picasso.with(context)
                    .load(ImageCaching.getImageFile(feId))
                    .placeholder(R.drawable.def_back)
                    .into(imageView);

        } else {

            String pic = ImageCaching.getThumb(
                    Variables.getUGCServerAddress() + path.trim(),
                    2
            );

            Picasso.with(context)
                    .load(pic)
                    .placeholder(R.drawable.def_back)
                    .into(imageView);

            if (feId != null && !feId.equals("0")) {

                new ImageCaching().cacheImage(pic, feId);

            }

        }

    }

    /**
     * Undoes per-row state when a card leaves the screen. The pager callback and adapter are
     * dropped, and pending Picasso loads are cancelled so a late result cannot land in a view that
     * now shows another post. Visibility returns to the single-image default that onBindViewHolder
     * also starts from.
     */
    @Override
    public void onViewRecycled(@NonNull MyViewHolder holder) {

        super.onViewRecycled(holder);

        if (holder.pageChangeCallback != null) {

            holder.imagesPager.unregisterOnPageChangeCallback(holder.pageChangeCallback);
            holder.pageChangeCallback = null;

        }

        holder.imagesPager.setAdapter(null);

        Picasso.with(context).cancelRequest(holder.pic);
        Picasso.with(context).cancelRequest(holder.avatar);

        holder.pic.setImageDrawable(null);
        holder.avatar.setImageDrawable(null);

        holder.title.setText("");
        holder.date.setText("");
        holder.name.setText("");

        holder.status.setVisibility(View.GONE);
        holder.playIcon.setVisibility(View.GONE);
        holder.imageCounter.setVisibility(View.GONE);
        holder.imagesPager.setVisibility(View.GONE);
        holder.pic.setVisibility(View.VISIBLE);

    }

    @Override
    public int getItemCount() {

        return contents.size();

    }

    /**
     * Appends in place and notifies only the new range: with 10 existing posts and 5 new ones,
     * positions 10 to 14 are reported as inserted. contents refers to the list passed to the
     * constructor, so that list gains the items too.
     */
    public void addItems(ArrayList<Post> newItems) {

        int oldSize = contents.size();

        contents.addAll(newItems);

        notifyItemRangeInserted(oldSize, newItems.size());

    }

    /**
     * Looks up the card's views once per inflated layout. pageChangeCallback is stored here so
     * that both bind and recycle can unregister it.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {

        CardView cardView;

        ImageView pic;
        ViewPager2 imagesPager;
        TextView imageCounter;

        ImageView playIcon;

        TextView title, date;

        LinearLayout userInfo;

        ImageView avatar;
        View status;
        TextView name;

        ViewPager2.OnPageChangeCallback pageChangeCallback;

        public MyViewHolder(@NonNull View itemView) {

            super(itemView);

            try {

                cardView = itemView.findViewById(R.id.cardView);

                pic = itemView.findViewById(R.id.image);
                imagesPager = itemView.findViewById(R.id.imagesPager);
                imageCounter = itemView.findViewById(R.id.imageCounter);

                playIcon = itemView.findViewById(R.id.playIcon);

                title = itemView.findViewById(R.id.title);
                date = itemView.findViewById(R.id.date);

                userInfo = itemView.findViewById(R.id.userInfo);

                avatar = itemView.findViewById(R.id.avatar);
                status = itemView.findViewById(R.id.status);
                name = itemView.findViewById(R.id.name);

            } catch (Exception e) {

                ShowLog.show("error ---> ", e.toString());

            }

        }

    }

}
