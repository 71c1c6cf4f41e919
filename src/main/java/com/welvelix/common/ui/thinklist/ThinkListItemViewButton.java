/*
 * A list row with a title, an action button and an optional comment line that may carry an icon.
 * The constructor stores the title and button text and looks up the button and comment views.
 * initData then copies the stored text into the views and wires the button to whatever listener
 * setButtonClickListener has supplied. Button taps are reported with the row's position and id.
 */
package com.welvelix.common.ui.thinklist;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ThinkListItemViewButton extends ThinkListItemView {
    private String mTitle;
    private String mButtonText;
    private Button m_btnAction;
    private LinearLayout mCommentLayout;
    private ImageView mCommentIconView;
    private OnThinkListButtonClickListener mButtonClickListener;


    /**
     * Creates a row with id -1 and a null title and button text, which no method in this class can
     * change afterwards.
     */
    public ThinkListItemViewButton(Context context) {
        this(context, -1, null, null);
    }

    public ThinkListItemViewButton(Context context, int id, String title, String buttonText) {
        super(context, id);

        mTitle = title;
        mButtonText = buttonText;

        m_btnAction = findViewById(R.id.th_btn_list);
        mCommentIconView = findViewById(R.id.th_iv_list_item_comment_icon);
        mCommentLayout = findViewById(R.id.th_ll_list_item_comment);

    }

    @Override
    protected int getLayout() {
        return R.layout.th_thinklist_item_view_text_button;
    }

    @Override
    protected void initData() {
        TextView tvItem = findViewById(R.id.th_tv_list_item_text);
        tvItem.setText(mTitle);

        m_btnAction.setText(mButtonText);

        // The listener field is read when the tap happens, so setButtonClickListener works whether
        // it is called before or after initData. With no listener set, the tap does nothing.
        m_btnAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mButtonClickListener != null) {
                    mButtonClickListener.onButtonClick(v, ThinkListItemViewButton.this.getPosition(), ThinkListItemViewButton.this.getId());
                }
            }
        });
    }

    public void setButtonClickListener(OnThinkListButtonClickListener listener) {
        mButtonClickListener = listener;
    }

    /**
     * Shows the text without an icon, hiding any icon left over from the two-argument overload.
     */
    @Override
    public void setComment(CharSequence comment) {
        mCommentTextView.setText(comment);
        mCommentIconView.setVisibility(View.GONE);
        mCommentLayout.setVisibility(View.VISIBLE);
    }

    public void setComment(String comment, Drawable icon) {
        mCommentTextView.setText(comment);
        mCommentIconView.setImageDrawable(icon);
        mCommentIconView.setVisibility(View.VISIBLE);
        mCommentLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideComment() {
        mCommentLayout.setVisibility(View.GONE);
    }


    /**
     * Receives button taps from this row. The row ignores the boolean that onButtonClick returns.
     */
    public interface OnThinkListButtonClickListener {
        boolean onButtonClick(View view, int position, int id);
    }
}
