/*
 * Prompts the user to upgrade, showing an optional hint and offering close and confirm actions.
 * show passes the hint through newInstance into the fragment arguments so it survives re-creation,
 * and initView reads it back. The binding lives from getBindingView to releaseView. Confirming
 * calls the host activity's MelbeNexConfirmCallback, if implemented, before dismissing.
 */
package com.melbenex.feature.scan

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import com.melbenex.databinding.DialogFragmentMelbeNexBinding
import com.melbenex.ui.dialogfragment.BaseDialogFragment

class MelbeNexDialogFragment : BaseDialogFragment() {

    private var _binding: DialogFragmentMelbeNexBinding? = null
    private val mBinding: DialogFragmentMelbeNexBinding
        get() = _binding!!

    companion object {

        private const val TAG = "MelbeNexConfirmDialogFragment"

        private const val KEY_HINT = "hint"

        fun show(activity: FragmentActivity, hint: String? = null) {
            if (!activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) || activity.supportFragmentManager.findFragmentByTag(
                    TAG
                ) != null
            ) {
                return
            }
            val f = newInstance(hint)
            if (f.isAdded) return
            f.show(activity.supportFragmentManager, TAG)
        }

        private fun newInstance(hint: String? = null): MelbeNexDialogFragment {
            val fragment = MelbeNexDialogFragment()
            val args = Bundle()
            // A null hint is stored as null, and initView then keeps the layout's own text.
            args.putString(KEY_HINT, hint)
            fragment.arguments = args
            return fragment
        }
    }

    interface MelbeNexConfirmCallback {
        fun onConfirmUpgradePro()
    }

    override fun onStart() {
        super.onStart()
        dialog?.window?.apply {
            // The width is 80% of the screen width, so 1440 px gives 1152 px; the height is
            // unchanged.
            setLayout((resources.displayMetrics.widthPixels * 0.8f).toInt(), attributes.height)
        }
    }

    override fun getBindingView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = DialogFragmentMelbeNexBinding.inflate(inflater, container, false)
        return mBinding.root
    }

    override fun initView() {
        // Only the close icon or the confirm button can dismiss the dialog.
        isCancelable = false
        arguments?.let { bundle ->
            bundle.getString(KEY_HINT)?.let { hint ->
                mBinding.tvMelbeNexHint.text = hint
            }
        }
        mBinding.ivMelbeNexClose.setOnClickListener {
            dismissAllowingStateLoss()
        }
        mBinding.tvMelbeNexConfirm.setOnClickListener {
            (activity as? MelbeNexConfirmCallback)?.onConfirmUpgradePro()
            dismissAllowingStateLoss()
        }
    }

    override fun releaseView() {
        _binding = null
    }

    override fun initData() {

    }

    override fun release() {

    }
}
