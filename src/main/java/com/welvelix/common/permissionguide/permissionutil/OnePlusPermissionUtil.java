/*
 * Gives permission guidance for OnePlus on top of PermissionUtil: it lists the permission types
 * that apply, opens a screen for each one and checks the status where it can. performItem maps a
 * type id to a handler and hands it to the inherited doPerformItem inside a Runnable; ANTI_KILLED
 * alone is marked Inside and opens an in-app guide activity. Guides shown over a settings screen
 * are posted 500 ms later on a Handler. getPermissionStatus returns Unknown for anti-killed and
 * background running and Granted for any type it has no branch for.
 */
package com.welvelix.common.permissionguide.permissionutil;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;

import com.welvelix.common.ThLog;
import com.welvelix.common.permissionguide.PermissionHelper;
import com.welvelix.common.permissionguide.PermissionUtil;
import com.welvelix.common.permissionguide.activity.CommonGuideDialogActivity;
import com.welvelix.common.permissionguide.activity.OnePlusAntiKilledGuideDialogActivity;
import com.welvelix.common.permissionguide.model.PermissionItem;
import com.welvelix.common.permissionguide.model.PermissionType;
import com.welvelix.common.util.roms.OnePlusUtils;

import java.util.HashSet;
import java.util.Set;

public class OnePlusPermissionUtil extends PermissionUtil {

    private static final ThLog gDebug = ThLog.createCommonLogger("OnePlusPermissionUtil");

    /**
     * The stock Settings battery-optimization app list, opened by explicit component for the
     * background-running item.
     */
    private static final String BATTERY_OPTIMIZE_ACTIVITY = "com.android.settings.Settings$BgOptimizeAppListActivity";
    private static final String BATTERY_OPTIMIZE_PACKAGE = "com.android.settings";

    public static boolean isOnePlus() {
        return OnePlusUtils.isOnePlus();
    }

    @Override
    public Set<Integer> getCaredPermissionTypes() {
        // A new set on every call. Float window is added only on Android M and later; usage
        // access, notification binding and accessibility depend on PermissionHelper's flags.
        Set<Integer> caredPermissionTypeIds = new HashSet<>();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            caredPermissionTypeIds.add(PermissionType.FLOAT_WINDOW);
        }
        caredPermissionTypeIds.add(PermissionType.ANTI_KILLED);
        // only has background_running, not has auto_start.
        caredPermissionTypeIds.add(PermissionType.BACKGROUND_RUNNING);

        if (PermissionHelper.shouldCareUsageAccess()) {
            caredPermissionTypeIds.add(PermissionType.USAGE_ACCESS);
        }

        if (PermissionHelper.shouldCareBindNotification()) {
            caredPermissionTypeIds.add(PermissionType.BIND_NOTIFICATION);
        }

        if (PermissionHelper.shouldCareAccessibility()) {
            caredPermissionTypeIds.add(PermissionType.ACCESSIBILITY);
        }

        return caredPermissionTypeIds;
    }

    @Override
	public void performItem(final Activity activity, PermissionItem permissionItem) {

        // There is no AUTO_START branch here. An id not listed below only gets an error log, and
        // doPerformItem is not called.
        int typeId = permissionItem.getTypeId();

        if (typeId == PermissionType.FLOAT_WINDOW) {
            doPerformItem(permissionItem, PermissionItem.Outside, new Runnable() {
                @Override
                public void run() {
                    performFloatWindow(activity);
                }
            });
        } else if (typeId == PermissionType.ANTI_KILLED) {
            doPerformItem(permissionItem, PermissionItem.Inside, new Runnable() {
                @Override
                public void run() {
                    performAntiKilledItem(activity);
                }
            });
        } else if (typeId == PermissionType.BIND_NOTIFICATION) {
            doPerformItem(permissionItem, PermissionItem.Outside, new Runnable() {
                @Override
                public void run() {
                    PermissionHelper.performBindNotification(activity);
                }
            });
        } else if (typeId == PermissionType.BACKGROUND_RUNNING) {
            doPerformItem(permissionItem, PermissionItem.Outside, new Runnable() {
                @Override
                public void run() {
                    performBackgroundRunningItem(activity);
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
                    // Accessibility goes straight to PermissionHelper's general screen, with no
                    // attempt to open the service toggle directly.
                    PermissionHelper.performAccessibilityAccess(activity);
                }
            });
        } else {
            gDebug.e("Unexpected permission type, typeId: " + typeId);
        }
    }

    private void performFloatWindow(final Activity activity) {
        // This method has no fallback screen: if startFloatWindowActivity reports failure, the
        // failure is logged and no guide is shown.
        if (PermissionHelper.startFloatWindowActivity(activity)) {
            // success start setting
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    CommonGuideDialogActivity.show(activity, CommonGuideDialogActivity.SAY_WHAT_SINGLE_OPTION_ENABLE);
                }
            }, 500);
        } else {
            gDebug.e("Fail to start float window activity!");
        }
    }

    private void performAntiKilledItem(Activity activity) {
        // An explicit intent to this app's own OnePlus guide activity; no system screen is
        // involved.
        activity.startActivity(new Intent(activity, OnePlusAntiKilledGuideDialogActivity.class));
    }

    private void performBackgroundRunningItem(final Activity activity) {
        // Only ActivityNotFoundException is caught, and it does not stop the method: the guide
        // below is still posted 500 ms later whether or not the battery screen opened.
        try {
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(BATTERY_OPTIMIZE_PACKAGE, BATTERY_OPTIMIZE_ACTIVITY));
            activity.startActivity(intent);
        } catch (ActivityNotFoundException anf) {
            gDebug.e(anf);
        }

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                CommonGuideDialogActivity.show(activity, CommonGuideDialogActivity.SAY_WHAT_ONEPLUS_HOW_TO_ALLOW_BACKGROUND_RUNNING);
            }
        }, 500);
    }

    @Override
    public int getPermissionStatus(Context context, int typeId) {
        // Anti-killed and background running have no check and report Unknown. Any type id without
        // a branch returns PermissionGranted rather than Unknown.
        if (typeId == PermissionType.FLOAT_WINDOW) {
            return PermissionHelper.isFloatWindowAllowed(context);
        } else if (typeId == PermissionType.ANTI_KILLED) {
            return PermissionUnknown;
        } else if (typeId == PermissionType.BIND_NOTIFICATION) {
            return PermissionHelper.isBindNotificationGranted(context);
        } else if (typeId == PermissionType.BACKGROUND_RUNNING) {
            return PermissionUnknown;
        } else if (typeId == PermissionType.USAGE_ACCESS) {
            return PermissionHelper.isUsageAccessGranted(context);
        } else if (typeId == PermissionType.ACCESSIBILITY) {
            return PermissionHelper.isAccessibilityGranted(context);
        } else {
            return PermissionGranted;
        }
    }
}
