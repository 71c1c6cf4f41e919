/*
 * Static helpers that check whether this app holds special-access permissions (notification
 * listener, overlay, usage stats, accessibility) and that open the matching system settings
 * screens. Status checks return PermissionUtil's PermissionGranted or PermissionNotGranted, gated
 * on the running API level. The perform methods start a settings activity and, once it has
 * started, show CommonGuideDialogActivity over it with guide text; failures are logged and, for
 * some, reported as EasyTracker events instead of thrown.
 */
package com.welvelix.common.permissionguide;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationManagerCompat;

import com.welvelix.common.ThLog;
import com.welvelix.common.permissionguide.activity.CommonGuideDialogActivity;
import com.welvelix.common.track.EasyTracker;

import java.lang.reflect.Method;
import java.util.Set;

public class PermissionHelper {
    private static final ThLog gDebug = ThLog.createCommonLogger("PermissionHelper");

    private static final String EVENT_ID_JUMP_TO_NOTIFICATION_PERMISSION_FAILED = "jump_to_notification_permission_failed";
    private static final String EVENT_ID_JUMP_TO_USAGE_ACCESS_PERMISSION_FAILED = "jump_to_usage_access_permission_failed";
    private static final String EVENT_ID_JUMP_TO_Accessbility_PERMISSION_FAILED = "jump_to_accessibility_permission_failed";

    //#######################Notification########################
    public static boolean shouldCareBindNotification() {
        // Notification listener access is treated as relevant only from API 18 up.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    private static void openBindNotificationGuide(Activity activity) {
        // guide type 0: bind notification
        CommonGuideDialogActivity.show(activity, CommonGuideDialogActivity.SAY_WHAT_BIND_NOTIFICATION);
    }

