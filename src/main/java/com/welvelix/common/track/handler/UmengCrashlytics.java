/*
 * Forwards a caught throwable to Umeng's error reporting through MobclickAgent with the given
 * context.
 */
package com.welvelix.common.track.handler;

import android.content.Context;

import com.umeng.analytics.MobclickAgent;

public class UmengCrashlytics {
    public static void logException(Context context, Throwable throwable) {
        MobclickAgent.reportError(context, throwable);
    }
}
