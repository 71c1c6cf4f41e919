package com.welvelix.common.ui.thinklist;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

/**
 * The ThinkListItem base class. All items must inherit this one.
 */
public abstract class ThinkListItem extends LinearLayout {

	/**
	 * The position.
	 */
	private int m_iPosition;
	
	/**
	 * The divider.
	 */
	private View m_vDivider;
	
	public ThinkListItem(Context context) {
		super(context);
		
		init(context);
	}
	
	public ThinkListItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		init(context);
	}
		
	/**
	 * This runs inside the base constructor, before subclass fields are assigned. getLayout() must
	 * therefore not depend on them.
	 */
	private void init(Context context) {
		setOrientation(LinearLayout.VERTICAL);

		int layoutId = getLayout();
		LayoutInflater.from(context).inflate(layoutId, this);
		
		// Do not initialize data here because subclass's child views are not
		// ready at this moment. Please initialize them in initData()
	}
	
    /**
     * Also requests layout, because showing or hiding the divider changes the item height.
     */
    public void setDividerVisible(boolean bDividerVisible) {
    	if (bDividerVisible) {
    		showDivider();
    	}
    	else {
    		hideDivider();
    	}
    	
    	requestLayout();
    	invalidate();
    }
	
    /**
     * This is called whenever a view is re-binded to a different data.
     * Execute your initialization function here, i.e. bind event, etc.
     */
    protected abstract void initData();
    
	void setPosition(int position) {
		m_iPosition = position;
	}
	
	int getPosition() {
		return m_iPosition;
	}
	
	protected abstract int getLayout();
	
	private void showDivider() {
		// The divider is created on first show and appended after the inflated content, so it sits
		// last. Later calls only toggle its visibility.
		if (m_vDivider == null) {
			m_vDivider = new View(getContext());
			Resources rs = getResources();
			m_vDivider.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.th_list_divider));
			
			LayoutParams params = new LayoutParams(
					LayoutParams.MATCH_PARENT,
					rs.getDimensionPixelSize(R.dimen.th_list_item_divider_height));
			int iMarginLR = rs.getDimensionPixelSize(R.dimen.th_list_item_margin_horizontal);
			params.setMargins(iMarginLR, 0, iMarginLR, 0);
			m_vDivider.setLayoutParams(params);
			
			addView(m_vDivider);
		}
		m_vDivider.setVisibility(View.VISIBLE);
	}
	
	private void hideDivider() {
		// Hiding before any show does nothing. GONE also frees the divider's height.
		if (m_vDivider != null) {
			m_vDivider.setVisibility(View.GONE);
		}
	}
}
