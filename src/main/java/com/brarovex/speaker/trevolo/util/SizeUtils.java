/*
 * Converts dp to pixels by multiplying by the display density and rounding: at density 2.75, 10 dp
 * is 27.5 + 0.5 = 28 px.
 */
package com.brarovex.speaker.trevolo.util;

import android.content.Context;

public class SizeUtils {

    /**
     * dp to px, rounded to nearest (the inverse of BackgroundView.px2dip).
     */
    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }
}
