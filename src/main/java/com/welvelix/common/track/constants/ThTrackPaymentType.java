package com.welvelix.common.track.constants;

/**
 * 支付类型. getName() is the value sent as "payment_type" with a purchase.
 */
public enum ThTrackPaymentType {
    Wechat("wechat"),
    Alipay("alipay");

    private final String mName;

    ThTrackPaymentType(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }
}
