/*
 * Adapts the ROM utility interface to Xiaomi MIUI devices. Detection and version checks read the
 * MIUI version system property. The float-window and camera checks go through the shared app-ops
 * helper from KitKat on. Both permission screens lead to one launcher that picks a settings or
 * security-center activity by MIUI version and starts it only if some activity resolves the
 * intent. Auto start and heads-up notifications are reported as not allowed.
 */
package com.welvelix.common.util.roms;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.welvelix.common.ThLog;
import com.welvelix.common.util.AndroidUtils;

import java.util.List;

public class MiuiUtils extends RomUtilsController.BaseRomUtils {

    private static final ThLog gDebug = ThLog.createCommonLogger(ThLog.getDecryptedLogTag("2A061A0D0A131F0B1C"));

    private static MiuiUtils gInstance;

    private MiuiUtils() {

    }

    /**
     * Lazy singleton that takes the class lock only while the instance has not yet been created.
     */
    public static MiuiUtils getInstance() {
        if (gInstance == null) {
            synchronized (MiuiUtils.class) {
                if (gInstance == null) {
                    gInstance = new MiuiUtils();
                }
            }
        }
        return gInstance;
    }

    /**
     * Any non-empty MIUI version property marks the device as MIUI.
     */
    public static boolean isMiui() {
        String miuiVersionName = getVersionName();
        return !TextUtils.isEmpty(miuiVersionName);
    }

    /**
     * The version checks need an exact, case-insensitive match: "V5" matches isV5, while "V12"
     * matches none of the three.
     */
    public static boolean isV5() {
        String miuiVersionName = getVersionName();
        return "v5".equalsIgnoreCase(miuiVersionName);
    }

    public static boolean isV6() {
        String miuiVersionName = getVersionName();
        return "v6".equalsIgnoreCase(miuiVersionName);
    }

    public static boolean isV7() {
        String miuiVersionName = getVersionName();
        return "v7".equalsIgnoreCase(miuiVersionName);
    }

    /**
     * True unless the locale property is exactly zh-CN, ignoring case, so a missing or empty
     * property also counts as global.
     */
    public static boolean isGlobal() {
        String locale = AndroidUtils.getSystemProperty("ro.product.locale");
        return !"zh-CN".equalsIgnoreCase(locale);
    }

    public static String getVersionName() {
        return AndroidUtils.getSystemProperty("ro.miui.ui.version.name");
    }

    @Override
    public String getRomVersionName() {
        return getVersionName();
    }

    @Override
    public String getRomName() {
        return "miui";
    }

    @Override
    public boolean isAutoStartAllowed(Context context) {
        return false;
    }

    /**
     * Chooses a screen by MIUI version. V5 gets the standard app details settings page, V6 and V7
     * get the security center's AppPermissionsEditorActivity, and any other version gets
     * PermissionsEditorActivity. The package name is passed in extra_pkgname for the last two.
     */
    public void openPermissionManagerActivity(Context context) {
        String miuiVersion = getRomVersionName();
        if (miuiVersion != null) {
            Intent i = null;
            if (miuiVersion.equalsIgnoreCase("V5")) {    //原生
                i = new Intent();
                i.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                i.setData(Uri.fromParts("package", context.getPackageName(), null));
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            } else if (miuiVersion.equalsIgnoreCase("V6") || miuiVersion.equalsIgnoreCase("V7")) { //MIUI_V6, MIUI_V7
                i = new Intent("miui.intent.action.APP_PERM_EDITOR");
                i.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.AppPermissionsEditorActivity");
                i.putExtra("extra_pkgname", context.getPackageName());
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            } else {
                i = new Intent("miui.intent.action.APP_PERM_EDITOR");
                i.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity");
                i.putExtra("extra_pkgname", context.getPackageName());
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            // Checking resolution first avoids starting an intent that no activity on this build
            // can handle; in that case only an error is logged.
            if (isIntentAvailable(context, i)) {
                try {
                    context.startActivity(i);
                } catch (Exception e) {
                    gDebug.e(e);
                }
            } else {
                gDebug.e("Intent is not available!");
            }
        } else {
            gDebug.e("failed to get the MIUI version Name!");
        }
    }

    /**
     * True only when the intent is non-null and the package manager finds at least one activity
     * for it. A query that throws is logged and counts as unavailable.
     */
    private static boolean isIntentAvailable(Context context, Intent intent) {
        if (intent != null) {
            final PackageManager packageManager;
            List<ResolveInfo> list;
            try {
                packageManager = context.getApplicationContext().getPackageManager();
                list = packageManager.queryIntentActivities(intent, PackageManager.GET_ACTIVITIES);
            } catch (Exception e) {
                gDebug.e("Exception", e);
                return false;
            }
            if (list.size() > 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isFloatWindowAllowed(Context context) {
        // From KitKat on, the answer comes from app op 24 through checkOp. Before that, it tests
        // bit 27 of the application flags: flags containing 0x08000000 give true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return checkOp(context, 24);
        } else {
            final int flag = context.getApplicationInfo().flags;
            gDebug.d("Miui ApplicationInfo flag: " + flag);
            return (context.getApplicationInfo().flags & (1 << 27)) != 0;
        }
    }

    @Override
    public void openFloatWindowPermissionActivity(Context context) {
        openPermissionManagerActivity(context);
    }

    @Override
    public boolean isCameraAllowed(Context context) {
        // Below KitKat no app-ops query is made and the camera is treated as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return checkOp(context, 26);
        }

        return true;
    }

    @Override
    public void openCameraPermissionActivity(Context context) {
        openPermissionManagerActivity(context);
    }

    @Override
    public boolean isHeadsUpNotificationAllowed(Context context) {
        return false;
    }
}
