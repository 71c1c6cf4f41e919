/*
 * Image view that paints the FlashDelegate sweep over its image, with flashing on from
 * construction.
 */
package com.welvelix.common.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class FlashImageView extends AppCompatImageView {

    private FlashDelegate mFlashDelegate = new FlashDelegate();

    public FlashImageView(Context context) {
        super(context);
        // Each constructor sets up the delegate, so its paint exists before the first draw or
        // setter call.
        mFlashDelegate.init(context, this, true);
    }

    public FlashImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mFlashDelegate.init(context, this, true);
    }

    public FlashImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mFlashDelegate.init(context, this, true);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancels the delegate's pending pause callback before the view leaves the window.
        mFlashDelegate.onDetachedFromWindow();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The image is drawn first, so the sweep lies on top of it.
        super.onDraw(canvas);

        mFlashDelegate.onDraw(canvas);
    }

    public void setFlashEnabled(boolean flashEnabled) {
        mFlashDelegate.setFlashEnabled(flashEnabled);
    }

    /**
     * Affects the sweep's colour from the next frame.
     */
    public void setFlashColor(int flashColor) {
        mFlashDelegate.setFlashColor(flashColor);
    }
}
