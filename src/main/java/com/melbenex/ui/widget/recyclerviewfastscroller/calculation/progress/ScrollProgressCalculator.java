package com.melbenex.ui.widget.recyclerviewfastscroller.calculation.progress;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Turns a list's scroll state into progress on one 0..1 scale.
 */
public interface ScrollProgressCalculator {
    /**
     * Calculate the scroll progress
     *
     * @param recyclerView {@link RecyclerView}
     * @return The percentage when then recyclerView is at the top -> 0.0f. In the middle -> 0.0f < returnValue < 1.0f. At the end -> 1.0f
     */
    float calculateScrollProgress(RecyclerView recyclerView);
}
