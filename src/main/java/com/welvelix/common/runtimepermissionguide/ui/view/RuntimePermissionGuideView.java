/*
 * Plays a looping demonstration of granting a permission, using an intro view, a grant view, a
 * hand image, a RippleView and a ToggleView from the inflated layout. The first stage fades in the
 * highlight outline, fades in the hand and slides it up and left. When that stage ends, its
 * listener builds a second stage: the intro cross-fades to the grant view while the ripple grows,
 * the hand moves to the toggle, the toggle slides on and the grant view fades out. When the second
 * stage ends, it calls startAnimation again, which begins the next loop. mAnimatorSet always
 * refers to the running stage so it can be cancelled, and mShudAnimate decides whether a posted
 * restart actually runs.
 */
package com.welvelix.common.runtimepermissionguide.ui.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.animation.ValueAnimator.AnimatorUpdateListener;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvelix.common.permissionguide.R;

public class RuntimePermissionGuideView extends RelativeLayout {
    private View mGrantView;
    private ToggleView mToggleView;
    private View mPermissionIntroView;
    private ImageView mHandView;
    private RippleView mRippleView;
    /**
     * Converts the dp offsets below to pixels. At density 2, -60 dp becomes -120 px.
     */
    private float mDensity;
    /**
     * Holds the first-stage set until the second stage replaces it, so resetAnimation cancels
     * whichever stage is running.
     */
    private AnimatorSet mAnimatorSet;
    /**
     * Read when the posted runnable runs, so a stopAnimation call between the post and the run
     * still prevents a start.
     */
    private boolean mShudAnimate;

    public RuntimePermissionGuideView(Context context) {
        super(context);
        init(context);
    }

