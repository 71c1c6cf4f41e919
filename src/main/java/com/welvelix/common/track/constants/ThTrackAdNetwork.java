package com.welvelix.common.track.constants;

/**
 * 广告平台. getName() is the value sent as "ad_network". This app shows no ads, so no network is
 * listed.
 */
public enum ThTrackAdNetwork {
    ;

    private final String mName;

    ThTrackAdNetwork(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }
}
