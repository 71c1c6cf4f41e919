/*
 * Shows a looping guide animation in which a hand taps an item and then switches on a toggle,
 * inside a RelativeLayout built from an inflated layout. startAnimation sets mShudAnimate and
 * posts doAnimation, which builds and starts a first sequential set kept in mAnimatorSet: ripple
 * highlight fade-in, hand fade-in, then hand slide. When that set finishes, its end listener
 * builds a second set: grant view cross-fade, hand move to the toggle, toggle opening, then grant
 * view fade-out. When the second set ends it calls startAnimation again while the flag is still
 * set. stopAnimation clears the flag and cancels only the first set, through resetAnimation.
 */
package com.welvelix.common.permissionguide.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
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
import com.welvelix.common.runtimepermissionguide.ui.view.RippleView;
import com.welvelix.common.runtimepermissionguide.ui.view.ToggleView;

/**
 * 显示点击授权动画的控件，使用方法：
 * <p>
 * 1、首次启动，应该先设置文字 {@link #setText(CharSequence, CharSequence, CharSequence)}
 * 2、每次打开 Fragment 时应该使用调用 {@link #startAnimation()}
 * 3、每次关闭 Fragment 时应该调用 {@link #stopAnimation()}
 */
public class PermissionGuideTapAndEnableAnimView extends RelativeLayout {

    private ImageView mHandView;
    private ToggleView mToggleView;
    private RippleView mRippleView;

    /**
     * Set in init and startAnimation and cleared in stopAnimation. This flag is also what ends the
     * repeat loop.
     */
    private boolean mShudAnimate;

    private View mPermissionIntroView;
    private View mGrantView;

    /**
     * Screen density, read once in init, converts the dp offsets used by the hand animations into
     * pixels.
     */
    private float mDensity;

    /**
     * Holds only the first-stage set, so resetAnimation can cancel it; the second-stage set is a
     * local inside its end listener.
     */
    private AnimatorSet mAnimatorSet;

    public PermissionGuideTapAndEnableAnimView(Context context) {
        super(context);
        init(context);
    }

    public PermissionGuideTapAndEnableAnimView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PermissionGuideTapAndEnableAnimView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        layoutInflater.inflate(R.layout.view_permissions_guide_tap_enable, this);
        mPermissionIntroView = findViewById(R.id.v_permission_intro);
        mGrantView = findViewById(R.id.v_grant_permission);
        mToggleView = findViewById(R.id.toggle_permission);
        mRippleView = findViewById(R.id.ripple_desc_permission);
        mHandView = findViewById(R.id.iv_hand);

        mDensity = getResources().getDisplayMetrics().density;

