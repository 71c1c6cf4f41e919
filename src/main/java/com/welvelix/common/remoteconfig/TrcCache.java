/*
 * Persists the last fetched remote config through a ConfigProxy store named "think_remote_config":
 * the server's config id, the config's JSON text and the time of the last refresh. TrcHelper reads
 * the text on start-up, writes all three after a successful fetch, and writes only the time when
 * the server reports no change.
 */
package com.welvelix.common.remoteconfig;

import android.content.Context;

import com.welvelix.common.ConfigProxy;

/**
 * 用于存储 RemoteConfig 的数据
 */
public class TrcCache {
    private static final String KEY_LAST_REFRESH_TIME = "last_refresh_time";
    private static final String KEY_CONFIG_CONTENT = "config_content";
    private static final String KEY_LAST_CONFIG_ID = "last_config_id";
    private static ConfigProxy gConfigProxy = new ConfigProxy("think_remote_config");

    public static String getLastConfigId(Context context) {
        return gConfigProxy.getValue(context, KEY_LAST_CONFIG_ID, null);
    }

    public static void setLastConfigId(Context context, String trcConfigId) {
        gConfigProxy.setValue(context, KEY_LAST_CONFIG_ID, trcConfigId);
    }

    public static String getConfigContent(Context context) {
        return gConfigProxy.getValue(context, KEY_CONFIG_CONTENT, null);
    }

    public static void setConfigContent(Context context, String configContent) {
        gConfigProxy.setValue(context, KEY_CONFIG_CONTENT, configContent);
    }

    public static long getLastRefreshTime(Context context) {
        // Returns 0 when no refresh time was ever stored, and TrcHelper.refresh treats that as a
        // reason to fetch at once.
        return gConfigProxy.getValue(context, KEY_LAST_REFRESH_TIME, 0L);
    }

    public static void setLastRefreshTime(Context context, long nowTime) {
        gConfigProxy.setValue(context, KEY_LAST_REFRESH_TIME, nowTime);
    }

    public static void clear(Context context) {
        gConfigProxy.clearData(context);
    }
}
