/*
 * Maps a touch point or a scroll progress to a vertical handle position, clamping every result
 * into the provider's bounds.
 */
package com.melbenex.ui.widget.recyclerviewfastscroller.calculation.position;

import com.melbenex.ui.widget.recyclerviewfastscroller.calculation.VerticalScrollBoundsProvider;

public class VerticalScreenPositionCalculator {

    private final VerticalScrollBoundsProvider mVerticalScrollBoundsProvider;

    public VerticalScreenPositionCalculator(VerticalScrollBoundsProvider scrollBoundsProvider) {
        mVerticalScrollBoundsProvider = scrollBoundsProvider;
    }

    /**
     * Clamps the touch into range; with bounds 10..110, touchY 5 gives 10 and touchY 200 gives
     * 110.
     */
    public float getScrollableY(float touchY) {
        return getValueInRange(mVerticalScrollBoundsProvider.minScrollY, mVerticalScrollBoundsProvider.maxScrollY, touchY);
    }

    /**
     * Interpolates linearly, then clamps: with bounds 10..110, progress 0.5 gives 60, while an
     * overshoot of 1.2 (130) gives 110.
     */
    public float getYPositionFromScrollProgress(float scrollProgress) {
        float minScrollY = mVerticalScrollBoundsProvider.minScrollY;
        float maxScrollY = mVerticalScrollBoundsProvider.maxScrollY;

        return getValueInRange(
                minScrollY,
                maxScrollY,
                minScrollY + (maxScrollY - minScrollY) * scrollProgress
        );
    }

    /**
     * If min exceeds max, the result is always max.
     */
    private float getValueInRange(float min, float max, float value) {
        return Math.min(Math.max(min, value), max);
    }
}
