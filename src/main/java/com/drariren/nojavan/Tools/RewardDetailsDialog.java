/*
 * Shows a dialog for one reward: an ownership line, a blank line, then the item's subtitle as
 * plain text (or a stock message when that is empty), with a single close button, after which the
 * dialog's views get ProfileUi's font.
 */
package com.drariren.nojavan.Tools;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.drariren.nojavan.Classes.ProfileUi;
import com.drariren.nojavan.Classes.UiRewardItem;
import com.drariren.nojavan.R;

public final class RewardDetailsDialog {
    private RewardDetailsDialog() {
    }

    public static void show(Context context, UiRewardItem item, boolean medal) {
        String description = ProfileUi.plainText(item.subtitle);
        if (description.length() == 0) {
            description = context.getString(R.string.pr_reward_description_missing);
        }
        String ownership;
        // Unknown ownership is checked before locked, and medal only picks between the two owned
        // wordings.
        if (!item.ownershipKnown) {
            ownership = context.getString(R.string.pr_reward_unknown_detail);
        } else if (item.locked) {
            ownership = context.getString(R.string.pr_reward_locked_detail);
        } else {
            ownership = context.getString(medal ? R.string.pr_status_owned_medal : R.string.pr_status_owned_gift);
        }
        AlertDialog dialog = new MaterialAlertDialogBuilder(context)
                .setTitle(ProfileUi.title(context, item))
                .setMessage(ownership + "\n\n" + description)
                .setPositiveButton(R.string.pr_close, null)
                .show();
        // The window is read after show(), and the null check skips restyling when there is none.
        if (dialog.getWindow() != null) {
            ProfileUi.applyFont(dialog.getWindow().getDecorView());
        }
    }
}
