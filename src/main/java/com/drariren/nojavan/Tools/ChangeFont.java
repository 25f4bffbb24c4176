/*
 * Walks a view tree and applies the font file fonts/<path> from the app assets to every TextView
 * and TextInputLayout in it. While walking, the Context overload also wires navigation clicks: the
 * view with id search_button opens SearchActivity, and imageView4 returns to MainActivity. The
 * Fragment overload only sets fonts, reading assets through the fragment's activity. SANS holds a
 * font file name to pass as path.
 */
package com.drariren.nojavan.Tools;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputLayout;
import com.drariren.nojavan.R;
import com.drariren.nojavan.activities.MainActivity;
import com.drariren.nojavan.activities.SearchActivity;

public class ChangeFont {
    public static String SANS = "sans.ttf";

    public static void setFont(Context context, View view, String path) {
        // Each recursive call has its own try, so a failure on one child, such as a missing font
        // file, is swallowed there while its siblings are still processed.
        try {
            if (view.getId() == R.id.search_button) {
                view.setOnClickListener(v -> context.startActivity(new Intent(context, SearchActivity.class)));
            }
            if (view.getId() == R.id.imageView4) {
                view.setOnClickListener(v -> {
                    Intent intent = new Intent(context, MainActivity.class);
                    // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward and
                    // finishes the activities above it instead of stacking a new one.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    context.startActivity(intent);
                });
            }
            // TextInputLayout is itself a ViewGroup, so after its own typeface is set the walk
            // below still descends into its children.
            if (view instanceof TextInputLayout) {
                ((TextInputLayout) view)
                        .setTypeface(Typeface.createFromAsset(context.getAssets(),
                                "fonts/" + path));
            }
            // Groups are descended into but not styled themselves, apart from TextInputLayout
            // above. Leaf TextViews, including Buttons and EditTexts, each get a Typeface newly
            // created from the asset.
            if (view instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) view;
                for (int i = 0; i < vg.getChildCount(); i++) {
                    setFont(context, vg.getChildAt(i), path);
                }
            } else if (view instanceof TextView) {
                ((TextView) view).setTypeface(Typeface.createFromAsset(context.getAssets(),
                        "fonts/" + path));
            }
        } catch (Exception ignored) {
        }
    }
    public static void setFont(Fragment fragment, View view, String path) {
        try {
            // If the fragment is detached, getActivity() returns null and the resulting exception
            // is caught, so that view is left unstyled.
            if (view instanceof TextInputLayout) {
                ((TextInputLayout) view)
                        .setTypeface(Typeface.createFromAsset(fragment.getActivity().getAssets(),
                                "fonts/" + path));
            }
            if (view instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) view;
                for (int i = 0; i < vg.getChildCount(); i++) {
                    setFont(fragment, vg.getChildAt(i), path);
                }
            } else if (view instanceof TextView) {
                ((TextView) view).setTypeface(Typeface.createFromAsset(fragment.getActivity().getAssets(),
                        "fonts/" + path));
            }
        } catch (Exception ignored) {
        }
    }
}
