/*
 * Shows short Toast messages from a string resource id or from literal text, with
 * MainApplication.application as the context in both overloads.
 */
package com.melbenex.util

import android.widget.Toast
import com.melbenex.MainApplication

object ToastUtils {

    fun showToast(strResId: Int) {
        Toast.makeText(
            MainApplication.application,
            strResId,
            Toast.LENGTH_SHORT
        ).show()
    }

    fun showToast(msg: String) {
        Toast.makeText(
            MainApplication.application,
            msg,
            Toast.LENGTH_SHORT
        ).show()
    }
}
