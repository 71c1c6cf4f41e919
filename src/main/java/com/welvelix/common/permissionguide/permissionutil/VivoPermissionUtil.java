/*
 * Permission-guide behaviour for devices detected by VivoUtils. Float window, float window on lock
 * screen, anti-killed and auto start have no readable state and report PermissionUnknown; the
 * other types are read through PermissionHelper. Anti-killed opens this app's own guide activity
 * and is marked Inside. The other three vendor items each launch the same secure-manager app
 * through its launch intent and, 2 seconds later, show a CommonGuideDialogActivity whose SAY_WHAT
 * code names the switch to find there.
 */
package com.welvelix.common.permissionguide.permissionutil;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.welvelix.common.ThLog;
import com.welvelix.common.permissionguide.PermissionHelper;
import com.welvelix.common.permissionguide.PermissionUtil;
import com.welvelix.common.permissionguide.activity.CommonGuideDialogActivity;
import com.welvelix.common.permissionguide.activity.VivoAntiKilledGuideDialogActivity;
import com.welvelix.common.permissionguide.model.PermissionItem;
import com.welvelix.common.permissionguide.model.PermissionType;
import com.welvelix.common.util.roms.VivoUtils;

import java.util.HashSet;
import java.util.Set;

public class VivoPermissionUtil extends PermissionUtil {
    private static final ThLog gDebug = ThLog.fromClass(VivoPermissionUtil.class);

    /**
     * The package whose launch intent opens the screen for float window, lock-screen float window
     * and auto start. getLaunchIntentForPackage returns null when the package is not installed or
     * has no launcher activity, and each caller then returns without a guide.
     */
    private static final String PKG_NAME_SECURE_MANAGER = "com.iqoo.secure";

    public static boolean isVivo() {
        return VivoUtils.isVivo();
    }

    @Override
    public Set<Integer> getCaredPermissionTypes() {
        Set<Integer> types = new HashSet<>();
        // The four vendor-specific types are always listed. The remaining three follow the
        // PermissionHelper shouldCare switches.
        types.add(PermissionType.FLOAT_WINDOW);
        types.add(PermissionType.FLOAT_WINDOW_ON_LOCK_SCREEN);
        types.add(PermissionType.ANTI_KILLED);
        types.add(PermissionType.AUTO_START);
        if (PermissionHelper.shouldCareBindNotification()) {
            types.add(PermissionType.BIND_NOTIFICATION);
        }
        if (PermissionHelper.shouldCareUsageAccess()) {
            types.add(PermissionType.USAGE_ACCESS);
        }
        if (PermissionHelper.shouldCareAccessibility()) {
            types.add(PermissionType.ACCESSIBILITY);
        }
        return types;
    }

    @Override
    public void performItem(final Activity activity, PermissionItem permissionItem) {
        int permissionType = permissionItem.getTypeId();

        if (permissionType == PermissionType.FLOAT_WINDOW) {
            doPerformItem(permissionItem, PermissionItem.Outside, new Runnable() {
                @Override
                public void run() {
                    performFloatWindowItem(activity);
                }
            });

        } else if (permissionType == PermissionType.FLOAT_WINDOW_ON_LOCK_SCREEN) {
            doPerformItem(permissionItem, PermissionItem.Outside, new Runnable() {
                @Override
                public void run() {
                    performFloatWindowItemOnLockScreen(activity);
                }
            });

        } else if (permissionType == PermissionType.ANTI_KILLED) {
            // Marked Inside because the action starts this app's
            // VivoAntiKilledGuideDialogActivity; every other type here is Outside.
            doPerformItem(permissionItem, PermissionItem.Inside, new Runnable() {
                @Override
                public void run() {
                    performAntiKilledItem(activity);
                }
            });

        } else if (permissionType == PermissionType.AUTO_START) {
            doPerformItem(permissionItem, PermissionItem.Outside, new Runnable() {
                @Override
                public void run() {
                    performAutoStartItem(activity);
                }
            });
        } else if (permissionType == PermissionType.BIND_NOTIFICATION) {
            doPerformItem(permissionItem, PermissionItem.Outside, new Runnable() {
                @Override
                public void run() {
                    PermissionHelper.performBindNotification(activity);
                }
            });

        } else if (permissionType == PermissionType.USAGE_ACCESS) {
            doPerformItem(permissionItem, PermissionItem.Outside, new Runnable() {
                @Override
                public void run() {
                    PermissionHelper.performUsageAccess(activity);
                }
            });

        }  else if (permissionType == PermissionType.ACCESSIBILITY) {
            doPerformItem(permissionItem, PermissionItem.Outside, new Runnable() {
                @Override
                public void run() {
                    PermissionHelper.performAccessibilityAccess(activity);
                }
            });
        } else {
            gDebug.e("Unexpected permission type, typeId: " + permissionType);
        }
    }

