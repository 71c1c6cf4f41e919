/*
 * A list row with a single text whose color, size in dp and boldness can be set. The values are
 * held in fields and applied only when initData runs, so setters called after that leave the
 * screen unchanged.
 */
package com.welvelix.common.ui.thinklist;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.widget.TextView;

public class ThinkListItemViewText extends ThinkListItemView {
    private String m_sValue;
    private int m_iTextColor = 0xFF666666;
    private float m_fTextSize = 16;
    private boolean m_bBold = false;

    public ThinkListItemViewText(Context context) {
        this(context, -1, null);
    }

    public ThinkListItemViewText(Context context, int id, String value) {
        super(context, id);

        m_sValue = value;
    }

    @Override
    protected int getLayout() {
        return R.layout.th_thinklist_item_view_text;
    }

    /**
     * Applies all stored values in a single pass, reading them as they stand when this method
     * runs.
     */
    @Override
    protected void initData() {
        super.initData();

        TextView tvItem = findViewById(R.id.th_tv_list_item_text);
        tvItem.setText(m_sValue);
        tvItem.setTextColor(m_iTextColor);
        tvItem.setTextSize(TypedValue.COMPLEX_UNIT_DIP, m_fTextSize);
        // Passing the current typeface keeps the layout's font family while adding bold.
        if (m_bBold) {
            tvItem.setTypeface(tvItem.getTypeface(), Typeface.BOLD);
        }
    }

    public void setTextColor(int color) {
        m_iTextColor = color;
    }

    public void setTextBold(boolean bold) {
        m_bBold = bold;
    }

    public void setTextSizeInDip(float size) {
        m_fTextSize = size;
    }
}
