/*
 * Binds a list of BestUser entries into RecyclerView rows that show an avatar and a name, and
 * opens ViewProfileActivity with the user's id when an avatar is tapped. An avatar comes from one
 * of three places: the local cache keyed by feId, a server thumbnail that is then cached under
 * that same feId, or a built-in icon when feId is "0". The list is held by reference, so changes
 * the caller makes to it show up on the next bind.
 */
package com.drariren.nojavan.Adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.drariren.nojavan.Classes.BestUser;
import com.drariren.nojavan.R;
import com.drariren.nojavan.Tools.ChangeFont;
import com.drariren.nojavan.Tools.ImageCaching;
import com.drariren.nojavan.Tools.ShowLog;
import com.drariren.nojavan.Tools.Variables;
import com.drariren.nojavan.activities.ViewProfileActivity;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class BestUserAdapter extends RecyclerView.Adapter<BestUserAdapter.MyViewHolder> {
    private ArrayList<BestUser> contents;
    private Context context;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        TextView name;
        ImageView avatar;

        public MyViewHolder(View view) {
            super(view);
            try {
                avatar = view.findViewById(R.id.avatar);
                name = view.findViewById(R.id.name);
            } catch (Exception e) {
                ShowLog.show("error ---> ", e.toString());
            }
        }
    }

    public BestUserAdapter(Context c, ArrayList<BestUser> bestUsers) {
        this.context = c;
        this.contents = bestUsers;
    }

    @Override
    public MyViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.
                from(parent.getContext()).
                inflate(R.layout.item_best_user, null);
        ChangeFont.setFont(context, itemView, "sans.ttf");

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        try {
            // A feId of "0" skips both the cache and the network. The fallback icon depends on mf:
            // "1" chooses ic_boy and any other value chooses ic_girl.
            if (!contents.get(position).feId.equals("0")) {
                if (ImageCaching.isCached(contents.get(position).feId)) {
                    Picasso.with(context)
                            .load(ImageCaching.getImageFile(contents.get(position).feId))
                            .placeholder(R.drawable.def_back)
                            .into(holder.avatar);
                } else {
                    // On a cache miss, the thumbnail is shown straight from the server URL (server
                    // address plus avatar path). The same URL is handed to ImageCaching to store
                    // under feId, so later binds for this user take the cached branch.
                    Picasso.with(context)
                            .load(
                                    ImageCaching.getThumb(
                                            Variables.getServerAddress() + contents.get(position).avatar,
                                            2)
                            )
                            .placeholder(R.drawable.def_back)
                            .into(holder.avatar);

                    new ImageCaching().cacheImage(
                            ImageCaching.getThumb(
                                    Variables.getServerAddress() + contents.get(position).avatar,
                                    2
                            ),
                            contents.get(position).feId
                    );
                }
            } else {
                if (contents.get(position).mf.equals("1"))
                    holder.avatar.setImageResource(R.drawable.ic_boy);
                else
                    holder.avatar.setImageResource(R.drawable.ic_girl);
            }

            holder.name.setText(contents.get(position).name);

            holder.avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time instead of being captured from
                    // onBindViewHolder, so a tap still reaches the right user after items shift.
                    // NO_POSITION, for a holder that is no longer bound, is ignored.
                    int position = holder.getBindingAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        Intent intent = new Intent(context, ViewProfileActivity.class);
                        intent.putExtra("id", contents.get(position).id);
                        context.startActivity(intent);
                    }
                }
            });
        } catch (Exception e) {
            // Any exception while binding is only logged, and the row keeps whatever it was given
            // before the failure.
            ShowLog.show("Error ---> ", e.toString());
        }
    }

    @Override
    public int getItemCount() {
        return contents.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Each position returns its own view type, so RecyclerView only reuses a holder for the
        // same position it was created for.
        return position;
    }
}
