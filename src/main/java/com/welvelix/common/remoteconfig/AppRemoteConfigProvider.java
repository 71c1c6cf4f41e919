package com.welvelix.common.remoteconfig;

import android.content.Context;

/**
 * A remote config source that {@link AppRemoteConfigController} starts. setCommonParams is called
 * before init.
 */
public interface AppRemoteConfigProvider {
    void setCommonParams(RemoteConfigParams commonParams);

    void init(Context context, RemoteConfigProviderInitCallback callback);
}
