/*
 * Draws a switch as a rounded track with a round knob whose horizontal position follows a progress
 * value from 0 to 1. While the switch is moving and not ending, it also draws an expanding, fading
 * halo. The track and knob are grey until setIsMoving, after which onDraw switches them to the
 * styleable background and button colours. init() restores the grey state, and mIsEnding turns the
 * halo off.
 */
package com.welvelix.common.runtimepermissionguide.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.welvelix.common.permissionguide.R;

public class ToggleView extends View {
    private Paint mPaint;
    public boolean mIsEnding;
    private float mProgress;
    private Paint mPaintShadow = new Paint();
    private Paint mPaintRipple;
    private boolean mIsMoving;
    private float mDensity;
    private int mRippleColor;
    private int mButtonColor;
    private int mBackgroundColor;

    /**
     * COLOR_GREEN and COLOR_GREEN_SHADOW are the defaults for the styleable colours. The two greys
     * are the idle paint colours.
     */
    private static final int COLOR_GREEN = 0xff5ba547;
    private static final int COLOR_GREEN_SHADOW = 0xff87d065;
    private static final int COLOR_GRAY_B0 = 0xffb0b0b0;
    private static final int COLOR_GRAY_86 = 0xff868686;

    public ToggleView(Context context) {
        this(context, null);
    }

    public ToggleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ToggleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        // The TypedArray is recycled in finally so it is released even if reading a colour throws.
        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.ToggleView,
                0, 0);

        try {
            mButtonColor = a.getColor(R.styleable.ToggleView_colorButton, COLOR_GREEN_SHADOW);
            mBackgroundColor = a.getColor(R.styleable.ToggleView_colorBackground, COLOR_GREEN);
        } finally {
            a.recycle();
        }

        mPaintShadow.setAntiAlias(true);
        mPaintShadow.setColor(COLOR_GRAY_B0);
        mPaintShadow.setShadowLayer(5, 3, 3, 0x80000000);
        // The view uses a software layer, in which the shadow layer set on the knob paint is
        // rendered.
        setLayerType(View.LAYER_TYPE_SOFTWARE, mPaintShadow);
        mPaint = new Paint();
        mPaint.setColor(COLOR_GRAY_86);
        mPaintRipple = new Paint();
        // onDraw overwrites this colour with mRippleColor's RGB and a progress-based alpha before
        // each halo draw.
        mPaintRipple.setColor(0x7787d065);
        mRippleColor = COLOR_GRAY_B0;

        mDensity = getResources().getDisplayMetrics().density;
    }

    /**
     * Called when the toggle starts moving. Progress goes back to 0 and the next draw switches to
     * the coloured paints.
     */
    public final void setIsMoving() {
        mIsMoving = true;
        mProgress = 0;
    }

    /**
     * Public reset, separate from the private constructor helper. It puts the paints back to grey
     * because onDraw only ever switches them to colour.
     */
    public final void init() {
        mIsMoving = false;
        mIsEnding = false;
        mProgress = 0;
        mPaintShadow.setColor(COLOR_GRAY_B0);
        mPaint.setColor(COLOR_GRAY_86);
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final float canvasHeight = getHeight();
        final float canvasWidth = getWidth();

        if (mIsMoving) {
            mPaint.setColor(mBackgroundColor);
            mPaintShadow.setColor(mButtonColor);
        }

        // At density 2, width 100 and height 40: size 20, buttonSize 10, barTop 10 and
        // barPadding 30. The bar spans x 30..70 and y 10..30, with end caps of radius 10.
        final float size = 10 * mDensity;
        final float buttonSize = 5 * mDensity;
        final float barTop = (canvasHeight - size) / 2;
        final float barPadding = (canvasWidth - 20 * mDensity) / 2;

        final float centerY = canvasHeight / 2;
        canvas.drawCircle(barPadding, centerY, buttonSize, mPaint);
        canvas.drawCircle(canvasWidth - barPadding, centerY, buttonSize, mPaint);
        canvas.drawRect(barPadding, barTop, canvasWidth - barPadding, canvasHeight - barTop, mPaint);

        // The knob's centre moves across the track. In the width 100, density 2 example, a
        // progress of 0.5 gives 30 + 40 * 0.5 = 50. The knob radius is size / 1.2, about 16.7 px.
        float buttonLeft = barPadding + (canvasWidth - 2 * barPadding) * mProgress;
        canvas.drawCircle(buttonLeft, centerY, size / 1.2F, mPaintShadow);

        if (mIsMoving && !mIsEnding) {
            // The halo fades as it grows. With a ripple alpha of 255 and a progress of 0.25, the
            // alpha is round(255 * 0.75) = 191 and the radius is 20 * 2 * 0.25 = 10 px.
            int alpha = Math.round((0xFF & (mRippleColor >>> 24)) * (1 - mProgress));
            int color = (alpha << 24) | (0x00FFFFFF & mRippleColor);
            mPaintRipple.setColor(color);
            canvas.drawCircle(canvasWidth / 2, centerY, size * 2 * mProgress, mPaintRipple);
        }
    }

    /**
     * Expected in 0..1. Values outside that range place the knob beyond the track's ends.
     */
    public void setProgress(float progress) {
        mProgress = progress;
        postInvalidate();
    }
}
