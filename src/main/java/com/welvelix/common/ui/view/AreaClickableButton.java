package com.welvelix.common.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * A button that user can only click on a specific inside area of it.
 * If a click happened outside that area, it will be ignored.
 */
public class AreaClickableButton extends AppCompatImageView {

    /**
     * Fraction of the width and of the height that accepts touches, centred in the view; kept
     * within 0..1 by the setter.
     */
    private float mClickableAreaRatio = 0.618f;

    private AreaClickCallback mCallback;

    public AreaClickableButton(Context context) {
        super(context);
    }

    public AreaClickableButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AreaClickableButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Sets the ratio of the clickable area. The ratio is calculate by (clickable wide / button width).
     * The clickable area always locates in the center of the button area
     *
     * @param clickableAreaRatio The value between 0 and 1.
     */
    public void setClickableAreaRatio(float clickableAreaRatio) {
        // Out-of-range input is clamped: 1.5 becomes 1 (whole view), -0.2 becomes 0.
        mClickableAreaRatio = Math.max(Math.min(clickableAreaRatio, 1), 0);
    }

    public float getClickableAreaRatio() {
        return mClickableAreaRatio;
    }

    public void setClickCallback(AreaClickCallback callback) {
        mCallback = callback;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            float x = event.getX();
            float y = event.getY();

            int width = getWidth();
            int height = getHeight();

            // Compute the clickable area
            float halfWidth = width / 2f;
            float halfHeight = height / 2f;

            // Bounds for a 200x100 view at ratio 0.5: left 50, right 150, top 25, bottom 75.
            float left = halfWidth - halfWidth * mClickableAreaRatio;
            float right = halfWidth + halfWidth * mClickableAreaRatio;
            float top = halfHeight - halfHeight * mClickableAreaRatio;
            float bottom = halfHeight + mClickableAreaRatio * halfHeight;

            // Bounds are inclusive, so a touch exactly on an edge counts as inside.
            if (x < left || x > right || y < top || y > bottom) {
                // Click the outside area is ignored
                if (mCallback != null) {
                    mCallback.onClick(true);
                }
                // Returning false on ACTION_DOWN declines the gesture, so this view gets no later
                // events from it and no click fires.
                return false;
            } else {
                if (mCallback != null) {
                    mCallback.onClick(false);
                }
            }
        }

        // Only ACTION_DOWN is filtered; later events of an accepted gesture go straight to the
        // normal handling.
        return super.onTouchEvent(event);
    }

    public interface AreaClickCallback {
        /**
         * True when the touch fell outside the clickable area and was ignored; false when it was
         * inside and passed on.
         */
        void onClick(boolean inNoneClickableArea);
    }
}
