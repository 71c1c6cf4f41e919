/*
 * Hands out a new, empty MutableLiveData<Long> on every invocation, never a shared instance.
 */
package com.melbenex.feature.purchase

import androidx.lifecycle.MutableLiveData

internal object CanBuyFreeTrailLeftTimeLiveDataProvider : () -> MutableLiveData<Long> {

    override fun invoke(): MutableLiveData<Long> {
        return MutableLiveData()
    }
}
