/*
 * A RecyclerView that keeps an optional empty-state view in step with its content, can derive a
 * grid's span count from its width, and can ignore touches. An adapter observer registered in
 * setAdapter calls checkIfEmpty on change, insert and remove notifications, and setEmptyView,
 * setVisibility and refreshEmptyView call it too. The grid mode switched on by
 * loadAutoFitGridLayout takes effect in onMeasure, which recomputes the span count on each measure
 * pass.
 */
package com.welvelix.common.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView with placeholder view if there is no content</p>
 * Auto switch placeholder view between visible and gone.
 */
public class ThinkRecyclerView extends RecyclerView {


    private View mEmptyView;
    /**
     * Column width in pixels for auto-fit grid mode; -1, or any value of zero or less, leaves the
     * span count untouched in onMeasure.
     */
    private int mAutoFitGridLayoutColumnWidth;
    private boolean mAutoFitGridLayoutMode;

    private ThinkRecyclerViewEmptyJudge mEmptyJudge;

    /**
     * Range-change and move notifications are not overridden because they leave the item count
     * unchanged, so they cannot change emptiness.
     */
    private final AdapterDataObserver observer = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            checkIfEmpty();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            checkIfEmpty();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            checkIfEmpty();
        }

    };

    public ThinkRecyclerView(Context context) {
        super(context);
        init(context, null);
    }

    public ThinkRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public ThinkRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        mAutoFitGridLayoutMode = false;
        // With splitting off, a multi-touch gesture is not divided among several children.
        setMotionEventSplittingEnabled(false);
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, new int[]{
                    android.R.attr.columnWidth
            });
            // Reads android:columnWidth from XML, falling back to -1, so a layout can set the
            // auto-fit column width without calling the setter.
            mAutoFitGridLayoutColumnWidth = a.getDimensionPixelSize(0, -1);
            a.recycle();
        } else {
            mAutoFitGridLayoutColumnWidth = -1;
        }
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        super.onMeasure(widthSpec, heightSpec);
        // The span count is the measured width divided by the column width using integer division,
        // with a minimum of 1: 1080 px with 300 px columns gives 3, and 200 px gives max(1, 0) =
        // 1. The cast requires the layout manager to still be the GridLayoutManager set by
        // loadAutoFitGridLayout.
        if (mAutoFitGridLayoutMode && mAutoFitGridLayoutColumnWidth > 0) {
            // 计算span
            int spanCount = Math.max(1, getMeasuredWidth() / mAutoFitGridLayoutColumnWidth);
            ((GridLayoutManager) getLayoutManager()).setSpanCount(spanCount);
        }
    }

    private void checkIfEmpty() {
        if (mEmptyView != null) {
            // A custom judge takes precedence over the item count. With neither a judge nor an
            // adapter, the empty view is hidden.
            if (mEmptyJudge != null) {
                mEmptyView.setVisibility(!mEmptyJudge.isEmpty() ? GONE : VISIBLE);
            } else {
                if (getAdapter() != null) {
                    mEmptyView.setVisibility(getAdapter().getItemCount() > 0 ? GONE : VISIBLE);
                } else {
                    mEmptyView.setVisibility(GONE);
                }
            }
        }
    }

    /**
     * Re-evaluates the empty view when something outside the adapter changes, such as the state a
     * custom judge reads, since no adapter notification fires then.
     */
    public void refreshEmptyView() {
        checkIfEmpty();
    }

    @Override
    public void setAdapter(Adapter adapter) {
        Adapter oldAdapter = getAdapter();
        // The observer moves from the old adapter to the new one, so a detached adapter's
        // notifications no longer toggle the empty view.
        if (oldAdapter != null) {
            oldAdapter.unregisterAdapterDataObserver(observer);
        }
        super.setAdapter(adapter);
        if (adapter != null) {
            adapter.registerAdapterDataObserver(observer);
        }
        checkIfEmpty();
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // Hiding the list also hides the empty view, and any other visibility re-derives the empty
        // view's state from the content.
        if (mEmptyView != null && (visibility == GONE || visibility == INVISIBLE)) {
            mEmptyView.setVisibility(GONE);
        } else {
            checkIfEmpty();
        }
    }

    public void setEmptyView(View emptyView) {
        setEmptyView(emptyView, null);
    }

    public void setEmptyView(View emptyView, ThinkRecyclerViewEmptyJudge customEmptyJudge) {
        // Replaces any previous judge, so the one-argument form resets emptiness back to the
        // item-count check.
        this.mEmptyJudge = customEmptyJudge;
        mEmptyView = emptyView;
        checkIfEmpty();
    }

    /**
     * Auto Fit Grid Layout
     */
    public void loadAutoFitGridLayout() {
        mAutoFitGridLayoutMode = true;
        // Starts with one span, which onMeasure replaces once a width is known, provided the
        // column width is positive.
        setLayoutManager(new GridLayoutManager(getContext(), 1));
    }

    /**
     * Set the column width in Auto Fit Grid Layout
     */
    public void setAutoFitGridLayoutColumnWidth(int width) {
        // Takes effect at the next measure pass, because no layout is requested here.
        mAutoFitGridLayoutColumnWidth = width;
    }

    public interface ThinkRecyclerViewEmptyJudge {
        boolean isEmpty();
    }


    private boolean mIsInteractive = true;


    public void setIsInteractive(boolean isInteractive) {
        this.mIsInteractive = isInteractive;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // When not interactive, each event is reported as handled without reaching the list or its
        // items, so scrolling and taps are blocked.
        return !mIsInteractive || super.dispatchTouchEvent(ev);
    }
}
