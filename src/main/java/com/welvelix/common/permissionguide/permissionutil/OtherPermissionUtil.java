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

import java.util.HashSet;
import java.util.Set;

/**
 * Guide used when no ROM-specific class applies. Only the standard settings-based types are
 * offered.
 */
public class OtherPermissionUtil extends PermissionUtil {
    private static final ThLog gDebug = ThLog.createCommonLogger("OtherPermissionUtil");

    @Override
    public Set<Integer> getCaredPermissionTypes() {
        Set<Integer> types = new HashSet<>();
        // The overlay permission settings screen exists only from M, so float window is not
        // offered on earlier versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            types.add(1);
        }
        if (PermissionHelper.shouldCareBindNotification()) {
            types.add(5);
        }
        if (PermissionHelper.shouldCareUsageAccess()) {
            types.add(8);
        }
        if (PermissionHelper.shouldCareAccessibility()) {
            types.add(9);
        }
        return types;
    }

    @Override
    public void performItem(final Activity activity, PermissionItem permissionItem) {
        int permissionType = permissionItem.getTypeId();

        if (permissionType == 1) {
            doPerformItem(permissionItem, 0, new Runnable() {
                @Override
                public void run() {
                    performFloatWindow(activity);
                }
            });
        } else if (permissionType == 5) {
            doPerformItem(permissionItem, 0, new Runnable() {
                @Override
                public void run() {
                    PermissionHelper.performBindNotification(activity);
                }
            });
        } else if (permissionType == 8) {
            doPerformItem(permissionItem, 0, new Runnable() {
                @Override
                public void run() {
                    PermissionHelper.performUsageAccess(activity);
                }
            });
        } else if (permissionType == 9) {
            doPerformItem(permissionItem, 0, new Runnable() {
                @Override
                public void run() {
                    PermissionHelper.performAccessibilityAccess(activity);
                }
            });
        } else {
            gDebug.e("Unexpected permission type, typeId: " + permissionType);
        }
    }

    private void performFloatWindow(final Activity activity) {
        if (PermissionHelper.startFloatWindowActivity(activity)) {
            // The guide is posted 500 ms later so it starts after the settings screen. The no-arg
            // Handler binds to the calling thread's Looper, so this must run on a thread that has
            // one, such as the main thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    CommonGuideDialogActivity.show(activity, 4);
                }
            }, 500);
        } else {
            gDebug.e("Fail to start float window activity!");
        }
    }

    @Override
    public int getPermissionStatus(Context context, int permissionTypeId) {
        // Ids this class does not offer report 1.
        if (permissionTypeId == 1) {
            return PermissionHelper.isFloatWindowAllowed(context);
        } else if (permissionTypeId == 5) {
            return PermissionHelper.isBindNotificationGranted(context);
        } else if (permissionTypeId == 8) {
            return PermissionHelper.isUsageAccessGranted(context);
        } else if (permissionTypeId == 9) {
            return PermissionHelper.isAccessibilityGranted(context);
        }
        return 1;
    }

    @Override
    public int getWindowType() {
        // From O, app overlays must use TYPE_APPLICATION_OVERLAY, because the older system window
        // types are refused for them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            return WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        }
    }
}
