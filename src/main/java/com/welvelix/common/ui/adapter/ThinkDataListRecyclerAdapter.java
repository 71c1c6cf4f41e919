/*
 * An editable list adapter backed by a List, which maps each selected item's string identity to
 * the item. Select-all, toggling and the selection getters all work on that map. Items with the
 * same identity share one entry, so the selected count can be lower than the list size even after
 * selecting all.
 */
package com.welvelix.common.ui.adapter;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class ThinkDataListRecyclerAdapter<ITEM> extends ThinkRecyclerAdapter {

    private List<ITEM> mItems;
    private Map<String, ITEM> mSelectedIds = new HashMap<>();

    @Override
    public boolean isAllSelected() {
        return mItems != null && getSelectedCount() == mItems.size();
    }

    @Override
    protected boolean doSelectAll() {
        mSelectedIds.clear();
        // A non-null but empty list still returns true, so an empty list triggers a refresh and a
        // listener call.
        if(mItems != null) {
            for (ITEM item : mItems) {
                mSelectedIds.put(getIdentity(item), item);
            }

            return true;
        }

        return false;
    }

    @Override
    protected boolean doUnSelectAll() {
        if (mSelectedIds.isEmpty()) {
            return false;
        }

        mSelectedIds.clear();
        return true;
    }

    @Override
    protected boolean doToggleCheck(int position) {
        // The item is looked up through getItem, which returns null for a position outside the
        // list.
        ITEM item = getItem(position);
        String id = getIdentity(item);
        if (mSelectedIds.containsKey(id)) {
            mSelectedIds.remove(id);
        } else {
            mSelectedIds.put(id, item);
        }

        return true;
    }

    public Set<String> getSelectedIdentities() {
        // Both getters return live views of the map, so they change as the selection changes.
        return mSelectedIds.keySet();
    }

    public Collection<ITEM> getSelectedItems() {
        return mSelectedIds.values();
    }

    @Override
    public int getSelectedCount() {
        return mSelectedIds.size();
    }

    protected abstract String getIdentity(ITEM item);

    /**
     * The list is stored by reference, and the current selection is kept.
     */
    public void setData(List<ITEM> list) {
        mItems = list;
    }

    public List<ITEM> getData() {
        return mItems;
    }

    public ITEM getItem(int dataPosition) {
        if (mItems == null || dataPosition < 0 || dataPosition >= mItems.size()) {
            return null;
        }

        return mItems.get(dataPosition);
    }

    @Override
    public int getContentItemCount() {
        if (mItems == null) {
            return 0;
        } else {
            return mItems.size();
        }
    }

    protected boolean isSelected(int dataPosition) {
        ITEM item = mItems.get(dataPosition);
        String id = getIdentity(item);
        return mSelectedIds.containsKey(id);
    }
}
