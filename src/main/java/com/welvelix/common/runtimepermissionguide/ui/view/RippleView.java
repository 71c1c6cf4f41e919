/*
 * Draws an optional fading circle and an optional rectangle outline behind this layout's children,
 * then lets the children draw on top. The public flags mShudDrawRipple and mShudDrawStroke choose
 * which shapes appear. setFraction drives the circle's size and fade, and setHlAlpha sets the
 * outline's opacity. Each setter stores its value and schedules a redraw.
 */
package com.welvelix.common.runtimepermissionguide.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.welvelix.common.ui.UiResourceUtils;

public class RippleView extends LinearLayout {

    private Paint mPaint;
    private Paint mStrokePaint = new Paint();
    private float mFraction;
    public boolean mShudDrawRipple;
    public boolean mShudDrawStroke;
    private int mColor;
    private int mHlAlpha;

    public RippleView(Context context) {
        this(context, null);
    }

    public RippleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RippleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mPaint = new Paint();
        mStrokePaint.setStyle(Paint.Style.STROKE);
        mStrokePaint.setStrokeWidth(20);
        mColor = getResources().getColor(UiResourceUtils.getPrimaryColorResId(context));
        mStrokePaint.setColor(mColor);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (mShudDrawRipple) {
            // The circle is centred at two thirds of the width. With width 300 and height 100, the
            // centre is (200, 50) and maxDimension is 200, so a fraction of 0.5 gives radius 100.
            float centerX = (float) (getWidth() * 2) / 3;
            float centerY = (float) getHeight() / 2;
            float maxDimension = Math.max(centerX, centerY);
            // The base alpha fades linearly as the circle grows. If mColor has alpha 255, a
            // fraction of 0.4 gives round(255 * 0.6) = 153, and a fraction of 1 gives 0.
            int alpha = Math.round((0xFF & (mColor >>> 24)) * (1 - mFraction));
            int color = (alpha << 24) | (0x00FFFFFF & mColor);
            // The paint's colour is saved here and restored after drawing, so each frame starts
            // from the same paint state.
            int temp = mPaint.getColor();
            mPaint.setColor(color);
            canvas.drawCircle(centerX, centerY, maxDimension * mFraction, mPaint);
            mPaint.setColor(temp);
        }


        if (mShudDrawStroke) {
            // Draw highLight about text
            int color = mStrokePaint.getColor();
            int alpha = mHlAlpha;
            // mHlAlpha replaces the whole top byte while the stroke's RGB is kept, so it is
            // expected in 0..255.
            mStrokePaint.setColor((alpha << 24) | (0x00FFFFFF & color));
            canvas.drawRect(0, 0, getWidth(), getHeight(), mStrokePaint);
            mStrokePaint.setColor(color);
        }
        // Children draw last, so the text stays above both the circle and the outline.
        super.dispatchDraw(canvas);
    }

    public void setFraction(float fraction) {
        mFraction = fraction;
        // postInvalidate can be called off the UI thread and only schedules a redraw.
        postInvalidate();
    }

    public void setHlAlpha(int alpha) {
        mHlAlpha = alpha;
        postInvalidate();
    }
}
