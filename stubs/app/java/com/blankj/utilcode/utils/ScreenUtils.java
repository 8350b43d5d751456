/*
 * Stand-in for the old AndroidUtilCode 1.x API (package com.blankj.utilcode.utils), which is not
 * served any more: only the members the app calls, from the display metrics in pixels.
 */
package com.blankj.utilcode.utils;

import android.content.Context;

public class ScreenUtils {

    private ScreenUtils() {
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }
}
