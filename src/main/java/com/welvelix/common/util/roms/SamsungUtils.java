package com.welvelix.common.util.roms;

import android.os.Build;

import com.welvelix.common.AppContext;
import com.welvelix.common.util.AndroidUtils;

/**
 * Detection of Samsung devices, for the permission guide. The two model groups are told apart
 * by the battery manager package they carry: "com.samsung.android.lool" from the S8 on,
 * "com.samsung.android.sm" on older models.
 */
public class SamsungUtils {

    /**
     * Detected by the device maker's name.
     */
    public static boolean isSamsung() {
        return "samsung".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean isSamsungS8() {
        return isSamsung() && AndroidUtils.isAppInstalled(AppContext.get(), "com.samsung.android.lool");
    }

    public static boolean isSamsungOldVersion() {
        return isSamsung() && AndroidUtils.isAppInstalled(AppContext.get(), "com.samsung.android.sm");
    }
}
