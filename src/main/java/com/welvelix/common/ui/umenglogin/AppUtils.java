/*
 * Converts between dp and px with the display density and reads the current window size in pixels.
 * The config classes use these to turn screen pixels into dp for size choices, and to turn dp
 * margins back into pixels.
 */
package com.welvelix.common.ui.umenglogin;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

/**
 * APP屏幕相关工具类
 */

public class AppUtils {


    /**
     * dp转px
     *
     * @param context 上下文
     * @param dpValue dp值
     * @return px值
     */
    public static int dp2px(Context context, float dpValue) {
        // If reading the density throws, the dp value is returned unscaled. Adding 0.5 before
        // truncating rounds to the nearest pixel, so 10 dp at density 2.75 gives 27.5 + 0.5, which
        // is 28 px.
        float scale = 0;
        try {
            scale = context.getResources().getDisplayMetrics().density;
        } catch (Exception e) {
            return (int) dpValue;
        }
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * px转dp
     *
     * @param context 上下文
     * @param pxValue px值
     * @return dp值
     */
    public static int px2dp(Context context, float pxValue) {
        float scale = 0;
        try {
            scale = context.getResources().getDisplayMetrics().density;
        } catch (Exception e) {
            return (int) pxValue;
        }
        // This uses the same rounding in reverse: 1080 px at density 2.75 gives 392.7 + 0.5, which
        // truncates to 393 dp.
        return (int) (pxValue / scale + 0.5f);
    }

    public static int getPhoneWidthPixels(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE); //Context.WINDOW_SERVICE: aka window
        DisplayMetrics outMetrics = new DisplayMetrics();
        // With no window manager, the new metrics keep their zero fields, so 0 is returned here
        // and in getPhoneHeightPixels.
        if (wm != null) {
            wm.getDefaultDisplay().getMetrics(outMetrics);
        }
        return outMetrics.widthPixels;
    }

    public static int getPhoneHeightPixels(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE); //Context.WINDOW_SERVICE: aka window
        DisplayMetrics outMetrics = new DisplayMetrics();
        if (wm != null) {
            wm.getDefaultDisplay().getMetrics(outMetrics);
        }
        return outMetrics.heightPixels;
    }
}
