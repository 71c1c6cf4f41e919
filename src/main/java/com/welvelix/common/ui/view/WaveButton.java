/*
 * A button that draws a repeating expanding and fading circle over its content by handing every
 * draw to a WaveDelegate. The constructor reads the wave settings from XML into a Parameter and
 * initialises the delegate with this view before any draw can happen.
 */
package com.welvelix.common.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;

import com.welvelix.common.ui.R;

public class WaveButton extends AppCompatButton {

    private WaveDelegate mWaveDelegate = new WaveDelegate();

    public WaveButton(Context context) {
        this(context, null);
    }

    public WaveButton(Context context, AttributeSet attrs) {
        // Passing the AppCompat button style attribute keeps the usual button styling when no
        // explicit style is given.
        this(context, attrs, androidx.appcompat.R.attr.buttonStyle);
    }

    public WaveButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        boolean waveEnabled = true;
        WaveDelegate.Parameter p = null;
        // Without attributes p stays null, so the delegate keeps its own default colour rather
        // than the white used as the XML default.
        if (attrs != null) {
            p = new WaveDelegate.Parameter();
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.WaveButton);
            waveEnabled = a.getBoolean(R.styleable.WaveButton_wb_wave_enabled, true);
            p.waveColor = a.getColor(R.styleable.WaveButton_wb_wave_color, ContextCompat.getColor(context, R.color.white));
            p.waveDuration = a.getInteger(R.styleable.WaveButton_wb_wave_duration, WaveDelegate.DEFAULT_WAVE_DURATION);
            p.waveSpreadInterval = a.getInteger(R.styleable.WaveButton_wb_wave_spread_duration, WaveDelegate.DEFAULT_WAVE_SPREAD_INTERVAL);
            a.recycle();
        }
        mWaveDelegate.init(this, p, waveEnabled);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The delegate draws after the button, so the wave is painted on top of the text.
        mWaveDelegate.onDraw(canvas);
    }

    public WaveDelegate getWaveDelegate() {
        return mWaveDelegate;
    }
}
