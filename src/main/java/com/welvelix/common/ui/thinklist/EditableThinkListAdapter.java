/*
 * Adapter whose input items each carry a remove button that deletes that item. Every add or remove
 * re-runs a pass that shows the button on all input items except one at the final index, and
 * routes the button clicks back to this adapter.
 */
package com.welvelix.common.ui.thinklist;

import android.view.View;

import java.util.List;

public class EditableThinkListAdapter extends ThinkListAdapter implements ThinkListItemInput.OnRemoveButtonClickListener{
	public EditableThinkListAdapter() {
		super();
		arrangeRemoveButtons();
	}
	
	public EditableThinkListAdapter(List<ThinkListItem> lItems) {
		super(lItems);
		arrangeRemoveButtons();
	}
	
	/**
	 * Only the item at the last index is protected. If that item is not an input item, every input
	 * item stays removable.
	 */
	private void arrangeRemoveButtons() {
		int iTotal = m_lItems.size();
		for (int i=0; i<iTotal; i++) {
			ThinkListItem item = m_lItems.get(i);
			if (item instanceof ThinkListItemInput) {
				ThinkListItemInput inputItem = (ThinkListItemInput)item;
				// we make the last item uneditable, i.e. it can not be removed.
				if (i >= iTotal-1) {
					inputItem.setRemoveButtonVisibility(View.GONE);
				}
				else {
					inputItem.setRemoveButtonVisibility(View.VISIBLE);
				}
				
				inputItem.setRemoveButtonClickListener(this);
			}
		}
	}
	
	@Override
	public void addItem(ThinkListItem item) {
	    addItem(m_lItems.size(), item);
	}
	
	@Override
	public void addItem(int location, ThinkListItem item) {
	    super.addItem(location, item);
	    arrangeRemoveButtons();
	}
	
    @Override
    public void removeItem(int location) {
        super.removeItem(location);
        arrangeRemoveButtons();
    }
	
	@Override
	public void onRemoveButtonClick(View v, int position) {
	    // The host list is rebuilt after the removal so that positions and button visibility match
	    // again.
	    removeItem(position);
		notifyDataSetChanged();
	}
}
