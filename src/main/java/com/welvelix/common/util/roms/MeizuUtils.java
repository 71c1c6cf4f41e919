package com.welvelix.common.util.roms;

import android.os.Build;

/**
 * ROM helper for Meizu devices (Flyme), chosen by RomUtilsController.
 */
public class MeizuUtils extends RomUtilsController.BaseRomUtils {

    private static MeizuUtils gInstance;

    private MeizuUtils() {

    }

    public static MeizuUtils getInstance() {
        if (gInstance == null) {
            synchronized (MeizuUtils.class) {
                if (gInstance == null) {
                    gInstance = new MeizuUtils();
                }
            }
        }
        return gInstance;
    }

    /**
     * Detected by "Flyme" in the build's display id, or by the device maker's name.
     */
    public static boolean isFlyme() {
        return (Build.DISPLAY != null && Build.DISPLAY.toLowerCase().contains("flyme"))
                || "meizu".equalsIgnoreCase(Build.MANUFACTURER);
    }

    @Override
    public String getRomVersionName() {
        return Build.DISPLAY;
    }
}
