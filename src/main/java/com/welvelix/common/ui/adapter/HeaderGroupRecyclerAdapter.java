/*
 * A RecyclerView adapter that shows an optional header row, then each group as a row followed by
 * its child rows. The position of each row is computed by walking the group list in order.
 * mItemCount caches the total number of group and child rows, and it must be recomputed after the
 * group list changes. The header's presence is derived only from whether its data is non-null.
 */
package com.welvelix.common.ui.adapter;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

public abstract class HeaderGroupRecyclerAdapter<H, HVH extends RecyclerView.ViewHolder, G, GVH extends RecyclerView.ViewHolder, CVH
        extends RecyclerView.ViewHolder> extends RecyclerView.Adapter {

    private static final int INVALID_POSITION = -1;
    private static final int TYPE_HEADER = 1;
    private static final int TYPE_GROUP = 2;
    private static final int TYPE_CHILD = 3;
    private List<G> mGroups;
    private int mItemCount;
    private H mHeaderData;

    public HeaderGroupRecyclerAdapter(List<G> groups) {
        // The list passed in is stored as given, not copied, and add and update later modify it in
        // place.
        mGroups = groups == null ? new ArrayList<G>() : groups;
        updateItemCount();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == TYPE_HEADER) {
            return onCreateHeaderViewHolder(parent);
        } else if (viewType == TYPE_GROUP) {
            return onCreateGroupViewHolder(parent);
        } else {
            return onCreateChildViewHolder(parent);
        }
    }

    protected abstract HVH onCreateHeaderViewHolder(ViewGroup parent);

    public void setHeader(H header) {
        final boolean hasHeader = hasHeaderData();
        mHeaderData = header;
        // Inserts row 0 when no header was shown, removes it for a null header, otherwise redraws it.
        if (!hasHeader && hasHeaderData()) {
            notifyItemInserted(0);
        } else if (hasHeader && !hasHeaderData()) {
            notifyItemRemoved(0);
        } else if (hasHeader) {
            notifyItemChanged(0);
        }
    }

    public void removeHeader() {
        final boolean hasHeader = hasHeaderData();
        mHeaderData = null;
        if (hasHeader) {
            notifyItemRemoved(0);
        }
    }

    protected H getHeaderData() {
        return mHeaderData;
    }

    protected boolean hasHeaderData() {
        return mHeaderData != null;
    }

    protected int getHeaderCount() {
        return hasHeaderData() ? 1 : 0;
    }

    protected abstract GVH onCreateGroupViewHolder(ViewGroup parent);

    protected abstract CVH onCreateChildViewHolder(ViewGroup parent);

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int itemPosition) {
        if (itemPosition < getHeaderCount()) {
            // Header data is passed alongside the holder, so subclasses bind from the argument
            // rather than by reading the field.
            onBindHeaderViewHolder((HVH) holder, mHeaderData);
            return;
        }

        int index = getItemPositionExceptHeader(itemPosition);
        Position groupChild = getGroupChildPosition(index);
        if (groupChild.child == INVALID_POSITION) {
            onBindGroupViewHolder((GVH) holder, groupChild.group);
        } else {
            onBindChildViewHolder((CVH) holder, groupChild.group, groupChild.child);
        }
    }

    protected abstract void onBindHeaderViewHolder(@NonNull HVH holder, H headerData);

    protected int getItemPositionExceptHeader(int itemPosition) {
        return itemPosition - getHeaderCount();
    }

    protected abstract void onBindGroupViewHolder(@NonNull GVH holder, int group);

    protected abstract void onBindChildViewHolder(@NonNull CVH holder, int group, int child);

    /**
     * Turns a header-free flat index into a group index and a child index, where child is
     * INVALID_POSITION for the group row itself. For child counts [2,0,1], index 4 skips group 0
     * (rows 0 to 2) and empty group 1 (row 3), then matches group 2's start row, giving group 2
     * and child -1. Index 5 gives group 2, child 0.
     */
    protected Position getGroupChildPosition(int flatPosition) {
        Position pos = new Position();
        int startPosition = 0;
        int i = 0;
        for (final G group : mGroups) {
            if (flatPosition == startPosition) {
                pos.child = INVALID_POSITION;
                break;
            }
            startPosition++;
            int childCount;
            // This is the candidate child index inside the current group. If it is not below the
            // child count, the walk continues to the next group.
            pos.child = flatPosition - startPosition;
            childCount = getChildCount(group);
            if (pos.child < childCount) {
                break;
            }
            startPosition += childCount;
            pos.group = i + 1;
            i++;
        }
        return pos;
    }

    @Override
    public int getItemCount() {
        return mItemCount + getHeaderCount();
    }

    @Override
    public int getItemViewType(int position) {
        final int itemType = getItemType(position);
        if (itemType == ItemType.HeaderType) {
            return TYPE_HEADER;
        }
        if (itemType == ItemType.GroupType) {
            return TYPE_GROUP;
        }
        return TYPE_CHILD;
    }

    /**
     * Each group takes one row plus one row per child. For child counts [2,0,1], that is 3+1+2=6
     * rows, before the header is added.
     */
    private void updateItemCount() {
        int itemCount = 0;
        for (final G group : mGroups) {
            itemCount += (getChildCount(group)) + 1;
        }
        mItemCount = itemCount;
    }

    public int getGroupCount() {
        return mGroups.size();
    }

    protected abstract int getChildCount(G group);

    /**
     * These calls recompute the cached count but do not notify the RecyclerView. The caller
     * decides which change event to send.
     */
    public void add(List<G> groups) {
        addGroups(groups);
        updateItemCount();
    }

    /**
     * The list is emptied first, so passing null leaves the adapter with no groups.
     */
    public void update(List<G> groups) {
        this.mGroups.clear();
        addGroups(groups);
        updateItemCount();
    }

    private void addGroups(List<G> newGroups) {
        if (newGroups != null) {
            this.mGroups.addAll(newGroups);
        }
    }

    protected G getGroup(int groupPosition) {
        return mGroups.get(groupPosition);
    }

    /**
     * Uses the same walk as getGroupChildPosition but only classifies the row. For child counts
     * [2,0,1], index 1 is FirstChild, 2 is NotFirstChild, and 3 and 4 are both GroupType. Past the
     * last row, it throws.
     */
    protected int getItemType(int itemPosition) {
        if (itemPosition < getHeaderCount()) {
            return ItemType.HeaderType;
        }

        int position = 0;
        int index = getItemPositionExceptHeader(itemPosition);
        for (final G group : mGroups) {
            if (index == position) {
                return ItemType.GroupType;
            }

            position++;
            // An empty group has no first child; the next position belongs to the next group
            if (index == position && getChildCount(group) > 0) {
                return ItemType.FirstChild;
            }

            position += getChildCount(group);
            if (index < position) {
                return ItemType.NotFirstChild;
            }
        }

        throw new IllegalStateException("Could not find item type for item position " + itemPosition);
    }

    /**
     * The value returned by getGroupChildPosition. If the walk runs off the end, group is set past
     * the last group.
     */
    public static class Position {
        public int group;

        public int child = INVALID_POSITION;

        public Position() {
        }
    }

    /**
     * Source-only marker, so these values exist only as int constants that getItemType returns.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface ItemType {
        int HeaderType = 1;

        int GroupType = 2;

        int FirstChild = 3;

        int NotFirstChild = 4;
    }
}
