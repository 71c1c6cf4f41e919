/*
 * Describes in-app billing products. An abstract base holds the item id and a discount percent,
 * and each concrete subclass reports its kind through getIabProductItemType: INAPP for one-time
 * items and SUBS for subscriptions. Subscription items also carry a billing period and free-trial
 * fields. No constructor sets the free-trial fields, so callers must assign supportFreeTrial and
 * freeTrialDays directly.
 */
package com.melbenex.feature.license.bean;

import com.melbenex.data.bean.BillingPeriod;

public interface IabItemInfos {
    enum IabProductItemType {
        INAPP,
        SUBS
    }

    abstract class IabProductInfo {

        public String iabProductItemId;

        /**
         * Stays 0.0 when an item is built with an id-only constructor.
         */
        public double discountPercent;

        public abstract IabProductItemType getIabProductItemType();

        public IabProductInfo(String iabProductItemId) {
            this.iabProductItemId = iabProductItemId;
        }

        /**
         * Chains to the id-only constructor so the id is assigned in one place, then replaces the
         * default zero discount.
         */
        public IabProductInfo(String iabProductItemId, double discountPercent) {
            this(iabProductItemId);
            this.discountPercent = discountPercent;
        }
    }

    class InappProProductInfo extends IabProductInfo {
        public InappProProductInfo(String iabProductItemId) {
            super(iabProductItemId);
        }

        public InappProProductInfo(String iabProductItemId, double discountPercent) {
            super(iabProductItemId, discountPercent);
        }

        @Override
        public IabProductItemType getIabProductItemType() {
            return IabProductItemType.INAPP;
        }
    }

    class SubsProductInfo extends IabProductInfo {

        public BillingPeriod subscriptionPeriod;

        public boolean supportFreeTrial;

        /**
         * Starts at 0 and keeps that value unless a caller assigns it, whatever supportFreeTrial
         * says.
         */
        public int freeTrialDays;


        public SubsProductInfo(String iabProductItemId, BillingPeriod subscriptionPeriod) {
            super(iabProductItemId);
            this.subscriptionPeriod = subscriptionPeriod;
        }

        public SubsProductInfo(String iabProductItemId, BillingPeriod subscriptionPeriod, double discountPercent) {
            super(iabProductItemId, discountPercent);
            this.subscriptionPeriod = subscriptionPeriod;
        }

        @Override
        public IabProductItemType getIabProductItemType() {
            return IabProductItemType.SUBS;
        }
    }
}
