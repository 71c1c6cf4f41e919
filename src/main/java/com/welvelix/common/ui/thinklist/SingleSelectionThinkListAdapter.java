/*
 * Adapter that keeps one selected index and checks only that row. Every item must be a
 * ThinkListItemViewSelection, or the cast fails. selectPosition rebuilds the host list so the
 * check mark moves.
 */
package com.welvelix.common.ui.thinklist;

import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class SingleSelectionThinkListAdapter extends ThinkListAdapter {
    
    /**
     * Any int is accepted. A value outside the list, such as -1, leaves no row checked.
     */
    private int mSelectedPosition;
    
    public SingleSelectionThinkListAdapter(List<ThinkListItem> lItems, int selectedPosition) {
        super(lItems);
        mSelectedPosition = selectedPosition;
    }
    
    @Override
    public ThinkListItem getView(int position, View convertView, ViewGroup parent) {
        ThinkListItemViewSelection item = (ThinkListItemViewSelection)super.getView(position, convertView, parent);
        item.setChecked((position == mSelectedPosition) ? true : false);
        return item;
    }
    
    public void selectPosition(int position) {
        mSelectedPosition = position;
        this.notifyDataSetChanged();
    }
    
    public int getSelectedPosition() {
        return mSelectedPosition;
    }
}
