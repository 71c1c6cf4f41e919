package com.welvelix.common.util;

import android.content.Context;

/**
 * Conversions between dp and pixels with the screen density of the context.
 */
public class DensityUtils {

    /**
     * Rounds to the nearest pixel: 10dp at density 2.75 gives 28px.
     */
    public static int dpToPx(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Truncates toward zero: 1080px at density 2.75 gives 392dp.
     */
    public static int pxToDp(Context context, int px) {
        return (int) (px / context.getResources().getDisplayMetrics().density);
    }
}
