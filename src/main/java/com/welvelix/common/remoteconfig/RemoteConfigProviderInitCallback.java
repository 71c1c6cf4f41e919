package com.welvelix.common.remoteconfig;

/**
 * How an {@link AppRemoteConfigProvider} reports that its config is ready, with the fetcher to read
 * it through, and that it was refreshed.
 */
public interface RemoteConfigProviderInitCallback {
    void onReady(RemoteConfigFetcher remoteConfigFetcher);

    void onRefresh();
}