        mShudAnimate = true;
    }

    public void setText(CharSequence descText, CharSequence tapOneText, CharSequence tapTwoText) {
        TextView tvDesc = findViewById(R.id.tv_desc);
        TextView tvTapOne = findViewById(R.id.tv_tap_one);
        TextView tvTapTwo = findViewById(R.id.tv_tap_two);

        tvDesc.setText(descText);
        tvTapOne.setText(tapOneText);
        tvTapTwo.setText(tapTwoText);
    }

    public void startAnimation() {
        mShudAnimate = true;
        // Posting runs doAnimation later on the view's UI thread instead of inside the caller's
        // frame.
        post(new Runnable() {
            @Override
            public void run() {
                doAnimation();
            }
        });
    }

    private void doAnimation() {
        if (!mShudAnimate) {
            return;
        }

        // Cancels any first-stage set left from an earlier call before a new one is built.
        resetAnimation();

        // Restores the starting state, because the previous loop left the intro at alpha 0 (from
        // the cross-fade) and the hand at alpha 0 (from the toggle animation).
        mPermissionIntroView.setAlpha(1f);
        mHandView.setAlpha(0f);

        // 先显示手出来
        ValueAnimator showHandValueAnimator = ValueAnimator.ofFloat(0, 1f);
        showHandValueAnimator.setDuration(400);
        showHandValueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The boxed Float matches the ofFloat range; the raw value is used directly as the
                // hand's alpha.
                float progress = (Float) animation.getAnimatedValue();
                mHandView.setAlpha(progress);
            }
        });

        // 颜色渐变，由浅变深
        ValueAnimator colorValueAnimator = ValueAnimator.ofInt(0, 255);
        colorValueAnimator.setDuration(250);
        colorValueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The 0..255 int range is the alpha value handed to the ripple highlight.
                int colorAlpha = (int) animation.getAnimatedValue();
                mRippleView.setHlAlpha(colorAlpha);
            }
        });
        colorValueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Stroke drawing turns on when this first animator starts and stays on until the
                // white cross-fade in the second stage ends.
                mRippleView.mShudDrawStroke = true;
            }
        });

        // 手移动，去按希望去的地方
        ValueAnimator handMoveDownRightValueAnimator = ValueAnimator.ofFloat(0, 1f);
        handMoveDownRightValueAnimator.setDuration(1000);
        handMoveDownRightValueAnimator.setInterpolator(new DecelerateInterpolator(2f));
        handMoveDownRightValueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            // These offsets are computed once, when the listener is created, from the density:
            // 60dp left and 40dp up. At density 2 that is -120px and -80px.
            float x = -60 * mDensity;
            float y = -40 * mDensity;

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // getAnimatedFraction returns the eased fraction. With DecelerateInterpolator(2)
                // it is 1 - (1 - t)^4, so halfway through the 1000ms (t = 0.5) it is 0.9375 and
                // the hand is already at about -56dp in x.
                float progress = animation.getAnimatedFraction();

                mHandView.setTranslationX(x * progress);
                mHandView.setTranslationY(y * progress);
            }
        });

        mAnimatorSet = new AnimatorSet();
        // Runs in order as 250ms + 400ms + 1000ms, so the hand comes to rest 1650ms after the
        // start.
        mAnimatorSet.playSequentially(
                colorValueAnimator,
                showHandValueAnimator,
                handMoveDownRightValueAnimator);
        // Because resetAnimation removes listeners before cancelling, this end listener only fires
        // when the first stage completes naturally.
        mAnimatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mGrantView.setVisibility(VISIBLE);
                // Bringing the grant view to the front makes it draw above the intro view while
                // the two cross-fade.
                mGrantView.bringToFront();
                mGrantView.setTranslationY(0);

                // The toggle is initialised here, before any of its progress updates in the second
                // stage.
                mToggleView.init();
                mRippleView.mShudDrawRipple = true;

                // 颜色渐变，由深变白
                ValueAnimator whiteColorAnimator = ValueAnimator.ofFloat(0, 1f);
                whiteColorAnimator.setDuration(400);
                whiteColorAnimator.setInterpolator(new AccelerateInterpolator());
                whiteColorAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        // One progress value drives a cross-fade: the grant view goes from 0 to 1,
                        // the intro from 1 to 0, and the ripple fraction follows the same value.
                        float progress = (float) animation.getAnimatedValue();
                        mGrantView.setAlpha(progress);
                        mRippleView.setFraction(progress);
                        mPermissionIntroView.setAlpha(1 - progress);
                    }
                });
                whiteColorAnimator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mRippleView.mShudDrawStroke = false;
                    }
                });

                // 手移动，去点开关
                ValueAnimator handMoveUpAndLeftAnimator = ValueAnimator.ofFloat(0, 1f);
                handMoveUpAndLeftAnimator.setDuration(1100);
                handMoveUpAndLeftAnimator.setInterpolator(new DecelerateInterpolator(2.0f));
                handMoveUpAndLeftAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    // baseX and baseY equal the first stage's final offsets, so the hand continues
                    // from where it stopped. It ends at (-60 + 76, -40 - 120) = (16dp, -160dp).
                    float xChange = 76 * mDensity;
                    float yChange = -120 * mDensity;

                    float baseX = -60 * mDensity;
                    float baseY = -40 * mDensity;

                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        float progress = animation.getAnimatedFraction();
                        mHandView.setTranslationX(baseX + progress * xChange);
                        mHandView.setTranslationY(baseY + progress * yChange);
                    }
                });

                // 动画打开开关
                ValueAnimator toggleOpenAnimator = ValueAnimator.ofFloat(0, 1f);
                toggleOpenAnimator.setDuration(500);
                toggleOpenAnimator.setInterpolator(new AccelerateInterpolator());
                toggleOpenAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        // The toggle opens while the hand fades out over the same 500ms.
                        float progress = animation.getAnimatedFraction();
                        mToggleView.setProgress(progress);
                        mHandView.setAlpha(1 - progress);
                    }
                });
                toggleOpenAnimator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        mToggleView.setIsMoving();
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mToggleView.mIsEnding = true;
                        // The hand is already at alpha 0 here, so snapping it back to zero
                        // translation is invisible, and the next loop starts from the origin.
                        mHandView.setTranslationX(0);
                        mHandView.setTranslationY(0);

                        mGrantView.setVisibility(VISIBLE);
                    }
                });


                // Fades the grant view from 1 to 0 after a 150ms delay. It is set visible again
                // when the next loop's first stage ends.
                ObjectAnimator grantViewHideAnimator = ObjectAnimator.ofFloat(mGrantView, View.ALPHA, 1f, 0);
                grantViewHideAnimator.setDuration(500);
                grantViewHideAnimator.setStartDelay(150);

                // Runs in order as 400 + 1100 + 500 + 150 + 500 = 2650ms, so one full loop takes
                // about 4.3s plus the posted restart.
                AnimatorSet toggleAnimationSet = new AnimatorSet();
                toggleAnimationSet.playSequentially(
                        whiteColorAnimator,
                        handMoveUpAndLeftAnimator,
                        toggleOpenAnimator,
                        grantViewHideAnimator);
                toggleAnimationSet.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // This set is never stored in mAnimatorSet, so stopAnimation cannot cancel
                        // it. It runs to its end, and the loop stops because the cleared flag is
                        // checked here before restarting.
                        if (mShudAnimate) {
                            // The restart goes back through post, and doAnimation checks the flag
                            // again before building anything.
                            startAnimation();
                        }
                    }
                });
                toggleAnimationSet.start();
            }
        });
        mAnimatorSet.start();
    }

    public void stopAnimation() {
        // The flag is cleared first so that a second stage already running will not restart the
        // loop when it ends.
        mShudAnimate = false;
        resetAnimation();
    }

    private void resetAnimation() {
        if (mAnimatorSet != null) {
            // Listeners are removed before cancel because cancelling delivers onAnimationEnd,
            // which would otherwise launch the second stage.
            mAnimatorSet.removeAllListeners();
            mAnimatorSet.cancel();
            mAnimatorSet = null;
        }
    }
}
