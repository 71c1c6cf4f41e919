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
import com.welvelix.common.util.roms.OnePlusUtils;

import java.util.HashSet;
import java.util.Set;

/**
 * OnePlus counterpart: fewer types, and a 500ms delay before guide dialogs.
 */
public class OnePlusPermissionUtil extends PermissionUtil {

    private static final ThLog gDebug = ThLog.createCommonLogger("OnePlusPermissionUtil");

    private static final String BATTERY_OPTIMIZE_ACTIVITY = "com.android.settings.Settings$BgOptimizeAppListActivity";
    private static final String BATTERY_OPTIMIZE_PACKAGE = "com.android.settings";

    public static boolean isOnePlus() {
        return OnePlusUtils.isOnePlus();
    }

    @Override
    public Set<Integer> getCaredPermissionTypes() {
        Set<Integer> caredPermissionTypeIds = new HashSet<>();

        // The float window type is offered only on M and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            caredPermissionTypeIds.add(1);
        }
        caredPermissionTypeIds.add(4);
        // only has background_running, not has auto_start.
        caredPermissionTypeIds.add(3);

        if (PermissionHelper.shouldCareUsageAccess()) {
            caredPermissionTypeIds.add(8);
        }

        if (PermissionHelper.shouldCareBindNotification()) {
            caredPermissionTypeIds.add(5);
        }

        if (PermissionHelper.shouldCareAccessibility()) {
            caredPermissionTypeIds.add(9);
        }

        return caredPermissionTypeIds;
    }

    /**
     * Type 4 is the only one passed 1 to doPerformItem. Unknown ids are only logged.
     */
    @Override
	public void performItem(final Activity activity, PermissionItem permissionItem) {

        int typeId = permissionItem.getTypeId();

        if (typeId == 1) {
            doPerformItem(permissionItem, 0, new Runnable() {
                @Override
                public void run() {
                    performFloatWindow(activity);
                }
            });
        } else if (typeId == 4) {
            doPerformItem(permissionItem, 1, new Runnable() {
                @Override
                public void run() {
                    performAntiKilledItem(activity);
                }
            });
        } else if (typeId == 5) {
            doPerformItem(permissionItem, 0, new Runnable() {
                @Override
                public void run() {
                    PermissionHelper.performBindNotification(activity);
                }
            });
        } else if (typeId == 3) {
            doPerformItem(permissionItem, 0, new Runnable() {
                @Override
                public void run() {
                    performBackgroundRunningItem(activity);
                }
            });
        } else if (typeId == 8) {
            doPerformItem(permissionItem, 0, new Runnable() {
                @Override
                public void run() {
                    PermissionHelper.performUsageAccess(activity);
                }
            });
        } else if (typeId == 9) {
            doPerformItem(permissionItem, 0, new Runnable() {
                @Override
                public void run() {
                    PermissionHelper.performAccessibilityAccess(activity);
                }
            });
        } else {
            gDebug.e("Unexpected permission type, typeId: " + typeId);
        }
    }

    /**
     * If the overlay settings screen cannot be started, only an error is logged and no guide is
     * shown.
     */
    private void performFloatWindow(final Activity activity) {
        if (PermissionHelper.startFloatWindowActivity(activity)) {
            // success start setting
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    CommonGuideDialogActivity.show(activity, 4);
                }
            }, 500);
        } else {
            gDebug.e("Fail to start float window activity!");
        }
    }

    private void performAntiKilledItem(Activity activity) {
        activity.startActivity(new Intent(activity, OnePlusAntiKilledGuideDialogActivity.class));
    }

    /**
     * The guide with step 128 is scheduled after 500ms even when the battery optimization screen
     * failed to open, because scheduling sits outside the try.
     */
    private void performBackgroundRunningItem(final Activity activity) {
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
                CommonGuideDialogActivity.show(activity, 128);
            }
        }, 500);
    }

    /**
     * Types 4 and 3 have no check and return -1. Any id not listed returns 1, unlike
     * MiuiPermissionUtil, which returns -1 for unlisted ids.
     */
    @Override
    public int getPermissionStatus(Context context, int typeId) {
        if (typeId == 1) {
            return PermissionHelper.isFloatWindowAllowed(context);
        } else if (typeId == 4) {
            return -1;
        } else if (typeId == 5) {
            return PermissionHelper.isBindNotificationGranted(context);
        } else if (typeId == 3) {
            return -1;
        } else if (typeId == 8) {
            return PermissionHelper.isUsageAccessGranted(context);
        } else if (typeId == 9) {
            return PermissionHelper.isAccessibilityGranted(context);
        } else {
            return 1;
        }
    }
}
