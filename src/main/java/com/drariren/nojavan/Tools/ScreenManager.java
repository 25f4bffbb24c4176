/*
 * One static helper that reads the width from the activity's resource display metrics on each
 * call.
 */
package com.drariren.nojavan.Tools;

import android.app.Activity;

public class ScreenManager {
    /**
     * The display width in pixels.
     */
    public static int getScreenWith(Activity activity) {
        return activity.getResources().getDisplayMetrics().widthPixels;
    }
}
