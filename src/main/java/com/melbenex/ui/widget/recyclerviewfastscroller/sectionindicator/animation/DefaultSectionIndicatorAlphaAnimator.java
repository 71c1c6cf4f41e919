/*
 * Fades a view between alpha targets and ignores requests that repeat the last target.
 */
package com.melbenex.ui.widget.recyclerviewfastscroller.sectionindicator.animation;

import android.animation.ObjectAnimator;
import android.view.View;

/**
 * Animates the alpha of the section indicator view with an {@link ObjectAnimator}.
 */
public class DefaultSectionIndicatorAlphaAnimator {

    private static final int ANIMATION_DURATION = 500;

    private final View mSectionIndicatorView;
    private float mTargetAlpha = 0f;

    public DefaultSectionIndicatorAlphaAnimator(View sectionIndicatorView) {
        mSectionIndicatorView = sectionIndicatorView;
        // Starts hidden so the view's alpha matches the initial target of 0.
        sectionIndicatorView.setAlpha(0f);
    }

    public void animateTo(float targetAlpha) {
        if (targetAlpha == mTargetAlpha) {
            return;
        }

        // Each animation runs from the previous target rather than from the view's current alpha,
        // and lasts 500 ms.
        final ObjectAnimator animator = ObjectAnimator.ofFloat(
                mSectionIndicatorView,
                View.ALPHA,
                mTargetAlpha,
                targetAlpha
        );

        animator.setDuration(ANIMATION_DURATION);
        animator.start();
        // Recorded after starting, so the next call compares against this target and animates from
        // it.
        mTargetAlpha = targetAlpha;
    }
}
