/*
 * Fast-scroller contract: bind a RecyclerView, supply its scroll listener, and move to a scroll
 * progress.
 */
package com.melbenex.ui.widget.recyclerviewfastscroller;

import androidx.recyclerview.widget.RecyclerView;

public interface RecyclerViewScroller {

    void setRecyclerView(RecyclerView recyclerView);

    RecyclerView.OnScrollListener getOnScrollListener();

    void scrollTo(float scrollProgress, boolean isPressed);
}
