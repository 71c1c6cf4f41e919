/*
 * A selectable list row with a title and a check mark that setChecked shows or hides. The
 * constructor tints the check mark once with a fixed color. initData writes the title and sets a
 * ripple background.
 */
package com.welvelix.common.ui.thinklist;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class ThinkListItemViewSelection extends ThinkListItemView {

    private String mTitle;
    private TextView mTitleTextView;
    private ImageView mCheckedImageView;

    public ThinkListItemViewSelection(Context context) {
        this(context, -1, null);
    }

    public ThinkListItemViewSelection(Context context, int id, String title) {
        super(context, id);

        mTitle = title;
        mTitleTextView = findViewById(R.id.th_tv_list_item_text);
        mCheckedImageView = findViewById(R.id.th_iv_checked);
        mCheckedImageView.setColorFilter(0xFF9E9C99);
    }

    @Override
    protected int getLayout() {
        return R.layout.th_thinklist_item_view_text_selection;
    }

    @Override
    protected void initData() {
        super.initData();
        mTitleTextView.setText(mTitle);
        setBackgroundResource(R.drawable.th_bg_ripple_select);
    }

    public void setTitleText(String title) {
        mTitle = title;
        mTitleTextView.setText(title);
    }

    /**
     * Uses INVISIBLE rather than GONE, so the check mark keeps its space and the title does not
     * shift when the state changes.
     */
    public void setChecked(boolean isChecked) {
        mCheckedImageView.setVisibility(isChecked ? View.VISIBLE : View.INVISIBLE);
    }
}
