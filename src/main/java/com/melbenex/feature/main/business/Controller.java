/*
 * Resolves, stores and caches the name of the folder used for recovered files, behind a
 * process-wide singleton. getInstance must be called before getGalleryVaultFolder. The method
 * first uses a stored name; failing that, it reuses the newest matching folder found on storage,
 * or makes up a new timestamped name. The result is kept in a static field for later calls.
 */
package com.melbenex.feature.main.business;

import android.Manifest;
import android.content.Context;
import android.text.TextUtils;

import com.melbenex.data.local.sp.GlobalConfigController;
import com.melbenex.exception.MissingPermissonException;

import pub.devrel.easypermissions.EasyPermissions;

public final class Controller {

    private static Controller gInstance;

    private static String gGalleryVaultFolder = null;

    private final Context mAppContext;

    private Controller(Context context) {
        mAppContext = context.getApplicationContext();
    }

    /**
     * Only the first caller's context matters, since its application context is kept and later
     * contexts are ignored.
     */
    public static Controller getInstance(Context context) {
        if (gInstance == null) {
            synchronized (Controller.class) {
                if (gInstance == null) {
                    gInstance = new Controller(context);
                }
            }
        }
        return gInstance;
    }

    /**
     * 获取文件恢复目录
     */
    public String getGalleryVaultFolder() {

        // If the permission check throws, the cache stays null, so a later call runs the whole
        // lookup again.
        if (gGalleryVaultFolder == null) {
            synchronized (Controller.class) {
                if (gGalleryVaultFolder == null) {
                    String gvFolder = GlobalConfigController.INSTANCE.getMelbeNexFolder();
                    if (TextUtils.isEmpty(gvFolder)) {
                        if (!EasyPermissions.hasPermissions(mAppContext, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                            throw new MissingPermissonException(Manifest.permission.READ_EXTERNAL_STORAGE);
                        }

                        gvFolder = GvPathHelper.getLatestGvFolderFromStorage();

                        if (gvFolder == null) {
                            // Seconds, not milliseconds, are used, so a time of 1234567 ms gives
                            // the suffix "_1234". GvPathHelper parses this number back after the
                            // last underscore. Only the name is stored here; no directory is
                            // created.
                            gvFolder = ".melbenex_DoNotDelete_" + (System.currentTimeMillis() / 1000);
                        }
                        GlobalConfigController.INSTANCE.setMelbeNexFolder(gvFolder);
                    }
                    gGalleryVaultFolder = gvFolder;
                }
            }
        }
        return gGalleryVaultFolder;
    }
}
