/*
 * Shows the about screen: a toolbar whose navigation button closes the activity, and a vertical
 * list of rows built by the view model. The base class asks for the toolbar and root view, and
 * both come from a binding inflated lazily on first access. initView then wires the list.
 */
package com.melbenex.feature.setting.about

import android.content.Context
import android.content.Intent
import android.view.View
import androidx.activity.viewModels
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.melbenex.databinding.ActivityAboutBinding
import com.melbenex.ui.activity.BaseActivity

class AboutActivity : BaseActivity() {

    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, AboutActivity::class.java))
        }
    }

    /**
     * Lazy, so applyToolbar, getBindingView and initView all share one inflated binding, in
     * whatever order the base class calls them.
     */
    private val mBinding by lazy { ActivityAboutBinding.inflate(layoutInflater) }
    private val mViewModel by viewModels<AboutViewModel>()

    override fun applyToolbar(): Toolbar {
        return mBinding.tbAboutBar
    }

    override fun getBindingView(): View {
        return mBinding.root
    }

    override fun initView() {
        mBinding.tbAboutBar.setNavigationOnClickListener { finish() }

        initFunctionList()
    }

    private fun initFunctionList() {
        mBinding.rvAboutFunction.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        // The context passed here is kept inside the rows' click lambdas.
        val adapter = AboutFunctionAdapter(mViewModel.initFunctionItemList(this))
        // A tap casts the clicked item back to AdapterItem and runs its optional action. Rows
        // built without one, such as the version row, do nothing.
        adapter.setOnItemClickListener { adapter, view, position ->
            val item = adapter.getItem(position) as AboutFunctionAdapter.AdapterItem
            item.clickAction?.invoke()
        }
        mBinding.rvAboutFunction.adapter = adapter
    }

    override fun initData() {

    }

    override fun release() {

    }
}
