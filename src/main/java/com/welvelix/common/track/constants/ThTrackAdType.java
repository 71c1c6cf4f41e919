package com.welvelix.common.track.constants;

/**
 * 广告类型. getName() is the value sent as "ad_type". This app shows no ads, so no type is
 * listed.
 */
public enum ThTrackAdType {
    ;

    private final String mName;

    ThTrackAdType(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }
}
