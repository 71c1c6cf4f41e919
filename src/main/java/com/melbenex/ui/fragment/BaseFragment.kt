/*
 * Sets the lifecycle order for subclass fragments: getBindingView supplies the view, then initView
 * and initData run once it exists, releaseView runs when the view is torn down, and release runs
 * when the fragment is destroyed. A fragment on the back stack can lose and rebuild its view
 * several times before release runs.
 */
package com.melbenex.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment

abstract class BaseFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return getBindingView(inflater, container, savedInstanceState)
    }

    abstract fun getBindingView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // initView always runs before initData, each time a view is created.
        initView()
        initData()
    }

    abstract fun initView()

    abstract fun initData()

    abstract fun releaseView()

    abstract fun release()

    override fun onDestroyView() {
        super.onDestroyView()
        releaseView()
    }

    override fun onDestroy() {
        super.onDestroy()
        release()
    }
}
