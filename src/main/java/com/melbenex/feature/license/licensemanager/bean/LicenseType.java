/*
 * Enumerates license kinds with int codes from -1 (Unknown) to 3 (Trial); valueOf(int) reverses
 * getValue and throws IllegalArgumentException for any other code. isProLicenseType counts only
 * ProLifetime and ProSubs as pro, so Free, Trial, Unknown and null all give false.
 */
package com.melbenex.feature.license.licensemanager.bean;

/**
 * 许可类型值
 */
public enum LicenseType {
    /**
     * 未知状态
     */
    Unknown(-1),

    /**
     * 免费版
     */
    Free(0),

    /**
     * Pro永久授权许可
     */
    ProLifetime(1),

    /**
     * 订阅会员
     */
    ProSubs(2),

    /**
     * 试用授权许可
     */
    Trial(3);

    private int mValue;

    LicenseType(int value) {
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }

    /**
     * Overloads the name-based valueOf(String) that every enum has; this version takes the numeric
     * code.
     */
    public static LicenseType valueOf(int value) {
        switch (value) {
            case -1:
                return Unknown;

            case 0:
                return Free;

            case 1:
                return ProLifetime;

            case 2:
                return ProSubs;

            case 3:
                return Trial;

            default:
                throw new IllegalArgumentException("Unexpected LicenseType value, value: " + value);
        }
    }

    public static boolean isProLicenseType(LicenseType licenseType) {
        return licenseType == LicenseType.ProLifetime
                || licenseType == LicenseType.ProSubs;
    }
}
