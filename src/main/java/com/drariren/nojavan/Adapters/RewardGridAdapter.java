/*
 * Shows reward items in a grid with artwork, a title, a subtitle and an ownership state. submit
 * replaces the whole item list and redraws it. onBindViewHolder derives each cell's lock or check
 * badge and its status text from the item's ownershipKnown and locked flags. The placeholder
 * resource given at construction serves as the artwork fallback and, through
 * RewardArtwork.isMedal, decides whether owned items read as medals or gifts. Clicks go to the
 * Listener given at construction.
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

public class RewardGridAdapter extends RecyclerView.Adapter<RewardGridAdapter.VH> {
    public interface Listener { void onItemClicked(UiRewardItem item); }

    private final Listener listener;
    private final int placeholderRes;
    /**
     * The adapter keeps its own list, so later changes to the caller's list do not reach the grid
     * until submit is called again.
     */
    private final List<UiRewardItem> items = new ArrayList<>();

    public RewardGridAdapter(int placeholderRes, Listener listener) {
        this.placeholderRes = placeholderRes;
        this.listener = listener;
    }

    /**
     * Null entries are dropped and a null list clears the grid; for example, [a, null, b] shows
     * two cells. notifyDataSetChanged redraws every cell because no diff is computed.
     */
    public void submit(List<UiRewardItem> list) {
        items.clear();
        if (list != null) {
            for (UiRewardItem item : list) {
                if (item != null) items.add(item);
            }
        }
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_grid_icon, parent, false);
        ProfileUi.applyFont(view);
        return new VH(view);
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        final UiRewardItem item = items.get(position);
        final boolean medal = RewardArtwork.isMedal(placeholderRes);
        holder.title.setText(ProfileUi.title(holder.itemView.getContext(), item));
        ProfileUi.setTextOrHide(holder.subtitle, item.subtitle);
        // Setting alpha on every bind means a recycled cell never keeps an alpha value from the
        // item it showed before.
        holder.itemView.setAlpha(1f);
        RewardArtwork.bind(holder.img, item, placeholderRes);
        // When ownership is unknown the badge is hidden, although its image and background are
        // still set, to the check style when locked is false.
        holder.stateIcon.setVisibility(item.ownershipKnown ? View.VISIBLE : View.GONE);
        holder.stateIcon.setImageResource(item.locked ? R.drawable.pr_ic_lock : R.drawable.pr_ic_check);
        holder.stateIcon.setBackgroundResource(item.locked ? R.drawable.pr_lilac_background : R.drawable.pr_pink_circle);
        // Unknown ownership is checked first, then locked, then the placeholder type decides
        // between medal and gift. For example, ownershipKnown true, locked false and a medal
        // placeholder give pr_status_owned_medal.
        final int statusRes = !item.ownershipKnown
                ? R.string.pr_status_unknown
                : item.locked
                ? R.string.pr_status_locked
                : medal
                ? R.string.pr_status_owned_medal
                : R.string.pr_status_owned_gift;
        holder.status.setText(statusRes);
        // The content description joins the title and the status with a comma, so accessibility
        // services read both together.
        holder.itemView.setContentDescription(ProfileUi.title(holder.itemView.getContext(), item) + ", " + holder.itemView.getContext().getString(statusRes));
        // If no listener was supplied, the click is ignored.
        holder.itemView.setOnClickListener(v -> { if (listener != null) listener.onItemClicked(item); });
    }

    @Override
    public int getItemCount() { return items.size(); }

    static class VH extends RecyclerView.ViewHolder {
        final ImageView img;
        final ImageView stateIcon;
        final TextView title;
        final TextView subtitle;
        final TextView status;

        VH(@NonNull View itemView) {
            super(itemView);
            img = itemView.findViewById(R.id.img);
            stateIcon = itemView.findViewById(R.id.prRewardStateIcon);
            title = itemView.findViewById(R.id.title);
            subtitle = itemView.findViewById(R.id.subtitle);
            status = itemView.findViewById(R.id.prRewardStatus);
        }
    }
}
