package com.drariren.nojavan.Tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.drariren.nojavan.activities.IntroActivity;
import com.drariren.nojavan.activities.LoginActivity;

/**
 * Connectivity check and the modal "no connection" dialog of the intro and login screens.
 */
public class CheckNetwork {
    public static boolean isEnable(Activity activity) {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * With retry, the retry button runs the caller's check again (IntroActivity.checkLogin or
     * LoginActivity.login), which shows this dialog again while still offline. Closing finishes
     * the intro screen, which has nothing else to show; elsewhere it only dismisses the dialog.
     */
    public static void showDialog(final Activity activity, boolean retry) {
        if (activity.isFinishing()) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setMessage("اتصال به اینترنت برقرار نیست. لطفا اتصال خود را بررسی کنید.")
                .setCancelable(false)
                .setNegativeButton("بستن", (dialog, which) -> {
                    if (activity instanceof IntroActivity) activity.finish();
                });
        if (retry) {
            builder.setPositiveButton("تلاش مجدد", (dialog, which) -> {
                if (activity instanceof IntroActivity) {
                    ((IntroActivity) activity).checkLogin(true);
                } else if (activity instanceof LoginActivity) {
                    ((LoginActivity) activity).login(true);
                }
            });
        }
        builder.show();
    }
}
