/*
 * Builds and shows toasts whose view is the custom_toast layout, with the message in its text view
 * and a sans font loaded from the app's assets. Each overload inflates through G.context, looks up
 * the parent view in the given activity and shows a Toast made with G.context. They differ only in
 * setting gravity and in taking a string or a string resource id.
 */
package com.drariren.nojavan.Views;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.drariren.nojavan.G;
import com.drariren.nojavan.R;
import com.drariren.nojavan.Tools.ShowLog;

public class MyToast {
    /**
     * position is a Gravity value applied with zero x and y offsets; lenght goes straight to
     * setDuration, for example Toast.LENGTH_SHORT.
     */
    public static void createText(Activity context, String text, int lenght, int position) {
        LayoutInflater inflater = LayoutInflater.from(G.context);
        View layout = inflater.inflate(R.layout.custom_toast,
                context.findViewById(R.id.toast_layout_root));

        TextView textView = layout.findViewById(R.id.text);
        textView.setText(text);
        textView.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/sans.ttf"));

        Toast toast = new Toast(G.context);
        toast.setGravity(position, 0, 0);
        toast.setDuration(lenght);
        toast.setView(layout);
        toast.show();
    }

    /**
     * No gravity is set, so the toast appears at the platform's default position.
     */
    public static  void createText(Activity context, String text, int leanght){
        LayoutInflater inflater = LayoutInflater.from(G.context);
        View layout = inflater.inflate(R.layout.custom_toast,
                context.findViewById(R.id.toast_layout_root));

        TextView textView = layout.findViewById(R.id.text);
        textView.setText(text);
        textView.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/sans.ttf"));

        Toast toast = new Toast(G.context);
        toast.setDuration(leanght);
        toast.setView(layout);
        toast.show();
    }

    /**
     * text is a string resource id resolved with the activity's resources; any exception, such as
     * an unknown id, is logged under the tag ss and no toast is shown.
     */
    public static void createText(Activity context, int text, int leanght) {
        ShowLog.show("ss","Enter Toast");
        try {
            LayoutInflater inflater = LayoutInflater.from(G.context);
            View layout = inflater.inflate(R.layout.custom_toast,
                    context.findViewById(R.id.toast_layout_root));

            TextView textView = layout.findViewById(R.id.text);
            textView.setText(context.getResources().getString(text));
            textView.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/sans.ttf"));

            Toast toast = new Toast(G.context);
            toast.setDuration(leanght);
            toast.setView(layout);
            toast.show();
        } catch (Exception e){
            ShowLog.show("ss" , e.toString());
        }

    }

}
