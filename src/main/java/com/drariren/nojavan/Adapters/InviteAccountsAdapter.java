/*
 * Binds a list of AccountInviteUiItem rows into a RecyclerView, each showing a name, an id
 * subtitle, an avatar and an invite button whose text, background and enabled state follow the
 * item's inviteStatus. The caller supplies the list and an OnInviteClick callback at construction,
 * and the adapter stores that list reference as given, so changes the caller makes show once the
 * adapter is notified. Avatars come from ImageCaching's local file when one exists for the item's
 * feId, otherwise from a server thumbnail that is then handed to ImageCaching for later binds.
 */
package com.drariren.nojavan.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.drariren.nojavan.Classes.AccountInviteUiItem;
import com.drariren.nojavan.R;
import com.drariren.nojavan.Tools.ImageCaching;
import com.drariren.nojavan.Tools.Variables;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class InviteAccountsAdapter extends RecyclerView.Adapter<InviteAccountsAdapter.VH> {

    /**
     * Callback for invite button taps; it receives the adapter position at tap time, so the
     * receiver looks the item up in the same list it gave the adapter.
     */
    public interface OnInviteClick {
        void onInvite(int position);
    }

    private final Context context;
    private final ArrayList<AccountInviteUiItem> items;
    private final OnInviteClick listener;

    public InviteAccountsAdapter(Context context, ArrayList<AccountInviteUiItem> items, OnInviteClick listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.item_invite_account, parent, false);
        return new VH(v);
    }

    @Override
    public void onBindViewHolder(final VH holder, int position) {
        AccountInviteUiItem account = items.get(position);

        // A null userName becomes an empty string, so a reused row never keeps the previous row's
        // name.
        holder.txtName.setText(account.userName != null ? account.userName : "");
        holder.txtSub.setText("شناسه: " + account.accountId);

        // Every branch sets text, background and enabled state together, because holders are
        // reused and any property left unset would carry over from the row bound before. Any
        // status other than 1, 2 or 3, including 0, falls to the last branch.
        if (account.inviteStatus == 1) { // پیش‌دعوت شده (pending)
            holder.btnInvite.setText("در انتظار");
            holder.btnInvite.setBackgroundResource(R.drawable.bg_invite_btn_pending);
            holder.btnInvite.setEnabled(false); // غیرفعال کردن برای جلوگیری از دعوت مجدد
        } else if (account.inviteStatus == 2) { // دعوت رد شده (rejected)
            holder.btnInvite.setText("دعوت مجدد");
            holder.btnInvite.setBackgroundResource(R.drawable.bg_invite_btn_rejected);
            holder.btnInvite.setEnabled(true); // مجاز برای دعوت مجدد
        } else if (account.inviteStatus == 3) { // عضو گروه (accepted)
            holder.btnInvite.setText("عضو است");
            holder.btnInvite.setBackgroundResource(R.drawable.bg_invite_btn_accepted);
            holder.btnInvite.setEnabled(false); // غیرفعال برای اعضای فعلی
        } else { // پیش‌فرض (none)
            holder.btnInvite.setText("دعوت");
            holder.btnInvite.setBackgroundResource(R.drawable.bg_invite_btn);
            holder.btnInvite.setEnabled(true); // مجاز برای دعوت
        }

        // The listener is reattached on every bind and reads getAdapterPosition() at click time
        // rather than the bound position, so it reports the row's current index after inserts or
        // removals.
        holder.btnInvite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onInvite(holder.getAdapterPosition());
            }
        });

        // بارگذاری تصویر پروفایل
        if (account.feId != null && account.feId.length() > 0 && !"0".equals(account.feId) && ImageCaching.isCached(account.feId)) {
            // This branch needs feId non-null, non-empty, not "0", and ImageCaching.isCached(feId)
            // true; Picasso loads asynchronously and shows def_back until the image arrives.
            Picasso.with(context)
                    .load(ImageCaching.getImageFile(account.feId))
                    .placeholder(R.drawable.def_back)
                    .into(holder.img);
        } else if (account.avatar != null && account.avatar.length() > 0 && account.feId != null && !"0".equals(account.feId)) {
            // Reached when no cached file exists but avatar and a non-"0" feId are present: the
            // avatar path is appended to Variables.getServerAddress() and passed to getThumb with
            // 2, and that same URL is then cached under feId so a later bind of this account can
            // take the branch above.
            String url = ImageCaching.getThumb(Variables.getServerAddress() + account.avatar, 2);
            Picasso.with(context)
                    .load(url)
                    .placeholder(R.drawable.def_back)
                    .into(holder.img);
            // کش کردن
            new ImageCaching().cacheImage(url, account.feId);
        } else {
            // With no usable feId or avatar the placeholder is set directly, so the reused image
            // view does not keep another account's picture.
            holder.img.setImageResource(R.drawable.def_back);
        }
    }

    @Override
    public int getItemCount() {
        // A null list reports zero rows.
        return items != null ? items.size() : 0;
    }

    /**
     * Holds the four views looked up once per inflated item_invite_account row.
     */
    static class VH extends RecyclerView.ViewHolder {
        CircleImageView img;
        TextView txtName;
        TextView txtSub;
        TextView btnInvite;
        VH(View v) {
            super(v);
            img = v.findViewById(R.id.avatar);
            txtName = v.findViewById(R.id.txtName);
            txtSub = v.findViewById(R.id.txtSub);
            btnInvite = v.findViewById(R.id.btnInvite);
        }
    }
}
