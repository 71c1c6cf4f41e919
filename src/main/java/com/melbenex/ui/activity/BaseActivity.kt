/*
 * Fixes the setup order for every subclass activity: onPreSetContentView, then the framework
 * onCreate, then the binding view as content, then an optional toolbar as action bar with its
 * title hidden, and finally initView followed by initData. release runs after the framework
 * onDestroy has returned.
 */
package com.melbenex.ui.activity

import android.os.Bundle
import android.view.View
import android.view.Window

import androidx.appcompat.widget.Toolbar

import com.melbenex.util.WindowInsetsHelper
import com.welvelix.common.activity.ThinkActivity

abstract class BaseActivity : ThinkActivity() {

    private val mWindowInsetHelper by lazy { WindowInsetsHelper(window) }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before any content is set, so a subclass can call applyWindowFullScreen here,
        // because requestWindowFeature must come before setContentView.
        onPreSetContentView()
        super.onCreate(savedInstanceState)
        setContentView(getBindingView())
        applyToolbar()?.also {
            setSupportActionBar(it)
            getSupportActionBar()?.setDisplayShowTitleEnabled(false)
        }
        initView()
        initData()
    }

    abstract fun getBindingView(): View

    protected open fun applyToolbar(): Toolbar? = null

    abstract fun initView()

    abstract fun initData()

    abstract fun release()

    override fun onDestroy() {
        super.onDestroy()
        release()
    }

    protected open fun onPreSetContentView() = Unit

    protected fun applyWindowFullScreen() {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        mWindowInsetHelper.run {
            showStatusBar(false)
            showSystemBar(false)
        }
    }
}
