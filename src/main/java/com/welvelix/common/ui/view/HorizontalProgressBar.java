/*
 * Draws a progress bar: a background fill across the whole view, then a progress fill from the
 * left edge spanning progress/max of the width. Round-rect mode gives both fills semicircular
 * ends. Colours, starting progress and mode come from layout attributes or defaults. setMax and
 * setProgress redraw at once. The colour and mode setters only store values, which show on the
 * next redraw.
 */
package com.welvelix.common.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.welvelix.common.ui.R;

public class HorizontalProgressBar extends View {

    /**
     * ARGB defaults; the background one has alpha 0x64, so it is partly see-through.
     */
    private static final int DEFAULT_COLOR_BACKGROUND = 0x6451B0F9;
    private static final int DEFAULT_COLOR_PROGRESS = 0xFF3A82BA;

    // Attributes

    private int mBackgroundColor;

    private int mProgressColor;

    /**
     * setMax keeps this at least 1, so the division in onDraw never divides by zero.
     */
    private int mMax = 100;

    /**
     * setProgress keeps this within 0..mMax; the layout attribute is taken as given.
     */
    private int mProgress = 0;

    private boolean mUseRoundRect = false;

    // Variable
    private Paint mPaint;

    private RectF mRectF = new RectF();

    private Path mPath = new Path();

    public HorizontalProgressBar(Context context) {
        super(context);
        init(context, null);
    }

    public HorizontalProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public HorizontalProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {

        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs,
                    R.styleable.HorizontalProgressBar,
                    0,
                    0);

            try {
                mBackgroundColor = typedArray.getColor(R.styleable.HorizontalProgressBar_hpb_colorBackground, DEFAULT_COLOR_BACKGROUND);
                mProgressColor = typedArray.getColor(R.styleable.HorizontalProgressBar_hpb_colorProgress, DEFAULT_COLOR_PROGRESS);
                mProgress = typedArray.getInt(R.styleable.HorizontalProgressBar_hpb_progress, 0);
                mUseRoundRect = typedArray.getBoolean(R.styleable.HorizontalProgressBar_hpb_useRoundRect, false);
            } finally {
                typedArray.recycle();
            }
        } else {
            mBackgroundColor = DEFAULT_COLOR_BACKGROUND;
            mProgressColor = DEFAULT_COLOR_PROGRESS;
        }

        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * Values below 1 become 1. The change check compares the raw argument, so setMax(0) redraws
     * each time.
     */
    public void setMax(int max) {
        if (mMax != max) {
            mMax = Math.max(1, max);

            invalidate();
        }
    }

    /**
     * With max 100, setProgress(150) stores 100 and setProgress(-5) stores 0.
     */
    public void setProgress(int progress) {
        if (mProgress != progress) {
            mProgress = Math.min(Math.max(0, progress), mMax);

            invalidate();
        }
    }

    /**
     * Only stores the colour and does not call the View version, so the view's own background
     * stays untouched.
     */
    @Override
    public void setBackgroundColor(int color) {
        mBackgroundColor = color;
    }

    public void setForegroundColor(int color) {
        mProgressColor = color;
    }

    public void setUseRoundRect(boolean useRoundRect) {
        mUseRoundRect = useRoundRect;
    }

    public int getProgress() {
        return mProgress;
    }

    @Override
    protected void onDraw(Canvas canvas) {

        final int viewWidth = getWidth();
        final int viewHeight = getHeight();

        // Truncated to a whole pixel: progress 33, max 100, width 250 gives 82.5, which becomes
        // 82.
        float progressEndX = (int) ((float) mProgress / mMax * viewWidth);

        if (mUseRoundRect) {
            // Half the height makes each end a semicircle.
            final int borderRadius = viewHeight / 2;

            mPaint.setColor(mBackgroundColor);
            mRectF.left = 0;
            mRectF.top = 0;
            mRectF.right = viewWidth;
            mRectF.bottom = viewHeight;

            canvas.drawRoundRect(mRectF, borderRadius, borderRadius, mPaint);

            // The progress colour draws the same full rounded shape, clipped to 0..progressEndX.
            // The left end stays round and the cut on the right is straight.
            mPath.reset();
            mPath.addRect(0, 0, progressEndX, viewHeight, Path.Direction.CW);

            final int saveCount = canvas.save();
            canvas.clipPath(mPath);

            mPaint.setColor(mProgressColor);
            canvas.drawRoundRect(mRectF, borderRadius, borderRadius, mPaint);
            // Restoring removes the clip so later drawing is unaffected.
            canvas.restoreToCount(saveCount);

        } else {
            mPaint.setColor(mBackgroundColor);
            canvas.drawRect(0, 0, viewWidth, viewHeight, mPaint);

            mPaint.setColor(mProgressColor);
            // Recomputed without truncation here, giving 82.5 in the example above.
            progressEndX = viewWidth * ((float) mProgress / mMax);
            canvas.drawRect(0, 0, progressEndX, viewHeight, mPaint);
        }

    }
}
