package com.melbenex.util

import android.content.res.Resources
import android.util.TypedValue

object ScreenUtils {

    fun getPxFromDp(resources: Resources, dp: Float): Float {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.displayMetrics)
    }

    /**
     * Follows the user's font scale as well as the screen density.
     */
    fun getPxFromSp(resources: Resources, sp: Float): Float {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, resources.displayMetrics)
    }
}
