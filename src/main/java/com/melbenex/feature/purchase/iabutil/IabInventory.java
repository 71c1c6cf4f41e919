/*
 * Pairs the one-time product purchases and subscription purchases from a billing query; both lists
 * are stored and returned as given, without copying.
 */
package com.melbenex.feature.purchase.iabutil;

import com.android.billingclient.api.Purchase;

import java.util.List;

public class IabInventory {
    private List<Purchase> mInappPurchases;
    private List<Purchase> mSubsPurchases;

    public IabInventory(List<Purchase> inappPurchases, List<Purchase> subsPurchases) {
        this.mInappPurchases = inappPurchases;
        this.mSubsPurchases = subsPurchases;
    }

    public List<Purchase> getInappPurchases() {
        return mInappPurchases;
    }

    public List<Purchase> getSubsPurchases() {
        return mSubsPurchases;
    }
}
