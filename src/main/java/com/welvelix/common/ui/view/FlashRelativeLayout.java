/*
 * RelativeLayout that paints the FlashDelegate sweep during its own draw, with flashing on from
 * construction.
 */
package com.welvelix.common.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class FlashRelativeLayout extends RelativeLayout {

    private FlashDelegate mFlashDelegate = new FlashDelegate();

    public FlashRelativeLayout(Context context) {
        super(context);
        // Every constructor initialises the delegate so drawing can use its paint and view.
        mFlashDelegate.init(context, this, true);
    }

    public FlashRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mFlashDelegate.init(context, this, true);
    }

    public FlashRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mFlashDelegate.init(context, this, true);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancels the delegate's delayed restart when leaving the window.
        mFlashDelegate.onDetachedFromWindow();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Children are drawn after onDraw, so the sweep sits under them and over the background.
        super.onDraw(canvas);

        mFlashDelegate.onDraw(canvas);
    }

    public void setFlashEnabled(boolean flashEnabled) {
        mFlashDelegate.setFlashEnabled(flashEnabled);
    }
}
