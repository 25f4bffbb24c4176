/*
 * Feeds a RecyclerView row with a capped preview of reward items, ending in a More cell when the
 * list is longer than the cap. submit replaces the backing list and redraws every cell.
 * getItemCount, getItemViewType and onBindViewHolder each work out the layout by comparing the
 * list size with maxPreview, and the More cell takes the last slot. Item and More taps go to the
 * Listener, and each item's icon is drawn through RewardArtwork.
 */
package com.drariren.nojavan.Adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.drariren.nojavan.Classes.ProfileUi;
import com.drariren.nojavan.Classes.RewardArtwork;
import com.drariren.nojavan.Classes.UiRewardItem;
import com.drariren.nojavan.R;

import java.util.ArrayList;
import java.util.List;

/** The More cell is a real item at the end. */
public class RewardRowAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Receives taps; the adapter accepts a null listener and then ignores clicks.
     */
    public interface Listener {
        void onItemClicked(UiRewardItem item);

        void onMoreClicked();
    }

    private static final int TYPE_ITEM = 1;
    private static final int TYPE_MORE = 2;

    private final int maxPreview;
    private final int placeholderRes;

    private final Listener listener;
    private final List<UiRewardItem> allItems = new ArrayList<>();

    public RewardRowAdapter(int maxPreview,
                            int placeholderRes,
                            Listener listener) {
        // Clamped so a zero or negative cap still shows one cell; with a cap of 1 and any
        // overflow, that single cell is the More button.
        this.maxPreview = Math.max(1, maxPreview);
        this.placeholderRes = placeholderRes;
        this.listener = listener;
    }

    /**
     * Copies the given items and drops null entries, so later changes to the caller's list do not
     * reach the adapter; a null list empties it.
     */
    public void submit(List<UiRewardItem> list) {
        allItems.clear();
        if (list != null) {
            for (UiRewardItem item : list) {
                if (item != null) allItems.add(item);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * When overflow is present, leave exactly one slot for More. When all
     * items fit, render all of them and no More button.
     */
    private int previewCount() {
        // Example: a cap of 5 with 8 items gives 4 previews at positions 0 to 3 and More at
        // position 4, which shows 8 - 4 = 4.
        return allItems.size() > maxPreview
                ? Math.max(0, maxPreview - 1)
                : allItems.size();
    }

    @Override
    public int getItemCount() {
        // When the list overflows, this equals previewCount plus the More cell.
        return allItems.size() <= maxPreview
                ? allItems.size()
                : maxPreview;
    }

    @Override
    public int getItemViewType(int position) {
        return allItems.size() > maxPreview && position == previewCount()
                ? TYPE_MORE
                : TYPE_ITEM;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the cell itself; the font is applied
        // once per inflated cell, not on every bind.
        View view = LayoutInflater.from(parent.getContext()).inflate(
                viewType == TYPE_MORE ? R.layout.item_gift_more : R.layout.item_gift_icon,
                parent, false);
        ProfileUi.applyFont(view);
        return viewType == TYPE_MORE ? new MoreVH(view) : new ItemVH(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) == TYPE_MORE) {
            MoreVH more = (MoreVH) holder;
            more.txtMore.setText(more.itemView.getContext().getString(
                    R.string.pr_more_count,
                    ProfileUi.number(
                            allItems.size() - previewCount())));
            more.itemView.setOnClickListener(v -> {
                if (listener != null) listener.onMoreClicked();
            });
            return;
        }

        // Here position is below previewCount, so it always indexes a real item.
        final UiRewardItem item = allItems.get(position);
        ItemVH icon = (ItemVH) holder;
        icon.title.setText(ProfileUi.title(
                icon.itemView.getContext(), item));
        // Reset on every bind so a recycled cell never keeps an earlier alpha.
        icon.itemView.setAlpha(1f);
        RewardArtwork.bind(icon.img, item, placeholderRes);
        icon.itemView.setContentDescription(
                ProfileUi.title(icon.itemView.getContext(), item));

        // Each bind sets a new listener that captures this position's item, so a recycled cell
        // reports the item it now shows.
        icon.itemView.setOnClickListener(v -> {
            if (listener != null) listener.onItemClicked(item);
        });
    }

    static class MoreVH extends RecyclerView.ViewHolder {
        final TextView txtMore;

        MoreVH(@NonNull View v) {
            super(v);
            txtMore = v.findViewById(R.id.txtMore);
        }
    }

    static class ItemVH extends RecyclerView.ViewHolder {
        final ImageView img;
        final TextView title;

        ItemVH(@NonNull View v) {
            super(v);
            img = v.findViewById(R.id.img);
            title = v.findViewById(R.id.title);
        }
    }
}
