/*
 * Describes one purchasable product: its kind, a price record and an optional opaque extra object,
 * all fixed at construction. Billing period, trial, introductory and discount details are set
 * afterwards through setters. Until those setters run, the billing period is null, both flags are
 * false, and the discount and trial days are zero.
 */
package com.melbenex.data.bean;

public class ThinkSku {

    private SkuType mSkuType;

    private BillingPeriod mBillingPeriod;

    /**
     * Set only by the three-argument constructor and stays null when the two-argument one is used.
     */
    private Object mExtraData;

    private boolean mSupportFreeTrial = false;
    private boolean mSupportIntroductory = false;

    private int mFreeTrialDays = 0;

    /**
     * Public even though it has a getter and setter, so code can also write it directly.
     */
    public double mDiscountPercent = 0D;

    private PriceInfo mPriceInfo;

    public ThinkSku(SkuType skuType, PriceInfo priceInfo) {
        this.mSkuType = skuType;
        this.mPriceInfo = priceInfo;
    }

    public ThinkSku(SkuType skuType, PriceInfo priceInfo, Object extraData) {
        this.mSkuType = skuType;
        this.mPriceInfo = priceInfo;
        this.mExtraData = extraData;
    }

    public SkuType getSkuType() {
        return mSkuType;
    }

    public PriceInfo getPriceInfo() {
        return mPriceInfo;
    }

    public Object getExtraData() {
        return mExtraData;
    }

    public BillingPeriod getBillingPeriod() {
        return mBillingPeriod;
    }

    public void setBillingPeriod(BillingPeriod billingPeriod) {
        this.mBillingPeriod = billingPeriod;
    }

    /**
     * Compares against 0.009 rather than 0, so a tiny positive value such as 0.005 counts as no
     * discount while 0.01 counts as one.
     */
    public boolean hasPriceDiscount() {
        return mDiscountPercent > 0.009;
    }

    public double getDiscountPercent() {
        return mDiscountPercent;
    }

    public void setDiscountPercent(double discountPercent) {
        this.mDiscountPercent = discountPercent;
    }

    // 是否支持免费试用
    public boolean isSupportFreeTrial() {
        return mSupportFreeTrial;
    }

    public void setSupportFreeTrial(boolean supportFreeTrial) {
        mSupportFreeTrial = supportFreeTrial;
    }

    public int getFreeTrialDays() {
        return mFreeTrialDays;
    }

    public void setFreeTrialDays(int freeTrialDays) {
        mFreeTrialDays = freeTrialDays;
    }

    public boolean isSupportIntroductory() {
        return mSupportIntroductory;
    }

    public void setSupportIntroductory(boolean supportIntroductory) {
        mSupportIntroductory = supportIntroductory;
    }

    /**
     * Five kinds in total: two Inhouse variants (subscription, in-app) and three Play variants
     * (subscription, key, in-app).
     */
    public enum SkuType {
        InhouseProSubs,
        InhouseProInApp,

        PlayProSubs,
        PlayProKey,
        PlayProInApp,
    }

    public static class PriceInfo {

        public double priceValue;

        public String currencyCode;

        /**
         * Neither constructor takes the introductory price or its cycle count, so both are set
         * only by writing the fields directly.
         */
        public double introductoryPriceValue;

        public int introductoryPriceCycles;

        /**
         * Leaves currencyCode null and all three numeric fields at 0.
         */
        public PriceInfo() {
        }

        public PriceInfo(double priceValue, String currencyCode) {
            this.priceValue = priceValue;
            this.currencyCode = currencyCode;
        }
    }
}
