package com.melbenex.util

/**
 * Private, so only code in this file can use these values.
 */
private enum class PromotionUrlType {
    /**
     * 使用第三方应用市场
     */
    Market,

    /**
     * 使用 Google Play 商店
     */
    GooglePlay
}
