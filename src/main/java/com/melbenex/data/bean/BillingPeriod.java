/*
 * Represents a billing cycle as a count plus a unit, built through static factories or parsed from
 * a short text code such as 3m. The constructor is private, so every instance comes from a
 * factory, but both fields stay public and mutable.
 */
package com.melbenex.data.bean;

import android.text.TextUtils;

public class BillingPeriod {

    public int periodValue;

    public BillingPeriodCycleType billingPeriodCycleType;

    private BillingPeriod(int periodValue, BillingPeriodCycleType billingPeriodCycleType) {
        this.periodValue = periodValue;
        this.billingPeriodCycleType = billingPeriodCycleType;
    }

    public static BillingPeriod buildDayPeriod(int periodValue) {
        return new BillingPeriod(periodValue, BillingPeriodCycleType.DAY);
    }

    public static BillingPeriod buildWeekPeriod(int periodValue) {
        return new BillingPeriod(periodValue, BillingPeriodCycleType.WEEK);
    }

    public static BillingPeriod buildMonthPeriod(int periodValue) {
        return new BillingPeriod(periodValue, BillingPeriodCycleType.MONTH);
    }

    public static BillingPeriod buildYearPeriod(int periodValue) {
        return new BillingPeriod(periodValue, BillingPeriodCycleType.YEAR);
    }

    /**
     * A lifetime period has no count, so periodValue is fixed at 0.
     */
    public static BillingPeriod buildLifetimePeriod() {
        return new BillingPeriod(0, BillingPeriodCycleType.LIFETIME);
    }

    public static BillingPeriod parseBillingPeriod(String billingPeriod) {
        // Needs at least one count character plus a unit letter, so null, empty or
        // single-character input goes straight to the null return.
        if (!TextUtils.isEmpty(billingPeriod) && billingPeriod.length() >= 2) {
            billingPeriod = billingPeriod.toLowerCase();
            // Everything before the last character is the count: for example, 12M lowers to 12m
            // and gives 12 with MONTH. A non-numeric prefix makes Integer.parseInt throw
            // NumberFormatException.
            String periodValueStr = billingPeriod.substring(0, billingPeriod.length() - 1);
            if (billingPeriod.endsWith("d")) {
                return buildDayPeriod(Integer.parseInt(periodValueStr));
            } else if (billingPeriod.endsWith("w")) {
                return buildWeekPeriod(Integer.parseInt(periodValueStr));
            } else if (billingPeriod.endsWith("m")) {
                return buildMonthPeriod(Integer.parseInt(periodValueStr));
            } else if (billingPeriod.endsWith("y")) {
                return buildYearPeriod(Integer.parseInt(periodValueStr));
            }
        }
        // This is also reached for an unknown unit letter. There is no text code for LIFETIME, so
        // lifetime periods must come from buildLifetimePeriod.
        return null;
    }

    public enum BillingPeriodCycleType {
        DAY,
        WEEK,
        MONTH,
        YEAR,
        LIFETIME,
    }

}
