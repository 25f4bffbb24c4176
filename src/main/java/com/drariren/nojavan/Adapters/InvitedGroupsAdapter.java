/*
 * Binds GroupItem rows for groups the user has been invited to, each with a name, a member-count
 * subtitle, an avatar and accept and reject icons. Both icons report the bound GroupItem itself
 * through OnInviteAction rather than a position. Avatar loading tries a local ImageCaching file
 * keyed by feId, then a server thumbnail that is cached under feId, then the def_back drawable,
 * and any exception during this step also falls back to def_back.
 */
package com.drariren.nojavan.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.drariren.nojavan.Classes.GroupItem;
import com.drariren.nojavan.R;
import com.drariren.nojavan.Tools.ImageCaching;
import com.drariren.nojavan.Tools.Variables;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class InvitedGroupsAdapter extends RecyclerView.Adapter<InvitedGroupsAdapter.VH> {

    /**
     * Receives the GroupItem captured when the row was bound, not an index into the list.
     */
    public interface OnInviteAction {
        void onAccept(GroupItem item);
        void onReject(GroupItem item);
    }

    private final Context context;
    private final ArrayList<GroupItem> items;
    private final OnInviteAction listener;

    public InvitedGroupsAdapter(Context context, ArrayList<GroupItem> items, OnInviteAction listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.item_invited_group_row, parent, false);
        return new VH(v);
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        // Final so the click lambdas below can capture this exact item.
        final GroupItem item = items.get(position);

        // نام گروه
        holder.txtName.setText(item.name != null ? item.name : "");

        // زیرنویس: "دعوت به گروه" یا تعداد عضو
        String sub = "دعوت به گروه";
        // membersCount is a string. A null or non-numeric value leaves count at 0, and any count of
        // 0 or less keeps the default subtitle; for example "12" gives "12 عضو".
        int count = 0;
        try {
            count = Integer.parseInt(item.membersCount);
        } catch (Exception ignored) {
        }

        if (count > 0) {
            try {
                sub = count + " عضو";
            } catch (Exception ignored) {
            }
        }

        holder.txtSub.setText(sub);

        // لود آواتار
        try {
            String feId = item.feId;
            String avatar = item.avatar;

            // The cached branch needs feId non-null, non-empty, not "0" and present in
            // ImageCaching; the thumbnail branch below only needs a non-empty avatar and a
            // non-null feId other than "0".
            if (feId != null && feId.length() > 0 && !"0".equals(feId) && ImageCaching.isCached(feId)) {
                Picasso.with(context).load(ImageCaching.getImageFile(feId)).placeholder(R.drawable.def_back).into(holder.avatar);
            } else if (avatar != null && avatar.length() > 0 && feId != null && !"0".equals(feId)) {
                String thumbUrl = ImageCaching.getThumb(Variables.getServerAddress() + avatar, 2);
                Picasso.with(context).load(thumbUrl).placeholder(R.drawable.def_back).into(holder.avatar);

                // Caching the thumbnail URL under feId lets the next bind of this group pass the
                // isCached check and take the local-file branch.
                new ImageCaching().cacheImage(thumbUrl, feId);
            } else {
                holder.avatar.setImageResource(R.drawable.def_back);
            }
        } catch (Exception e) {
            holder.avatar.setImageResource(R.drawable.def_back);
        }

        // اکشن‌ها
        holder.btnAccept.setOnClickListener(v -> {
            if (listener != null) listener.onAccept(item);
        });

        holder.btnReject.setOnClickListener(v -> {
            if (listener != null) listener.onReject(item);
        });
    }

    @Override
    public int getItemCount() {
        // A null list reports zero rows.
        return items != null ? items.size() : 0;
    }

    /**
     * Caches the five views of item_invited_group_row; accept and reject are ImageViews used as
     * tap targets.
     */
    static class VH extends RecyclerView.ViewHolder {
        CircleImageView avatar;
        TextView txtName;
        TextView txtSub;
        ImageView btnAccept;
        ImageView btnReject;

        VH(View v) {
            super(v);
            avatar = v.findViewById(R.id.avatar);
            txtName = v.findViewById(R.id.txtName);
            txtSub = v.findViewById(R.id.txtSub);
            btnAccept = v.findViewById(R.id.btnAccept);
            btnReject = v.findViewById(R.id.btnReject);
        }
    }
}
