package com.welvelix.common.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * WebView that takes part in nested scrolling, so that an AppBarLayout with
 * {@link NestedWebViewAppBarLayoutBehavior} collapses and expands its header as the page is
 * scrolled. While the header is still collapsing the page itself holds still.
 */
public class NestedWebView extends WebView {

    private final int[] mScrollConsumed = new int[2];
    private final int[] mScrollOffset = new int[2];
    private int mLastRawY;
    private boolean mHoldPageScroll;

    public NestedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setNestedScrollingEnabled(true);
    }

    /**
     * Called by NestedWebViewAppBarLayoutBehavior before the app bar takes its part of a scroll.
     * While the page is pushed up (dy > 0) and its top has not reached the header's bottom, the
     * header is still collapsing, so the page must not scroll for this move.
     */
    public void onChangeCollapseToolbar(boolean reachedHeaderBottom, int dy) {
        mHoldPageScroll = !reachedHeaderBottom && dy > 0;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Raw coordinates, because this view moves on screen while the header collapses.
        int rawY = (int) event.getRawY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastRawY = rawY;
                mHoldPageScroll = false;
                startNestedScroll(SCROLL_AXIS_VERTICAL);
                break;
            case MotionEvent.ACTION_MOVE: {
                int dy = mLastRawY - rawY;
                mLastRawY = rawY;
                mHoldPageScroll = false;
                dispatchNestedPreScroll(0, dy, mScrollConsumed, mScrollOffset);
                if (mHoldPageScroll) {
                    return true;
                }
                // Pulling down at the top of the page: the page cannot take the scroll, so the
                // header may expand.
                if (dy < 0 && getScrollY() == 0) {
                    dispatchNestedScroll(0, 0, 0, dy, mScrollOffset);
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                stopNestedScroll();
                break;
            default:
                break;
        }
        return super.onTouchEvent(event);
    }
}
