/*
 * A text view that draws a repeating expanding and fading circle over its text through a
 * WaveDelegate, set up like WaveButton but from the WaveTextView attributes. The constructor turns
 * those attributes into a Parameter and initialises the delegate before any draw.
 */
package com.welvelix.common.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import com.welvelix.common.ui.R;

public class WaveTextView extends AppCompatTextView {

    private WaveDelegate mWaveDelegate = new WaveDelegate();

    public WaveTextView(Context context) {
        this(context, null);
    }

    public WaveTextView(Context context, AttributeSet attrs) {
        // Passing the platform text view style attribute keeps the default text styling when no
        // explicit style is given.
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public WaveTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        boolean waveEnabled = true;
        WaveDelegate.Parameter p = null;
        // Without attributes p stays null, so the delegate keeps its own default colour, duration
        // and interval instead of the XML fallbacks.
        if (attrs != null) {
            p = new WaveDelegate.Parameter();
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.WaveTextView);
            waveEnabled = a.getBoolean(R.styleable.WaveTextView_wtv_wave_enabled, true);
            p.waveColor = a.getColor(R.styleable.WaveTextView_wtv_wave_color, ContextCompat.getColor(context, R.color.white));
            p.waveDuration = a.getInteger(R.styleable.WaveTextView_wtv_wave_duration, WaveDelegate.DEFAULT_WAVE_DURATION);
            p.waveSpreadInterval = a.getInteger(R.styleable.WaveTextView_wtv_wave_spread_duration, WaveDelegate.DEFAULT_WAVE_SPREAD_INTERVAL);
            a.recycle();
        }
        mWaveDelegate.init(this, p, waveEnabled);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Drawing after the text puts the wave on top of it, and each draw schedules the next
        // frame.
        mWaveDelegate.onDraw(canvas);
    }

    public WaveDelegate getWaveDelegate() {
        return mWaveDelegate;
    }
}
