package com.melbenex.util

import android.view.Window
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

/**
 * Shows or hides the system bars of one window.
 */
class WindowInsetsHelper(private val window: Window) {

    private val mController: WindowInsetsControllerCompat by lazy {
        WindowInsetsControllerCompat(window, window.decorView)
    }

    fun showStatusBar(show: Boolean) {
        showBars(WindowInsetsCompat.Type.statusBars(), show)
    }

    /**
     * Covers the status bar and the navigation bar.
     */
    fun showSystemBar(show: Boolean) {
        showBars(WindowInsetsCompat.Type.systemBars(), show)
    }

    private fun showBars(types: Int, show: Boolean) {
        if (show) mController.show(types) else mController.hide(types)
    }
}
