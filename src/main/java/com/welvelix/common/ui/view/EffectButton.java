/*
 * A button that paints two touch effects on top of its normal drawing, a wave and a flash. Each
 * effect comes from its own delegate. The three-argument constructor initialises both delegates,
 * and the other constructors chain to it. onDraw calls each delegate after the button's own
 * content. The getters expose the delegates so callers can configure them.
 */
package com.welvelix.common.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

/**
 * A button that draws wave and flash touch effects through delegates.
 */
public class EffectButton extends AppCompatButton {

    private WaveDelegate mWaveDelegate = new WaveDelegate();
    private FlashDelegate mFlashDelegate = new FlashDelegate();

    public EffectButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        mFlashDelegate.init(context, this, false);
        mWaveDelegate.init(this, null, false);
    }

    public EffectButton(Context context) {
        this(context, null);
    }

    public EffectButton(Context context, AttributeSet attrs) {
        // The default AppCompat button style is passed so the button keeps the standard button
        // look when no style is given.
        this(context, attrs, androidx.appcompat.R.attr.buttonStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The wave is drawn before the flash, so the flash paints over it.
        mWaveDelegate.onDraw(canvas);
        mFlashDelegate.onDraw(canvas);
    }

    public WaveDelegate getWaveDelegate() {
        return mWaveDelegate;
    }

    public FlashDelegate getFlashDelegate() {
        return mFlashDelegate;
    }
}
