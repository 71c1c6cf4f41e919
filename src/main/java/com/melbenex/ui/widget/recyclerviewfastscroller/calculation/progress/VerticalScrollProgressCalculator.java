package com.melbenex.ui.widget.recyclerviewfastscroller.calculation.progress;

import android.view.MotionEvent;

import com.melbenex.ui.widget.recyclerviewfastscroller.calculation.VerticalScrollBoundsProvider;

/**
 * Touch progress for a vertical scroller; subclasses add the progress of the list itself.
 */
public abstract class VerticalScrollProgressCalculator implements TouchableScrollProgressCalculator {

    private final VerticalScrollBoundsProvider mScrollBoundsProvider;

    public VerticalScrollProgressCalculator(VerticalScrollBoundsProvider scrollBoundsProvider) {
        mScrollBoundsProvider = scrollBoundsProvider;
    }

    /**
     * Maps the touch y linearly onto the bounds, the inverse of
     * VerticalScreenPositionCalculator.getYPositionFromScrollProgress. For example, bounds 100..500
     * and y 200 give 0.25; a y outside the bounds gives 0 or 1.
     */
    @Override
    public float calculateScrollProgress(MotionEvent event) {
        float y = event.getY();
        float minScrollY = mScrollBoundsProvider.minScrollY;
        float maxScrollY = mScrollBoundsProvider.maxScrollY;
        if (y <= minScrollY) {
            return 0f;
        }
        if (y >= maxScrollY) {
            return 1f;
        }
        return (y - minScrollY) / (maxScrollY - minScrollY);
    }
}
