/*
 * Creates a new AlipayController for the held activity on every invocation of this function-typed
 * provider.
 */
package com.melbenex.feature.purchase

import androidx.fragment.app.FragmentActivity
import com.melbenex.feature.purchase.payment.ali.AlipayController

internal class AliPayControllerProvider(private val activity: FragmentActivity) :
    () -> AlipayController {

    override fun invoke(): AlipayController {
        return AlipayController(activity)
    }
}
