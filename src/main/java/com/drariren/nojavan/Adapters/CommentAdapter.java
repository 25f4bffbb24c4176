/*
 * Binds a list of Comment objects into RecyclerView rows, each showing text, author, date, an
 * avatar, an optional reply button and a nested list of replies. onCreateViewHolder inflates the
 * comment row and applies the font; onBindViewHolder fills the row and loads avatars through
 * ImageCaching and Picasso. Each comment's replies are held as a JSON array of strings; each one
 * is parsed into a Comment and inflated into the reps container with the same MyViewHolder class.
 * The reply button calls back into the host, so when hasReply is true the context must be a
 * CommentsActivity.
 */
package com.drariren.nojavan.Adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.drariren.nojavan.Classes.Comment;
import com.drariren.nojavan.R;
import com.drariren.nojavan.Tools.ChangeFont;
import com.drariren.nojavan.Tools.ImageCaching;
import com.drariren.nojavan.Tools.ShowLog;
import com.drariren.nojavan.Tools.Variables;
import com.drariren.nojavan.activities.CommentsActivity;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.json.JSONObject;

public class CommentAdapter extends RecyclerView.Adapter<CommentAdapter.MyViewHolder> {
    private Activity context;
    private ArrayList<Comment> comments;
    /**
     * Defaults to true, so the two-argument constructor shows the reply button on every row.
     */
    private boolean hasReply = true;

    /**
     * Serves both the comment row layout and the reply row layout. Any field whose id is missing
     * from a layout stays null, because findViewById returns null there; the catch only logs
     * lookup failures.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        TextView text, name, date, repName;
        Button replay;
        ImageView avatar;
        LinearLayout reps;

        public MyViewHolder(View view) {

            super(view);
            try {

                text = view.findViewById(R.id.text);
                date = view.findViewById(R.id.date);
                name = view.findViewById(R.id.name);
                avatar = view.findViewById(R.id.avatar);
                replay = view.findViewById(R.id.replay);
                reps = view.findViewById(R.id.reps);
                repName = view.findViewById(R.id.repName);



            } catch (Exception e) {
                ShowLog.show("error ---> ", e.toString());
            }


        }
    }

    public CommentAdapter(Activity context, ArrayList<Comment> comments) {
        this.context = context;
        this.comments = comments;
    }
    public CommentAdapter(Activity context, ArrayList<Comment> comments , boolean hasReply) {
        this.context = context;
        this.comments = comments;
        this.hasReply = hasReply;
    }

    /**
     * Inflating against the parent with attachToRoot false applies the parent's layout params but
     * leaves attaching to RecyclerView.
     */
    public MyViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).
                inflate(R.layout.item_comment_list, parent, false);
        ChangeFont.setFont(context, view, "sans.ttf");
        return new MyViewHolder(view);


    }

    public void onBindViewHolder(MyViewHolder holder, final int position) {


        try {

            holder.text.setText(comments.get(position).text);
            holder.name.setText(comments.get(position).name);
            holder.date.setText(comments.get(position).date);

            // When feId is "0" nothing is fetched and a bundled drawable is chosen from mf;
            // otherwise feId is the key into the local image cache.
            if (!comments.get(position).feId.equals("0")) {
                if (ImageCaching.isCached(comments.get(position).feId))
                {
                    Picasso.with(context).load(ImageCaching.getImageFile(comments.get(position).feId))
                            .placeholder(R.drawable.ic_boy)
                            .into(holder.avatar);
                } else {
                    // On a cache miss the thumbnail URL is built from the server address plus the
                    // avatar path and shown at once. It is then cached under feId, so later binds
                    // take the cached branch.
                    Picasso.with(context).load(ImageCaching.getThumb(Variables.getServerAddress()+comments.get(position).avatar, 2)).placeholder(R.drawable.def_back)
                            .into(holder.avatar);
                    new ImageCaching().cacheImage(ImageCaching.getThumb(Variables.getServerAddress()+comments.get(position).avatar, 2), comments.get(position).feId);
                }
            } else {
                // mf equal to 1 picks ic_boy; any other value picks ic_girl.
                if(comments.get(position).mf ==1)
                holder.avatar.setImageResource(R.drawable.ic_boy);
                else
                holder.avatar.setImageResource(R.drawable.ic_girl);
            }

            if(hasReply) {
                holder.replay.setVisibility(View.VISIBLE);
                // The listener captures the bound position. It runs outside the try block, so the
                // cast to CommentsActivity must hold whenever hasReply is true.
                holder.replay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((CommentsActivity) context).replayComment(position);
                    }
                });
            }else {
                holder.replay.setVisibility(View.GONE);
            }

            // A rebound holder may still hold reply views from an earlier bind, so they are
            // cleared first; without this, replies would pile up on each rebind.
            holder.reps.removeAllViews();
            if(comments.get(position).reps.length() > 0) {
                for (int i = 0; i < comments.get(position).reps.length(); i++) {
                    View view = LayoutInflater.from(context).inflate(R.layout.item_rep_comment_list,holder.reps,false);
                    final MyViewHolder replyHolder = new MyViewHolder(view);
                    ChangeFont.setFont(context, view, "sans.ttf");
                    // Each array element is read as a string and parsed as a JSONObject. A
                    // malformed entry throws into the outer catch, which stops reply rendering for
                    // this comment but keeps the replies already added.
                    Comment comment = new Comment(new JSONObject(comments.get(position).reps.getString(i)));
                    replyHolder.text.setText(comment.text);
                    replyHolder.name.setText(comment.name);
                    // The "in reply to" label is filled with the parent comment's name, not with a
                    // name from the reply itself.
                    replyHolder.repName.setText(String.format(context.getString(R.string.inReplayTo),comments.get(position).name));
                    replyHolder.date.setText(comment.date);
                    if (!comment.feId.equals("0")) {
                        if (ImageCaching.isCached(comment.feId))
                        {
                            Picasso.with(context).load(ImageCaching.getImageFile(comment.feId)).placeholder(R.drawable.def_back)
                                    .into(replyHolder.avatar);
                        } else {
                            Picasso.with(context).load(ImageCaching.getThumb(Variables.getServerAddress()+comment.avatar, 2)).placeholder(R.drawable.def_back)
                                    .into(replyHolder.avatar);
                            new ImageCaching().cacheImage(ImageCaching.getThumb(Variables.getServerAddress()+comment.avatar, 2), comment.feId);
                        }
                    } else {
                        // Replies without an feId get def_back rather than the mf-based icon the
                        // main row uses.
                        Picasso.with(context).load(R.drawable.def_back)
                                .into(replyHolder.avatar);
                    }
                    holder.reps.addView(view);
                }
            }

        } catch (Exception e) {

            // Any failure during binding is only logged, so a row can be left partly filled.
            ShowLog.show("Error ---> " , e.toString());
        }

    }

    @Override
    public int getItemCount() {
        return comments.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Returning the position gives each row its own view type, so RecyclerView reuses a holder
        // only for the same position.
        return position;
    }
}
