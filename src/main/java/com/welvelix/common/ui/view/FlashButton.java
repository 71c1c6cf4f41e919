/*
 * A button that paints a flash effect through a FlashDelegate. Every constructor initialises the
 * delegate with itself as host. onDraw hands the canvas to the delegate after the button draws,
 * and detaching from the window is forwarded to the delegate. The deprecated setters forward to
 * the delegate, which getFlashDelegate also exposes directly.
 */
package com.welvelix.common.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

/**
 * A button that draws a flash effect through a delegate.
 */
public class FlashButton extends AppCompatButton {

    private FlashDelegate mFlashDelegate = new FlashDelegate();

    public FlashButton(Context context) {
        super(context);
        mFlashDelegate.init(context, this, true);
    }

    public FlashButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        mFlashDelegate.init(context, this, true);
    }

    public FlashButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mFlashDelegate.init(context, this, true);
    }

    @Override
    protected void onDetachedFromWindow() {
        // The delegate is told about the detach before the button itself finishes detaching.
        mFlashDelegate.onDetachedFromWindow();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The flash is drawn after the button's background and text, so it appears on top of them.
        mFlashDelegate.onDraw(canvas);
    }

    public FlashDelegate getFlashDelegate() {
        return mFlashDelegate;
    }

    /**
     * This setter simply forwards to getFlashDelegate().setFlashEnabled, so both routes set the
     * same delegate.
     */
    @Deprecated
    public void setFlashEnabled(boolean enabled) {
        mFlashDelegate.setFlashEnabled(enabled);
    }

    @Deprecated
    public void setFlashColor(int colorInt) {
        mFlashDelegate.setFlashColor(colorInt);
    }
}
