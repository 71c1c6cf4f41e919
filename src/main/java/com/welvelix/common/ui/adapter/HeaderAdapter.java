/*
 * A RecyclerView adapter with at most one optional header view at adapter position 0, followed by
 * content rows that subclasses supply through data positions. Each final override checks whether a
 * position falls inside the header. If it does not, it subtracts the header count and calls the
 * matching content hook. The header view is stored once and placed into a FrameLayout wrapper each
 * time it is bound.
 */
package com.welvelix.common.ui.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public abstract class HeaderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Reserved view type for the header row. Content view types returned by subclasses must not
     * use this value, or their rows would be built as headers.
     */
    private static final int VIEW_TYPE_HEADER = 8848;

    private View mHeaderView;

    @NonNull
    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if(viewType == VIEW_TYPE_HEADER) {
            // The header gets a plain wrapper so that the same header view can be moved between
            // holders. The view itself is attached only at bind time.
            FrameLayout view = new FrameLayout(parent.getContext());
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            view.setLayoutParams(lp);
            return new HeaderViewHolder(view);
        } else {
            return onCreateContentViewHolder(parent, viewType);
        }
    }

    public abstract RecyclerView.ViewHolder onCreateContentViewHolder(@NonNull ViewGroup parent, int viewType);

    @Override
    public final int getItemViewType(int position) {
        if(position < getHeaderCount()) {
            return VIEW_TYPE_HEADER;
        } else {
            return getContentItemViewType(getDataPosition(position));
        }
    }

    public abstract int getContentItemViewType(int dataPosition);

    @Override
    public final long getItemId(int position) {
        if(position < getHeaderCount()) {
            return RecyclerView.NO_ID;
        } else {
            return getContentItemId(getDataPosition(position));
        }
    }

    /**
     * The header always reports NO_ID. Subclasses that enable stable ids override this for content
     * rows.
     */
    public long getContentItemId(int dataPosition) {
        return RecyclerView.NO_ID;
    }

    public final int getHeaderCount() {
        return mHeaderView != null ? 1 : 0;
    }

    /**
     * Returns true when a header already existed and was replaced. In that case row 0 is redrawn
     * in place; otherwise a new row 0 is inserted. Passing null clears the stored header without
     * any notification.
     */
    public final boolean addHeaderView(View view) {
        boolean added = false;
        if(mHeaderView != null) {
            added = true;
        }
        mHeaderView = view;
        if(mHeaderView != null) {
            if(added) {
                notifyItemChanged(0);
            } else {
                notifyItemInserted(0);
            }
        }

        return added;
    }

    public final void removeHeaderView() {
        if(mHeaderView != null) {
            mHeaderView = null;
            notifyItemRemoved(0);
        }
    }

    protected final void notifyContentDataSetChanged() {
        // Refreshes every row after the header. For example, with a header and 5 content items,
        // getItemCount is 6, so the range starts at 1 and covers 5 rows.
        if(getItemCount() > 0) {
            notifyItemRangeChanged(getHeaderCount(), getItemCount() - getHeaderCount());
        }
    }

    protected final void notifyContentItemChanged(int position) {
        if(getItemCount() > 0) {
            // Converts the data position to a view position. With a header, data position 2
            // becomes view position 3.
            notifyItemChanged(getViewPosition(position));
        }
    }

    protected final int getDataPosition(int position) {
        return position - getHeaderCount();
    }

    protected final int getViewPosition(int dataPosition) {
        return getHeaderCount() + dataPosition;
    }

    @Override
    public final void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if(position < getHeaderCount()) {
            HeaderViewHolder viewHolder = (HeaderViewHolder) holder;

            // A View can have only one parent. When the header is still attached to an older
            // wrapper, it must be detached first, or addView would throw.
            ViewGroup parent = (ViewGroup) mHeaderView.getParent();
            if(parent != null) {
                parent.removeView(mHeaderView);
            }
            viewHolder.wrapperView.removeAllViews();
            viewHolder.wrapperView.addView(mHeaderView);
        } else {
            onBindContentViewHolder(holder, getDataPosition(position));
        }
    }

    public abstract void onBindContentViewHolder(@NonNull RecyclerView.ViewHolder holder, int dataPosition);

    /**
     * Payload binds take the same header path. Content rows go to the payload hook, which by
     * default falls back to a full bind.
     */
    @Override
    public final void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, int position, @NonNull List<Object> payloads) {
        if(position < getHeaderCount()) {
            HeaderViewHolder viewHolder = (HeaderViewHolder) holder;

            ViewGroup parent = (ViewGroup) mHeaderView.getParent();
            if(parent != null) {
                parent.removeView(mHeaderView);
            }
            viewHolder.wrapperView.removeAllViews();
            viewHolder.wrapperView.addView(mHeaderView);
        } else {
            onBindContentViewHolder(holder, getDataPosition(position), payloads);
        }
    }

    public void onBindContentViewHolder(@NonNull final RecyclerView.ViewHolder holder, int dataPosition, @NonNull List<Object> payloads) {
        onBindContentViewHolder(holder, dataPosition);
    }

    @Override
    public final int getItemCount() {
        // The header counts as one extra row whenever a header view is set.
        return getContentItemCount() + getHeaderCount();
    }

    public abstract int getContentItemCount();

    private class HeaderViewHolder extends RecyclerView.ViewHolder {

        private ViewGroup wrapperView;

        HeaderViewHolder(@NonNull View itemView) {
            super(itemView);
            wrapperView = (ViewGroup) itemView;
        }
    }
}
