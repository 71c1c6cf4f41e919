/*
 * Static getters and setters for debug and configuration switches, all stored through a single
 * ConfigProxy using the file name "app_remote_config". Each getter supplies a default when no
 * value is stored: false for test mode and forced refresh, and "unknown" for the install source.
 * The two flag setters return the proxy's boolean result, while setInstallSource discards it.
 * flush simply passes through to the proxy.
 */
package com.welvelix.common.remoteconfig;

import android.content.Context;

import com.welvelix.common.ConfigProxy;

/**
 * 为调试与进行特定的配置提供入口。
 */
public class AppRemoteConfigHost {

    /**
     * 配置文件名字
     */
    private static final String CONFIG_FILE_NAME = "app_remote_config";

    /**
     * Created once when the class loads and shared by every accessor; the Context is supplied per
     * call rather than held.
     */
    private static final ConfigProxy gConfigProxy = new ConfigProxy(CONFIG_FILE_NAME);

    /**
     * 是否调试状态
     */
    private static final String KEY_TEST_ENABLED = "test_enabled";

    /**
     * 是否允许强制刷新
     */
    private static final String KEY_FORCE_REFRESH_ENABLED = "force_refresh_enabled";

    /**
     * 安装来源
     */
    private static final String KEY_INSTALL_SOURCE = "install_source";

    public static void flush(Context context) {
        gConfigProxy.flush(context);
    }

    public static boolean isTestEnabled(Context context) {
        return gConfigProxy.getValue(context, KEY_TEST_ENABLED, false);
    }

    public static boolean setTestEnabled(Context context, boolean testEnabled) {
        return gConfigProxy.setValue(context, KEY_TEST_ENABLED, testEnabled);
    }

    public static boolean isForceRefreshEnabled(Context context) {
        return gConfigProxy.getValue(context, KEY_FORCE_REFRESH_ENABLED, false);
    }

    public static boolean setForceRefreshEnabled(Context context, boolean enabled) {
        return gConfigProxy.setValue(context, KEY_FORCE_REFRESH_ENABLED, enabled);
    }

    public static String getInstallSource(Context context) {
        return gConfigProxy.getValue(context, KEY_INSTALL_SOURCE, "unknown");
    }

    public static void setInstallSource(Context context, String installSource) {
        gConfigProxy.setValue(context, KEY_INSTALL_SOURCE, installSource);
    }
}
