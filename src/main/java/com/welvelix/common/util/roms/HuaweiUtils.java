/*
 * Adapts the ROM utility interface to Huawei EMUI devices: detection, version lookup, launching
 * the system manager's protect screen, and notch queries. Notch data is read by reflection on a
 * Huawei class loaded through the context's class loader, so where that class is absent the
 * methods log the error and return false or 0. Background running, heads-up notifications and auto
 * start are reported as not allowed, replacing the permissive defaults of the base class.
 */
package com.welvelix.common.util.roms;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.welvelix.common.AppContext;
import com.welvelix.common.ThLog;
import com.welvelix.common.util.AndroidUtils;

import java.lang.reflect.Method;

public class HuaweiUtils extends RomUtilsController.BaseRomUtils {
    private static final ThLog gDebug = ThLog.createCommonLogger(ThLog.getDecryptedLogTag("2F1A0E133A0E2313060317"));

    private static HuaweiUtils gInstance;

    private HuaweiUtils() {

    }

    /**
     * Lazy singleton that takes the class lock only while the instance has not yet been created.
     */
    public static HuaweiUtils getInstance() {
        if (gInstance == null) {
            synchronized (HuaweiUtils.class) {
                if (gInstance == null) {
                    gInstance = new HuaweiUtils();
                }
            }
        }
        return gInstance;
    }

    /**
     * Counts the device as EMUI when the EMUI version property is non-empty, or otherwise when the
     * com.huawei.systemmanager package is installed.
     */
    public static boolean isEmui() {
        String emuiVersionName = getVersionName();
        return !TextUtils.isEmpty(emuiVersionName) || AndroidUtils.isAppInstalled(AppContext.get(), "com.huawei.systemmanager");
    }

    public static String getVersionName() {
        return AndroidUtils.getSystemProperty("ro.build.version.emui");
    }

    @Override
    public String getRomVersionName() {
        return getVersionName();
    }

    @Override
    public boolean isBackgroundRunningAllowed(Context context) {
        return false;
    }

    /**
     * Starts the system manager's ProtectActivity by explicit component. The new-task flag lets a
     * non-activity context start it, and a missing activity only gets logged.
     */
    public void openBackgroundRunningManagerActivity(Context context) {
        Intent intent = new Intent("android.intent.action.MAIN");
        ComponentName comp = new ComponentName("com.huawei.systemmanager",
                "com.huawei.systemmanager.optimize.process.ProtectActivity");
        intent.setComponent(comp);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            gDebug.e("Exception", e);
        }
    }

    @Override
    public boolean isHeadsUpNotificationAllowed(Context context) {
        return false;
    }

    @Override
    public boolean hasNotchInScreen(Context context) {
        boolean ret = false;
        try {
            ClassLoader cl = context.getClassLoader();
            Class HwNotchSizeUtil = cl.loadClass("com.huawei.android.util.HwNotchSizeUtil");
            Method get = HwNotchSizeUtil.getMethod("hasNotchInScreen");
            // The method is static, so the class object passed as receiver is ignored by
            // Method.invoke.
            ret = (Boolean)get.invoke(HwNotchSizeUtil);
        } catch (Exception e) {
            gDebug.e("Exception", e);
        }
        return ret;
    }

    @Override
    public int getNotchHeight(Context context) {
        // Starts as {0, 0} so the method still returns 0 when the reflective call fails.
        int[] ret =  {0, 0};
        try {
            ClassLoader cl = context.getClassLoader();
            Class HwNotchSizeUtil = cl.loadClass("com.huawei.android.util.HwNotchSizeUtil");
            Method get = HwNotchSizeUtil.getMethod("getNotchSize");
            ret = (int[]) get.invoke(HwNotchSizeUtil);
        } catch (Exception e) {
            gDebug.e("Exception", e);
        }
        // Returns the second element of the array reported by the Huawei call.
        return ret[1];
    }

    @Override
    public boolean isAutoStartAllowed(Context context) {
        return false;
    }

    @Override
    public String getRomName() {
        return "emui";
    }
}
