/*
 * Shows a star-rating prompt that asks the user to rate the app and reports the chosen star count
 * to the host activity. The companion show adds the dialog only when the activity is resumed and
 * no fragment with the same tag exists. onAttach takes the host as listener, and onCreateDialog
 * builds the view. onStart then runs a demo animation that sweeps the stars from one to five.
 * While the sweep and the pause after it run, mIsAnimating blocks submission, and the bar is then
 * reset to zero so the user must pick a value.
 */
package com.melbenex.feature.rate

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.animation.LinearInterpolator
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import com.melbenex.R
import com.melbenex.data.local.sp.GlobalConfigController
import com.melbenex.databinding.DialogRateBinding
import com.melbenex.util.ToastUtils
import kotlin.math.roundToInt

class RateDialogFragment : DialogFragment(), View.OnClickListener {

    private lateinit var mBinding: DialogRateBinding
    private var mListener: RateDialogFragmentListener? = null
    /**
     * True from the first animation frame until one second after the animation ends; onClick
     * rejects submit during that window.
     */
    private var mIsAnimating = false

    companion object {
        private const val TAG = "RateDialogFragment"

        fun show(activity: FragmentActivity) {
            if (!activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) || activity.supportFragmentManager.findFragmentByTag(
                    TAG
                ) != null
            ) {
                return
            }
            val f = newInstance()
            if (f.isAdded) return
            f.show(activity.supportFragmentManager, TAG)
        }

        private fun newInstance(): RateDialogFragment {
            return RateDialogFragment()
        }
    }

    interface RateDialogFragmentListener {
        fun onRateCancelButtonClick() {}
        fun onRateSubmitButtonClick(rateCount: Int)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Only a host implementing the listener is notified; otherwise both buttons just dismiss
        // the dialog.
        if (context is RateDialogFragmentListener) {
            mListener = context
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        mBinding = DialogRateBinding.inflate(LayoutInflater.from(context))
        val contentView = mBinding.root
        mBinding.titleTextView.text =
            getString(R.string.dialog_title_rate, getString(R.string.app_name))
        mBinding.cancelButton.setOnClickListener(this)
        mBinding.submitButton.setOnClickListener(this)
        mBinding.ratingBar.rating = 5f
        GlobalConfigController.isRateNeverShow = false
        return AlertDialog.Builder(context)
            .setView(contentView)
            .create()
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start, so the sweep replays whenever the dialog becomes visible again, for
        // example after returning from another app.
        playAnimation(1)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.submit_button -> {
                // roundToInt rounds halves up, so a rating of 2.5 gives 3. Anything below 0.5,
                // including the 0 left after the animation, gives 0 and is rejected with a toast.
                val rateCount: Int = mBinding.ratingBar.rating.roundToInt()
                if (rateCount <= 0 || mIsAnimating) {
                    if (context != null) {
                        ToastUtils.showToast(R.string.toast_rate_stars_not_rated)
                    }
                    return
                }

                mListener?.onRateSubmitButtonClick(rateCount)
                dismiss()
            }

            R.id.cancel_button -> {
                mListener?.onRateCancelButtonClick()
                dismiss()
            }

            else -> {}
        }
    }

    private fun playAnimation(repeatCount: Int) {
        // With repeatCount 1 the 1-to-5 sweep plays twice, about two seconds in all, before
        // onAnimationEnd fires.
        val animator = ValueAnimator.ofInt(1, 5)
        animator.duration = 1000L
        animator.addUpdateListener { animation -> mBinding.ratingBar.rating = (animation.animatedValue as Int).toFloat() }

        animator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationStart(animation: Animator) {
                mIsAnimating = true
            }


            override fun onAnimationEnd(animation: Animator) {
                // Handler() binds to the calling thread's looper, here the main thread. The reset
                // therefore runs one second after the sweep ends, about three seconds after start.
                Handler().postDelayed({
                    mBinding.ratingBar.rating = 0f
                    mIsAnimating = false
                }, 1000)
            }
        })

        animator.interpolator = LinearInterpolator()
        animator.repeatCount = repeatCount
        animator.start()
    }

}
