/*
 * A circular progress ring drawn over a FrameLayout, with an indeterminate mode that shows a
 * rotating image child in its place. Colours and stroke thickness come from cpb_ attributes or the
 * defaults. In determinate mode dispatchDraw paints a full background oval, then a clockwise arc
 * starting at the top. Its sweep is proportional to progress over max. setIndeterminate,
 * onAttachedToWindow and onDetachedFromWindow together keep the rotation animator running only
 * while the mode is on and the view is attached.
 */
package com.welvelix.common.ui.view;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.welvelix.common.ui.R;

public class CircularProgressBar extends FrameLayout {

    private static final int DEFAULT_COLOR_PROGRESS = 0xFF3A82BA;
    private static final int DEFAULT_COLOR_BACKGROUND = 0x6451B0F9;
    /**
     * This default is used as raw pixels, both when there are no attributes and as the
     * getDimensionPixelSize fallback.
     */
    private static final int DEFAULT_STOKE_THICKNESS = 6;

    private int mMax = 100;
    private int mProgress = 0;
    private Paint mPaint;
    private RectF mRect;
    private int mProgressColor;
    private int mBackgroundColor;
    private int mStrokeWidth;
    private ImageView mImageView;
    private ObjectAnimator mImageViewRotate;
    private boolean mIndeterminate = false;

    public CircularProgressBar(Context context) {
        super(context);
        init(context,null);
    }

    public CircularProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public CircularProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {

        if (attrs != null) {
            TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.CircularProgressBar, 0, 0);
            try {
                mProgressColor = array.getColor(R.styleable.CircularProgressBar_cpb_colorProgress, DEFAULT_COLOR_PROGRESS);
                if (array.hasValue(R.styleable.CircularProgressBar_cpb_colorBackground)) {
                    mBackgroundColor = array.getColor(R.styleable.CircularProgressBar_cpb_colorBackground, DEFAULT_COLOR_BACKGROUND);
                } else {
                    // When no background colour is given, the background is the progress colour at
                    // alpha 48 out of 255, so the track is a faint version of the arc.
                    mBackgroundColor = Color.argb(48, Color.red(mProgressColor), Color.green(mProgressColor), Color.blue(mProgressColor));
                }
                mStrokeWidth = array.getDimensionPixelSize(R.styleable.CircularProgressBar_cpb_stokeThickness, DEFAULT_STOKE_THICKNESS);
            } finally {
                array.recycle();
            }
        } else {
            mProgressColor = DEFAULT_COLOR_PROGRESS;
            mBackgroundColor = DEFAULT_COLOR_BACKGROUND;
            mStrokeWidth = DEFAULT_STOKE_THICKNESS;
        }

        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(mStrokeWidth);
        mRect = new RectF();

        mImageView = new ImageView(context);
        mImageView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(mImageView);
        mImageView.setImageResource(R.drawable.th_bg_progress_indeterminate_bar);
        mImageView.setColorFilter(mProgressColor);
        mImageView.setVisibility(GONE);
        // The spinner is drawn into a hardware layer, so each rotation frame reuses the cached
        // layer.
        mImageView.setLayerType(LAYER_TYPE_HARDWARE, null);
        mImageViewRotate = ObjectAnimator.ofFloat(mImageView, View.ROTATION, 0, 360);
        mImageViewRotate.setDuration(2000);
        mImageViewRotate.setInterpolator(new LinearInterpolator());
        // One full turn takes 2000 ms at constant speed, repeated with no end until cancel.
        mImageViewRotate.setRepeatCount(ValueAnimator.INFINITE);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // The oval is inset by half the stroke so the stroke stays inside the view. A 100 by 100
        // view with stroke 6 gives 3,3 to 97,97. Odd strokes round the inset down by integer
        // division.
        mRect.set(
                mStrokeWidth / 2, mStrokeWidth / 2,
                getMeasuredWidth() - (mStrokeWidth / 2),
                getMeasuredHeight() - (mStrokeWidth / 2));
    }

    public void setMax(int max) {
        if (mMax != max) {
            // Max is kept at 1 or more so the sweep division in dispatchDraw never divides by
            // zero.
            mMax = Math.max(1, max);
            invalidate();
        }
    }

    public void setProgress(int progress) {
        if (mProgress != progress) {
            // The change check uses the raw value, but the stored value is clamped. With max 100,
            // a call with 150 stores 100 and -5 stores 0.
            mProgress = Math.min(Math.max(0, progress), mMax);
            invalidate();
        }
    }

    public void setProgressColor(int progressColor){
        mProgressColor = progressColor;
        mImageView.setColorFilter(progressColor);
        invalidate();
    }

    public int getProgress() {
        return mProgress;
    }

    public synchronized boolean isIndeterminate() {
        return mIndeterminate;
    }

    public synchronized void setIndeterminate(boolean indeterminate) {
        if(indeterminate != mIndeterminate){
            mIndeterminate = indeterminate;
            if(mIndeterminate) {
                mImageView.setVisibility(VISIBLE);
                mImageViewRotate.start();
            } else {
                mImageView.setVisibility(GONE);
                mImageViewRotate.cancel();
            }
            invalidate();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The animator is cancelled on detach, so this restarts it when the view comes back while
        // still indeterminate.
        if (mIndeterminate && !mImageViewRotate.isStarted()) {
            mImageViewRotate.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        mImageViewRotate.cancel();
        super.onDetachedFromWindow();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children are drawn first, so the ring paints above the image child. In indeterminate
        // mode the method returns early and only the spinning image shows.
        super.dispatchDraw(canvas);

        if(mIndeterminate) {
            return;
        }

        // Background circle
        mPaint.setColor(mBackgroundColor);
        canvas.drawOval(mRect, mPaint);

        // Progress arc
        mPaint.setColor(mProgressColor);
        // The arc starts at -90 degrees, the top. With progress 25 of 100 the sweep is 90 degrees,
        // ending at the three o'clock position.
        canvas.drawArc(mRect, -90, mProgress * 360.0f / mMax, false, mPaint);
    }
}
