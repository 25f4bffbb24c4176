/*
 * Shows a row of category chips, highlights the selected ones and reports taps to a host that is
 * either a Fragment or an Activity. Each constructor stores one host and sets MODE.
 * onCreateViewHolder and onBindViewHolder branch on MODE to reach fonts, resources and the click
 * callback through that host. The host must implement selectCategory, because the click handler
 * casts it to that interface. The type field only changes how a selected chip is styled.
 */
package com.drariren.nojavan.Adapters;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.drariren.nojavan.Classes.ContentCategory;
import com.drariren.nojavan.Interfaces.selectCategory;
import com.drariren.nojavan.R;
import com.drariren.nojavan.Tools.ChangeFont;
import com.drariren.nojavan.Tools.ShowLog;

import java.util.ArrayList;

public class ContentCategoryAdapter extends RecyclerView.Adapter<ContentCategoryAdapter.MyViewHolder> {
    private Fragment fragment;
    private Activity activity;
    /**
     * MODE records which of fragment or activity was set; the other one stays null, so every branch
     * must check MODE.
     */
    private int MODE = 0; // 0 FRAGMENT 1 ACTIVITY

    private ArrayList<ContentCategory> contents;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        TextView title;

        public MyViewHolder(View view) {

            super(view);
            try {
                title = view.findViewById(R.id.name);

            } catch (Exception e) {
                ShowLog.show("error ---> ", e.toString());
            }


        }
    }

    public ContentCategoryAdapter(Fragment fragment, ArrayList<ContentCategory> contents) {
        this.fragment = fragment;
        MODE = 0;
        this.contents = contents;
    }

    /**
     * The Activity constructor leaves type at 0, so selected chips always get the white-text style
     * here.
     */
    public ContentCategoryAdapter(Activity activity, ArrayList<ContentCategory> contents) {
        this.activity = activity;
        MODE = 1;
        this.contents = contents;
    }
    /**
     * With type 0, a selected chip gets white text on the radius_button_back_p background. Any
     * other value sets only the radius_button_back_y background and leaves the text color as it
     * was.
     */
    private int type = 0;
    public ContentCategoryAdapter(Fragment fragment, ArrayList<ContentCategory> contents,int type) {
        this.fragment = fragment;
        this.contents = contents;
        this.MODE = 0;
        this.type = type;
    }

    public static int VIDEO_TYPE = 0;

    public MyViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        // Inflating with a null root means the layout_ attributes on the item's root element are
        // not applied.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_horizontal_category, null);
        if (MODE == 0)
            ChangeFont.setFont(fragment, view, "sans.ttf");
        else
            ChangeFont.setFont(activity, view, "sans.ttf");
        return new MyViewHolder(view);


    }

    public void onBindViewHolder(MyViewHolder holder, final int position) {


        try {
            if (MODE == 0) {
                // The literal title "showAll" is replaced with the localized showAll string; other
                // titles are shown as they are.
                holder.title.setText(contents.get(position).title.equals("showAll") ? fragment.getResources().getString(R.string.showAll) : contents.get(position).title);
                if (contents.get(position).selected) {

                    if (type == 0) {
                        holder.title.setTextColor(Color.WHITE);
                        holder.title.setBackground(fragment.getResources().getDrawable(R.drawable.radius_button_back_p));

                    } else
                        holder.title.setBackground(fragment.getResources().getDrawable(R.drawable.radius_button_back_y));
                } else {
                    // The unselected branch resets both text color and background, so a chip whose
                    // selection was cleared loses its highlight when it is rebound.
                    holder.title.setTextColor(fragment.getResources().getColor(R.color.colorPrimary));
                    holder.title.setBackground(fragment.getResources().getDrawable(R.drawable.radius_button_back_g));
                }
                // Only the position is passed to the host's selectCategory. The adapter itself
                // never changes the selected flags.
                holder.title.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((selectCategory) fragment).selectCategory(position);
                    }
                });
            } else {
                // Same as the Fragment branch, but resources and the callback come from the
                // Activity.
                holder.title.setText(contents.get(position).title.equals("showAll") ? activity.getResources().getString(R.string.showAll) : contents.get(position).title);
                if (contents.get(position).selected) {

                    if (type == 0) {
                        holder.title.setTextColor(Color.WHITE);
                        holder.title.setBackground(activity.getResources().getDrawable(R.drawable.radius_button_back_p));

                    } else
                        holder.title.setBackground(activity.getResources().getDrawable(R.drawable.radius_button_back_y));
                } else {
                    holder.title.setTextColor(activity.getResources().getColor(R.color.colorPrimary));
                    holder.title.setBackground(activity.getResources().getDrawable(R.drawable.radius_button_back_g));
                }
                holder.title.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((selectCategory) activity).selectCategory(position);
                    }
                });
            }


        } catch (Exception e) {

            // Failures are only logged, for example a null host when MODE does not match the
            // constructor used.
            ShowLog.show("Error ---> ", e.toString());
        }
    }

    @Override
    public int getItemCount() {
        return contents.size();
    }

    /**
     * Each position is its own view type, so holders are reused only for the same position.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }
}
