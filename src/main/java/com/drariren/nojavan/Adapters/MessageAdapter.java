/*
 * Shows ticket messages in a RecyclerView in one of two modes chosen by the public isParent flag.
 * In parent mode each row is a ticket summary: the HTML body turned into plain text and passed to
 * Variables.shorter with 200, the ticket type as label, and a tap opens ViewTicketActivity with
 * the ticket id. Otherwise each row is one message of a ticket, rendered from HTML and labelled
 * and coloured by whether userId is 0 or not. Binding errors are caught and logged through
 * ShowLog, leaving the row as far as it got.
 */
package com.drariren.nojavan.Adapters;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.drariren.nojavan.Classes.Message;
import com.drariren.nojavan.R;
import com.drariren.nojavan.Tools.ChangeFont;
import com.drariren.nojavan.Tools.ShowLog;
import com.drariren.nojavan.Tools.Variables;
import com.drariren.nojavan.activities.ViewTicketActivity;

import java.util.ArrayList;

public class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.MyViewHolder> {
    /**
     * Stored by reference as passed in; getItemCount reads its size directly.
     */
    private ArrayList<Message> messages;
    private Activity context;
    /**
     * Read on every bind and again inside the click handler at tap time, so a change affects taps
     * at once while already bound text stays until rows are rebound.
     */
    public boolean isParent = false;

    /**
     * Looks up all row views once per holder; any exception during lookup is logged rather than
     * thrown.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        TextView title, text, date, type, status;
        LinearLayout adminP;
        ImageView admin;
        CardView item;

        public MyViewHolder(View view) {
            super(view);
            try {
                adminP = view.findViewById(R.id.adminP);
                admin = view.findViewById(R.id.admin);
                title = view.findViewById(R.id.title);
                text = view.findViewById(R.id.text);
                date = view.findViewById(R.id.date);
                type = view.findViewById(R.id.type);
                status = view.findViewById(R.id.status);
                item = view.findViewById(R.id.item);
            } catch (Exception ex) {
                ShowLog.show("error ---> ", ex.toString());
            }
        }
    }

    public MessageAdapter(Activity context, ArrayList<Message> messages) {
        this.context = context;
        this.messages = messages;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_message_list, parent, false);
        // The custom font is applied once per created holder, not on each bind.
        ChangeFont.setFont(context, itemView, "sans.ttf");
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        try {
            if (isParent) { // means all tickets
                // Html.fromHtml with FROM_HTML_MODE_COMPACT exists from API 24 (N); older devices
                // use the single-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    holder.text.setText(Variables.shorter(Html.fromHtml(messages.get(position).text, Html.FROM_HTML_MODE_COMPACT).toString(), 200));
                } else {
                    holder.text.setText(Variables.shorter(Html.fromHtml(messages.get(position).text).toString(), 200));
                }
            } else {
                // In conversation mode the full message is shown without Variables.shorter; on API
                // 24 and later the Spanned is kept so the HTML styling appears.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    holder.text.setText(Html.fromHtml(messages.get(position).text, Html.FROM_HTML_MODE_COMPACT));
                } else {
                    holder.text.setText(Html.fromHtml(messages.get(position).text).toString());
                }
            }

            // An empty title hides the view and a non-empty one shows it, so both visibility
            // states are reset for reused rows.
            if (!messages.get(position).title.equals("")) {
                holder.title.setVisibility(View.VISIBLE);
                holder.title.setText(messages.get(position).title);
            } else {
                holder.title.setVisibility(View.GONE);
            }
            holder.date.setText(messages.get(position).time);

            if (isParent) { // means all tickets
                holder.type.setText(messages.get(position).type);
            } else {
                // userId 0 gives no admin icon and a transparent background; any other id shows
                // the admin icon on the accent colour with the admin label.
                if (messages.get(position).userId == 0) {
                    holder.adminP.setBackgroundColor(Color.TRANSPARENT);
                    holder.admin.setVisibility(View.GONE);
                    holder.type.setText("خودم");
                } else {
                    holder.admin.setVisibility(View.VISIBLE);
                    holder.adminP.setBackgroundColor(context.getResources().getColor(R.color.colorAccent));
                    holder.type.setText("مدیر");
                }
            }

            // The status text is set but the view is then hidden in both modes.
            holder.status.setText(messages.get(position).status);
            holder.status.setVisibility(View.GONE);

            // position is the value captured at bind time; the tap acts only in parent mode,
            // passing the message id as a string extra named "id".
            holder.item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (isParent) { // means all tickets
                        Intent intent = new Intent(context, ViewTicketActivity.class);
                        intent.putExtra("id", messages.get(position).id + "");
                        context.startActivity(intent);
                    }
                }
            });
        } catch (Exception e) {
            // Any exception while binding is logged and the row keeps whatever fields were set
            // before it.
            ShowLog.show("Error ---> ", e.toString());
        }
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Returning the position makes each row its own view type, so RecyclerView creates a
        // separate holder for each position instead of reusing one row's holder for another.
        return position;
    }
}
