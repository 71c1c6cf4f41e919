/*
 * Selects, once per process, a ROM-specific implementation of the RomUtils interface and returns
 * it to callers. It also declares that interface, a guide-item holder with its click handler, and
 * a permissive base class. The base class reports everything allowed, returns null names and
 * reports no notch. It also provides a reflective app-ops check that subclasses use for permission
 * queries.
 */
package com.welvelix.common.util.roms;

import android.app.AppOpsManager;
import android.content.Context;
import android.os.Binder;
import android.os.Build;

import com.welvelix.common.ThLog;

import java.lang.reflect.Method;

public class RomUtilsController {
    private static final ThLog gDebug = ThLog.createCommonLogger(ThLog.getDecryptedLogTag("350002312B0E1A142C000A2B15190B030A16"));

    private static RomUtils gRomUtils;

    /**
     * Synchronized lazy selection: the first detector that matches wins, in the order MIUI, EMUI,
     * ZTE, Smartisan, OPPO, vivo, Flyme, so the order decides the result when several would match.
     * Later calls return the cached choice.
     */
    public static synchronized RomUtils getRomUtils() {
        if (gRomUtils == null) {
            if (MiuiUtils.isMiui()) {
                gRomUtils = MiuiUtils.getInstance();
            } else if (HuaweiUtils.isEmui()) {
                gRomUtils = HuaweiUtils.getInstance();
            } else if (ZteUtils.isZte()) {
                gRomUtils = ZteUtils.getInstance();
            } else if (ChuiziUtils.isSmartisan()) {
                gRomUtils = ChuiziUtils.getInstance();
            } else if (OppoUtils.isOppo()) {
                gRomUtils = OppoUtils.getInstance();
            } else if (VivoUtils.isVivo()) {
                gRomUtils = VivoUtils.getInstance();
            } else if (MeizuUtils.isFlyme()) {
                gRomUtils = MeizuUtils.getInstance();
            } else {
                // No detector matched, so the permissive defaults are used.
                gRomUtils = new BaseRomUtils();
            }
        }

        return gRomUtils;
    }

    /**
     * Plain holder pairing a title and description with the handler that acts on the item.
     */
    public static class EnableLockGuideItem {
        public String title;
        public String description;

        public EnableLockGuideItemHandler itemHandler;
    }

    /**
     * Callback for a guide item: handleClick performs its action and isDone reports whether it is
     * already satisfied.
     */
    public interface EnableLockGuideItemHandler {
        void handleClick();

        boolean isDone();
    }

    /**
     * The base implementation returns null from getRomName and getRomVersionName, so callers must
     * handle null names.
     */
    public interface RomUtils {
        String getRomName();

        String getRomVersionName();

        boolean isAutoStartAllowed(Context context);

        boolean isBackgroundRunningAllowed(Context context);

        boolean isFloatWindowAllowed(Context context);

        void openFloatWindowPermissionActivity(Context context);

        boolean isCameraAllowed(Context context);

        void openCameraPermissionActivity(Context context);

        boolean isHeadsUpNotificationAllowed(Context context);

        boolean hasNotchInScreen(Context context);

        int getNotchHeight(Context context);
    }

    /**
     * Defaults: every permission check returns true, both open methods do nothing, no notch,
     * height 0.
     */
    protected static class BaseRomUtils implements RomUtils {

        @Override
        public boolean isAutoStartAllowed(Context context) {
            return true;
        }

        @Override
        public String getRomName() {
            return null;
        }

        @Override
        public String getRomVersionName() {
            return null;
        }

        @Override
        public boolean isBackgroundRunningAllowed(Context context) {
            return true;
        }

        @Override
        public boolean isFloatWindowAllowed(Context context) {
            return true;
        }

        @Override
        public void openFloatWindowPermissionActivity(Context context) {
        }

        @Override
        public boolean isCameraAllowed(Context context) {
            return true;
        }

        @Override
        public void openCameraPermissionActivity(Context context) {
        }

        @Override
        public boolean isHeadsUpNotificationAllowed(Context context) {
            return true;
        }

        @Override
        public boolean hasNotchInScreen(Context context) {
            return false;
        }

        @Override
        public int getNotchHeight(Context context) {
            return 0;
        }

        /**
         * Calls AppOpsManager.checkOp(int, int, String) by reflection with the given op code,
         * Binder's calling uid and this package. Returns true only for MODE_ALLOWED. Below KitKat,
         * or when reflection throws, it logs and returns false.
         */
        static boolean checkOp(Context context, int op) {
            final int version = Build.VERSION.SDK_INT;
            if (version >= Build.VERSION_CODES.KITKAT) {
                AppOpsManager manager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
                try {
                    Class clazz = AppOpsManager.class;
                    Method method = clazz.getMethod("checkOp", int.class, int.class, String.class);
                    method.setAccessible(true);
                    int mode = (Integer) method.invoke(manager, op, Binder.getCallingUid(), context.getPackageName());
                    if (AppOpsManager.MODE_ALLOWED == mode) {
                        return true;
                    }
                } catch (Exception e) {
                    // Only the exception message is logged; the result falls through to false.
                    gDebug.e(e.getMessage());
                }

            } else {
                gDebug.e("Below API 19 cannot invoke!");
            }

            return false;
        }
    }
}
