package com.welvelix.common.util.roms;

import android.os.Build;

/**
 * Detection of OnePlus devices, for the permission guide.
 */
public class OnePlusUtils {

    /**
     * Detected by the device maker's name.
     */
    public static boolean isOnePlus() {
        return "oneplus".equalsIgnoreCase(Build.MANUFACTURER);
    }
}
