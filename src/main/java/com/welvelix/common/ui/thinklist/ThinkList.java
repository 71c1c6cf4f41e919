/*
 * Vertical layout that creates a child for every adapter item at once and rebuilds all of them
 * whenever the adapter reports a change. setAdapter links the adapter back to this view, so that
 * notifyDataSetChanged reaches refresh.
 */
package com.welvelix.common.ui.thinklist;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * The ThinkList. Modeled a lot after ListView.
 */
public class ThinkList extends LinearLayout {
	private ThinkListAdapter mAdapter;
	
	/**
	 * A height spec of 0 means UNSPECIFIED, so the list is measured as tall as its children,
	 * whatever height the parent offers.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	    // forbidden the configuration of height
	    super.onMeasure(widthMeasureSpec, 0);
	}
	
	
	private void bindLayout() {
    	removeAllViewsInLayout();
    	
    	final int iCount = mAdapter.getCount();

    	if (iCount <= 0) {
    	    // With no items, a layout is still requested so that the removed rows disappear from
    	    // the screen.
    	    requestLayout();
    	    return;
    	}
    	
    	for (int i=0; i<iCount; i++) {
    		ThinkListItem item = mAdapter.getView(i, null, this);
    		// The stored position is what click callbacks on the item report.
    		item.setPosition(i);
    		addView(item, i);
    	}
	}
	
	public ThinkList(Context context, AttributeSet attrs) {
		super(context, attrs);
        setOrientation(LinearLayout.VERTICAL);
	}
	
	public ThinkList(Context context) {
		super(context);
        setOrientation(LinearLayout.VERTICAL);
	}
	
	public ThinkListAdapter getAdapter() {
		return mAdapter;
	}
	
	public void setAdapter(ThinkListAdapter adapter) {
		mAdapter = adapter;
        mAdapter.setHostListView(this);
		bindLayout();
	}
	
	void refresh() {
		bindLayout();
	}
}
