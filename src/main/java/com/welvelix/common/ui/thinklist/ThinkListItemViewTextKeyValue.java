/*
 * A list row that shows a key and a value text, with optional colors for both and an optional size
 * and bold weight for the value. The setters only store values. initData writes them to the views,
 * so the setters must be called before it.
 */
package com.welvelix.common.ui.thinklist;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.widget.TextView;

public class ThinkListItemViewTextKeyValue extends ThinkListItemView {

    private String mKey;
    private String mValue;

    /**
     * A value of 0 means "not set" and keeps the layout's color. As a result, a fully transparent
     * color of 0 can't be applied through setKeyTextColor or setValueTextColor.
     */
    private int mKeyTextColor = 0;
    private int mValueTextColor = 0;

    /**
     * The value size is given in dp. A size of 0 keeps the layout's size.
     */
    private float mValueTextSize = 0;
    private boolean mValueBold = false;

    public ThinkListItemViewTextKeyValue(Context context) {
        this(context, -1, null, null);
    }

    /**
     * Leaves the key and value null. setKey and setValue must supply them before initData runs.
     */
    public ThinkListItemViewTextKeyValue(Context context, int id) {
        super(context, id);
    }

    public ThinkListItemViewTextKeyValue(Context context, int id, String key, String value) {
        super(context, id);
        mKey = key;
        mValue = value;
    }

    @Override
    protected int getLayout() {
        return R.layout.th_thinklist_item_view_text_key_value;
    }

    @Override
    protected void initData() {
        super.initData();

        TextView tvKey = findViewById(R.id.th_tv_list_item_text_key);
        tvKey.setText(mKey);
        if (mKeyTextColor != 0) {
            tvKey.setTextColor(mKeyTextColor);
        }

        TextView tvValue = findViewById(R.id.th_tv_list_item_text_value);
        tvValue.setText(mValue);
        if (mValueTextColor != 0) {
            tvValue.setTextColor(mValueTextColor);
        }

        if (mValueTextSize != 0) {
            tvValue.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mValueTextSize);
        }

        if (mValueBold) {
            tvValue.setTypeface(tvValue.getTypeface(), Typeface.BOLD);
        }
    }

    @Override
    protected boolean isWholeViewClickable() {
        return false;
    }

    public void setKeyTextColor(int color) {
        mKeyTextColor = color;
    }

    public void setValueTextColor(int color) {
        mValueTextColor = color;
    }

    public void setValueTextBold(boolean bold) {
        mValueBold = bold;
    }

    public void setValueTextSizeInDip(float size) {
        mValueTextSize = size;
    }

    public void setKey(String key) {
        mKey = key;
    }

    public void setValue(String value) {
        mValue = value;
    }

}
