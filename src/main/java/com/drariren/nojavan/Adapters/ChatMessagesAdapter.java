/*
 * Shows chat messages with two row layouts. One is for the user's own messages and carries a
 * status icon; the other is for other senders and carries a name and a coloured initial avatar.
 * getItemViewType chooses the layout from isMine, onCreateViewHolder inflates it, and
 * onBindViewHolder dispatches to bindMe or bindOther, both of which end in bindQuote. The message
 * list is held by reference and is changed in place by updateMessageStatus and removeMessageById,
 * each followed by its matching notify call. findPositions searches the list without changing it,
 * and long presses are forwarded to an optional listener.
 */
package com.drariren.nojavan.Adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.drariren.nojavan.Classes.ChatUiMessage;
import com.drariren.nojavan.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class ChatMessagesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Values of ChatUiMessage.status. bindMe maps each of these four codes to its own icon.
     */
    public static final int STATUS_SENDING   = 0;
    public static final int STATUS_SENT      = 1;
    public static final int STATUS_DELIVERED = 2;
    public static final int STATUS_SEEN      = 3;

    private static final int TYPE_ME    = 1;
    private static final int TYPE_OTHER = 2;

    /**
     * Six opaque ARGB colours for other senders' avatars. A given name always maps to the same
     * entry.
     */
    private static final int[] AVATAR_COLORS = {
            0xffE53935, 0xff8E24AA, 0xff1E88E5,
            0xff00897B, 0xffF4511E, 0xff3949AB
    };

    // ── فیلدها ────────────────────────────────────────────────────────────────

    private final Context                   context;
    private final ArrayList<ChatUiMessage>  items;
    private OnMessageLongClickListener      longClickListener;

    /**
     * Locale.US keeps digits and month abbreviations in Latin form whatever the device locale is.
     * Both formats are used only by formatTime.
     */
    private final SimpleDateFormat timeFmt = new SimpleDateFormat("HH:mm",   Locale.US);
    private final SimpleDateFormat dateFmt = new SimpleDateFormat("MMM dd",  Locale.US);

    // ── Interface ─────────────────────────────────────────────────────────────

    public interface OnMessageLongClickListener {
        void onLongClick(ChatUiMessage message, View anchorView);
    }

    public void setOnMessageLongClickListener(OnMessageLongClickListener listener) {
        this.longClickListener = listener;
    }

    // ── ViewHolders ───────────────────────────────────────────────────────────

    static class MeVH extends RecyclerView.ViewHolder {
        TextView    txtBody, txtMeta;
        ImageView   imgStatus;
        LinearLayout quoteLayout;
        TextView    txtQuoteSender, txtQuoteBody;

        MeVH(View v) {
            super(v);
            txtBody         = v.findViewById(R.id.txtBody);
            txtMeta         = v.findViewById(R.id.txtMeta);
            imgStatus       = v.findViewById(R.id.imgStatus);
            quoteLayout     = v.findViewById(R.id.quoteLayout);
            txtQuoteSender  = v.findViewById(R.id.txtQuoteSender);
            txtQuoteBody    = v.findViewById(R.id.txtQuoteBody);
        }
    }

    static class OtherVH extends RecyclerView.ViewHolder {
        TextView    txtSender, txtBody, txtMeta;
        View        imgAvatar;
        TextView    txtAvatarInitial;
        LinearLayout quoteLayout;
        TextView    txtQuoteSender, txtQuoteBody;

        OtherVH(View v) {
            super(v);
            txtSender       = v.findViewById(R.id.txtSender);
            txtBody         = v.findViewById(R.id.txtBody);
            txtMeta         = v.findViewById(R.id.txtMeta);
            imgAvatar       = v.findViewById(R.id.imgAvatar);
            txtAvatarInitial= v.findViewById(R.id.txtAvatarInitial);
            quoteLayout     = v.findViewById(R.id.quoteLayout);
            txtQuoteSender  = v.findViewById(R.id.txtQuoteSender);
            txtQuoteBody    = v.findViewById(R.id.txtQuoteBody);
        }
    }

    // ── Constructor ───────────────────────────────────────────────────────────

    public ChatMessagesAdapter(Context context, ArrayList<ChatUiMessage> items) {
        this.context = context;
        this.items   = items;
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).isMine ? TYPE_ME : TYPE_OTHER;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inf = LayoutInflater.from(context);
        if (viewType == TYPE_ME) {
            return new MeVH(inf.inflate(R.layout.item_chat_me, parent, false));
        } else {
            return new OtherVH(inf.inflate(R.layout.item_chat_other, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ChatUiMessage m = items.get(position);

        // The listener field is read at press time, so a listener set after binding still receives
        // the event. true is returned even when no listener is set, which consumes the long press.
        holder.itemView.setOnLongClickListener(v -> {
            if (longClickListener != null) {
                longClickListener.onLongClick(m, v);
            }
            return true;
        });

        if (holder instanceof MeVH) {
            bindMe((MeVH) holder, m);
        } else if (holder instanceof OtherVH) {
            bindOther((OtherVH) holder, m);
        }
    }

    // ── bindMe ────────────────────────────────────────────────────────────────

    private void bindMe(MeVH vh, ChatUiMessage m) {
        vh.txtBody.setText(m.messageContent == null ? "" : m.messageContent);
        vh.txtMeta.setText(formatTime(m.createTimeMillis));

        if (vh.imgStatus != null) {
            // A status outside 0–3 matches no case, so the icon the recycled view last showed
            // stays in place but is still made visible.
            switch (m.status) {
                case STATUS_SENDING:
                    vh.imgStatus.setImageResource(R.drawable.ic_status_sending);
                    break;
                case STATUS_SENT:
                    vh.imgStatus.setImageResource(R.drawable.ic_status_sent);
                    break;
                case STATUS_DELIVERED:
                    vh.imgStatus.setImageResource(R.drawable.ic_status_delivered);
                    break;
                case STATUS_SEEN:
                    vh.imgStatus.setImageResource(R.drawable.ic_status_seen);
                    break;
            }
            vh.imgStatus.setVisibility(View.VISIBLE);
        }

        // نقل‌قول
        bindQuote(vh.quoteLayout, vh.txtQuoteSender, vh.txtQuoteBody, m);
    }

    // ── bindOther ─────────────────────────────────────────────────────────────

    private void bindOther(OtherVH vh, ChatUiMessage m) {
        vh.txtSender.setText(m.senderName == null ? "" : m.senderName);
        vh.txtBody.setText(m.messageContent != null ? m.messageContent : "");
        vh.txtMeta.setText(formatTime(m.createTimeMillis));

        // آواتار — رنگ بر اساس نام فرستنده
        if (vh.imgAvatar != null) {
            String name    = m.senderName == null ? "?" : m.senderName;
            String initial = name.length() > 0 ? String.valueOf(name.charAt(0)).toUpperCase() : "?";
            // Java's % keeps the sign of the dividend, so abs is what brings the index into 0–5.
            // For example, a hashCode of -7 gives -7 % 6 = -1, abs gives 1, and the second colour
            // is used. A null or empty name hashes "?" or "", and the empty string gives index 0.
            int colorIndex = Math.abs(name.hashCode() % AVATAR_COLORS.length);
            vh.imgAvatar.setBackgroundColor(AVATAR_COLORS[colorIndex]);
            if (vh.txtAvatarInitial != null) vh.txtAvatarInitial.setText(initial);
        }

        // نقل‌قول
        bindQuote(vh.quoteLayout, vh.txtQuoteSender, vh.txtQuoteBody, m);
    }

    // ── bindQuote ─────────────────────────────────────────────────────────────

    private void bindQuote(LinearLayout quoteLayout, TextView txtSender, TextView txtBody, ChatUiMessage m) {
        if (quoteLayout == null) return;
        // The quote block is shown only when quotedMessageId is non-zero and the quoted text is
        // non-empty. The else branch hides it explicitly, because a recycled holder may still show
        // the previous message's quote.
        boolean hasQuote = (m.quotedMessageId != 0) && !TextUtils.isEmpty(m.quotedMessageContent);
        if (hasQuote) {
            quoteLayout.setVisibility(View.VISIBLE);
            if (txtSender != null) txtSender.setText(m.quotedSenderName == null ? "" : m.quotedSenderName);
            if (txtBody   != null) txtBody.setText(m.quotedMessageContent);
        } else {
            quoteLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() { return items.size(); }

    // ── فرمت زمان (هوشمند) ────────────────────────────────────────────────────

    private String formatTime(long millis) {
        Calendar msgCal  = Calendar.getInstance();
        msgCal.setTimeInMillis(millis);
        Calendar nowCal  = Calendar.getInstance();
        Calendar yestCal = Calendar.getInstance();
        // yestCal is exactly one day before now. Comparing year and day-of-year separately means
        // that on the first day of a year, a message from the last day of the previous year still
        // counts as yesterday.
        yestCal.add(Calendar.DAY_OF_YEAR, -1);

        boolean isToday     = msgCal.get(Calendar.YEAR)        == nowCal.get(Calendar.YEAR)
                && msgCal.get(Calendar.DAY_OF_YEAR) == nowCal.get(Calendar.DAY_OF_YEAR);
        boolean isYesterday = msgCal.get(Calendar.YEAR)        == yestCal.get(Calendar.YEAR)
                && msgCal.get(Calendar.DAY_OF_YEAR) == yestCal.get(Calendar.DAY_OF_YEAR);

        String time = timeFmt.format(new Date(millis));

        // For a message at 14:30: if it is from today the result is "14:30"; if from yesterday it
        // is the yesterday word plus "14:30"; if older it is the month abbreviation and two-digit
        // day followed by "14:30".
        if (isToday)     return time;
        if (isYesterday) return "دیروز " + time;
        return dateFmt.format(new Date(millis)) + " " + time;
    }

    // ── متدهای عمومی ─────────────────────────────────────────────────────────

    public void updateMessageStatus(String localId, int newStatus) {
        // Only the first message whose localId matches is updated, and nothing happens when there
        // is no match. localId must not be null, because equals is called on it.
        for (int i = 0; i < items.size(); i++) {
            if (localId.equals(items.get(i).localId)) {
                items.get(i).status = newStatus;
                notifyItemChanged(i);
                return;
            }
        }
    }

    /**
     * Removes only the first message with this id, from the same list the caller passed in. The
     * item is removed before notifyItemRemoved so the count RecyclerView reads already matches the
     * change.
     */
    public void removeMessageById(long chatMessageId) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).chatMessageId == chatMessageId) {
                items.remove(i);
                notifyItemRemoved(i);
                return;
            }
        }
    }

    /** جستجو در متن پیام‌ها — ایندکس‌های منطبق را برمی‌گرداند */
    public ArrayList<Integer> findPositions(String query) {
        ArrayList<Integer> result = new ArrayList<>();
        if (TextUtils.isEmpty(query)) return result;
        // The query and each body are lowercased with the default locale, which makes the match
        // case-insensitive. Null bodies never match, and positions are returned in ascending
        // order.
        String q = query.toLowerCase(Locale.getDefault());
        for (int i = 0; i < items.size(); i++) {
            String body = items.get(i).messageContent;
            if (body != null && body.toLowerCase(Locale.getDefault()).contains(q)) {
                result.add(i);
            }
        }
        return result;
    }
}
