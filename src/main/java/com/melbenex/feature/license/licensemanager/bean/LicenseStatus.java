/*
 * Enumerates license states, each with an int code; valueOf(int) maps a code back to its constant:
 * 1 gives OK, 2 gives PENDING, and any other code throws IllegalArgumentException.
 */
package com.melbenex.feature.license.licensemanager.bean;

/**
 * 许可状态值
 */
public enum LicenseStatus {
    /**
     * 激活可用状态
     */
    OK(1),

    /**
     * 处理中的状态
     */
    PENDING(2);

    private int mValue;

    LicenseStatus(int value) {
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }

    public static LicenseStatus valueOf(int value) {
        switch (value) {
            case 1:
                return OK;

            case 2:
                return PENDING;

            default:
                throw new IllegalArgumentException("Unexpected LicenseStatus value, value: " + value);
        }
    }

}
