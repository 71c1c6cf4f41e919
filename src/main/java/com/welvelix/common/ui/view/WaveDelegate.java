/*
 * Draws a circle centred on a host view that grows from zero to half the view's larger side while
 * fading, then starts again, forming a repeating ripple. The host calls init with itself and then
 * calls onDraw from its own onDraw. Each onDraw advances the radius one step and schedules the
 * next redraw, so the animation keeps itself running while the view is enabled and waves are on.
 */
package com.welvelix.common.ui.view;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

public class WaveDelegate {

    public static final int DEFAULT_WAVE_DURATION = 600;
    public static final int DEFAULT_WAVE_SPREAD_INTERVAL = 10;

    private View mView;
    private float mWaveCircleRadius = 0F;
    private int mWaveColor = Color.parseColor("#EEEEEE");
    private int mWaveDuration = DEFAULT_WAVE_DURATION;
    private int mWaveSpreadInterval = DEFAULT_WAVE_SPREAD_INTERVAL;
    private boolean mWaveEnabled;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);


    public static class Parameter {
        public int waveColor = Color.parseColor("#EEEEEE");
        public int waveDuration = DEFAULT_WAVE_DURATION;
        public int waveSpreadInterval = DEFAULT_WAVE_SPREAD_INTERVAL;
    }

    public void init(View view, Parameter p, boolean waveEnabled) {
        this.mWaveEnabled = waveEnabled;
        this.mView = view;
        if (p != null) {
            this.mWaveColor = p.waveColor;
            // Zero or negative durations and intervals are ignored and the defaults are kept,
            // because onDraw divides by both and uses the interval as the redraw delay.
            if (p.waveDuration > 0) {
                this.mWaveDuration = p.waveDuration;
            }
            if (p.waveSpreadInterval > 0) {
                this.mWaveSpreadInterval = p.waveSpreadInterval;
            }
        }
    }

    public int getWaveColor() {
        return mWaveColor;
    }

    public void setWaveColor(int waveColor) {
        this.mWaveColor = waveColor;
        mView.invalidate();
    }

    public int getWaveDuration() {
        return mWaveDuration;
    }

    public void setWaveDuration(int waveDuration) {
        this.mWaveDuration = waveDuration;
    }

    public int getWaveSpreadInterval() {
        return mWaveSpreadInterval;
    }

    public void setWaveSpreadInterval(int waveSpreadInterval) {
        this.mWaveSpreadInterval = waveSpreadInterval;
    }

    public boolean isWaveEnabled() {
        return mWaveEnabled;
    }

    public void setWaveEnabled(boolean waveEnabled) {
        this.mWaveEnabled = waveEnabled;
        if (mView != null) {
            mView.invalidate();
        }
    }

    public void onDraw(Canvas canvas) {
        // Returning before postInvalidateDelayed stops the self-scheduled loop. When something
        // else redraws the view, the wave continues from the radius it had reached.
        if (!mView.isEnabled()) {
            return;
        }
        if (!mWaveEnabled) {
            return;
        }

        int maxRadius = Math.max(mView.getWidth(), mView.getHeight()) / 2;
        mPaint.setColor(mWaveColor);

        // Alpha falls in a straight line from 255 at radius 0 to 0 at maxRadius; for example,
        // radius 30 of 60 gives (1 - 0.5) * 255 = 127. Setting alpha after the colour replaces the
        // colour's own alpha.
        mPaint.setAlpha((int) ((1 - 1F * mWaveCircleRadius / maxRadius) * 255));
        // 绘制实时变化的水波扩散效果:
        // 起始透明度为255的颜色, 随着半径的增大, 透明度逐渐变为0.
        canvas.drawCircle(1F * mView.getWidth() / 2, 1F * mView.getHeight() / 2, mWaveCircleRadius, mPaint);

        // Each step adds maxRadius divided by duration/interval. With the defaults, 600 / 10 = 60
        // steps, so a 120 px maximum radius grows by 2 px per frame and one cycle takes about 600
        // ms.
        mWaveCircleRadius += 1F * maxRadius / (1F * mWaveDuration / mWaveSpreadInterval);
        // 水波圈扩散到最大半径后, 重置半径:
        if (mWaveCircleRadius > maxRadius) {
            mWaveCircleRadius = 0F;
        }
        // Queues the next frame after the interval in milliseconds, which keeps the wave moving
        // without any outside timer.
        mView.postInvalidateDelayed(mWaveSpreadInterval);
    }

}
