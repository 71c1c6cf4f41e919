/*
 * Fallback permission-guide behaviour for devices without vendor-specific handling. It lists only
 * types that standard Android settings can grant and delegates status checks and launches to
 * PermissionHelper. performItem wraps each launch in a Runnable for the inherited doPerformItem,
 * with every item marked Outside. getWindowType picks the overlay window type by API level.
 */
package com.welvelix.common.permissionguide.permissionutil;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.view.WindowManager;

import com.welvelix.common.ThLog;
import com.welvelix.common.permissionguide.PermissionHelper;
import com.welvelix.common.permissionguide.PermissionUtil;
import com.welvelix.common.permissionguide.activity.CommonGuideDialogActivity;
import com.welvelix.common.permissionguide.model.PermissionItem;
import com.welvelix.common.permissionguide.model.PermissionType;

import java.util.HashSet;
import java.util.Set;

public class OtherPermissionUtil extends PermissionUtil {
    private static final ThLog gDebug = ThLog.createCommonLogger("OtherPermissionUtil");

    @Override
    public Set<Integer> getCaredPermissionTypes() {
        Set<Integer> types = new HashSet<>();
        // Float window is listed only from API 23, where overlay permission is a per-app user
        // setting. The remaining types follow the PermissionHelper shouldCare switches.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            types.add(PermissionType.FLOAT_WINDOW);
        }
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
                    performFloatWindow(activity);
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
        } else if (permissionType == PermissionType.ACCESSIBILITY) {
            doPerformItem(permissionItem, PermissionItem.Outside, new Runnable() {
                @Override
                public void run() {
                    PermissionHelper.performAccessibilityAccess(activity);
                }
            });
        } else {
            // An unknown id is only logged and never reaches doPerformItem.
            gDebug.e("Unexpected permission type, typeId: " + permissionType);
        }
    }

    private void performFloatWindow(final Activity activity) {
        // The guide is scheduled only when startFloatWindowActivity reports that the settings
        // screen started. The 500 ms delay runs on a Handler bound to the calling thread's Looper,
        // after the screen was requested.
        if (PermissionHelper.startFloatWindowActivity(activity)) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    CommonGuideDialogActivity.show(activity, CommonGuideDialogActivity.SAY_WHAT_SINGLE_OPTION_ENABLE);
                }
            }, 500);
        } else {
            gDebug.e("Fail to start float window activity!");
        }
    }

    @Override
    public int getPermissionStatus(Context context, int permissionTypeId) {
        // Types this class does not list fall through to PermissionGranted, so AUTO_START, for
        // example, never shows as missing here.
        if (permissionTypeId == PermissionType.FLOAT_WINDOW) {
            return PermissionHelper.isFloatWindowAllowed(context);
        } else if (permissionTypeId == PermissionType.BIND_NOTIFICATION) {
            return PermissionHelper.isBindNotificationGranted(context);
        } else if (permissionTypeId == PermissionType.USAGE_ACCESS) {
            return PermissionHelper.isUsageAccessGranted(context);
        } else if (permissionTypeId == PermissionType.ACCESSIBILITY) {
            return PermissionHelper.isAccessibilityGranted(context);
        }
        return PermissionGranted;
    }

    @Override
    public int getWindowType() {
        // From API 26 app overlays must use TYPE_APPLICATION_OVERLAY, because the older system
        // window types are refused. Earlier releases get TYPE_SYSTEM_ERROR.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            return WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        }
    }
}
