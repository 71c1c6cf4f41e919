/*
 * Shows the web page whose URL arrives in the launch intent, inside a WebView built in code and
 * placed in the refresh container from the layout binding. BaseActivity calls initView before
 * initData, so the WebView is set up and attached before the first load. The WebViewClient ties
 * the container's refresh indicator to page loading, and pulling to refresh loads the intent's URL
 * again. release clears and destroys the WebView when the activity is destroyed.
 */
package com.melbenex.feature.web

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import com.melbenex.databinding.ActivityWebBinding
import com.melbenex.ui.activity.BaseActivity

class WebActivity : BaseActivity() {
    private val mBinding by lazy { ActivityWebBinding.inflate(layoutInflater) }
    private val mWebView by lazy { WebView(this) }

    override fun getBindingView(): View = mBinding.root

    override fun initView() = mWebView.run {
        settings.also {
            it.javaScriptEnabled = true
            it.useWideViewPort = true
        }
        // Starting a page turns the indicator on and finishing turns it off. Pull to refresh is
        // only switched on or off after a load finishes, from the intent flag, which defaults to
        // true.
        webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                mBinding.srlWebContainer.isRefreshing = true
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                mBinding.srlWebContainer.isRefreshing = false
                mBinding.srlWebContainer.isEnabled =
                    intent?.getBooleanExtra(KEY_IS_ALLOW_REFRESH, true) ?: true
            }

            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?,
            ): Boolean {
                // Every link is loaded in this same WebView, and returning true tells the WebView
                // the app has handled the navigation.
                view?.loadUrl(request?.url.toString())
                return true
            }
        }
        mBinding.srlWebContainer.addView(
            this,
            ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        )
        // Loads the URL from the intent again, not the page the user has since navigated to.
        mBinding.srlWebContainer.setOnRefreshListener { loadUrl() }
    }

    override fun initData() = loadUrl()

    override fun release() {
        mWebView.run {
            this.loadDataWithBaseURL(null, "", "text/html", "utf-8", null)
            this.clearHistory()
        }
        // The WebView leaves the container before destroy is called on it.
        mBinding.srlWebContainer.removeAllViews()
        mWebView.destroy()
    }

    /**
     * With no url extra, an empty string is passed to loadUrl.
     */
    private fun loadUrl() = mWebView.loadUrl(intent?.getStringExtra(KEY_URL) ?: "")

    companion object {
        private const val KEY_URL = "url"
        private const val KEY_IS_ALLOW_REFRESH = "is_allow_refresh"
        fun start(context: Context, url: String, isAllowRefresh: Boolean = true) {
            context.startActivity(Intent(context, WebActivity::class.java).apply {
                this.putExtra(KEY_URL, url)
                this.putExtra(KEY_IS_ALLOW_REFRESH, isAllowRefresh)
            })

        }
    }
}
