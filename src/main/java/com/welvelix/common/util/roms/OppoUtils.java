package com.welvelix.common.util.roms;

import android.os.Build;
import android.text.TextUtils;

import com.welvelix.common.util.AndroidUtils;

/**
 * ROM helper for OPPO devices (ColorOS), chosen by RomUtilsController.
 */
public class OppoUtils extends RomUtilsController.BaseRomUtils {

    private static OppoUtils gInstance;

    private OppoUtils() {

    }

    public static OppoUtils getInstance() {
        if (gInstance == null) {
            synchronized (OppoUtils.class) {
                if (gInstance == null) {
                    gInstance = new OppoUtils();
                }
            }
        }
        return gInstance;
    }

    /**
     * Detected by a non-empty ColorOS version property, or by the device maker's name.
     */
    public static boolean isOppo() {
        return !TextUtils.isEmpty(getVersionName()) || "oppo".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * True from ColorOS V3 on, read from the major number of the version property, such as 3 in
     * "V3.0.0". A missing or unreadable version gives false.
     */
    public static boolean oppoRomBiggerThanV3() {
        String versionName = getVersionName();
        if (TextUtils.isEmpty(versionName)) {
            return false;
        }
        String digits = versionName.replaceFirst("^[^0-9]*([0-9]+).*$", "$1");
        try {
            return Integer.parseInt(digits) >= 3;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public static String getVersionName() {
        return AndroidUtils.getSystemProperty("ro.build.version.opporom");
    }

    @Override
    public String getRomVersionName() {
        return getVersionName();
    }
}
