/*
 * Carries one payment's transaction id, payment type, currency code and amount, and flattens them
 * into the string map sent with purchase and order events. The nested Builder or the public fields
 * fill it, and buildEventParameters reads it.
 */
package com.welvelix.common.track.constants;

import android.text.TextUtils;

import com.welvelix.common.track.EasyTracker;

import java.util.Map;

/**
 * 支付数据统计实体
 */
public class ThTrackPaymentInfo {
   public String transactionId;         // 订单Id
   public String paymentType;           // 支付类型
   public String currencyCode;          // 金额符号
   public double currencyAmount;        // 金额数值
    public Map<String, String> extra;

    /**
     * Text fields appear only when non-empty, but currency_amount is always added. An amount that
     * was never set is therefore sent as "0.0", and 9.99 becomes "9.99".
     */
    public Map<String, String> buildEventParameters() {
        final EasyTracker.EventParamBuilder builder = new EasyTracker.EventParamBuilder();
        if (!TextUtils.isEmpty(transactionId)) {
            builder.add("transaction_id", transactionId);
        }
        if (!TextUtils.isEmpty(paymentType)) {
            builder.add("payment_type", paymentType);
        }
        if (!TextUtils.isEmpty(currencyCode)) {
            builder.add("currency_code", currencyCode);
        }
        builder.add("currency_amount", String.valueOf(currencyAmount));

        // extra is merged last, so one of its keys such as "currency_amount" overrides the
        // computed value. A null extra adds nothing.
        final Map<String, String> paymentParameters = builder.build();
        if (extra != null) {
            paymentParameters.putAll(extra);
        }
        return paymentParameters;
    }

    @Override
    public String toString() {
        return "ThTrackPaymentInfo{" +
                "transactionId='" + transactionId + '\'' +
                ", paymentType='" + paymentType + '\'' +
                ", currencyCode='" + currencyCode + '\'' +
                ", currencyAmount=" + currencyAmount +
                ", extra=" + extra +
                '}';
    }

    /**
     * Mutates a single instance, and build returns that instance without copying it.
     */
    public static class Builder {
        private final ThTrackPaymentInfo mPaymentInfo;

        public Builder() {
            mPaymentInfo = new ThTrackPaymentInfo();
        }

        public Builder transactionId(String transactionId) {
            mPaymentInfo.transactionId = transactionId;
            return this;
        }

        /**
         * Stores paymentType.getName(), so a null argument throws NullPointerException.
         */
        public Builder paymentType(ThTrackPaymentType paymentType) {
            mPaymentInfo.paymentType = paymentType.getName();
            return this;
        }

        public Builder paymentType(String paymentType) {
            mPaymentInfo.paymentType = paymentType;
            return this;
        }

        public Builder currencyCode(String currencyCode) {
            mPaymentInfo.currencyCode = currencyCode;
            return this;
        }

        public Builder currencyAmount(double currencyAmount) {
            mPaymentInfo.currencyAmount = currencyAmount;
            return this;
        }

        public Builder extra(Map<String, String> extra) {
            mPaymentInfo.extra = extra;
            return this;
        }

        public ThTrackPaymentInfo build() {
            return mPaymentInfo;
        }
    }
}
