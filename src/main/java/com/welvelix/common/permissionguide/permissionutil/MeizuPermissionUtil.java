/*
 * Vendor-specific PermissionUtil for this ROM: it lists the permission types it cares about,
 * reports their status, and opens a settings screen or an in-app guide activity for each.
 * performItem routes a type id to a private launcher or a shared PermissionHelper launcher wrapped
 * in a Runnable, and passes it to the inherited doPerformItem with an Outside or Inside guide
 * type. The float-window and background-running paths open the same security-app screen and differ
 * only in the guide dialog posted afterward. It also overrides getWindowType to pick an overlay
 * window type by SDK level.
 */
package com.welvelix.common.permissionguide.permissionutil;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.view.WindowManager;

import com.welvelix.common.ThLog;
import com.welvelix.common.permissionguide.PermissionHelper;
import com.welvelix.common.permissionguide.PermissionUtil;
import com.welvelix.common.permissionguide.activity.CommonGuideDialogActivity;
import com.welvelix.common.permissionguide.activity.MeizuAntiKilledGuideDialogActivity;
import com.welvelix.common.permissionguide.model.PermissionItem;
import com.welvelix.common.permissionguide.model.PermissionType;
import com.welvelix.common.util.roms.MeizuUtils;

import java.util.HashSet;
import java.util.Set;

public class MeizuPermissionUtil extends PermissionUtil {

    private static final ThLog gDebug = ThLog.createCommonLogger("MeizuPermissionUtil");

    /**
     * Static detection helper, so it can be called before any instance exists.
     */
    public static boolean isMeizu() {
        return MeizuUtils.isFlyme();
    }

    /**
     * Three types are always present; usage access, notification binding and accessibility are
     * added only when the matching PermissionHelper flag says so. No NOTIFICATION_CHANNEL or
     * auto-start type is listed here. A new HashSet is built on every call.
     */
    @Override
    public Set<Integer> getCaredPermissionTypes() {
        Set<Integer> typeIds = new HashSet<>();
        typeIds.add(PermissionType.FLOAT_WINDOW);
        typeIds.add(PermissionType.ANTI_KILLED);
        typeIds.add(PermissionType.BACKGROUND_RUNNING);
        if (PermissionHelper.shouldCareUsageAccess()) {
            typeIds.add(PermissionType.USAGE_ACCESS);
        }
        if (PermissionHelper.shouldCareBindNotification()) {
            typeIds.add(PermissionType.BIND_NOTIFICATION);
        }
        if (PermissionHelper.shouldCareAccessibility()) {
            typeIds.add(PermissionType.ACCESSIBILITY);
        }
        return typeIds;
    }

    /**
     * Only ANTI_KILLED runs with the Inside guide type. The binding, usage and accessibility types
     * reuse shared PermissionHelper launchers instead of local ones. An id with no branch is only
     * logged, and doPerformItem is not called for it.
     */
    @Override
    public void performItem(final Activity activity, PermissionItem permissionItem) {
        int typeId = permissionItem.getTypeId();
        if (typeId == PermissionType.FLOAT_WINDOW) {
            doPerformItem(permissionItem, PermissionItem.Outside, new Runnable() {
                @Override
                public void run() {
                    performFloatWindowItem(activity);
                }
            });
        } else if (typeId == PermissionType.ANTI_KILLED) {
            doPerformItem(permissionItem, PermissionItem.Inside, new Runnable() {
                @Override
                public void run() {
                    performAntiKilledItem(activity);
                }
            });
        } else if (typeId == PermissionType.BACKGROUND_RUNNING) {
            doPerformItem(permissionItem, PermissionItem.Outside, new Runnable() {
                @Override
                public void run() {
                    performBackgroundRunningItem(activity);
                }
            });
        } else if (typeId == PermissionType.BIND_NOTIFICATION) {
            doPerformItem(permissionItem, PermissionItem.Outside, new Runnable() {
                @Override
                public void run() {
                    PermissionHelper.performBindNotification(activity);
                }
            });
        } else if (typeId == PermissionType.USAGE_ACCESS) {
            doPerformItem(permissionItem, PermissionItem.Outside, new Runnable() {
                @Override
                public void run() {
                    PermissionHelper.performUsageAccess(activity);
                }
            });
        } else if (typeId == PermissionType.ACCESSIBILITY) {
            doPerformItem(permissionItem, PermissionItem.Outside, new Runnable() {
                @Override
                public void run() {
                    PermissionHelper.performAccessibilityAccess(activity);
                }
            });
        } else {
            //No more permission type
            gDebug.e("Unexpected permissionType, typeId: " + typeId);
        }
    }

