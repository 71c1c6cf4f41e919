/*
 * Derives scroll progress for a vertically scrolling RecyclerView from its scroll offset relative
 * to the distance it can scroll.
 */
package com.melbenex.ui.widget.recyclerviewfastscroller.calculation.progress;

import androidx.recyclerview.widget.RecyclerView;

import com.melbenex.ui.widget.recyclerviewfastscroller.calculation.VerticalScrollBoundsProvider;

public class VerticalLinearLayoutManagerScrollProgressCalculator extends VerticalScrollProgressCalculator {

    public VerticalLinearLayoutManagerScrollProgressCalculator(VerticalScrollBoundsProvider scrollBoundsProvider) {
        super(scrollBoundsProvider);
    }

    @Override
    public float calculateScrollProgress(RecyclerView recyclerView) {
        if (recyclerView == null) return 0f;
        // Scrollable distance is the content range minus the visible height; range 2000, height
        // 500 and offset 750 give 0.5, and content that fits the view reports 0 instead of
        // dividing by zero or a negative.
        int scrollableExtent = recyclerView.computeVerticalScrollRange() - recyclerView.getHeight();
        if (scrollableExtent <= 0) return 0f;
        return ((float) recyclerView.computeVerticalScrollOffset()) / scrollableExtent;
    }
}
