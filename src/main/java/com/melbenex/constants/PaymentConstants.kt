package com.melbenex.constants

import androidx.annotation.StringDef

object PaymentConstants {

    /**
     * Payment ids of the in-house Pro purchase.
     */
    @StringDef("ALI_PAY", "WE_CHAT_PAY")
    @Retention(AnnotationRetention.SOURCE)
    @Target(AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.PROPERTY_GETTER)
    annotation class PaymentIdDef
}
