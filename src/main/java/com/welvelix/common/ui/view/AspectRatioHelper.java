package com.welvelix.common.ui.view;

import android.view.View;

public class AspectRatioHelper {
    public static int[] calculatorRatioMeasureSpec(int widthMeasureSpec, int heightMeasureSpec,
                                                   int mRatioWidth, int mRatioHeight) {
        // A ratio side of zero or less turns the ratio off and leaves the specs as given.
        if (mRatioWidth <= 0 || mRatioHeight <= 0) {
            return new int[]{widthMeasureSpec, heightMeasureSpec};
        }

        // Get the available size
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        int height = View.MeasureSpec.getSize(heightMeasureSpec);

        if (width <= 0 && height <= 0) {
            return new int[]{widthMeasureSpec, heightMeasureSpec};
        }

        // Fit the ratio inside the available size
        int tmp = width * mRatioHeight / mRatioWidth;
        if (width <= 0 || (height > 0 && tmp > height)) {
            width = height * mRatioWidth / mRatioHeight;
        } else {
            height = tmp;
        }

        // Both results are EXACTLY, so the parent's modes no longer apply.
        widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
        heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY);
        return new int[]{widthMeasureSpec, heightMeasureSpec};
    }
}
