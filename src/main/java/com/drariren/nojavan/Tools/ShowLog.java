package com.drariren.nojavan.Tools;

import android.util.Log;

/**
 * The app's single log line. A null tag or message is logged as "null" instead of throwing.
 */
public class ShowLog {
    public static void show(String tag, String msg) {
        Log.d(String.valueOf(tag), String.valueOf(msg));
    }
}
