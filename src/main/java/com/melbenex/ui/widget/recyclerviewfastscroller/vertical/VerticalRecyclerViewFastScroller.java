/*
 * Ties the shared fast-scroller logic to a vertical layout, with a handle that slides along a bar
 * from the inflated binding. The base class calls onCreateScrollProgressCalculator on layout, and
 * then uses the two calculators made there: one turns list or touch positions into progress, the
 * other turns progress or touch y back into the handle's y.
 */
package com.melbenex.ui.widget.recyclerviewfastscroller.vertical;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;

import com.melbenex.databinding.ThVerticalRecyclerFastScrollerLayoutBinding;
import com.melbenex.ui.widget.recyclerviewfastscroller.AbsRecyclerViewFastScroller;
import com.melbenex.ui.widget.recyclerviewfastscroller.calculation.VerticalScrollBoundsProvider;
import com.melbenex.ui.widget.recyclerviewfastscroller.calculation.position.VerticalScreenPositionCalculator;
import com.melbenex.ui.widget.recyclerviewfastscroller.calculation.progress.TouchableScrollProgressCalculator;
import com.melbenex.ui.widget.recyclerviewfastscroller.calculation.progress.VerticalLinearLayoutManagerScrollProgressCalculator;
import com.melbenex.ui.widget.recyclerviewfastscroller.calculation.progress.VerticalScrollProgressCalculator;

/**
 * A fast scroller for a vertical list: the handle moves up and down its bar.
 */
public class VerticalRecyclerViewFastScroller extends AbsRecyclerViewFastScroller {

    private final ThVerticalRecyclerFastScrollerLayoutBinding mBinding;
    /**
     * Null until the first onLayout; the base class checks getScrollProgressCalculator for null
     * before it moves the handle.
     */
    private VerticalScrollProgressCalculator mScrollProgressCalculator;
    private VerticalScreenPositionCalculator mScreenPositionCalculator;

    public VerticalRecyclerViewFastScroller(Context context, AttributeSet attrs) {
        super(context, attrs);
        mBinding = ThVerticalRecyclerFastScrollerLayoutBinding.inflate(LayoutInflater.from(context), this, true);
    }

    @Override
    protected TouchableScrollProgressCalculator getScrollProgressCalculator() {
        return mScrollProgressCalculator;
    }

    /**
     * The handle's top can travel from the top of the bar down to the bar's bottom less the
     * handle's height.
     */
    @Override
    protected void onCreateScrollProgressCalculator() {
        View bar = mBinding.scrollBar;
        View handle = mBinding.scrollHandle;
        // Bounds for the handle's top. For example, a bar at y 0 that is 500 high with a 50-high
        // handle gives 0..450, so the handle's bottom stops at the bar's bottom.
        VerticalScrollBoundsProvider boundsProvider = new VerticalScrollBoundsProvider(
                bar.getY(), bar.getY() + bar.getHeight() - handle.getHeight());
        // Both calculators share one bounds provider, so a touch at a given y and the handle
        // placed for that progress agree.
        mScrollProgressCalculator = new VerticalLinearLayoutManagerScrollProgressCalculator(boundsProvider);
        mScreenPositionCalculator = new VerticalScreenPositionCalculator(boundsProvider);
    }

    /**
     * Only a touch on the handle's rows starts a drag.
     */
    @Override
    protected boolean isInterestedTouch(MotionEvent event) {
        View handle = mBinding.scrollHandle;
        // Both ends are inclusive, so a touch on the handle's top or bottom edge still starts a
        // drag.
        return event.getY() >= handle.getY() && event.getY() <= handle.getY() + handle.getHeight();
    }

    @Override
    protected void moveHandleToPosition(float scrollProgress) {
        // Called from the base scroll listener only after the progress calculator exists, and the
        // screen calculator is made beside it.
        mBinding.scrollHandle.setY(mScreenPositionCalculator.getYPositionFromScrollProgress(scrollProgress));
    }

    @Override
    protected void moveHandleToPosition(MotionEvent event) {
        mBinding.scrollHandle.setY(mScreenPositionCalculator.getScrollableY(event.getY()));
    }
}
