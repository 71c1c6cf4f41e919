/*
 * Logs failures of an inventory query: a null inventory and a query error produce the same debug
 * message, and a non-null inventory is ignored.
 */
package com.melbenex.feature.purchase

import com.melbenex.feature.license.IabController
import com.melbenex.feature.purchase.iabutil.IabInventory

internal class ConsumeConfirmedProInAppPurchaseCallback : IabController.QueryPurchaseCallback {

    override fun onQueryInventoryFinished(inventory: IabInventory?) {
        if (inventory == null) {
            ProUpgradeViewModel.gDebug.d("failed to get user inventory")
        }
    }

    override fun onQueryError(error: IabController.BillingError) {
        ProUpgradeViewModel.gDebug.d("failed to get user inventory")
    }
}