    private static void jumpToBindNotificationPermissionActivity(Activity activity) {
        // Stays true if either settings intent starts; the guide is shown only then, so it never
        // appears without a settings page under it.
        boolean canJumpToPermissionsManage = true;
        // hadn't bind notification permission, auto open settings of bind notification
        try {
            activity.startActivity(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"));
        } catch (android.content.ActivityNotFoundException e) {
            // fall back to the notification access settings page of the system settings app
            try {
                // Fallback: explicit component of the system Settings app with the fragment extra;
                // any exception here means neither route worked.
                Intent intent = new Intent();
                intent.setComponent(new ComponentName("com.android.settings",
                        "com.android.settings.Settings$NotificationAccessSettingsActivity"));
                intent.putExtra(":settings:show_fragment","NotificationAccessSettings");
                activity.startActivity(intent);
            } catch (Exception ee) {
                gDebug.e("Device not support Notification Access Settings, e: ", ee);
                canJumpToPermissionsManage = false;
            }
        }

        if (canJumpToPermissionsManage) {
            openBindNotificationGuide(activity);
        }
    }

    public static void performBindNotification(Activity activity) {
        // Catches anything thrown while jumping or showing the guide, logging it and sending the
        // failure event rather than crashing.
        try {
            jumpToBindNotificationPermissionActivity(activity);
        } catch (Exception e) {
            EasyTracker.getInstance().sendEvent(EVENT_ID_JUMP_TO_NOTIFICATION_PERMISSION_FAILED, null);
            gDebug.e("Jump to bind notification permission activity failed", e);
        }
    }

    public static int isBindNotificationGranted(Context context) {
        Set<String> notificationListenerSet = NotificationManagerCompat.getEnabledListenerPackages(context);
        // Granted only when this app's package is among the enabled listener packages.
        return (notificationListenerSet.contains(context.getApplicationContext().getPackageName())) ? PermissionUtil.PermissionGranted : PermissionUtil.PermissionNotGranted;
    }
    //#######################Notification########################

    //#######################float########################
    public static boolean startFloatWindowActivity(Activity activity) {
        // Returns true only if the overlay-permission settings activity started without throwing;
        // below API 23 nothing is launched and false is returned.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }
         try {
            Uri uri = Uri.parse("package:" + activity.getPackageName());
            activity.startActivity(new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION", uri));
            return true;
         } catch (Exception x) {
            gDebug.e(x);
        }
        return false;
    }


    public static int isFloatWindowAllowed(Context context) {
        // API 23 and up use Settings.canDrawOverlays; API 19 to 22 go through checkOp; below API
        // 19 the overlay is reported as granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.canDrawOverlays(context) ? PermissionUtil.PermissionGranted : PermissionUtil.PermissionNotGranted;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return checkOp(context,24) ? PermissionUtil.PermissionGranted : PermissionUtil.PermissionNotGranted; //AppOpsManager.OP_SYSTEM_ALERT_WINDOW
        } else {
            return PermissionUtil.PermissionGranted;
        }
     }

    public static boolean checkOp(Context context, int clzAppOpsManagerOP) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            AppOpsManager manager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            try {
                // checkOp(int, int, String) is looked up by reflection; any failure in lookup or
                // invoke is logged and yields false, as does running below API 19.
                Method method = AppOpsManager.class.getMethod("checkOp", new Class[]{Integer.TYPE, Integer.TYPE, String.class});
                method.setAccessible(true);
                int result = (int) method.invoke(manager, clzAppOpsManagerOP, Binder.getCallingUid(), context.getPackageName());
                // Only MODE_ALLOWED counts; every other mode gives false.
                return result == AppOpsManager.MODE_ALLOWED;
            } catch (Exception e) {
                gDebug.e(e);
            }
        } else {
            gDebug.e("Below API 19 cannot invoke!");
        }
        return false;
    }
    //#######################float########################

    //#######################Usage Access########################
    public static boolean shouldCareUsageAccess() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1;
    }

    public static void performUsageAccess(Activity activity) {
        // Below API 22 nothing happens: no settings page, no guide, no event.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            try {
                activity.startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
            } catch (Exception e) {

                gDebug.e("Exception", e);
                EasyTracker.getInstance().sendEvent(EVENT_ID_JUMP_TO_USAGE_ACCESS_PERMISSION_FAILED, null);
                // Returning here keeps the guide dialog from showing when the settings screen
                // could not be opened.
                return;
            }

            // guide type 3: usage access
            CommonGuideDialogActivity.show(activity, CommonGuideDialogActivity.SAY_WHAT_FIND_AND_ENABLE);
        }
    }

    public static int isUsageAccessGranted(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return PermissionUtil.PermissionNotGranted;
        }
        // -1 marks a failed lookup of this app's uid, which leads to PermissionNotGranted below.
        int uid = -1;

        try {
            PackageManager packageManager = context.getApplicationContext().getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
            uid = applicationInfo.uid;
        } catch (Exception e) {
            gDebug.e(e);
        }

        if (uid >= 0) {
            AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            if (appOpsManager != null) {
                // Granted only when the GET_USAGE_STATS op mode for this uid is MODE_ALLOWED; a
                // missing AppOpsManager also gives not granted.
                int mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, uid, context.getPackageName());
                return (mode == AppOpsManager.MODE_ALLOWED) ? PermissionUtil.PermissionGranted : PermissionUtil.PermissionNotGranted;
            }
        }
        return PermissionUtil.PermissionNotGranted;
    }
    //#######################Usage Access########################

    //#######################Accessibility########################
    public static boolean shouldCareAccessibility() {
        return true;
    }

    public static int isAccessibilityGranted(Context context) {
        // Stays 0 if the accessibility setting is missing, which means not granted.
        int enabled = 0;
        try {
            enabled = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED);
        } catch (Settings.SettingNotFoundException e) {
            gDebug.e(e);
        }
        if((enabled == 1)) {
            String services = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
            if(services != null) {
                // The enabled-services string is matched case-insensitively by substring, so any
                // enabled service entry containing the package name counts as granted.
                if (services.toLowerCase().contains(context.getPackageName().toLowerCase())) {
                    return PermissionUtil.PermissionGranted;
                }
            }
        }
        return PermissionUtil.PermissionNotGranted;
    }

    public static void performAccessibilityAccess(Activity activity) {
        performAccessibilityAccess(activity, true);
    }

    public static void performAccessibilityAccess(Activity activity, boolean showTipIndicator) {
        try {
            activity.startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
            // The guide text embeds the accessibility service name from the config callback; if
            // PermissionController was never initialized that call throws after the settings page
            // has already started, and the catch below logs it and sends the failure event.
            CommonGuideDialogActivity.show(activity, activity.getString(R.string.dialog_msg_find_and_enable, PermissionController.getInstance().getPermissionConfigCallback().getAccessibilityServiceName()), showTipIndicator);
        } catch (Exception e) {

            gDebug.e("Exception", e);
            EasyTracker.getInstance().sendEvent(EVENT_ID_JUMP_TO_Accessbility_PERMISSION_FAILED, null);
        }
    }
    //#######################Accessibility########################

    //#######################Bind Notification########################
    public static void guideEnablePermissionOpenActivityFromBackgroundForMiui(Activity activity) {
        // Uses the same notification-listener jump as performBindNotification, but failures are
        // only logged, with no tracker event.
        try {
            jumpToBindNotificationPermissionActivity(activity);
        } catch (Exception e) {
            gDebug.e("guideEnablePermissionOpenActivityFromBackgroundForMiui failed", e);
        }
    }

    //#######################Bind Notification########################



    /**
     * open the app info page that you go to permissions manager.
     */
    public static boolean openAppDetail(Activity activity) {
        // Only ActivityNotFoundException is caught and turned into false; other exceptions
        // propagate to the caller.
        try {
            Intent intent = new Intent();
            intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
            intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            gDebug.e(e);
            return false;
        }
    }

}
