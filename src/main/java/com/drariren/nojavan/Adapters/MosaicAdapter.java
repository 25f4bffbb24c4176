/*
 * Binds a list of RowClass rows into a RecyclerView mosaic in which each row holds up to four
 * content cards. A row's rowType picks the layout that gets inflated (through getItemViewType and
 * onCreateViewHolder). Through getPic, getDefPic and getFeId it also picks the picture field,
 * placeholder and cache key for each card slot. onBindViewHolder fills each non-null slot in turn:
 * it loads a locally cached image when ImageCaching reports one, otherwise the server thumbnail
 * while asking ImageCaching to store it. It then sets the icon and title, and a click listener
 * from setOnClick that opens either a category screen or a single-item viewer.
 */
package com.drariren.nojavan.Adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.drariren.nojavan.Classes.RowClass;
import com.drariren.nojavan.Classes.RowContent;
import com.drariren.nojavan.R;
import com.drariren.nojavan.Tools.ChangeFont;
import com.drariren.nojavan.Tools.ImageCaching;
import com.drariren.nojavan.Tools.ShowLog;
import com.drariren.nojavan.Tools.Variables;
import com.drariren.nojavan.activities.AudioActivity;
import com.drariren.nojavan.activities.AudioPlayerActivity;
import com.drariren.nojavan.activities.GraphicActivity;
import com.drariren.nojavan.activities.GraphicContentViewActivity;
import com.drariren.nojavan.activities.MeetingActivity;
import com.drariren.nojavan.activities.MeetingContentViewActivity;
import com.drariren.nojavan.activities.PicActivity;
import com.drariren.nojavan.activities.PicContentViewActivity;
import com.drariren.nojavan.activities.TextActivity;
import com.drariren.nojavan.activities.TextContentViewActivity;
import com.drariren.nojavan.activities.VideoActivity;
import com.drariren.nojavan.activities.VideoPlayerActivity;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class MosaicAdapter extends RecyclerView.Adapter<MosaicAdapter.MyViewHolder> {
    /**
     * Backing list, kept by reference rather than copied, so changes the caller makes show up only
     * after a notify call on this adapter; getItemCount and getItemViewType read it directly.
     */
    private ArrayList<RowClass> rows;
    /**
     * Used for the font, resources, Picasso and for starting every activity that a card tap opens.
     */
    private Context context;


    public MosaicAdapter(Context context, ArrayList<RowClass> list) {
        this.context = context;
        this.rows = list;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is the row's rowType from getItemViewType. Values 1 to 4 get their own layouts,
        // and any other value, including 5, 0 or a negative, falls through to the type-five
        // layout.
        View itemView;

        if (viewType == 1)
            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_layout_type_one, parent, false);
        else if (viewType == 2)
            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_layout_type_two, parent, false);
        else if (viewType == 3)
            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_layout_type_three, parent, false);
        else if (viewType == 4)
            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_layout_type_four, parent, false);
        else
            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_layout_type_five, parent, false);

        // Applied once per created view, so a recycled holder keeps the font without this being
        // redone on each bind.
        ChangeFont.setFont(context, itemView, "sans.ttf");

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        // One catch covers the whole bind. An exception in any slot is only logged and leaves the
        // later slots of this row unbound, for example a null view from the layout or a null
        // content type reaching getIcon's string switch.
        try {

            // Slot 1. Slots 2 to 4 below repeat the same steps with their own holder fields and
            // their own conNum.
            if (rows.get(position).content1 != null) {
                // Cache key, URL and placeholder come from the same rowType and slot rules, so the
                // cached file lines up with the picture that would be downloaded; for example,
                // rowType 3 slot 1 uses feId2, pic2 and def_back2.
                String feId = getFeId(rows.get(position).rowType, rows.get(position).content1, 1);
                // The last argument 2 is the thumbnail type handed to ImageCaching.getThumb;
                // getPic ignores it for rowType 1.
                String pic = getPic(rows.get(position).rowType, rows.get(position).content1, 1, 2);
                int defBack = getDefPic(rows.get(position).rowType, rows.get(position).content1, 1, 2);
                // A hit loads the stored file instead of the URL; either way the placeholder shows
                // until Picasso finishes.
                if (ImageCaching.isCached(feId))
                    Picasso.with(context)
                            .load(ImageCaching.getImageFile(feId))
                            .placeholder(defBack)
                            .into(holder.pic1);
                else {
                    Picasso.with(context).load(pic)
                            .placeholder(defBack)
                            .into(holder.pic1);
                    // Reached only on a miss; once isCached reports this feId, later binds take
                    // the file branch above.
                    new ImageCaching().cacheImage(pic, feId);
                }
                // getIcon returns 0 for a type outside its six cases.
                holder.icon1.setImageResource(getIcon(rows.get(position).content1.type));
                holder.title1.setText(rows.get(position).content1.title);
                // Replaces any listener left on this card by the holder's previous row, but only
                // for the six types setOnClick handles.
                setOnClick(holder.cardView1, rows.get(position).content1);

                // Cards with layoutType 101 that open a single item rather than a category show
                // only the picture, with the title hidden and its backing removed. Every other
                // card restores both, which is required because holders are recycled between rows.
                if (rows.get(position).content1.layoutType == 101 && !rows.get(position).content1.openCat) {
                    holder.typeP1.setBackground(null);
                    holder.title1.setVisibility(View.INVISIBLE);
                } else {
                    holder.typeP1.setBackground(context.getResources().getDrawable(R.drawable.ic_title_back_p));
                    holder.title1.setVisibility(View.VISIBLE);
                }

            } else if (holder.cardView1 != null) {
                // A holder reused from a fuller row of the same type still shows that row's card
                // here, so an empty slot is cleared.
                clearSlot(holder.pic1, holder.icon1, holder.title1, holder.cardView1);
            }
            // Slot 2, with conNum 2. For rowType 3 it uses pic4, and for rowType 4 it shares slot
            // 1's pic4.
            if (rows.get(position).content2 != null) {
                String feId = getFeId(rows.get(position).rowType, rows.get(position).content2, 2);
                String pic = getPic(rows.get(position).rowType, rows.get(position).content2, 2, 2);
                int defBack = getDefPic(rows.get(position).rowType, rows.get(position).content2, 2, 2);

                if (ImageCaching.isCached(feId))
                    Picasso.with(context)
                            .load(ImageCaching.getImageFile(feId))
                            .placeholder(defBack)
                            .into(holder.pic2);

                else {
                    Picasso.with(context).load(pic)
                            .placeholder(defBack)
                            .into(holder.pic2);
                    new ImageCaching().cacheImage(pic, feId);
                }
                holder.icon2.setImageResource(getIcon(rows.get(position).content2.type));
                holder.title2.setText(rows.get(position).content2.title);
                setOnClick(holder.cardView2, rows.get(position).content2);

                if (rows.get(position).content2.layoutType == 101 && !rows.get(position).content2.openCat) {
                    holder.typeP2.setBackground(null);
                    holder.title2.setVisibility(View.INVISIBLE);
                } else {
                    holder.typeP2.setBackground(context.getResources().getDrawable(R.drawable.ic_title_back_p));
                    holder.title2.setVisibility(View.VISIBLE);
                }
            } else if (holder.cardView2 != null) {
                // The null check skips layouts that have no second card, where findViewById left
                // cardView2 null.
                clearSlot(holder.pic2, holder.icon2, holder.title2, holder.cardView2);
            }
            // Slot 3. For rowType 4 this slot switches to pic2, feId2 and def_back2, the reverse
            // of slots 1 and 2.
            if (rows.get(position).content3 != null) {
                String feId = getFeId(rows.get(position).rowType, rows.get(position).content3, 3);
                String pic = getPic(rows.get(position).rowType, rows.get(position).content3, 3, 2);
                int defBack = getDefPic(rows.get(position).rowType, rows.get(position).content3, 3, 2);

                if (ImageCaching.isCached(feId))
                    Picasso.with(context)
                            .load(ImageCaching.getImageFile(feId))
                            .placeholder(defBack)
                            .into(holder.pic3);

                else {
                    Picasso.with(context).load(pic)
                            .placeholder(defBack)
                            .into(holder.pic3);
                    new ImageCaching().cacheImage(pic, feId);
                }
                holder.icon3.setImageResource(getIcon(rows.get(position).content3.type));
                holder.title3.setText(rows.get(position).content3.title);
                setOnClick(holder.cardView3, rows.get(position).content3);

                if (rows.get(position).content3.layoutType == 101 && !rows.get(position).content3.openCat) {
                    holder.typeP3.setBackground(null);
                    holder.title3.setVisibility(View.INVISIBLE);
                } else {
                    holder.typeP3.setBackground(context.getResources().getDrawable(R.drawable.ic_title_back_p));
                    holder.title3.setVisibility(View.VISIBLE);
                }
            } else if (holder.cardView3 != null) {
                // Clears slot 3 only when the layout has a third card.
                clearSlot(holder.pic3, holder.icon3, holder.title3, holder.cardView3);
            }
            // Slot 4. For rowType 3 it shares slot 1's pic2 choice, and for rowType 4 slot 3's.
            if (rows.get(position).content4 != null) {
                String feId = getFeId(rows.get(position).rowType, rows.get(position).content4, 4);
                String pic = getPic(rows.get(position).rowType, rows.get(position).content4, 4, 2);
                int defBack = getDefPic(rows.get(position).rowType, rows.get(position).content4, 4, 2);

                if (ImageCaching.isCached(feId))
                    Picasso.with(context)
                            .load(ImageCaching.getImageFile(feId))
                            .placeholder(defBack)
                            .into(holder.pic4);

                else {
                    Picasso.with(context).load(pic)
                            .placeholder(defBack)
                            .into(holder.pic4);
                    new ImageCaching().cacheImage(pic, feId);
                }
                holder.icon4.setImageResource(getIcon(rows.get(position).content4.type));
                holder.title4.setText(rows.get(position).content4.title);
                setOnClick(holder.cardView4, rows.get(position).content4);

                if (rows.get(position).content4.layoutType == 101 && !rows.get(position).content4.openCat) {
                    holder.typeP4.setBackground(null);
                    holder.title4.setVisibility(View.INVISIBLE);
                } else {
                    holder.typeP4.setBackground(context.getResources().getDrawable(R.drawable.ic_title_back_p));
                    holder.title4.setVisibility(View.VISIBLE);
                }
            } else if (holder.cardView4 != null) {
                clearSlot(holder.pic4, holder.icon4, holder.title4, holder.cardView4);
            }

        } catch (Exception e) {
            // Only the exception text is logged; slots not reached keep whatever the recycled
            // holder showed before.
            ShowLog.show("Error ---> ", e.toString());
        }
    }

    @Override
    public int getItemCount() {
        // One adapter item per row, not per card, so a row of four cards counts once.
        return rows.size();
    }


    @Override
    public int getItemViewType(int position) {
        // Returns rowType unchanged, so onCreateViewHolder and the three picture helpers all
        // branch on the same value.
        return rows.get(position).rowType;
    }

    /**
     * Holds up to four card slots. findViewById returns null for an id the inflated layout lacks,
     * so layouts with fewer cards leave the later slot fields null, and onBindViewHolder checks
     * the card field before clearing.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {

        CardView cardView1, cardView2, cardView3, cardView4;
        ImageView pic1, pic2, pic3, pic4, icon1, icon2, icon3, icon4, typeImg1, typeImg2, typeImg3, typeImg4;
        TextView title1, title2, title3, title4;
        ConstraintLayout typeP1, typeP2, typeP3, typeP4;

        public MyViewHolder(View view) {
            super(view);
            // Missing ids yield null rather than throwing, so this catch only logs other failures
            // during lookup.
            try {
                cardView1 = view.findViewById(R.id.card1);
                pic1 = view.findViewById(R.id.image1);
                title1 = view.findViewById(R.id.title1);
                icon1 = view.findViewById(R.id.icon1);
                typeP1 = view.findViewById(R.id.typeP1);

                cardView2 = view.findViewById(R.id.card2);
                pic2 = view.findViewById(R.id.image2);
                title2 = view.findViewById(R.id.title2);
                icon2 = view.findViewById(R.id.icon2);
                typeP2 = view.findViewById(R.id.typeP2);

                cardView3 = view.findViewById(R.id.card3);
                pic3 = view.findViewById(R.id.image3);
                title3 = view.findViewById(R.id.title3);
                icon3 = view.findViewById(R.id.icon3);
                typeP3 = view.findViewById(R.id.typeP3);

                cardView4 = view.findViewById(R.id.card4);
                pic4 = view.findViewById(R.id.image4);
                title4 = view.findViewById(R.id.title4);
                icon4 = view.findViewById(R.id.icon4);
                typeP4 = view.findViewById(R.id.typeP4);

            } catch (Exception e) {
                ShowLog.show("error ---> ", e.toString());
            }
        }
    }

    /**
     * Builds one slot's image URL from the server address in Variables plus the chosen picture
     * path, then passes it through ImageCaching.getThumb with type, except that rowType 1 always
     * passes 4. Example: rowType 4 with conNum 3 gives serverAdd + pic2 with type; rowType 1 with
     * an empty pic5 gives serverAdd + pic4 with 4.
     */
    public String getPic(int rowType, RowContent content, int conNum, int type) {
        String link = "";
        String serverAdd = Variables.getServerAddress();

        //for row type 1
        if (rowType == 1) {
            // pic5 wins when non-empty; a null pic5 makes isEmpty throw, which onBindViewHolder's
            // catch absorbs.
            link = (content.pic5.isEmpty()) ? content.pic4 : content.pic5;
            link = serverAdd + link;
            link = ImageCaching.getThumb(link, 4);
        }

        //for row type 2
        else if (rowType == 2) {
            link = serverAdd + content.pic4;
            link = ImageCaching.getThumb(link, type);
        }

        //for row type 3
        else if (rowType == 3) {
            // Slots 1 and 4 use pic2, and slots 2 and 3 use pic4.
            if (conNum == 1 || conNum == 4)
                link = serverAdd + content.pic2;
            else
                link = serverAdd + content.pic4;

            link = ImageCaching.getThumb(link, type);
        }

        //for row type 4
        else if (rowType == 4) {
            // Slots 1 and 2 use pic4, and slots 3 and 4 use pic2.
            if (conNum == 1 || conNum == 2)
                link = serverAdd + content.pic4;
            else
                link = serverAdd + content.pic2;

            link = ImageCaching.getThumb(link, type);
        }

        //for row type 5
        else {
            // rowType 5 and any unlisted value take pic4 for every slot, matching the type-five
            // layout onCreateViewHolder falls back to.
            link = serverAdd + content.pic4;
            link = ImageCaching.getThumb(link, type);
        }

        return link;
    }

    /**
     * Picks the placeholder with the same branches as getPic, so def_back5 goes with pic5,
     * def_back2 with pic2 and def_back with pic4. The type argument is not read.
     */
    public int getDefPic(int rowType, RowContent content, int conNum, int type) {
        int defBack = R.drawable.def_back;
        //for row type 1
        if (rowType == 1) {
            if (!content.pic5.isEmpty())
                defBack = R.drawable.def_back5;
            else
                defBack = R.drawable.def_back;

        }

        //for rowType 2
        else if (rowType == 2)
            defBack = R.drawable.def_back;

        //for rowType 3
        else if (rowType == 3) {

            if (conNum == 1 || conNum == 4)
                defBack = R.drawable.def_back2;
            else
                defBack = R.drawable.def_back;

        }

        //for rowType 4
        else if (rowType == 4) {
            if (conNum == 1 || conNum == 2)
                defBack = R.drawable.def_back;
            else
                defBack = R.drawable.def_back2;
        }
        //for rowType 5
        else
            defBack = R.drawable.def_back;

        return defBack;
    }

    /**
     * Returns the cache key for the same slot choice as getPic. In rowType 1 a feId5 equal to "0"
     * falls back to feId4; for example, feId5 "0" with feId4 "17" gives "17". getPic instead tests
     * pic5 for emptiness, so the two fields must agree for the key to match the URL.
     */
    public String getFeId(int rowType, RowContent content, int conNum) {
        String feId = "";
        //for row type 1
        if (rowType == 1)
            feId = "" + ((content.feId5.equals("0")) ? content.feId4 : content.feId5);

            //for row type 2
        else if (rowType == 2)
            feId = "" + content.feId4;

            //for row type 3
        else if (rowType == 3) {
            if (conNum == 1 || conNum == 4)
                feId += content.feId2;
            else
                feId += content.feId4;

        }
        //for row type 4
        else if (rowType == 4) {
            if (conNum == 1 || conNum == 2)
                feId += content.feId4;
            else
                feId += content.feId2;
        }
        //for row type 5
        else
            feId += content.feId4;

        return feId;
    }


    /**
     * Maps a content type to its badge drawable. meeting and text share ic_text_type, any other
     * string returns 0, and a null type throws NullPointerException from the switch.
     */
    public int getIcon(String type) {
        int res = 0;

        switch (type) {
            case "video":
                res = R.drawable.ic_video_type;
                break;

            case "audio":
                res = R.drawable.ic_audio_type;
                break;

            case "pic":
                res = R.drawable.ic_pic_type;
                break;

            case "meeting":
                res = R.drawable.ic_text_type;
                break;

            case "text":
                res = R.drawable.ic_text_type;
                break;

            case "graphic":
                res = R.drawable.ic_negare_type;
                break;

        }

        return res;
    }


    /** Empties a slot that the row has no content for: no picture, icon, title or tap. */
    void clearSlot(ImageView pic, ImageView icon, TextView title, View card) {
        pic.setImageDrawable(null);
        icon.setImageDrawable(null);
        title.setText("");
        card.setOnClickListener(null);
    }

    /**
     * With openCat set, the card opens the list activity for its type with no extras; otherwise it
     * opens that type's single-item screen carrying content.id. Video and audio pass the id under
     * "contentId" and the other four types under "id", so each receiving activity must read the
     * matching key. A type outside the six sets no listener here.
     */
    void setOnClick(View view, final RowContent content) {
        if (content.openCat) {

            if (content.type.equals("video")) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        context.startActivity(new Intent(context, VideoActivity.class));
                    }
                });
            } else if (content.type.equals("audio")) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        context.startActivity(new Intent(context, AudioActivity.class));
                    }
                });
            } else if (content.type.equals("graphic")) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        context.startActivity(new Intent(context, GraphicActivity.class));
                    }
                });
            } else if (content.type.equals("pic")) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        context.startActivity(new Intent(context, PicActivity.class));
                    }
                });
            } else if (content.type.equals("text")) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        context.startActivity(new Intent(context, TextActivity.class));
                    }
                });
            } else if (content.type.equals("meeting")) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        context.startActivity(new Intent(context, MeetingActivity.class));
                    }
                });
            }

        } else {

            if (content.type.equals("video")) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(context, VideoPlayerActivity.class);
                        intent.putExtra("contentId", content.id);
                        context.startActivity(intent);
                    }
                });
            } else if (content.type.equals("audio")) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(context, AudioPlayerActivity.class);
                        intent.putExtra("contentId", content.id);
                        context.startActivity(intent);
                    }
                });
            } else if (content.type.equals("text")) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(context, TextContentViewActivity.class);
                        intent.putExtra("id", content.id);
                        context.startActivity(intent);
                    }
                });
            } else if (content.type.equals("meeting")) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(context, MeetingContentViewActivity.class);
                        intent.putExtra("id", content.id);
                        context.startActivity(intent);
                    }
                });
            } else if (content.type.equals("pic")) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(context, PicContentViewActivity.class);
                        intent.putExtra("id", content.id);
                        context.startActivity(intent);
                    }
                });
            } else if (content.type.equals("graphic")) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(context, GraphicContentViewActivity.class);
                        intent.putExtra("id", content.id);
                        context.startActivity(intent);
                    }
                });
            }
        }
    }


}
