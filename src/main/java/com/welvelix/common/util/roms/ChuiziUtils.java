package com.welvelix.common.util.roms;

import android.os.Build;
import android.text.TextUtils;

import com.welvelix.common.util.AndroidUtils;

/**
 * ROM helper for Smartisan (Chuizi) devices, chosen by RomUtilsController.
 */
public class ChuiziUtils extends RomUtilsController.BaseRomUtils {

    private static ChuiziUtils gInstance;

    private ChuiziUtils() {

    }

    public static ChuiziUtils getInstance() {
        if (gInstance == null) {
            synchronized (ChuiziUtils.class) {
                if (gInstance == null) {
                    gInstance = new ChuiziUtils();
                }
            }
        }
        return gInstance;
    }

    /**
     * Detected by a non-empty Smartisan OS version property, or by the device maker's name.
     */
    public static boolean isSmartisan() {
        return !TextUtils.isEmpty(getVersionName()) || "smartisan".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static String getVersionName() {
        return AndroidUtils.getSystemProperty("ro.smartisan.version");
    }

    @Override
    public String getRomVersionName() {
        return getVersionName();
    }
}
