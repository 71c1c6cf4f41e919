/*
 * Base for list rows that hold an editable text field and a remove button, whose ids subclasses
 * supply. The constructor that takes a hint looks up both views after the base class has inflated
 * the layout, and keeps the hint and starting value. initData applies them, together with the
 * click listener, each time the row is bound. A click on the remove button is forwarded with the
 * row's stored position to the registered listener.
 */
package com.welvelix.common.ui.thinklist;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

/**
 * The abstract layout defines an item with button and text.
 */
public abstract class ThinkListItemInput extends ThinkListItem implements View.OnClickListener {
	
	protected Button m_btnRemove;
	protected EditText m_etText;
	/**
	 * Applied only in initData, so each rebind restores this hint and starting value.
	 */
	private String m_sHint;
	private String m_sValue;
	protected OnRemoveButtonClickListener m_removeButtonClickListener = null;
	
	public interface OnRemoveButtonClickListener {
		void onRemoveButtonClick(View view, int position);
	}
	
	public void setInputType(int iInputType) {
		m_etText.setInputType(iInputType);
	}
	
	public String getText() {
		return m_etText.getText().toString();
	}
	
	public void setText(String sText) {
		m_etText.setText(sText);
	}
	
	/**
	 * You can hide this remove button by setting this value as View.GONE.
	 * @param visibility
	 */
	public void setRemoveButtonVisibility(int visibility) {
		m_btnRemove.setVisibility(visibility);
		invalidate();
	}
	
	protected void setRemoveButtonClickListener(OnRemoveButtonClickListener listener) {
		m_removeButtonClickListener = listener;
	}
	
	@Override
	public void onClick(View v) {
		if (v == m_btnRemove) {
			if (m_removeButtonClickListener != null) {
				// The position is the index ThinkList assigned at its last rebuild.
				m_removeButtonClickListener.onRemoveButtonClick(v, getPosition());
			}
		}
	}
	
	public ThinkListItemInput(Context context, String sHint, String sValue) {
		super(context);

		m_sHint = sHint;
		m_sValue = sValue;
		
		m_btnRemove = findViewById(getRemoveButtonId());
		m_etText = findViewById(getEditTextId());
	}
	
	public ThinkListItemInput(Context context, String sHint) {
		this(context, sHint, null);
	}
	
	/**
	 * This constructor looks up neither view and leaves the hint and value unset.
	 */
	public ThinkListItemInput(Context context) {
		super(context);
	}
	
	@Override
	protected void initData() {		
		m_btnRemove.setOnClickListener(this);
		m_etText.setHint(m_sHint);
		// A null value leaves the field empty, because TextView treats null text as empty.
		m_etText.setText(m_sValue);
	}
	
	protected abstract int getEditTextId();
	protected abstract int getRemoveButtonId();
}
