/*
 * Draws a thick diagonal stroke that sweeps left to right across a host view, pausing one second
 * between sweeps. The host calls init once, then forwards its onDraw (after its own drawing) and
 * onDetachedFromWindow. Each onDraw paints one frame, moves the stroke right and calls
 * postInvalidate for the next frame. At the end of a sweep it enters a gap state instead, and the
 * posted runnable clears that state after the pause. The very first draw paints nothing and only
 * starts the opening pause.
 */
package com.welvelix.common.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import com.welvelix.common.util.DensityUtils;

public class FlashDelegate {

    /**
     * Pixels the stroke's ends reach past the bottom and top edges, and the extra distance past
     * the right edge before a sweep ends.
     */
    private static final int OFFSET = 50;

    private Paint mPaint;
    private Path mPath;

    /**
     * Raw pixels, not converted from dp like the step.
     */
    private static final int FLASHING_WIDTH = 100;

    /**
     * Horizontal pixels moved per frame, computed from 8 dp in init.
     */
    private int mFlashingXStep;

    private static final double MIN_ALPHA_RATIO = 0.1;
    private static final double MAX_ALPHA_RATIO = 0.3;
    /**
     * Controls where along the sweep the alpha peaks; see the example in onDraw.
     */
    private static final double MIDDLE_POINT_RATIO = 0.3;

    /**
     * X of the stroke's lower end plus OFFSET; it restarts at minus the view height for each
     * sweep.
     */
    private int mFlashingX = 0;
    /**
     * While true, onDraw draws nothing and schedules nothing; only the runnable or detaching
     * clears it.
     */
    private boolean mIsInFlashingGap = false;
    private boolean mIsFirstTime = true;
    private boolean mFlashEnabled = false;

    private View mView;

    /**
     * Ends the pause and asks for a redraw, which starts the next sweep.
     */
    private Runnable mPostDelayRunnable = new Runnable() {
        @Override
        public void run() {
            mIsInFlashingGap = false;
            if (mView != null) {
                mView.postInvalidate();
            }
        }
    };

    /**
     * Must run before onDraw, setFlashColor or setFlashEnabled, since they use the paint and view
     * set here.
     */
    public void init(Context context, View view, boolean flashEnabled) {
        mFlashEnabled = flashEnabled;
        mView = view;

        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(Color.WHITE);
        mPaint.setStrokeWidth(FLASHING_WIDTH);

        mPath = new Path();

        mFlashingXStep = DensityUtils.dpToPx(context, 8);
    }

    public void setFlashColor(int flashColor) {
        mPaint.setColor(flashColor);
    }

    /**
     * Cancelling the pending runnable stops a restart on a detached view. Clearing the gap lets
     * the next onDraw after reattaching draw at once.
     */
    public void onDetachedFromWindow() {
        if (mView != null) {
            mView.removeCallbacks(mPostDelayRunnable);
        }
        mIsInFlashingGap = false;
    }

    public void onDraw(Canvas canvas) {
        // A disabled or flash-disabled view returns without posting a redraw, so the sweep stops
        // until something else invalidates the view.
        if (!mView.isEnabled()) {
            return;
        }

        if (!mFlashEnabled) {
            return;
        }

        if (mIsInFlashingGap) {
            return;
        }

        final int viewWidth = mView.getWidth();
        final int viewHeight = mView.getHeight();

        // On the first frame the view size is known, so the start position is set here, followed
        // by a 1000 ms pause.
        if (mIsFirstTime) {
            mIsFirstTime = false;
            mFlashingX = -viewHeight;

            mIsInFlashingGap = true;
            mView.postDelayed(mPostDelayRunnable, 1000);
            return;
        }

        mPath.reset();
        // A 45-degree line from (x-50, H+50) up to (x+H+50, -50); both spans are H+100, so it
        // crosses the full height.
        mPath.moveTo(mFlashingX - OFFSET, viewHeight + OFFSET);
        mPath.lineTo(mFlashingX + viewHeight + OFFSET, -OFFSET);
        mPath.close();

        // Example with width 300 and height 100: 90 + 60 - 100 = 50. At x=-100 alpha is 0.1, peaks
        // at 0.3 when x=50, then falls to 0.1 as x nears 450.
        final double middlePoint = viewWidth * MIDDLE_POINT_RATIO + 2 * viewHeight * MIDDLE_POINT_RATIO - viewHeight;

        double alphaRatio;

        if (mFlashingX < middlePoint) {
            alphaRatio = (mFlashingX + viewHeight) / (middlePoint + viewHeight) * (MAX_ALPHA_RATIO - MIN_ALPHA_RATIO) + MIN_ALPHA_RATIO;
        } else {
            alphaRatio = MAX_ALPHA_RATIO - (mFlashingX - middlePoint) / (viewWidth - middlePoint + viewHeight) * (MAX_ALPHA_RATIO - MIN_ALPHA_RATIO);
        }

        mPaint.setAlpha((int) (alphaRatio * 255));
        canvas.drawPath(mPath, mPaint);

        mFlashingX += mFlashingXStep;

        // Here the lower end, at x-50, is at least W+H, so the whole stroke is off the right edge.
        // Reset and pause for a second.
        if (mFlashingX >= viewWidth + viewHeight + OFFSET) {
            mFlashingX = -viewHeight;

            mIsInFlashingGap = true;
            mView.postDelayed(mPostDelayRunnable, 1000);

        } else {
            mView.postInvalidate();
        }

    }

    public void setFlashEnabled(boolean flashEnabled) {
        mFlashEnabled = flashEnabled;
        if (mView != null) {
            mView.invalidate();
        }
    }
}
