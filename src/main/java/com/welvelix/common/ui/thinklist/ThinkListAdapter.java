package com.welvelix.common.ui.thinklist;

import android.view.View;
import android.view.ViewGroup;

import java.util.LinkedList;
import java.util.List;

/**
 * The ThinkListAdapter. Modeled a lot after ListAdapter.
 */
public class ThinkListAdapter {
	/**
	 * The raw list.
	 */
	protected List<ThinkListItem> m_lItems;

	/**
	 * Set only by ThinkList.setAdapter. Until then notifyDataSetChanged does nothing.
	 */
	private ThinkList m_hostListView = null;
	
	private boolean m_bShowDivider = true;

	public ThinkListAdapter() {
		super();
		m_lItems = new LinkedList<ThinkListItem>();
	}

	public ThinkListAdapter(List<ThinkListItem> lItems) {
		super();
		// The given list is used directly, not copied, so later changes made by the caller show up
		// at the next refresh.
		m_lItems = lItems;
	}
	
	public void setShowDivider(boolean bShowDivider) {
		m_bShowDivider = bShowDivider;
	}
	
	public int getCount() {
		return m_lItems.size();
	}

	public ThinkListItem getItemByPosition(int position) {
		if (m_lItems == null || position >= m_lItems.size()) {
			return null;
		}
		return m_lItems.get(position);
	}
	
	public ThinkListItem getItemByItemId(int itemId) {
	    if (m_lItems == null) {
	        return null;
	    }
	    
	    for (ThinkListItem item : m_lItems) {
	        // When ids repeat, the first matching item is returned.
	        if (item.getId() == itemId) {
	            return item;
	        }
	    }
	   
	    return null;
	}
	
	public long getItemId(int position) {
		return position;
	}
	
	public ThinkListItem getView(int position, View convertView, ViewGroup parent) {
		ThinkListItem item = m_lItems.get(position);
		item.initData();
		
		// With 3 items, positions 0 and 1 get a divider and position 2 does not.
		// setShowDivider(false) hides the divider on every item.
		if (position < m_lItems.size()-1 && m_bShowDivider) {
			// not show divider for the last item
			item.setDividerVisible(true);
		}
		else {
			item.setDividerVisible(false);
		}
		
		return item;
	}
	
	public void addItem(ThinkListItem item) {
	    addItem(m_lItems.size(), item);
	}
	
	/**
	 * Adding and removing do not refresh the host. The caller must call notifyDataSetChanged.
	 */
	public void addItem(int location, ThinkListItem item) {
		m_lItems.add(location, item);
	}
	
	public void removeItem(int location) {
	    m_lItems.remove(location);
	}
	
	public void notifyDataSetChanged() {
	    if (m_hostListView != null) {
	        m_hostListView.refresh();
	    }
	}
	
	void setHostListView(ThinkList lv) {
		m_hostListView = lv;
	}
}
