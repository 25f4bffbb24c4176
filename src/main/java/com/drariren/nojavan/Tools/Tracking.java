package com.drariren.nojavan.Tools;

import static android.content.Context.MODE_PRIVATE;

import android.content.SharedPreferences;

import com.drariren.nojavan.G;

/**
 * There is no analytics service. A share is logged and counted per content id in the private
 * "tracking" preferences file.
 */
public class Tracking {
    public static void ShareEvent(String contentId) {
        SharedPreferences sp = G.context.getSharedPreferences("tracking", MODE_PRIVATE);
        String key = "share_" + contentId;
        int count = sp.getInt(key, 0) + 1;
        sp.edit().putInt(key, count).apply();
        ShowLog.show("Tracking", "share " + contentId + " (" + count + ")");
    }
}
