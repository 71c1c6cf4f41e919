/*
 * Full-area overlay that is animated in behind a floating actions menu, swallows every touch and
 * reports each finished touch to a registered callback. show() first cancels any fade-out still
 * running from hide(), then reveals the mask: a circular reveal centred on the given view on
 * Lollipop and later, or a 200 ms alpha fade-in on older releases. hide() fades alpha to zero over
 * 200 ms and sets the view GONE when that fade ends.
 */
package com.welvelix.common.ui.fab;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;

import com.welvelix.common.ui.R;

public class FloatingActionsMenuMask extends FrameLayout {

    private FABMenuMaskCallback mFABMenuMaskCallback;
    private ObjectAnimator mHideAnimator;

    public FloatingActionsMenuMask(Context context) {
        super(context);
        init();
    }

    public FloatingActionsMenuMask(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FloatingActionsMenuMask(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setBackgroundColor(ContextCompat.getColor(getContext(), R.color.th_floating_actions_menu_mask));
    }

    public void show(View animationStartView) {
        // Cancelling an animator still runs its end listener, which sets the view GONE. The show
        // step that follows sets it visible again, so the order of these calls matters.
        if (mHideAnimator != null) {
            mHideAnimator.cancel();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            showL(animationStartView);
        } else {
            showGB();
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void showL(View animationStartView) {
        setVisibility(View.VISIBLE);
        // Alpha is reset because hide() may have left it at zero or partway through a fade, and
        // the circular reveal does not touch alpha.
        setAlpha(1.0f);

        int[] location = new int[2];
        animationStartView.getLocationInWindow(location);
        // Adding half the width and height moves the window location to the centre of the start
        // view, which is then offset by this view's left and top.
        location[0] += animationStartView.getWidth() / 2;
        location[1] += animationStartView.getHeight() / 2;
        int centerX = location[0] - getLeft();
        int centerY = location[1] - getTop();


        double leftDistanceSqr = Math.pow(getLeft() - centerX, 2);
        double rightDistanceSqr = Math.pow(getRight() - centerX, 2);
        double topDistanceSqr = Math.pow(getTop() - centerY, 2);

        // Only the two top corners are measured. For example, with left 0, top 0, right 1080 and
        // centre (900, 1600), the distances are sqrt(810000 + 2560000) ≈ 1836 and sqrt(32400 +
        // 2560000) ≈ 1610, so the radius is about 1836.
        float finalRadius = (float) Math.max(Math.sqrt(leftDistanceSqr + topDistanceSqr), Math.sqrt(rightDistanceSqr + topDistanceSqr));

        Animator animator = ViewAnimationUtils.createCircularReveal(this, centerX, centerY, 0, finalRadius);
        animator.setInterpolator(new LinearInterpolator());
        animator.setDuration(200);
        animator.start();
    }

    private void showGB() {
        setVisibility(View.VISIBLE);
        setAlpha(0.0f);
        ObjectAnimator animator = ObjectAnimator.ofFloat(this, View.ALPHA, 0f, 1f);
        animator.setDuration(200);
        animator.start();
    }

    public void hide() {
        ObjectAnimator animator = ObjectAnimator.ofFloat(this, View.ALPHA, 1f, 0f);
        // Kept so that a later show() can cancel this fade before it finishes.
        mHideAnimator = animator;
        animator.setDuration(200);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Also runs when show() cancels the fade.
                setVisibility(View.GONE);
            }
        });
        animator.start();
    }

    public void setFABMenuMaskCallback(FABMenuMaskCallback FABMenuMaskCallback) {
        mFABMenuMaskCallback = FABMenuMaskCallback;
    }

    /**
     * Every event is consumed by returning true. The callback fires only on ACTION_UP, so it runs
     * once per completed gesture and not on ACTION_CANCEL.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // 拦截触摸事件
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (mFABMenuMaskCallback != null) {
                mFABMenuMaskCallback.onUserTouched();
            }
        }

        return true;
    }

    /**
     * Returning true keeps child views from ever receiving touches, so all events arrive at
     * onTouchEvent above.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return true;
    }

    public interface FABMenuMaskCallback {
        void onUserTouched();
    }
}
