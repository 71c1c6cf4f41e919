/*
 * Decides whether a subscription SKU may be offered at its introductory price, from its price
 * info, its billing period and the product ids already purchased. The constructor reads the stored
 * "|"-separated id list once into a set. supportIntroductory checks against that set, and
 * savePurchasedId writes a new list built from the string loaded at construction.
 */
package com.melbenex.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;

import com.melbenex.data.bean.BillingPeriod;
import com.melbenex.data.bean.ThinkSku;
import com.melbenex.data.local.sp.GlobalConfigController;

import java.util.HashSet;
import java.util.Set;

public class IntroductoryHelper {

    @SuppressLint("StaticFieldLeak")
    private Context mAppContext;

    /**
     * This is a regex for String.split, so the pipe is escaped; savePurchasedId joins ids with a
     * literal "|".
     */
    private static final String SPLIT = "\\|";

    private String mOriginalPurchaseIds;
    private Set<String> mPurchasedProductId = new HashSet<>();

    public IntroductoryHelper(Context context) {
        mAppContext = context.getApplicationContext();
        mOriginalPurchaseIds = GlobalConfigController.INSTANCE.getPurchasedProductIds();
        if (!TextUtils.isEmpty(mOriginalPurchaseIds)) {
            String[] purchaseIds = mOriginalPurchaseIds.split(SPLIT);
            int initialSize = purchaseIds.length;
            if (initialSize > 0) {
                for (int i = 0; i < initialSize; i++) {
                    mPurchasedProductId.add(purchaseIds[i]);
                }
            }
        }
    }


    /**
     * Only SKUs whose extra data is a String are checked, and that string is used as the product
     * id. Any other extra data, including null, gives false.
     */
    public boolean supportIntroductory(ThinkSku sku) {
        Object extraDataObj = sku.getExtraData();
        if (extraDataObj instanceof String) {
            String productId = (String) extraDataObj;
            return supportIntroductory(productId, sku.getPriceInfo(), sku.getBillingPeriod());
        }
        return false;
    }


    /**
     * Returns true only when all of these hold: exactly one introductory cycle, a positive
     * introductory price, an id not yet purchased, and a yearly period expressed as either 1 YEAR
     * or 12 MONTH.
     */
    public boolean supportIntroductory(String skuId, ThinkSku.PriceInfo priceInfo, BillingPeriod billingPeriod) {
        if (priceInfo.introductoryPriceCycles == 1) {
            if (priceInfo.introductoryPriceValue > 0) {
                if (!mPurchasedProductId.contains(skuId)) {
                    if ((billingPeriod.billingPeriodCycleType == BillingPeriod.BillingPeriodCycleType.YEAR && billingPeriod.periodValue == 1)
                            || (billingPeriod.billingPeriodCycleType == BillingPeriod.BillingPeriodCycleType.MONTH && billingPeriod.periodValue == 12)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }


    /**
     * The stored list becomes the string read at construction with skuId appended. The in-memory
     * set used by supportIntroductory is left unchanged.
     */
    public void savePurchasedId(String skuId) {
        if (TextUtils.isEmpty(mOriginalPurchaseIds)) {
            GlobalConfigController.INSTANCE.setPurchasedProductIds(skuId);
        } else {

            GlobalConfigController.INSTANCE.setPurchasedProductIds(mOriginalPurchaseIds + "|" + skuId);
        }
    }
}
