/*
 * A list row with a prompt label, a content text and an optional operation icon. The constructor
 * only stores values. initData looks up the views and applies the prompt, the content, the text
 * color, the size in dp, the bold flag and the icon. The style setters only update fields, so they
 * must be called before initData to have any effect.
 */
package com.welvelix.common.ui.thinklist;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * 显示提示文字和内容文字
 */
public class ThinkListItemViewPromptText extends ThinkListItemView {

    private String mPrompt;
    private String mContent;

    /**
     * These defaults (this color, 16 dp and regular weight) apply only to the content text. The
     * prompt keeps the styling its layout gives it.
     */
    private int mTextColor = 0xFF666666;
    private float mTextSize = 16;
    private boolean mIsBold = false;

    private TextView mContentTextView;

    private Drawable mOperationIconDrawable;

    public ThinkListItemViewPromptText(Context context) {
        this(context, -1, null, null);
    }

    public ThinkListItemViewPromptText(Context context, int id, String prompt, String content) {
        this(context, id, prompt, content, null);
    }

    public ThinkListItemViewPromptText(Context context, int id, String prompt, String content, Drawable operationIconDrawable) {
        super(context, id);

        mPrompt = prompt;
        mContent = content;
        mOperationIconDrawable = operationIconDrawable;

    }

    @Override
    protected int getLayout() {
        return R.layout.th_thinklist_item_view_prompt_text;
    }

    @Override
    protected void initData() {
        super.initData();

        TextView tvItem = findViewById(R.id.th_tv_list_item_prompt);
        tvItem.setText(mPrompt);

        mContentTextView = findViewById(R.id.th_tv_list_item_text);
        mContentTextView.setText(mContent);
        mContentTextView.setTextColor(mTextColor);
        mContentTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mTextSize);

        if (mIsBold) {
            mContentTextView.setTypeface(mContentTextView.getTypeface(), Typeface.BOLD);
        }

        // With a null icon, the operation view is left exactly as the layout defines it.
        if (mOperationIconDrawable != null) {
            ImageView imageView = findViewById(R.id.iv_operation);
            imageView.setVisibility(View.VISIBLE);
            imageView.setImageDrawable(mOperationIconDrawable);
        }
    }

    public void setTextColor(int color) {
        mTextColor = color;
    }

    public void setTextBold(boolean isBold) {
        mIsBold = isBold;
    }

    public void setTextSizeInDip(float textSizeInDip) {
        mTextSize = textSizeInDip;
    }

    /**
     * Reads the text back from the view. mContentTextView is assigned only in initData, so calling
     * this earlier throws a NullPointerException.
     */
    public String getContent() {
        return mContentTextView.getText().toString();
    }
}
