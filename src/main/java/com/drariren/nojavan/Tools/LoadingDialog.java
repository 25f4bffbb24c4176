/*
 * Wraps an untitled Dialog that shows a pulsing ripple animation as a loading indicator for an
 * Activity. The dialog is built and its animation started once in the constructor, and show and
 * dismiss then toggle it.
 */
package com.drariren.nojavan.Tools;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;

import com.gauravbhola.ripplepulsebackground.RipplePulseLayout;
import com.drariren.nojavan.R;

public class LoadingDialog {
    Dialog loading;
    Activity context;

    public LoadingDialog(Activity context) {
        this.context = context;
        loading = new Dialog(this.context);
        loading.requestWindowFeature(Window.FEATURE_NO_TITLE);
        loading.setCanceledOnTouchOutside(false);
        // Touches outside do not close it, but a cancel such as the back button finishes the whole
        // Activity.
        loading.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                context.finish();
            }
        });
        // A transparent window background leaves only the ripple layout visible, without the
        // default dialog frame.
        loading.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        loading.setContentView(R.layout.dialog_loading);
        RipplePulseLayout rippleLayout = loading.findViewById(R.id.rippleLayout);
        rippleLayout.startRippleAnimation();
    }

    public void show() {
        loading.show();
    }

    /**
     * The isShowing check turns dismiss into a no-op when the dialog is already hidden.
     */
    public void dismiss() {
        if (loading.isShowing())
            loading.dismiss();
    }

    public boolean isShow() {
        if (loading.isShowing())
            return true;
        else
            return false;
    }
}
