/*
 * Shows a team's members as rows with an avatar, a name and an owner badge. While showAddButton is
 * true, one extra row follows the last member and opens the invite screen for teamworkId; its
 * position always equals items.size(). Avatars come from a local cache by feId, else from a server
 * thumbnail that is then cached, else a default drawable.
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

import com.drariren.nojavan.Classes.MemberUiItem;
import com.drariren.nojavan.R;
import com.drariren.nojavan.Tools.ChangeFont;
import com.drariren.nojavan.Tools.ImageCaching;
import com.drariren.nojavan.Tools.Variables;
import com.drariren.nojavan.activities.TeamworkInviteActivity;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class GroupMembersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int VT_MEMBER = 0;
    private static final int VT_ADD = 1;

    private final Context context;
    private final ArrayList<MemberUiItem> items;
    private final String teamworkId;

    /**
     * The add row is shown until setShowAddButton(false) is called.
     */
    private boolean showAddButton = true;

    public GroupMembersAdapter(Context context, ArrayList<MemberUiItem> items, String teamworkId) {

        this.context = context;
        this.items = items;
        this.teamworkId = teamworkId;

    }

    /**
     * The item count and the view types both depend on this flag, so the whole list is refreshed.
     */
    public void setShowAddButton(boolean showAddButton) {

        this.showAddButton = showAddButton;
        notifyDataSetChanged();

    }

    @Override
    public int getItemViewType(int position) {

        // With 4 members and the button on, positions 0 to 3 are members and position 4 is the add
        // row.
        return (showAddButton && position == items.size()) ? VT_ADD : VT_MEMBER;

    }

    @Override
    public int getItemCount() {

        if (items == null) return 0;

        // A null list counts as empty.
        return showAddButton ? items.size() + 1 : items.size();

    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        if (viewType == VT_ADD) {

            View v = LayoutInflater.from(context).inflate(R.layout.item_member_add, parent, false);
            ChangeFont.setFont(context, v, "sans.ttf");

            return new AddVH(v);

        } else {

            View v = LayoutInflater.from(context).inflate(R.layout.item_member_row, parent, false);
            ChangeFont.setFont(context, v, "sans.ttf");

            return new MemberVH(v);

        }

    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        // The add row needs only its click listener, which starts TeamworkInviteActivity with
        // teamworkId under the "teamworkId" key.
        if (holder instanceof AddVH) {

            AddVH addVH = (AddVH) holder;

            addVH.btnAdd.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    Intent i = new Intent(context, TeamworkInviteActivity.class);
                    i.putExtra("teamworkId", teamworkId);
                    context.startActivity(i);

                }

            });

            return;

        }

        MemberVH vh = (MemberVH) holder;

        MemberUiItem member = items.get(position);

        // A null member or name shows an empty name.
        vh.name.setText(member != null && member.name != null ? member.name : "");

        // Owners get the badge and a fixed label under the name; other members have both hidden,
        // which also clears a recycled owner row.
        if (member != null && member.isOwner) {

            vh.badgeOwner.setVisibility(View.VISIBLE);
            vh.sub.setVisibility(View.VISIBLE);
            vh.sub.setText("مدیر گروه");

        } else {

            vh.badgeOwner.setVisibility(View.GONE);
            vh.sub.setVisibility(View.GONE);

        }

        bindAvatar(vh, member);

    }

    /**
     * Tries the cached file when feId is usable, then the remote thumbnail only if both feId and
     * avatar path are present, then the default drawable. A null, empty or "0" feId counts as
     * absent, and a fetched thumbnail is cached under feId.
     */
    private void bindAvatar(@NonNull MemberVH vh, MemberUiItem member) {

        if (member == null) {

            vh.avatar.setImageResource(R.drawable.def_back);
            return;

        }

        String feId = member.feId;
        String avatar = member.avatar;

        boolean hasFeId = feId != null && feId.length() > 0 && !"0".equals(feId);

        if (hasFeId && ImageCaching.isCached(feId)) {

            Picasso.with(context)
                    .load(ImageCaching.getImageFile(feId))
                    .placeholder(R.drawable.def_back)
                    .into(vh.avatar);

            return;

        }

        if (hasFeId && avatar != null && avatar.length() > 0) {

            String pic = ImageCaching.getThumb(Variables.getServerAddress() + avatar, 2);

            Picasso.with(context)
                    .load(pic)
                    .placeholder(R.drawable.def_back)
                    .into(vh.avatar);

            new ImageCaching().cacheImage(pic, feId);

            return;

        }

        // A load still running for this recycled row's earlier member would overwrite the default.
        Picasso.with(context).cancelRequest(vh.avatar);
        vh.avatar.setImageResource(R.drawable.def_back);

    }

    static class MemberVH extends RecyclerView.ViewHolder {

        CircleImageView avatar;
        ImageView badgeOwner;
        TextView name, sub;

        MemberVH(@NonNull View v) {

            super(v);

            avatar = v.findViewById(R.id.avatar);
            badgeOwner = v.findViewById(R.id.badgeOwner);
            name = v.findViewById(R.id.name);
            sub = v.findViewById(R.id.sub);

        }

    }

    static class AddVH extends RecyclerView.ViewHolder {

        View btnAdd;

        AddVH(@NonNull View v) {

            super(v);

            btnAdd = v.findViewById(R.id.btnAddMember);

        }

    }

}
