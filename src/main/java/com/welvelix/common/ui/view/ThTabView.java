/*
 * A tab indicator that inflates its icon, title, red dot and bubble children into itself when
 * constructed, then changes them through small setters. All three constructors call init, which
 * has to run before any setter because the setters use the child references it looks up. The icon,
 * title and red dot are hidden with GONE, so they stop taking space in the tab.
 */
package com.welvelix.common.ui.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;

import com.welvelix.common.ui.R;

public class ThTabView extends FrameLayout {

    private ImageView mIconImageView;
    private TextView mTitleTextView;
    private View mRedDotView;
    private TextView mBubbleTextView;

    public ThTabView(Context context) {
        super(context);
        init(context);
    }

    public ThTabView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ThTabView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Passing this as the parent attaches the inflated views as children and returns this
        // view, so the lookups below search those children.
        View rootView = inflater.inflate(R.layout.th_tab_indicator, this);
        mIconImageView = rootView.findViewById(R.id.iv_icon);
        mTitleTextView = rootView.findViewById(R.id.tv_title);
        mRedDotView = rootView.findViewById(R.id.v_red_dot);
        // Only the bubble methods check this reference for null, so they do nothing if the layout
        // has no bubble; the other setters use their views without a check.
        mBubbleTextView = rootView.findViewById(R.id.tv_bubble);
    }

    public void setIcon(Drawable iconDrawable) {
        mIconImageView.setImageDrawable(iconDrawable);
    }

    public void setIcon(@DrawableRes int iconResId) {
        mIconImageView.setImageResource(iconResId);
    }

    public void setIconColorFilter(@ColorInt int colorFilter) {
        mIconImageView.setColorFilter(colorFilter);
    }

    public void hideIcon() {
        mIconImageView.setVisibility(View.GONE);
    }

    public void hideTitle() {
        mTitleTextView.setVisibility(View.GONE);
    }

    public void setTitleText(String title) {
        mTitleTextView.setText(title);
    }

    public void setTitleTextColor(@ColorInt int color) {
        mTitleTextView.setTextColor(color);
    }

    public void showRedDot() {
        mRedDotView.setVisibility(View.VISIBLE);
    }

    public void hideRedDot() {
        mRedDotView.setVisibility(View.GONE);
    }

    public void setBubbleText(String label) {
        if (mBubbleTextView == null) {
            return;
        }
        // Setting text always makes the bubble visible, which undoes an earlier hideBubbleText.
        mBubbleTextView.setVisibility(View.VISIBLE);
        mBubbleTextView.setText(label);
    }

    public void hideBubbleText() {
        if (mBubbleTextView == null) {
            return;
        }
        // INVISIBLE keeps the bubble's space in the layout, unlike the GONE used for the other
        // children, so hiding it does not shift the tab's contents.
        mBubbleTextView.setVisibility(View.INVISIBLE);
    }
}
