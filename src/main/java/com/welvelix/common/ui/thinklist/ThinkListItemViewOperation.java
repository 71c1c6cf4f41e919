/*
 * A list row that shows a title with an optional value text, a large icon and a remark image. The
 * constructor stores the title and looks up all four views, so each setter acts on its view at
 * once. Only the title is also kept in a field, so that initData can write it. The value, big icon
 * and remark views are made visible only when a setter gives them content, and nothing here hides
 * them again.
 */
package com.welvelix.common.ui.thinklist;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * 操作选项，标题、值
 */
public class ThinkListItemViewOperation extends ThinkListItemView {

    private String mTitle;
    private TextView mTitleTextView;
    private TextView mValueTextView;

    private ImageView mBigIconImageView;
    private ImageView mRemarkImageView;


    public ThinkListItemViewOperation(Context context) {
        this(context, -1, null);
    }

    public ThinkListItemViewOperation(Context context, int id, String title) {
        super(context, id);

        mBigIconImageView = findViewById(R.id.iv_list_item_big_icon);

        mTitle = title;
        mTitleTextView = findViewById(R.id.th_tv_list_item_text);
        mValueTextView = findViewById(R.id.th_tv_list_item_value);
        mRemarkImageView = findViewById(R.id.iv_remark);
    }

    @Override
    protected int getLayout() {
        return R.layout.th_thinklist_item_view_text_operation;
    }

    @Override
    protected void initData() {
        super.initData();
        mTitleTextView.setText(mTitle);
    }

    public void setTitleText(String title) {
        mTitle = title;
        mTitleTextView.setText(title);
    }

    public void setValue(CharSequence value) {
        mValueTextView.setText(value);
        mValueTextView.setVisibility(View.VISIBLE);
    }

    public void setValueTextColor(int textColor) {
        mValueTextView.setTextColor(textColor);
    }

    public void setBigIcon(int iconResId) {
        mBigIconImageView.setImageResource(iconResId);
        mBigIconImageView.setVisibility(View.VISIBLE);
    }

    public void setBigIcon(Drawable drawable) {
        mBigIconImageView.setImageDrawable(drawable);
        mBigIconImageView.setVisibility(View.VISIBLE);
    }

    /**
     * mBigIconImageView setColorFilter
     */
    public void setBigIconFilter(int color) {
        // Only tints the big icon. It does not make the icon visible, so one of the setBigIcon
        // overloads must be called as well.
        mBigIconImageView.setColorFilter(color);
    }

    public void setRemarkImageView(int resId) {
        mRemarkImageView.setImageResource(resId);
        mRemarkImageView.setVisibility(View.VISIBLE);
    }
}
