package com.melbenex.util

/**
 * Internal, so only code in this module can use these values.
 */
internal enum class PromotionUrlType {
    /**
     * 使用第三方应用市场
     */
    Market,

    /**
     * 使用 Google Play 商店
     */
    GooglePlay
}
