/*
 * Shows a list of navigation entries, each a name with an icon, where tapping an entry starts an
 * activity chosen by the entry's type string. onCreateViewHolder inflates one row layout and
 * applies the sans font. onBindViewHolder sets the title and then switches on the type to pick
 * both the icon and the click target. The Activity passed in is used to load the font and to start
 * every target activity.
 */
package com.drariren.nojavan.Adapters;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.drariren.nojavan.Classes.NavigationItem;
import com.drariren.nojavan.R;
import com.drariren.nojavan.Tools.ChangeFont;
import com.drariren.nojavan.Tools.ShowLog;
import com.drariren.nojavan.activities.AudioActivity;
import com.drariren.nojavan.activities.FolderActivity;
import com.drariren.nojavan.activities.GraphicActivity;
import com.drariren.nojavan.activities.MeetingActivity;
import com.drariren.nojavan.activities.PicActivity;
import com.drariren.nojavan.activities.PublicCommentActivity;
import com.drariren.nojavan.activities.SearchActivity;
import com.drariren.nojavan.activities.TextActivity;
import com.drariren.nojavan.activities.VideoActivity;

import java.util.ArrayList;

public class NavigationItemAdapter extends RecyclerView.Adapter<NavigationItemAdapter.MyViewHolder> {

    public boolean isParent = false;
    /**
     * Used to start the target activities and to set the font. The list is kept by reference
     * rather than copied, so changes the caller makes to it appear only after the adapter is
     * notified.
     */
    private Activity context;
    private ArrayList<NavigationItem> list;

    public NavigationItemAdapter(Activity context, ArrayList<NavigationItem> list) {
        this.context = context;
        this.list = list;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating with the parent and attachToRoot false gives the row layout params from the
        // RecyclerView while leaving the RecyclerView to attach it.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_nav_list, parent, false);
        ChangeFont.setFont(context, v, "sans.ttf");
        return new MyViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull final MyViewHolder holder, final int position) {
        // Any exception during the bind is caught and logged, and the row keeps only what was set
        // before the failure. For example, a null type throws NullPointerException at the switch,
        // leaving just the title set.
        try {

            holder.title.setText(list.get(position).name);

            // The type is matched as an exact string. "search", "comment" and "folder" open their
            // own screens, and each numeric code maps to one activity; for example, "204" sets the
            // video icon and opens VideoActivity. "folder" and "201" share an icon but open
            // different activities, and so do "1" and "301".
            switch (list.get(position).type) {

                case "search":
                    holder.icon.setImageResource(R.drawable.ic_search_icon_p);
                    holder.item.setOnClickListener(view -> context.startActivity(new Intent(context, SearchActivity.class)));
                    break;

                case "comment":
                    holder.icon.setImageResource(R.drawable.ic_comment_button_p);
                    holder.item.setOnClickListener(view -> context.startActivity(new Intent(context, PublicCommentActivity.class)));
                    break;

                case "folder":
                    holder.icon.setImageResource(R.drawable.ic_negare_type_p);
                    holder.item.setOnClickListener(view -> context.startActivity(new Intent(context, FolderActivity.class)));
                    break;

                case "101":
                    holder.icon.setImageResource(R.drawable.ic_audio_type_p);
                    holder.item.setOnClickListener(view -> context.startActivity(new Intent(context, AudioActivity.class)));
                    break;

                case "1":
                    holder.icon.setImageResource(R.drawable.ic_text_type_p);
                    holder.item.setOnClickListener(view -> context.startActivity(new Intent(context, TextActivity.class)));
                    break;

                case "201":
                    holder.icon.setImageResource(R.drawable.ic_negare_type_p);
                    holder.item.setOnClickListener(view -> context.startActivity(new Intent(context, GraphicActivity.class)));
                    break;

                case "204":
                    holder.icon.setImageResource(R.drawable.ic_video_type_p);
                    holder.item.setOnClickListener(view -> context.startActivity(new Intent(context, VideoActivity.class)));
                    break;
                 case "209":
                    holder.icon.setImageResource(R.drawable.ic_pic_type_p);
                    holder.item.setOnClickListener(view -> context.startActivity(new Intent(context, PicActivity.class)));
                    break;
                 case "301":
                    holder.icon.setImageResource(R.drawable.ic_text_type_p);
                    holder.item.setOnClickListener(view -> context.startActivity(new Intent(context, MeetingActivity.class)));
                    break;
                // "999" hides the clickable item and shows the line view instead, so the row
                // renders as that line alone. No click listener is set for it.
                case "999":
                    holder.item.setVisibility(View.GONE);
                    holder.line.setVisibility(View.VISIBLE);
                    break;
                // An unmatched type gets the text icon, but this branch sets no click listener.
                default:
                    holder.icon.setImageResource(R.drawable.ic_text_type_p);
                    break;

            }

        } catch (Exception e) {
            ShowLog.show("Error ---> ", e.toString());
        }
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Returning the position makes every row its own view type, so a holder is handed back only to
     * the position it was made for. As a result, the visibility changes made in the "999" branch
     * never reach another entry's row.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        ImageView icon;
        LinearLayout item;
        View line;

        /**
         * findViewById returns null for a missing id instead of throwing. A missing view therefore
         * surfaces later as a NullPointerException in onBindViewHolder, where that method's catch
         * logs it.
         */
        public MyViewHolder(View itemView) {
            super(itemView);
            try {
                title = itemView.findViewById(R.id.name);
                icon = itemView.findViewById(R.id.icon);
                item = itemView.findViewById(R.id.item);
                line = itemView.findViewById(R.id.line);
            } catch (Exception e) {
                ShowLog.show("error ---> ", e.toString());
            }
        }
    }
}