    public RuntimePermissionGuideView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public RuntimePermissionGuideView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        // The layout is inflated into this view and must contain every id looked up below, because
        // those views are used later without null checks.
        LayoutInflater.from(context).inflate(R.layout.view_runtime_permissions_guide, this);
        mPermissionIntroView = findViewById(R.id.v_permission_intro);
        mGrantView = findViewById(R.id.v_grant_permission);
        mToggleView = findViewById(R.id.toggle_permission);
        mRippleView = findViewById(R.id.ripple_desc_permission);
        mHandView = findViewById(R.id.iv_hand);
        mDensity = getResources().getDisplayMetrics().density;
        mShudAnimate = true;
    }

    /**
     * Both TextViews are looked up again on each call, so this works at any time after
     * construction, including while the animation is running.
     */
    public void setText(String descText, String permissionText) {
        TextView descTv = findViewById(R.id.tv_desc);
        TextView permissionTv = findViewById(R.id.tv_permission);
        descTv.setText(descText);
        permissionTv.setText(permissionText);
    }

    /**
     * doAnimation is posted to this view's message queue rather than called directly, so it runs
     * on the UI thread after the current call returns. The loop also restarts through this method.
     */
    public void startAnimation() {
        mShudAnimate = true;
        post(new Runnable() {
            public void run() {
                doAnimation();
            }
        });
    }

    private void doAnimation() {
        if (!mShudAnimate) {
            return;
        }

        // Any earlier set is cancelled before a new one replaces it.
        resetAnimation();

        // The previous loop leaves the intro faded out by the cross-fade and the hand faded out by
        // the toggle stage, so both are reset here.
        mPermissionIntroView.setAlpha(1.0F);
        mHandView.setAlpha(0.0F);

        // The first stage runs 250 + 400 + 1000 = 1650 ms in order: the outline, then the hand
        // fade-in, then the hand movement.
        ValueAnimator handLightAnimator = ValueAnimator.ofFloat(0, 1.0F);
        handLightAnimator.setDuration(400);
        handLightAnimator.addUpdateListener(new AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                mHandView.setAlpha((Float) valueAnimator.getAnimatedValue());
            }
        });


        // Feeds 0..255 straight into RippleView's outline alpha, which is the range that
        // setHlAlpha shifts into the top byte.
        ValueAnimator rippleAnimator = ValueAnimator.ofInt(0, 255);
        rippleAnimator.setDuration(250);
        rippleAnimator.addUpdateListener(new AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                mRippleView.setHlAlpha((Integer) valueAnimator.getAnimatedValue());
            }
        });
        rippleAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                // The outline is switched on when this animator starts, so nothing is drawn before
                // its alpha begins to rise.
                mRippleView.mShudDrawStroke = true;
            }
        });


        ValueAnimator handMoveAnimator = ValueAnimator.ofFloat(0, 1.0F);
        handMoveAnimator.setDuration(1000);
        handMoveAnimator.setInterpolator(new DecelerateInterpolator(2));
        // The hand ends this stage offset by (-60 dp, -40 dp). At density 2, that is (-120, -80)
        // px. The decelerating fraction makes it slow down near the end.
        final float bx = -60 * mDensity;
        final float by = -40 * mDensity;
        handMoveAnimator.addUpdateListener(new AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float value = valueAnimator.getAnimatedFraction();
                mHandView.setTranslationX(bx * value);
                mHandView.setTranslationY(by * value);
            }
        });

        mAnimatorSet = new AnimatorSet();
        mAnimatorSet.playSequentially(rippleAnimator, handLightAnimator, handMoveAnimator);
        mAnimatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // doTheGrantAnimation
                mGrantView.setVisibility(View.VISIBLE);
                // The grant view is brought above its siblings and its translation is reset before
                // it fades in.
                mGrantView.bringToFront();
                mGrantView.setTranslationY(0);
                // Returns the toggle to its grey, unmoved state so that each loop starts from the
                // off position.
                mToggleView.init();
                mRippleView.mShudDrawRipple = true;
                ValueAnimator stateChangeAnimation = ValueAnimator.ofFloat(0, 1);
                stateChangeAnimation.setDuration(400);
                stateChangeAnimation.setInterpolator(new AccelerateInterpolator());
                stateChangeAnimation.addUpdateListener(new AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        // The three views move together. At 0.5, the grant view and the intro are
                        // each half opaque and the ripple is at half radius and half fade.
                        float value = (Float) valueAnimator.getAnimatedValue();
                        mGrantView.setAlpha(value);
                        mRippleView.setFraction(value);
                        mPermissionIntroView.setAlpha(1 - value);
                    }
                });
                stateChangeAnimation.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The outline is turned off once the cross-fade has finished, so it is
                        // absent during the finger and toggle steps.
                        mRippleView.mShudDrawStroke = false;
                    }
                });

                // Move Animation
                ValueAnimator fingerMoveAnimator = ValueAnimator.ofFloat(0, 1);
                fingerMoveAnimator.setDuration(1100);
                fingerMoveAnimator.setInterpolator(new DecelerateInterpolator(2));
                // The hand starts from where the first stage left it (bx, by) and adds (76 dp,
                // -120 dp). At density 2, the end point is (152 - 120, -240 - 80) = (32, -320) px.
                final float bdx = 76 * mDensity;
                final float bdy = -120 * mDensity;
                final float bx = -60 * mDensity;
                final float by = -40 * mDensity;
                fingerMoveAnimator.addUpdateListener(new AnimatorUpdateListener() {

                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        float value = valueAnimator.getAnimatedFraction();
                        mHandView.setTranslationX(bdx * value + bx);
                        mHandView.setTranslationY(bdy * value + by);
                    }
                });

                // The toggle position and the hand's fade share one fraction. At 0.3, the knob is
                // 30% along the track and the hand's alpha is 0.7.
                ValueAnimator permissionMoveAnimator = ValueAnimator.ofFloat(0, 1.0F);
                permissionMoveAnimator.setDuration(500);
                permissionMoveAnimator.setInterpolator(new AccelerateInterpolator());
                permissionMoveAnimator.addUpdateListener(new AnimatorUpdateListener() {

                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        float value = valueAnimator.getAnimatedFraction();
                        mToggleView.setProgress(value);
                        mHandView.setAlpha(1 - value);
                    }
                });
                permissionMoveAnimator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        // setIsMoving switches the toggle to its coloured paints and sets its
                        // progress to 0 before the first update.
                        mToggleView.setIsMoving();
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // mIsEnding stops the toggle's halo. The hand's translation is cleared,
                        // but its alpha is left at 0 until the next loop resets it.
                        mToggleView.mIsEnding = true;
                        mHandView.setTranslationX(0);
                        mHandView.setTranslationY(0);
                        mGrantView.setVisibility(View.VISIBLE);
                    }
                });

                // The grant view fades from opaque to clear after a 150 ms pause.
                ObjectAnimator grantAlphaAnimator = ObjectAnimator.ofFloat(mGrantView, View.ALPHA, 1.0f, 0.0f);
                grantAlphaAnimator.setDuration(500);
                grantAlphaAnimator.setStartDelay(150);

                AnimatorSet animatorSet = new AnimatorSet();
                // The second stage lasts 400 + 1100 + 500 + 150 + 500 = 2650 ms.
                animatorSet.playSequentially(stateChangeAnimation, fingerMoveAnimator, permissionMoveAnimator, grantAlphaAnimator);
                animatorSet.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The restart goes through startAnimation, so it is posted. After
                        // stopAnimation this set is cancelled without its listeners.
                        startAnimation();
                    }
                });
                // Replacing the field means stopAnimation and resetAnimation now cancel this stage
                // instead of the finished first stage.
                mAnimatorSet = animatorSet;
                animatorSet.start();
            }
        });
        mAnimatorSet.start();
    }

    /**
     * Clearing the flag stops any restart that has been posted but not yet run. The views keep
     * whatever alpha and translation they had when cancelled.
     */
    public void stopAnimation() {
        mShudAnimate = false;
        resetAnimation();
    }

    private void resetAnimation() {
        if (mAnimatorSet != null) {
            // Listeners are removed before cancel because cancelling an AnimatorSet calls
            // onAnimationEnd. That would otherwise start the next stage.
            mAnimatorSet.removeAllListeners();
            mAnimatorSet.cancel();
            mAnimatorSet = null;
        }
    }
}
