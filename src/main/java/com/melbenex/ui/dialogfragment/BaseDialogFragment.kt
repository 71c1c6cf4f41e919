package com.melbenex.ui.dialogfragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment

/**
 * The dialog twin of BaseFragment: the same view and release steps on an androidx DialogFragment.
 */
abstract class BaseDialogFragment : DialogFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return getBindingView(inflater, container, savedInstanceState)
    }

    abstract fun getBindingView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View

    /**
     * initView runs before initData, so data loading can rely on views already being set up.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
        initData()
    }

    abstract fun initView()

    abstract fun initData()

    abstract fun releaseView()

    abstract fun release()

    /**
     * releaseView runs each time the dialog's view goes; release runs only when the fragment
     * instance itself is destroyed.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        releaseView()
    }

    override fun onDestroy() {
        super.onDestroy()
        release()
    }
}
