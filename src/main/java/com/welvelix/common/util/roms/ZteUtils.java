/*
 * Singleton RomUtilsController.BaseRomUtils whose ROM version name is the MiFavor version system
 * property; the static maker check compares only the manufacturer name, ignoring case.
 */
package com.welvelix.common.util.roms;

import android.os.Build;

import com.welvelix.common.util.AndroidUtils;

/**
 * ROM helper for ZTE devices (MiFavor), chosen by RomUtilsController.
 */
public class ZteUtils extends RomUtilsController.BaseRomUtils {

    private static ZteUtils gInstance;

    private ZteUtils() {

    }

    /**
     * The null check is repeated inside the class lock because another thread may have created the
     * instance while this one waited.
     */
    public static ZteUtils getInstance() {
        if (gInstance == null) {
            synchronized (ZteUtils.class) {
                if (gInstance == null) {
                    gInstance = new ZteUtils();
                }
            }
        }
        return gInstance;
    }

    /**
     * Detected by the device maker's name.
     */
    public static boolean isZte() {
        return "zte".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static String getVersionName() {
        return AndroidUtils.getSystemProperty("ro.build.MiFavor_version");
    }

    @Override
    public String getRomVersionName() {
        return getVersionName();
    }
}
