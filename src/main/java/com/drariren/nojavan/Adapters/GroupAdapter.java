/*
 * Lists groups, each with an avatar, a name and an optional member count, and opens a group screen
 * when a row is tapped unless the adapter was built with allowOpen false. The avatar comes from a
 * local cache keyed by feId when available; otherwise it is fetched as a server thumbnail and
 * cached. The tap handler looks up the group by the holder's position at tap time, not by a value
 * captured at bind time.
 */
package com.drariren.nojavan.Adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.drariren.nojavan.Classes.GroupItem;
import com.drariren.nojavan.R;
import com.drariren.nojavan.Tools.ChangeFont;
import com.drariren.nojavan.Tools.ImageCaching;
import com.drariren.nojavan.Tools.ShowLog;
import com.drariren.nojavan.Tools.Variables;
import com.drariren.nojavan.activities.ViewGroupActivity;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class GroupAdapter extends RecyclerView.Adapter<GroupAdapter.MyViewHolder> {

    private final Context context;
    private final ArrayList<GroupItem> contents;
    private final boolean allowOpen;

    /**
     * Rows are tappable by default.
     */
    public GroupAdapter(Context context, ArrayList<GroupItem> contents) {
        this(context, contents, true);
    }

    public GroupAdapter(Context context, ArrayList<GroupItem> contents, boolean allowOpen) {
        this.context = context;
        this.contents = contents;
        this.allowOpen = allowOpen;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_group, parent, false);
        ChangeFont.setFont(context, view, "sans.ttf");
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final MyViewHolder holder, int position) {

        // Listeners and clickability are cleared first, so a reused row is tappable only when this
        // bind sets them again; a null item leaves the row inert.
        holder.avatar.setOnClickListener(null);
        holder.itemView.setOnClickListener(null);

        holder.avatar.setClickable(false);
        holder.itemView.setClickable(false);

        try {

            GroupItem content = contents.get(position);

            // A null or "0" feId means there is no cache key, so the default drawable is shown
            // instead.
            if (content != null && content.feId != null && !content.feId.equals("0")) {

                if (ImageCaching.isCached(content.feId)) {

                    Picasso.with(context)
                            .load(ImageCaching.getImageFile(content.feId))
                            .placeholder(R.drawable.def_back)
                            .into(holder.avatar);

                } else {

                    // Avatar paths here are resolved against getServerAddress(), and the thumbnail
                    // is cached under feId for later binds.
                    String pic = ImageCaching.getThumb(Variables.getServerAddress() + content.avatar, 2);

                    Picasso.with(context)
                            .load(pic)
                            .placeholder(R.drawable.def_back)
                            .into(holder.avatar);

                    new ImageCaching().cacheImage(pic, content.feId);

                }

            } else {

                holder.avatar.setImageResource(R.drawable.def_back);

            }

            holder.name.setText(content != null ? content.name : "");

            // findViewById returns null when the layout has no view with that ID, so sub is
            // checked before use.
            if (holder.sub != null) {

                // The count string is inserted into the group_members_count format string; a null
                // or empty count hides the line.
                if (content != null && content.membersCount != null && !content.membersCount.isEmpty()) {

                    holder.sub.setVisibility(View.VISIBLE);
                    holder.sub.setText(context.getString(R.string.group_members_count, content.membersCount));

                } else {

                    holder.sub.setText("");
                    holder.sub.setVisibility(View.GONE);

                }

            }

            if (allowOpen && content != null) {

                View.OnClickListener openListener = new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        openGroup(holder);

                    }

                };

                holder.avatar.setOnClickListener(openListener);
                holder.itemView.setOnClickListener(openListener);
                holder.avatar.setClickable(true);
                holder.itemView.setClickable(true);

            }

        } catch (Exception e) {

            ShowLog.show("Error ---> ", e.toString());

        }

    }

    /**
     * Reads the position when the row is tapped. getBindingAdapterPosition returns NO_POSITION
     * while the row is being removed or an update is pending, and the range check covers a list
     * that has shrunk since binding. The group's id is passed to ViewGroupActivity under "id".
     */
    private void openGroup(@NonNull MyViewHolder holder) {

        if (!allowOpen) return;

        int position = holder.getBindingAdapterPosition();

        if (position == RecyclerView.NO_POSITION
                || position < 0
                || position >= contents.size()) {

            return;

        }

        GroupItem clickedContent = contents.get(position);

        if (clickedContent == null) return;

        Intent intent = new Intent(context, ViewGroupActivity.class);
        intent.putExtra("id", clickedContent.id);

        context.startActivity(intent);

    }

    @Override
    public int getItemCount() {

        return contents.size();

    }

    @Override
    public int getItemViewType(int position) {

        // Returning the position gives every row its own view type, so RecyclerView rebinds a
        // pooled holder only at the same position and creates a new holder for each distinct
        // position.
        return position;

    }

    /**
     * Failed view lookups are only logged and leave the fields null, which is why sub is
     * null-checked when binding.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {

        ImageView avatar;
        TextView name;
        TextView sub;

        public MyViewHolder(@NonNull View view) {

            super(view);

            try {

                avatar = view.findViewById(R.id.avatar);
                name = view.findViewById(R.id.name);
                sub = view.findViewById(R.id.sub);

            } catch (Exception e) {

                ShowLog.show("error ---> ", e.toString());

            }

        }

    }

}
