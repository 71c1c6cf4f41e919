/*
 * A sliding on/off switch drawn as a background image with a holder image that moves across it.
 * The colors for the holder and background in each state come from XML attributes, falling back to
 * color resources. turnOn and turnOff tint both images and move the holder, either at once or with
 * a 150 ms animation during which further animated calls are ignored. The state flag and the
 * listener callback follow once the holder arrives. The holder's end positions swap in
 * right-to-left layouts.
 */
package com.welvelix.common.ui.thinklist;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.welvelix.common.util.AndroidUtils;
import com.welvelix.common.util.DensityUtils;

public class ThinkToggleButton extends FrameLayout {

    private static final int ANIMATION_DURATION = 150;
    /**
     * 总宽
     */
    private static final int TOTAL_WIDTH_DP = 42;
    /**
     * 按钮宽，由于高都是相等的，所以这里只用宽
     */
    private static final int HOLDER_WIDTH_DP = 22;

    public interface ThinkToggleButtonListener {
        void onStatusChanged(ThinkToggleButton toggleButton, boolean isTurnedOn);
    }

    private int mHolderOnColor;
    private int mHolderOffColor;
    private int mBackgroundOnColor;
    private int mBackgroundOffColor;

    private ImageView mBackground;
    private ImageView mHolder;

    private ThinkToggleButtonListener mThinkToggleButtonListener;

    /**
     * 用来判断toggle的当前状态
     */
    private boolean mIsTurnedOn = false;

    /**
     * mIsTurningWithAnimation is set to true while ThinkToggleButton is turning with animation; an animated
     * turnOn or turnOff call during that time does nothing by checking this boolean
     */
    private boolean mIsTurningWithAnimation = false;

    public ThinkToggleButton(Context context) {
        super(context);

        init(context, null);
    }

    public ThinkToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context, attrs);
    }

    public ThinkToggleButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(context, attrs);
    }

    /**
     * Inflates the layout into this FrameLayout and then reads the four colors. attrs is null when
     * the one-argument constructor is used, and each color then comes from its resource default.
     * The TypedArray is recycled in finally even if reading fails.
     */
    private void init(Context context, AttributeSet attrs) {
        LayoutInflater.from(context).inflate(R.layout.th_toggle_button, this);
        mBackground = findViewById(R.id.v_bg);
        mHolder = findViewById(R.id.v_holder);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ThinkToggleButton, 0, 0);
        try {
            mHolderOnColor = typedArray.getColor(R.styleable.ThinkToggleButton_colorHolderOn, ContextCompat.getColor(getContext(), R.color.th_toggle_button_hold_on));
            mHolderOffColor = typedArray.getColor(R.styleable.ThinkToggleButton_colorHolderOff, ContextCompat.getColor(getContext(), R.color.th_toggle_button_hold_off));
            mBackgroundOnColor = typedArray.getColor(R.styleable.ThinkToggleButton_colorBackgroundOn, ContextCompat.getColor(getContext(), R.color.th_toggle_button_bg_on));
            mBackgroundOffColor = typedArray.getColor(R.styleable.ThinkToggleButton_colorBackgroundOff, ContextCompat.getColor(getContext(), R.color.th_toggle_button_bg_off));
        } finally {
            typedArray.recycle();
        }

    }

    /**
     * Returns the holder's x for the off position. In left-to-right layouts this is 0. In
     * right-to-left layouts it is 42 - 22 = 20 dp converted to pixels, which puts the holder's
     * right edge at the 42 dp total width.
     */
    private float startX() {
        if (AndroidUtils.isRTL(getContext())) {
            return DensityUtils.dpToPx(getContext(), (TOTAL_WIDTH_DP - HOLDER_WIDTH_DP));
        }
        return 0;
    }

    /**
     * Returns the holder's x for the on position, the mirror of startX: 20 dp in pixels for
     * left-to-right and 0 for right-to-left.
     */
    private float endX() {
        if (AndroidUtils.isRTL(getContext())) {
            return 0;
        }
        return DensityUtils.dpToPx(getContext(), (TOTAL_WIDTH_DP - HOLDER_WIDTH_DP));
    }

    public void setThinkToggleButtonListener(ThinkToggleButtonListener listener) {
        mThinkToggleButtonListener = listener;
    }

    public boolean isTurnedOn() {
        return mIsTurnedOn;
    }

    public void turnOn(boolean animation) {

        if (animation) {

            // While a slide is running, this call is dropped entirely, leaving colors, position
            // and state as they are.
            if (mIsTurningWithAnimation) {
                return;
            }

            // The colors change at once, before the slide. The state flag and the callback wait
            // for onAnimationEnd, so isTurnedOn keeps returning false during the slide.
            mHolder.setColorFilter(mHolderOnColor);
            mBackground.setColorFilter(mBackgroundOnColor);

            mHolder.animate().
                    x(endX()).
                    setDuration(ANIMATION_DURATION).
                    setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            mIsTurningWithAnimation = true;
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            mIsTurningWithAnimation = false;
                            mIsTurnedOn = true;
                            if (mThinkToggleButtonListener != null) {
                                mThinkToggleButtonListener.onStatusChanged(ThinkToggleButton.this, true);
                            }
                        }
                    }).start();
        } else {

            mHolder.setColorFilter(mHolderOnColor);
            mBackground.setColorFilter(mBackgroundOnColor);

            // Stops any running slide so it cannot keep moving the holder after the jump below.
            // The busy flag is then cleared so that later animated calls are accepted.
            mHolder.animate().cancel();

            mIsTurningWithAnimation = false;
            mHolder.setX(endX());
            mIsTurnedOn = true;
            // The callback fires even when the button was already on, since no state comparison is
            // made in this method.
            if (mThinkToggleButtonListener != null) {
                mThinkToggleButtonListener.onStatusChanged(ThinkToggleButton.this, true);
            }
        }
    }

    public void turnOff(boolean animation) {

        if (animation) {

            if (mIsTurningWithAnimation) {
                return;
            }

            // Mirrors turnOn: the colors switch first, and mIsTurnedOn becomes false only when the
            // holder reaches startX.
            mHolder.setColorFilter(mHolderOffColor);
            mBackground.setColorFilter(mBackgroundOffColor);

            mHolder.animate().
                    x(startX()).
                    setDuration(ANIMATION_DURATION).
                    setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            mIsTurningWithAnimation = true;
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            mIsTurningWithAnimation = false;
                            mIsTurnedOn = false;
                            if (mThinkToggleButtonListener != null) {
                                mThinkToggleButtonListener.onStatusChanged(ThinkToggleButton.this, false);
                            }
                        }
                    }).start();
        } else {

            mHolder.setColorFilter(mHolderOffColor);
            mBackground.setColorFilter(mBackgroundOffColor);

            // As in turnOn, any running slide is cancelled and the busy flag cleared before the
            // holder jumps to startX.
            mHolder.animate().cancel();

            mIsTurningWithAnimation = false;
            mHolder.setX(startX());
            mIsTurnedOn = false;
            if (mThinkToggleButtonListener != null) {
                mThinkToggleButtonListener.onStatusChanged(ThinkToggleButton.this, false);
            }
        }
    }
}
