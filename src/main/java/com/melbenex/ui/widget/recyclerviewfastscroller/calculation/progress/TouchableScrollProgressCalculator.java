package com.melbenex.ui.widget.recyclerviewfastscroller.calculation.progress;

import android.view.MotionEvent;

/**
 * Adds progress from a touch event, so dragging and list scrolling share the same 0..1 scale.
 */
public interface TouchableScrollProgressCalculator extends ScrollProgressCalculator {
    /**
     * Calculates the scroll progress depending on the {@link MotionEvent}
     *
     * @param event {@link MotionEvent}
     * @return The percentage when then recyclerView is at the top -> 0.0f. In the middle -> 0.0f < returnValue < 1.0f. At the end -> 1.0f
     */
    float calculateScrollProgress(MotionEvent event);
}
