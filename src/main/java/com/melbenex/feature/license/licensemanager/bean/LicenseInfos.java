/*
 * Holds the license info beans: an abstract ThinkLicenseInfo with product id, source type, status
 * and renew flag, a PeriodThinkLicenseInfo that adds begin and end dates and a period in months,
 * and four concrete kinds (free, lifetime, subscription, trial). Each concrete kind reports its
 * LicenseType and whether it counts as pro: lifetime and subscription return true, free and trial
 * return false. Equality is built in layers. Each equals first defers to its parent, then checks
 * its own fields and does an instanceof check on its own class, so infos of different kinds never
 * compare equal even when their shared fields match.
 */
package com.melbenex.feature.license.licensemanager.bean;

@SuppressWarnings("NullableProblems")
public interface LicenseInfos {

    /**
     * 免费版。
     */
    class FreeThinkLicenseInfo extends ThinkLicenseInfo {
        /**
         * An extra equality field for the free kind only; two free infos that differ only in this
         * flag are unequal.
         */
        public boolean isTrialLicenseCreated;

        @Override
        public LicenseType getLicenseType() {
            return LicenseType.Free;
        }

        @Override
        public boolean equals(Object o) {
            if (!super.equals(o)) {
                return false;
            }

            return o instanceof FreeThinkLicenseInfo && ((FreeThinkLicenseInfo) o).isTrialLicenseCreated == isTrialLicenseCreated;
        }

        @Override
        public boolean isProLicense() {
            return false;
        }
    }

    /**
     * 终身版。
     */
    class ProLifetimeThinkLicenseInfo extends ThinkLicenseInfo {

        @Override
        public LicenseType getLicenseType() {
            return LicenseType.ProLifetime;
        }

        @Override
        public boolean equals(Object o) {
            return super.equals(o)
                    && o instanceof ProLifetimeThinkLicenseInfo;
        }

        @Override
        public boolean isProLicense() {
            return true;
        }
    }

    /**
     * 订阅会员。
     */
    class ProSubsThinkLicenseInfo extends PeriodThinkLicenseInfo {

        /**
         * @param isRenew 是购买的续订订单还是首次购买的订单
         */
        public ProSubsThinkLicenseInfo(boolean isRenew) {
            // Stores the argument in the inherited renew flag; the other kinds leave it at its
            // default of false unless it is set directly.
            this.mIsRenew = isRenew;
        }

        @Override
        public LicenseType getLicenseType() {
            return LicenseType.ProSubs;
        }

        @Override
        public boolean equals(Object o) {
            return super.equals(o)
                    && o instanceof ProSubsThinkLicenseInfo;
        }

        @Override
        public boolean isProLicense() {
            return true;
        }
    }

    /**
     * 试用版
     */
    class TrialThinkLicenseInfo extends PeriodThinkLicenseInfo {

        @Override
        public LicenseType getLicenseType() {
            return LicenseType.Trial;
        }

        @Override
        public boolean equals(Object o) {
            return super.equals(o)
                    && o instanceof TrialThinkLicenseInfo;
        }

        @Override
        public boolean isProLicense() {
            return false;
        }
    }

    @SuppressWarnings("rawtypes")
    abstract class ThinkLicenseInfo {
        public String productId;
        /**
         * 许可来源方式
         */
        public int licenseSourceType;
        /**
         * Reached only through the getter and setter; equals compares it by reference, which is
         * exact because LicenseStatus is an enum.
         */
        private LicenseStatus mLicenseStatus;

        // true: 续订订单；false： 购买的首次购买订单
        public boolean mIsRenew;

        public LicenseStatus getLicenseStatus() {
            return mLicenseStatus;
        }

        public void setLicenseStatus(LicenseStatus licenseStatus) {
            mLicenseStatus = licenseStatus;
        }

        public boolean isRenew() {
            return mIsRenew;
        }

        @SuppressWarnings("EqualsWhichDoesntCheckParameterClass")
        @Override
        public boolean equals(Object o) {
            if (o == null) {
                return false;
            }
            if (o == this) {
                return true;
            }

            boolean result = false;
            if (o instanceof ThinkLicenseInfo) {
                ThinkLicenseInfo thinkLicenseInfo = (ThinkLicenseInfo) o;
                // Calls equals on the other object's productId, so that side must be non-null;
                // mIsRenew takes no part in equality at any level of the hierarchy.
                result = thinkLicenseInfo.productId.equals(productId)
                        && thinkLicenseInfo.licenseSourceType == licenseSourceType
                        && thinkLicenseInfo.mLicenseStatus == mLicenseStatus;
            }
            return result;
        }

        /**
         * In the four subclasses this agrees with LicenseType.isProLicenseType for the type each
         * one reports.
         */
        abstract public boolean isProLicense();
        abstract public LicenseType getLicenseType();
    }

    /**
     * 包含许可开始、结束时间和使用周期信息
     */
    @SuppressWarnings("rawtypes")
    abstract class PeriodThinkLicenseInfo extends ThinkLicenseInfo {
        public long beginDate;
        public long endDate;
        public int licensePeriodMonth;

        @Override
        public boolean equals(Object o) {
            if (!super.equals(o)) {
                return false;
            }

            boolean result = false;
            // Requires the other object to be period-based too, then matches the months and both
            // timestamps; a free or lifetime info with equal base fields is rejected here.
            if (o instanceof PeriodThinkLicenseInfo) {
                PeriodThinkLicenseInfo other = (PeriodThinkLicenseInfo) o;
                result = other.licensePeriodMonth == licensePeriodMonth
                        && other.beginDate == beginDate
                        && other.endDate == endDate;
            }
            return result;
        }
    }
}
