/*
 * Permission-guide behaviour for devices detected by SamsungUtils: it lists the relevant
 * permission types, reads their state and opens the matching settings screens. performItem routes
 * each PermissionItem type to a Runnable given to the inherited doPerformItem. Most launches open
 * a settings screen and then show a CommonGuideDialogActivity, either after a short Handler delay
 * or immediately, whose SAY_WHAT code explains the step. The background-running item is listed and
 * handled only for the two device variants that openBatteryManager knows how to reach.
 */
package com.welvelix.common.permissionguide.permissionutil;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;

import com.welvelix.common.ThLog;
import com.welvelix.common.permissionguide.PermissionHelper;
import com.welvelix.common.permissionguide.PermissionUtil;
import com.welvelix.common.permissionguide.activity.CommonGuideDialogActivity;
import com.welvelix.common.permissionguide.model.PermissionItem;
import com.welvelix.common.permissionguide.model.PermissionType;
import com.welvelix.common.util.roms.SamsungUtils;

import java.util.HashSet;
import java.util.Set;

public class SamsungPermissionUtil extends PermissionUtil {
    private static final ThLog gDebug = ThLog.createCommonLogger("SamsungPermissionUtil");

    /**
     * Battery manager packages: the S8 variant uses the lool package and older devices the sm
     * package. Both are paired with the same BatteryActivity class name.
     */
    private static final String PACKAGE_NAME_SAMSUNG_OTHER = "com.samsung.android.sm";
    private static final String PACKAGE_NAME_SAMSUNG_S8 = "com.samsung.android.lool";

    public static boolean isSamsung() {
        return SamsungUtils.isSamsung();
    }

    @Override
    public Set<Integer> getCaredPermissionTypes() {
        Set<Integer> permissionTypes = new HashSet<>();
        permissionTypes.add(PermissionType.FLOAT_WINDOW);
        if (PermissionHelper.shouldCareBindNotification()) {
            permissionTypes.add(PermissionType.BIND_NOTIFICATION);
        }
        // Background running is listed only for the two variants openBatteryManager can open, so
        // other devices never get an item with no screen behind it.
        if (SamsungUtils.isSamsungS8() || SamsungUtils.isSamsungOldVersion()) {
            permissionTypes.add(PermissionType.BACKGROUND_RUNNING);
        }
        if (PermissionHelper.shouldCareUsageAccess()) {
            permissionTypes.add(PermissionType.USAGE_ACCESS);
        }
        if (PermissionHelper.shouldCareAccessibility()) {
            permissionTypes.add(PermissionType.ACCESSIBILITY);
        }
        return permissionTypes;
    }

    @Override
    public void performItem(final Activity activity, PermissionItem permissionItem) {
        int permissionType = permissionItem.getTypeId();

        if (permissionType == PermissionType.FLOAT_WINDOW) {
            doPerformItem(permissionItem, PermissionItem.Outside, new Runnable() {
                @Override
                public void run() {
                    //打开显示在其他应用上层的开关
                    if (PermissionHelper.startFloatWindowActivity(activity)) {
                        // The guide appears 500 ms later and only when the float-window screen was
                        // reported started; otherwise the failure is only logged.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                CommonGuideDialogActivity.show(activity, CommonGuideDialogActivity.SAY_WHAT_SINGLE_OPTION_ENABLE);
                            }
                        }, 500);
                    } else {
                        gDebug.e("Samsung open float window setting failed");
                    }
                }
            });

        } else if (permissionType == PermissionType.BACKGROUND_RUNNING) {
            doPerformItem(permissionItem, PermissionItem.Outside, new Runnable() {
                @Override
                public void run() {
                    performBackgroundRunningItem(activity);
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
                    // Strictly above API 26 this class's own performAccessibilityAccess is tried
                    // first. On API 26 and below, the shared PermissionHelper route is used
                    // directly.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
                        performAccessibilityAccess(activity);
                    } else {
                        PermissionHelper.performAccessibilityAccess(activity);
                    }
                }
            });

        } else {
            gDebug.e("Unexpected permission type, typeId: " + permissionType);
        }
    }

    private void performBackgroundRunningItem(final Activity activity) {
        // openBatteryManager swallows its own failures, so the guide below is posted after 200 ms
        // even if no screen opened. The S8 check picks which text the guide shows.
        openBatteryManager(activity);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                int guideType = SamsungUtils.isSamsungS8() ? CommonGuideDialogActivity.SAY_WHAT_SAMSUNG_S8_HOW_TO_ALLOW_BACKGROUND_RUNNING : CommonGuideDialogActivity.SAY_WHAT_SAMSUNG_OTHER_HOW_TO_ALLOW_BACKGROUND_RUNNING;
                CommonGuideDialogActivity.show(activity, guideType);
            }
        }, 200);
    }

    /**
     * Opens the installed-services accessibility page of the system settings by explicit component
     * and shows the guide right after. If that component is missing, the exception sends the user
     * to the generic PermissionHelper flow instead.
     */
    private void performAccessibilityAccess(final Activity activity) {
        try {
            Intent intent = new Intent();
            intent.setComponent(new ComponentName("com.android.settings",
                    "com.android.settings.Settings$AccessibilityInstalledServiceActivity"));
            activity.startActivity(intent);
            CommonGuideDialogActivity.show(activity, CommonGuideDialogActivity.SAY_WHAT_FIND_AND_ENABLE);
        } catch (Exception e) {
            gDebug.e("Device not have AccessibilityInstalledServiceActivity, e: ", e);
            PermissionHelper.performAccessibilityAccess(activity);
        }
    }

    private void openBatteryManager(Activity activity) {
        try {
            // S8 is checked before the old-version case, so a device matching both gets the S8
            // intent. Devices matching neither only log, and getCaredPermissionTypes does not list
            // the item for them.
            if (SamsungUtils.isSamsungS8()) {
                Intent intent = new Intent("com.samsung.android.sm.ACTION_BATTERY");
                intent.setClassName(PACKAGE_NAME_SAMSUNG_S8, "com.samsung.android.sm.ui.battery.BatteryActivity");
                activity.startActivity(intent);
            } else if (SamsungUtils.isSamsungOldVersion()) {
                Intent intent = new Intent("com.samsung.android.sm.ACTION_APPLOCKING_VIEW");
                intent.setClassName(PACKAGE_NAME_SAMSUNG_OTHER, "com.samsung.android.sm.ui.battery.BatteryActivity");
                activity.startActivity(intent);
            } else {
                gDebug.e("Unknown Samsung,can not know how to open BatteryManager");
            }
        } catch (Exception e) {
            gDebug.e("SamsungPermissionUtil open BatteryManager failed", e);
        }
    }

    @Override
    public int getPermissionStatus(Context context, int permissionTypeId) {
        // Background running has no readable state and reports PermissionUnknown. Ids not handled
        // here report PermissionGranted.
        if (permissionTypeId == PermissionType.FLOAT_WINDOW) {
            return PermissionHelper.isFloatWindowAllowed(context);
        } else if (permissionTypeId == PermissionType.BACKGROUND_RUNNING) {
            return PermissionUnknown;
        } else if (permissionTypeId == PermissionType.BIND_NOTIFICATION) {
            return PermissionHelper.isBindNotificationGranted(context);
        } else if (permissionTypeId == PermissionType.USAGE_ACCESS) {
            return PermissionHelper.isUsageAccessGranted(context);
        } else if (permissionTypeId == PermissionType.ACCESSIBILITY) {
            return PermissionHelper.isAccessibilityGranted(context);
        }
        return PermissionGranted;
    }

}
