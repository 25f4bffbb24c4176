package com.drariren.nojavan.Tools;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.drariren.nojavan.G;
import com.drariren.nojavan.R;

import java.net.URI;

/**
 * Every address is derived from the one string resource R.string.server_address.
 */
public class Variables {
    public static final String CHANNEL_ID = "main_channel";
    public static int level = 0;

    /**
     * The site base without a trailing slash, for example http://127.0.0.1:8089.
     */
    public static String getServerAddress() {
        String address = G.context.getString(R.string.server_address).trim();
        while (address.endsWith("/")) {
            address = address.substring(0, address.length() - 1);
        }
        return address;
    }

    public static String getUGCServerAddress() {
        return getServerAddress();
    }

    public static String getApi() {
        return getServerAddress() + "/api/";
    }

    /**
     * Ends with a slash. Callers append names with and without a leading slash; the server
     * collapses the repeated slash.
     */
    public static String getWebService() {
        return getServerAddress() + "/ws/";
    }

    /**
     * Same scheme and host as the server address, on the next port.
     */
    public static String getServerWebsocket() {
        URI uri = URI.create(getServerAddress());
        int port = uri.getPort();
        if (port == -1) {
            port = "https".equals(uri.getScheme()) ? 443 : 80;
        }
        return uri.getScheme() + "://" + uri.getHost() + ":" + (port + 1);
    }

    public static int getDpValue(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static String shorter(String text, int max) {
        if (text == null) return "";
        if (text.length() <= max) return text;
        return text.substring(0, max) + "...";
    }

    /**
     * Hides the keyboard now and keeps it hidden when the window gets focus, so a call from
     * onCreate also works. The adjust part of the soft input mode is kept.
     */
    public static void hideSoftInputFromWindow(Activity activity) {
        Window window = activity.getWindow();
        int mode = window.getAttributes().softInputMode & ~WindowManager.LayoutParams.SOFT_INPUT_MASK_STATE;
        window.setSoftInputMode(mode | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        View view = activity.getCurrentFocus();
        if (view == null) view = window.getDecorView();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
