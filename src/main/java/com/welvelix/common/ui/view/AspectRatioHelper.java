/*
 * Converts a pair of parent measure specs into EXACTLY specs whose sizes keep a width:height ratio
 * while fitting inside the available size. It returns a two-element array holding the width spec,
 * then the height spec.
 */
package com.welvelix.common.ui.view;

import android.view.View;

public class AspectRatioHelper {
    public static int[] calculatorRatioMeasureSpec(int widthMeasureSpec, int heightMeasureSpec,
                                                   int ratioWidth, int ratioHeight) {
        // A zero or negative ratio part turns the ratio off, so the caller's specs pass through
        // unchanged.
        if (ratioWidth <= 0 || ratioHeight <= 0) {
            return new int[]{widthMeasureSpec, heightMeasureSpec};
        }

        // Get the available size
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        int height = View.MeasureSpec.getSize(heightMeasureSpec);

        // Only the size part of each spec is read, so an UNSPECIFIED spec with size 0 counts as
        // having no room.
        if (width <= 0 && height <= 0) {
            return new int[]{widthMeasureSpec, heightMeasureSpec};
        }

        // Fit the ratio inside the available size
        int heightForWidth = width * ratioHeight / ratioWidth;
        // Width 400, height 300 and ratio 16:9 give heightForWidth 225, which fits, so height
        // becomes 225. With height 200 it does not fit, so width becomes 200*16/9 = 355 by integer
        // division.
        if (width <= 0 || (height > 0 && heightForWidth > height)) {
            width = height * ratioWidth / ratioHeight;
        } else {
            height = heightForWidth;
        }

        widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
        heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY);
        return new int[]{widthMeasureSpec, heightMeasureSpec};
    }
}