    @Override
    public int getPermissionStatus(Context context, int permissionTypeId) {
        if (permissionTypeId == PermissionType.FLOAT_WINDOW) {
            // Float window goes through the private isFloatWindowAllowed below rather than
            // PermissionHelper, so it also comes back as PermissionUnknown.
            return isFloatWindowAllowed(context);
        } else if (permissionTypeId == PermissionType.FLOAT_WINDOW_ON_LOCK_SCREEN) {
            return PermissionUnknown;
        } else if (permissionTypeId == PermissionType.ANTI_KILLED) {
            return PermissionUnknown;
        } else if (permissionTypeId == PermissionType.AUTO_START) {
            return PermissionUnknown;
        } else if (permissionTypeId == PermissionType.BIND_NOTIFICATION) {
            return PermissionHelper.isBindNotificationGranted(context);
        } else if (permissionTypeId == PermissionType.USAGE_ACCESS) {
            return PermissionHelper.isUsageAccessGranted(context);
        } else if (permissionTypeId == PermissionType.ACCESSIBILITY) {
            return PermissionHelper.isAccessibilityGranted(context);
        }
        // Any id this class does not list is reported as granted.
        return PermissionGranted;
    }

    /**
     * Always returns PermissionUnknown and never reads the context.
     */
    private int isFloatWindowAllowed(Context context) {
        return PermissionUnknown;
    }

    private void performFloatWindowItem(final Activity activity) {
        try {
            Intent i = activity.getPackageManager().getLaunchIntentForPackage(PKG_NAME_SECURE_MANAGER);
            if(i == null){
                return;
            }
            activity.startActivity(i);
            // The guide is posted 2000 ms after the manager app is started, on the calling
            // thread's Looper. The two methods below repeat this pattern with different SAY_WHAT
            // codes.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    CommonGuideDialogActivity.show(activity, CommonGuideDialogActivity.SAY_WHAT_VIVO_HOW_TO_ALLOW_FLOAT_WINDOW);
                }
            }, 2000);
        } catch (Exception e) {
            gDebug.e(e);
        }
    }

    /**
     * Same launch-then-guide flow as performFloatWindowItem; only the guide text differs, pointing
     * at the lock-screen float window switch.
     */
    private void performFloatWindowItemOnLockScreen(final Activity activity) {
        try {
            Intent i = activity.getPackageManager().getLaunchIntentForPackage(PKG_NAME_SECURE_MANAGER);
            if(i == null){
                return;
            }
            activity.startActivity(i);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    CommonGuideDialogActivity.show(activity, CommonGuideDialogActivity.SAY_WHAT_VIVO_HOW_TO_ALLOW_FLOAT_WINDOW_ON_LOCK_SCREEN);
                }
            }, 2000);
        } catch (Exception e) {
            gDebug.e(e);
        }
    }

    /**
     * Same flow for auto start. Any exception, including failure to start the manager app, is
     * logged and no guide is posted.
     */
    private void performAutoStartItem(final Activity activity) {
        try {
            Intent i = activity.getPackageManager().getLaunchIntentForPackage(PKG_NAME_SECURE_MANAGER);
            if(i == null){
                return;
            }
            activity.startActivity(i);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    CommonGuideDialogActivity.show(activity, CommonGuideDialogActivity.SAY_WHAT_VIVO_HOW_TO_ENABLE_AUTO_START);
                }
            }, 2000);
        } catch (Exception e) {
            gDebug.e(e);
        }
    }

    private void performAntiKilledItem(Activity activity) {
        // Not wrapped in a try, unlike the secure-manager launches, because it starts an activity
        // of this app.
        Intent intent = new Intent(activity, VivoAntiKilledGuideDialogActivity.class);
        activity.startActivity(intent);
    }
}
