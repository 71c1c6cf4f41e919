package com.melbenex.ui.widget.recyclerviewfastscroller;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.melbenex.ui.widget.recyclerviewfastscroller.calculation.progress.TouchableScrollProgressCalculator;
import com.melbenex.ui.widget.recyclerviewfastscroller.sectionindicator.SectionIndicator;

/**
 * A fast scroller beside a RecyclerView. It appears while the list scrolls, hides again once the
 * list has been still for the timeout, and while shown its handle can be dragged to scroll the
 * list. Subclasses lay out the bar and the handle for one direction.
 */
public abstract class AbsRecyclerViewFastScroller extends FrameLayout implements RecyclerViewScroller {

    private RecyclerView mRecyclerView;
    private RecyclerView.OnScrollListener mOnScrollListener;
    private boolean mInUse;
    private boolean mIsGrabbingHandle;
    private long mTimeout;

    private final Runnable mHideRunnable = () -> setInUse(false);

    public AbsRecyclerViewFastScroller(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Hidden until the list first scrolls.
        setAlpha(0f);
        setOnTouchListener(new FastScrollerTouchListener(this));
    }

    @Override
    public void setRecyclerView(RecyclerView recyclerView) {
        mRecyclerView = recyclerView;
    }

    /**
     * How long, in milliseconds, the list must stay still before the scroller hides.
     */
    public void setTimeout(long timeout) {
        mTimeout = timeout;
    }

    /**
     * Add this listener to the RecyclerView, so that the scroller follows the list.
     */
    @Override
    public RecyclerView.OnScrollListener getOnScrollListener() {
        if (mOnScrollListener == null) {
            mOnScrollListener = new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    // Layout passes report (0, 0); only a real scroll shows and moves the scroller.
                    if (dy == 0) {
                        return;
                    }
                    setInUse(true);
                    // While the handle is grabbed it follows the finger, not the list.
                    if (mIsGrabbingHandle) {
                        return;
                    }
                    TouchableScrollProgressCalculator calculator = getScrollProgressCalculator();
                    if (calculator != null) {
                        moveHandleToPosition(calculator.calculateScrollProgress(recyclerView));
                    }
                    hideAfterTimeout();
                }
            };
        }
        return mOnScrollListener;
    }

    /**
     * Scrolls the list to the item at the given share of its items, e.g. 0.5 of 200 items gives
     * item 100.
     */
    @Override
    public void scrollTo(float scrollProgress, boolean isPressed) {
        int itemCount = mRecyclerView.getAdapter().getItemCount();
        int position = Math.min((int) (itemCount * scrollProgress), itemCount - 1);
        mRecyclerView.scrollToPosition(position);
    }

    /**
     * The bounds come from the laid-out bar and handle, so they are made again whenever the size
     * changes.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed || getScrollProgressCalculator() == null) {
            onCreateScrollProgressCalculator();
        }
    }

    /**
     * True while the scroller is shown; touches on a hidden scroller pass through to the list.
     */
    boolean getInUse() {
        return mInUse;
    }

    /**
     * While the handle is grabbed the scroller stays shown; on release the timeout starts again.
     */
    void setIsGrabbingHandle(boolean isGrabbingHandle) {
        mIsGrabbingHandle = isGrabbingHandle;
        if (isGrabbingHandle) {
            removeCallbacks(mHideRunnable);
        } else {
            hideAfterTimeout();
        }
    }

    /**
     * No section indicator is attached to this scroller, so the touch listener skips it.
     */
    SectionIndicator getSectionIndicator() {
        return null;
    }

    float getScrollProgress(MotionEvent event) {
        return getScrollProgressCalculator().calculateScrollProgress(event);
    }

    private void hideAfterTimeout() {
        removeCallbacks(mHideRunnable);
        postDelayed(mHideRunnable, mTimeout);
    }

    private void setInUse(boolean inUse) {
        if (mInUse == inUse) {
            return;
        }
        mInUse = inUse;
        animate().alpha(inUse ? 1f : 0f);
    }

    /**
     * Null until the first layout.
     */
    protected abstract TouchableScrollProgressCalculator getScrollProgressCalculator();

    protected abstract void onCreateScrollProgressCalculator();

    /**
     * True when a touch that starts with this event should drag the handle.
     */
    protected abstract boolean isInterestedTouch(MotionEvent event);

    /**
     * Puts the handle where the list's scroll progress (0 top, 1 end) belongs.
     */
    protected abstract void moveHandleToPosition(float scrollProgress);

    /**
     * Puts the handle under the finger.
     */
    protected abstract void moveHandleToPosition(MotionEvent event);
}
