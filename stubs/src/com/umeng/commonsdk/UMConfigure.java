// Stand-in for the Umeng common SDK's UMConfigure (com.umeng.commonsdk), which no registry serves.
package com.umeng.commonsdk;

import android.content.Context;

/**
 * Set-up of the Umeng SDK. Here nothing is sent to Umeng, so there is nothing to set up: the events
 * themselves are kept by {@link com.umeng.analytics.MobclickAgent}.
 */
public class UMConfigure {

    public static final int DEVICE_TYPE_PHONE = 1;

    /**
     * The app key, channel and push secret would identify the app to Umeng's servers; no server is
     * used here.
     */
    public static void init(Context context, String appKey, String channel, int deviceType, String pushSecret) {
    }

    /**
     * The stand-in has no SDK log of its own.
     */
    public static void setLogEnabled(boolean enabled) {
    }
}