    /**
     * Float-window status comes from the shared PermissionHelper check, and anti-killed and
     * background running are always PermissionUnknown. Any other id, including ones this util
     * never lists, falls through to PermissionGranted.
     */
    @Override
    public int getPermissionStatus(Context context, int permissionTypeId) {
        if (permissionTypeId == PermissionType.FLOAT_WINDOW) {
            return PermissionHelper.isFloatWindowAllowed(context);
        } else if (permissionTypeId == PermissionType.ANTI_KILLED) {
            return PermissionUnknown;
        } else if (permissionTypeId == PermissionType.BACKGROUND_RUNNING) {
            return PermissionUnknown;
        } else if (permissionTypeId == PermissionType.BIND_NOTIFICATION) {
            return PermissionHelper.isBindNotificationGranted(context);
        } else if (permissionTypeId == PermissionType.USAGE_ACCESS) {
            return PermissionHelper.isUsageAccessGranted(context);
        } else if (permissionTypeId == PermissionType.ACCESSIBILITY) {
            return PermissionHelper.isAccessibilityGranted(context);
        } else {
            return PermissionGranted;
        }
    }

    /**
     * The SDK check is needed because TYPE_APPLICATION_OVERLAY exists only from API 26; earlier
     * levels get TYPE_TOAST instead.
     */
    @Override
    public int getWindowType() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            return WindowManager.LayoutParams.TYPE_TOAST;
        }
    }

    /**
     * Opens the security app's permission screen by explicit class name. true means startActivity
     * returned; false means an exception was caught and logged. Both callers post their guide only
     * on true.
     */
    private boolean openPermissionSettingActivity(Activity activity) {
        Intent intent = new Intent();
        intent.setClassName("com.meizu.safe", "com.meizu.safe.permission.PermissionMainActivity");
        try {
            activity.startActivity(intent);
            return true;
        } catch (Exception e) {
            gDebug.e(e);
        }
        return false;
    }

    /**
     * Posts the float-window guide 500 ms after the permission screen opens, through a Handler
     * bound to the calling thread's Looper. Nothing is shown if the screen could not be opened.
     */
    private void performFloatWindowItem(final Activity activity) {
        if (openPermissionSettingActivity(activity)) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    CommonGuideDialogActivity.show(activity, CommonGuideDialogActivity.SAY_WHAT_MEIZU_HOW_TO_ALLOW_FLOAT_WINDOW);
                }
            }, 500);
        }
    }

    /**
     * Same flow as the float-window path, with only the guide constant changed to the
     * background-running one.
     */
    private void performBackgroundRunningItem(final Activity activity) {
        if (openPermissionSettingActivity(activity)) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    CommonGuideDialogActivity.show(activity, CommonGuideDialogActivity.SAY_WHAT_MEIZU_HOW_TO_ALLOW_BACKGROUND_RUNNING);
                }
            }, 500);
        }
    }

    /**
     * Starts the in-app anti-killed guide activity directly; no system settings screen is
     * involved.
     */
    private void performAntiKilledItem(Activity activity) {
        Intent intent = new Intent(activity, MeizuAntiKilledGuideDialogActivity.class);
        activity.startActivity(intent);
    }
}
