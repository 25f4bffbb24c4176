/*
 * Static helpers that turn raw text and numbers into display values for profile and reward
 * screens. normalizeName, title and setTextOrHide all build on plainText, and normalizeName
 * produces a comparison key for matching names. parseLong and jsonLong read integers leniently,
 * number formats them for the fa locale, and applyFont walks a view's context chain to reach its
 * Activity.
 */
package com.drariren.nojavan.Classes;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.drariren.nojavan.R;
import com.drariren.nojavan.Tools.ChangeFont;

import java.text.NumberFormat;
import java.util.Locale;

import org.json.JSONObject;

/** Helpers used by the profile/rewards UI. */
public final class ProfileUi {
    private ProfileUi() {
    }

    /** Strips HTML markup and entities, then trims the result. */
    public static String plainText(String value) {
        if (value == null || value.length() == 0) return "";
        String out = value;
        // Decodes at most twice so double-escaped text also ends plain. Example: "&amp;lt;"
        // becomes "&lt;", then "<". Stops early once no '<' or '&' remains.
        for (int i = 0; i < 2 && (out.indexOf('<') >= 0
                || out.indexOf('&') >= 0); i++) {
            out = Html.fromHtml(out).toString();
        }
        // Needed because trim removes only characters up to U+0020, so a no-break space produced
        // from &nbsp; would otherwise survive.
        return out.replace('\u00A0', ' ').trim();
    }

    public static String number(long value) {
        return NumberFormat.getIntegerInstance(new Locale("fa")).format(value);
    }

        public static String normalizeName(String value) {
        // Arabic yeh and kaf become their Persian forms, digits from any script become ASCII, and
        // whitespace, zero-width non-joiner, hyphen and underscore are dropped. Example:
        // "Medal_۰۱" and "Medal 01" both become "Medal01"; letter case is kept.
        String text = plainText(value)
                .replace('\u064A', '\u06CC')
                .replace('\u0643', '\u06A9');
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            int digit = Character.digit(ch, 10);
            if (digit >= 0) {
                out.append(digit);
            } else if (!Character.isWhitespace(ch)
                    && ch != '\u200C' && ch != '-' && ch != '_') {
                out.append(ch);
            }
        }
        return out.toString();
    }

        /**
         * Digits of any script are accepted, a sign only as the first character, and commas,
         * U+066C and whitespace are skipped. Any other character, an empty digit string or an
         * out-of-range value returns fallback. Example: "۱,۲۳۴" gives 1234, while "12.5" gives
         * fallback because of the dot.
         */
        public static long parseLong(String value, long fallback) {
        if (value == null) return fallback;
        String trimmed = value.trim();
        if (trimmed.length() == 0) return fallback;
        StringBuilder digits = new StringBuilder();
        for (int i = 0; i < trimmed.length(); i++) {
            char ch = trimmed.charAt(i);
            int numeric = Character.digit(ch, 10);
            if (numeric >= 0) {
                digits.append(numeric);
            } else if ((ch == '-' || ch == '+') && i == 0) {
                digits.append(ch);
            } else if (ch == ',' || ch == '\u066C' || Character.isWhitespace(ch)) {
                // Thousands separators are display-only.
            } else {
                return fallback;
            }
        }
        try {
            return Long.parseLong(digits.toString());
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    public static long jsonLong(JSONObject object, String name, long fallback) {
        // isNull is also true for a missing key. Other values go through String.valueOf, so a
        // stored 12.0 reads as "12.0" and yields fallback.
        if (object == null || object.isNull(name)) return fallback;
        return parseLong(String.valueOf(object.opt(name)), fallback);
    }

    public static String title(Context context, UiRewardItem item) {
        String label = plainText(item.title);
        // A null or markup-only title falls back to the untitled string resource.
        return label.length() == 0
                ? context.getString(R.string.pr_reward_untitled) : label;
    }

    public static void setTextOrHide(TextView view, String value) {
        String text = plainText(value);
        view.setText(text);
        // Example: "&nbsp;" strips to an empty string, so the view becomes GONE instead of leaving
        // blank space.
        view.setVisibility(text.length() == 0 ? View.GONE : View.VISIBLE);
    }

        /** Applies the app font to a view tree hosted in an Activity. */
    public static void applyFont(View root) {
        if (root == null) {
            return;
        }
        Context context = root.getContext();
        // Unwraps wrapper contexts, such as theme wrappers, until an Activity is found; the
        // self-reference check stops a wrapper whose base is itself from looping forever. If no
        // Activity is found, nothing is changed.
        while (context instanceof ContextWrapper
                && !(context instanceof Activity)) {
            Context base = ((ContextWrapper) context).getBaseContext();
            if (base == context) {
                break;
            }
            context = base;
        }
        if (context instanceof Activity) {
            ChangeFont.setFont((Activity) context, root, "sans.ttf");
        }
    }
}
