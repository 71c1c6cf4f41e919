/*
 * A LinearLayout whose measured size is forced to a width:height ratio before normal LinearLayout
 * measuring. The ratio comes from the arll_ratioWidth and arll_ratioHeight XML attributes or from
 * setRatio. AspectRatioHelper rewrites the parent's specs on each measure pass. A ratio part of 0,
 * the default, leaves measuring exactly as in a plain LinearLayout.
 */
package com.welvelix.common.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.welvelix.common.ui.R;

public class AspectRatioLinearLayout extends LinearLayout implements AspectRatio {

    private int mRatioWidth = 0;
    private int mRatioHeight = 0;

    public AspectRatioLinearLayout(final Context context) {
        super(context);
        init(context, null);
    }

    public AspectRatioLinearLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public AspectRatioLinearLayout(
            final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    /**
     * Without attributes both ratio parts stay 0, so the ratio stays off until setRatio is called.
     * The typed array is recycled once both values are read.
     */
    private void init(Context context, AttributeSet attrs) {
        if (attrs == null) {
            return;
        }

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioLinearLayout);
        mRatioWidth = typedArray.getInteger(R.styleable.AspectRatioLinearLayout_arll_ratioWidth, 0);
        mRatioHeight = typedArray.getInteger(R.styleable.AspectRatioLinearLayout_arll_ratioHeight, 0);
        typedArray.recycle();
    }

    @Override
    public void setRatio(int ratioWidth, int ratioHeight) {
        // Only the fields are stored. The new ratio is used the next time onMeasure runs.
        mRatioWidth = ratioWidth;
        mRatioHeight = ratioHeight;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The children are laid out against the exact specs returned here, not against the
        // parent's original specs.
        int[] newMeasureSpec = AspectRatioHelper.calculatorRatioMeasureSpec(widthMeasureSpec, heightMeasureSpec, mRatioWidth, mRatioHeight);
        super.onMeasure(newMeasureSpec[0], newMeasureSpec[1]);
    }
}
