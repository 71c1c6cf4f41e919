package com.welvelix.common.remoteconfig;

/**
 * Told by {@link AppRemoteConfigController} when the remote config is first ready and when it has
 * been refreshed.
 */
public interface AppRemoteConfigInitCallback {
    void onReady();

    void onRefresh();
}
