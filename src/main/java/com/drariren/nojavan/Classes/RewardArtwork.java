/*
 * Picks the picture for a reward icon. bind first tries local, which matches the normalized reward
 * title against bundled name strings and returns an earned or locked drawable. Only when nothing
 * matches does bind show the fallback and load iconUrl with Picasso, graying it out when the
 * reward is locked or ownership is unknown. isMedal decides from the fallback whether medal or
 * gift artwork is searched.
 */
package com.drariren.nojavan.Classes;

import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.widget.ImageView;

import com.drariren.nojavan.R;
import com.squareup.picasso.Picasso;

import java.util.Locale;

/** Bundled artwork matched by reward name takes precedence over the remote icon. */
public final class RewardArtwork {
    private RewardArtwork() {}

    private static int local(Context context, UiRewardItem item, boolean medal) {
        // names, earned and locked are parallel arrays: index i in each belongs to the same
        // reward, so all three must change together; medals have eight entries and gifts six.
        int[] names = medal ? new int[]{
                R.string.pr_art_medal_01, R.string.pr_art_medal_02,
                R.string.pr_art_medal_03, R.string.pr_art_medal_04,
                R.string.pr_art_medal_05, R.string.pr_art_medal_06,
                R.string.pr_art_medal_07, R.string.pr_art_medal_08
        } : new int[]{
                R.string.pr_art_gift_01, R.string.pr_art_gift_02,
                R.string.pr_art_gift_03, R.string.pr_art_gift_04,
                R.string.pr_art_gift_05, R.string.pr_art_gift_06
        };
        int[] earned = medal ? new int[]{
                R.drawable.pr_medal_01_earned, R.drawable.pr_medal_02_earned,
                R.drawable.pr_medal_03_earned, R.drawable.pr_medal_04_earned,
                R.drawable.pr_medal_05_earned, R.drawable.pr_medal_06_earned,
                R.drawable.pr_medal_07_earned, R.drawable.pr_medal_08_earned
        } : new int[]{
                R.drawable.pr_gift_01_earned, R.drawable.pr_gift_02_earned,
                R.drawable.pr_gift_03_earned, R.drawable.pr_gift_04_earned,
                R.drawable.pr_gift_05_earned, R.drawable.pr_gift_06_earned
        };
        int[] locked = medal ? new int[]{
                R.drawable.pr_medal_01_locked, R.drawable.pr_medal_02_locked,
                R.drawable.pr_medal_03_locked, R.drawable.pr_medal_04_locked,
                R.drawable.pr_medal_05_locked, R.drawable.pr_medal_06_locked,
                R.drawable.pr_medal_07_locked, R.drawable.pr_medal_08_locked
        } : new int[]{
                R.drawable.pr_gift_01_locked, R.drawable.pr_gift_02_locked,
                R.drawable.pr_gift_03_locked, R.drawable.pr_gift_04_locked,
                R.drawable.pr_gift_05_locked, R.drawable.pr_gift_06_locked
        };
        // Both sides go through normalizeName, so spacing, digit script and yeh or kaf variants do
        // not block a match; the first match wins, and 0 means no match.
        String title = ProfileUi.normalizeName(item.title);
        for (int i = 0; i < names.length; i++) {
            if (title.equals(ProfileUi.normalizeName(context.getString(names[i])))) {
                return item.ownershipKnown && !item.locked ? earned[i]
                        : locked[i];
            }
        }
        return 0;
    }

    public static void bind(ImageView view, UiRewardItem item, int fallback) {
        Context context = view.getContext();
        // Cancelling any pending load and clearing the filter and alpha first keeps an earlier
        // request or a previous item's dimming from carrying over into a reused view.
        Picasso.with(context).cancelRequest(view);
        view.clearColorFilter();
        view.setAlpha(1f);
        int bundled = local(context, item, isMedal(fallback));
        int initial = bundled != 0 ? bundled : fallback;
        view.setImageResource(initial);
        // A bundled match ends here, with no remote load and no gray filter.
        if (bundled != 0) return;
        String rawUrl = item.iconUrl == null ? "" : item.iconUrl.trim();
        // Query and fragment are cut off before the extension check. Example: "a.SVG?v=2" gives
        // the path "a.svg", so it is skipped and the fallback stays.
        String[] parts = rawUrl.split("[?#]", 2);
        String path = parts[0].toLowerCase(Locale.ROOT);
        if (rawUrl.length() == 0 || path.endsWith(".svg")
                || rawUrl.startsWith("data:")) {
            return;
        }
        if (item.locked || !item.ownershipKnown) {
            ColorMatrix gray = new ColorMatrix();
            gray.setSaturation(0f);
            view.setColorFilter(new ColorMatrixColorFilter(gray));
            view.setAlpha(0.78f);
        }
        // The fallback doubles as placeholder and error image, so a failed download leaves it in
        // place.
        Picasso.with(context).load(rawUrl)
                .placeholder(initial)
                .error(initial)
                .into(view);
    }

    public static boolean isMedal(int resource) {
        // Only these two resources select medal artwork; any other fallback searches the gift set.
        return resource == R.drawable.pr_medal_generic
                || resource == R.drawable.ic_medal_placeholder;
    }
}
