package com.welvelix.common.util.roms;

import android.os.Build;
import android.text.TextUtils;

import com.welvelix.common.util.AndroidUtils;

/**
 * ROM helper for vivo devices (Funtouch OS), chosen by RomUtilsController.
 */
public class VivoUtils extends RomUtilsController.BaseRomUtils {

    private static VivoUtils gInstance;

    private VivoUtils() {

    }

    public static VivoUtils getInstance() {
        if (gInstance == null) {
            synchronized (VivoUtils.class) {
                if (gInstance == null) {
                    gInstance = new VivoUtils();
                }
            }
        }
        return gInstance;
    }

    /**
     * Detected by a non-empty Funtouch OS version property, or by the device maker's name.
     */
    public static boolean isVivo() {
        return !TextUtils.isEmpty(getVersionName()) || "vivo".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static String getVersionName() {
        return AndroidUtils.getSystemProperty("ro.vivo.os.version");
    }

    @Override
    public String getRomVersionName() {
        return getVersionName();
    }
}
