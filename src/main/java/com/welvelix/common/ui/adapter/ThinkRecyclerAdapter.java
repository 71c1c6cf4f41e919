package com.welvelix.common.ui.adapter;

import com.welvelix.common.ui.view.ThinkRecyclerView;

/**
 * Adds a loading flag to the editable adapter. The flag starts as true, so a new adapter reports
 * not empty until setLoading(false) is called and no content rows remain.
 */
public abstract class ThinkRecyclerAdapter extends EditableHeaderAdapter implements ThinkRecyclerView.ThinkRecyclerViewEmptyJudge {

    private boolean mLoading = true;

    public void setLoading(boolean loading) {
        mLoading = loading;
    }

    public boolean getLoading() {
        return mLoading;
    }

    @Override
    public final boolean isEmpty() {
        return !mLoading && getContentItemCount() <= 0;
    }
}
