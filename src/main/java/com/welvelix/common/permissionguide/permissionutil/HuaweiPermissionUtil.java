/*
 * Vendor-specific PermissionUtil that picks which permission types matter on this ROM, reports
 * their status, and opens system settings screens or in-app guide activities for them. The
 * constructor parses the ROM main version once into mMainVersion, and the auto-start,
 * background-running and float-window paths branch on that value and on the SDK level. performItem
 * maps a type id to a private launcher wrapped in a Runnable and passes it, with an Outside or
 * Inside guide type, to the inherited doPerformItem. Most launchers catch a failed startActivity
 * and log it through gDebug, and many follow a successful launch with a guide dialog.
 */
package com.welvelix.common.permissionguide.permissionutil;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;

import com.welvelix.common.ThLog;
import com.welvelix.common.permissionguide.PermissionHelper;
import com.welvelix.common.permissionguide.PermissionUtil;
import com.welvelix.common.permissionguide.R;
import com.welvelix.common.permissionguide.activity.CommonAnimGuideEnableDialogActivity;
import com.welvelix.common.permissionguide.activity.CommonGuideDialogActivity;
import com.welvelix.common.permissionguide.activity.HuaweiAntiKilledGuideDialogActivity;
import com.welvelix.common.permissionguide.activity.MiuiOldAndHuaweiNewAntiKilledGuideDialogActivity;
import com.welvelix.common.permissionguide.model.PermissionItem;
import com.welvelix.common.permissionguide.model.PermissionType;
import com.welvelix.common.util.roms.HuaweiUtils;

import java.util.HashSet;
import java.util.Set;

public class HuaweiPermissionUtil extends PermissionUtil {
    /**
     * Package of the system manager app, used as the component package for both the float-window
     * monitor screen and the protection screen.
     */
    private static final String PACKAGE_NAME_HUAWEI_SYSTEM_MANAGER = "com.huawei.systemmanager";

    private static final ThLog gDebug = ThLog.createCommonLogger("HuaweiPermissionUtil");

    /**
     * Main ROM version, parsed once in the constructor and -1 when the version name is missing or
     * unparsable; it is compared against 5 and 8 to choose screens and guide dialogs.
     */
    private float mMainVersion;

    public HuaweiPermissionUtil() {
        mMainVersion = getMainVersionNumber();
    }

    /**
     * Static detection helper, so it can be called before any instance exists.
     */
    public static boolean isHuaWei() {
        return HuaweiUtils.isEmui();
    }

    private static String getVersionName() {
        return HuaweiUtils.getVersionName();
    }

    /**
     * Builds a new HashSet on every call, so the result has no order and holds no duplicates.
     */
    @Override
    public Set<Integer> getCaredPermissionTypes() {
        Set<Integer> typeIds = new HashSet<>();
        typeIds.add(PermissionType.FLOAT_WINDOW);
        typeIds.add(PermissionType.ANTI_KILLED);
        // Below O (API 26) auto start and background running are two separate types; from O on
        // they are replaced by the combined type, so the set holds either the pair or the combined
        // type, never both.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            typeIds.add(PermissionType.AUTO_START);
            typeIds.add(PermissionType.BACKGROUND_RUNNING);
        } else {
            typeIds.add(PermissionType.BACKGROUND_RUNNING_AND_AUTO_START);
        }
        // These three types are added only when the matching PermissionHelper flag says so.
        if (PermissionHelper.shouldCareUsageAccess()) {
            typeIds.add(PermissionType.USAGE_ACCESS);
        }
        if (PermissionHelper.shouldCareBindNotification()) {
            typeIds.add(PermissionType.BIND_NOTIFICATION);
        }
        if (PermissionHelper.shouldCareAccessibility()) {
            typeIds.add(PermissionType.ACCESSIBILITY);
        }
        // Added unconditionally, at every SDK level.
        typeIds.add(PermissionType.NOTIFICATION_CHANNEL);
        return typeIds;
    }

    /**
     * ANTI_KILLED is the only type that runs with the Inside guide type; every other branch passes
     * Outside. The activity parameter is final so the anonymous Runnables can capture it.
     */
    @Override
    public void performItem(final Activity activity, PermissionItem permissionItem) {
        // An id with no matching branch is only logged, so doPerformItem is never called for it.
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
        } else if (typeId == PermissionType.AUTO_START) {
            doPerformItem(permissionItem, PermissionItem.Outside, new Runnable() {
                @Override
                public void run() {
                    performAutoStartItem(activity);
                }
            });
        } else if (typeId == PermissionType.BACKGROUND_RUNNING) {
            doPerformItem(permissionItem, PermissionItem.Outside, new Runnable() {
                @Override
                public void run() {
                    performBackgroundRunningItem(activity);
                }
            });
        } else if (typeId == PermissionType.BACKGROUND_RUNNING_AND_AUTO_START) {
            doPerformItem(permissionItem, PermissionItem.Outside, new Runnable() {
                @Override
                public void run() {
                    performBackgroundRunningAndAutoStartItem(activity);
                }
            });
        } else if (typeId == PermissionType.BIND_NOTIFICATION) {
            doPerformItem(permissionItem, PermissionItem.Outside, new Runnable() {
                @Override
                public void run() {
                    jumpToBindNotificationPermissionActivity(activity);
                }
            });
        } else if (typeId == PermissionType.USAGE_ACCESS) {
            doPerformItem(permissionItem, PermissionItem.Outside, new Runnable() {
                @Override
                public void run() {
                    performUsageAccess(activity);
                }
            });
        } else if (typeId == PermissionType.ACCESSIBILITY) {
            doPerformItem(permissionItem, PermissionItem.Outside, new Runnable() {
                @Override
                public void run() {
                    PermissionHelper.performAccessibilityAccess(activity);
                }
            });
        } else if (typeId == PermissionType.NOTIFICATION_CHANNEL) {
            doPerformItem(permissionItem, PermissionItem.Outside, new Runnable() {
                @Override
                public void run() {
                    performNotificationChannel(activity);
                }
            });
        } else {
            // No more permission type
            gDebug.e("Unexpected permission type, typeId: " + typeId);
        }
    }

    /**
     * The four anti-killed, auto-start and background-running types are always reported as
     * PermissionUnknown. NOTIFICATION_CHANNEL has no branch of its own, so it, like any
     * unrecognised id, falls through to PermissionGranted.
     */
    @Override
    public int getPermissionStatus(Context context, int permissionTypeId) {
        if (permissionTypeId == PermissionType.FLOAT_WINDOW) {
            // Uses the local SDK-tiered check defined below, not the shared helper.
            return isFloatWindowAllowed(context);
        } else if (permissionTypeId == PermissionType.ANTI_KILLED) {
            return PermissionUnknown;
        } else if (permissionTypeId == PermissionType.AUTO_START) {
            return PermissionUnknown;
        } else if (permissionTypeId == PermissionType.BACKGROUND_RUNNING) {
            return PermissionUnknown;
        } else if (permissionTypeId == PermissionType.BACKGROUND_RUNNING_AND_AUTO_START) {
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
     * Opens one of two in-app guide activities rather than a system screen: SDK levels above O get
     * MiuiOldAndHuaweiNewAntiKilledGuideDialogActivity, while O and below get
     * HuaweiAntiKilledGuideDialogActivity.
     */
    private void performAntiKilledItem(Activity activity) {
        if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
            Intent intent = new Intent(activity, MiuiOldAndHuaweiNewAntiKilledGuideDialogActivity.class);
            activity.startActivity(intent);
        } else {
            Intent intent = new Intent(activity, HuaweiAntiKilledGuideDialogActivity.class);
            activity.startActivity(intent);
        }
    }


    /**
     * Does nothing below LOLLIPOP_MR1 (API 22). Otherwise it opens the usage access settings
     * screen, logs any launch exception, and then shows the animated guide with a message
     * formatted from the app_name string.
     */
    private void performUsageAccess(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
            return;
        }

        try {
            Intent intent = new Intent(android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS);
            activity.startActivity(intent);
        } catch (Exception e) {
            gDebug.e("Exception", e);
        }

        // Go and enable
        String message = activity.getString(R.string.dialog_msg_find_and_enable, activity.getString(R.string.app_name));
        CommonAnimGuideEnableDialogActivity.show(activity, true, message, activity.getString(R.string.app_name));
    }

    /**
     * Tries two ways into the notification listener settings: the action string first, and only if
     * that throws ActivityNotFoundException, an explicit settings component with a fragment extra.
     * goNext becomes true only after a startActivity call returns, so the guide appears only when
     * one of the screens opened. Other exception types from the first attempt are not caught here.
     */
    private void jumpToBindNotificationPermissionActivity(Activity activity) {
        boolean goNext = false;

        try {
            Intent intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
            activity.startActivity(intent);
            goNext = true;
        } catch (ActivityNotFoundException e) {
            try {
                Intent intent = new Intent();
                intent.setComponent(new ComponentName("com.android.settings",
                        "com.android.settings.Settings$NotificationAccessSettingsActivity"));
                intent.putExtra(":settings:show_fragment", "NotificationAccessSettings");
                activity.startActivity(intent);
                goNext = true;
            } catch (Exception e2) {
                // can not find any activity to open up
                gDebug.e("Device not support Notification Access Settings, e: ", e);
            }
        }

        if (goNext) {
            // Go and enable
            String message = activity.getString(R.string.dialog_msg_find_and_enable, activity.getString(R.string.app_name));
            CommonAnimGuideEnableDialogActivity.show(activity, true, message, activity.getString(R.string.app_name));
        }
    }

    /**
     * From M (API 23) this opens the standard overlay permission screen and then the animated
     * single-option guide. Below M it tries the system manager screen and shows the text guide
     * only if that screen opened. Both guides are posted 500 ms later through a Handler created on
     * the calling thread, which must therefore have a Looper.
     */
    private void performFloatWindowItem(final Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + activity.getPackageName()));
            activity.startActivity(intent);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    CommonAnimGuideEnableDialogActivity.show(activity,
                            false, activity.getString(R.string.dialog_msg_single_option_enable),
                            activity.getString(R.string.text_show_top_of_other_apps));
                }
            }, 500);
        } else if (openFloatWindowPermissionActivity(activity)) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    CommonGuideDialogActivity.show(activity, CommonGuideDialogActivity.SAY_WHAT_HUAWEI_HOW_TO_ALLOW_FLOAT_WINDOW);
                }
            }, 500);
        }
    }

    /**
     * Launches the add-view monitor screen by explicit component. It returns true when
     * startActivity returned, and false after logging any exception, so the caller can skip its
     * guide.
     */
    private boolean openFloatWindowPermissionActivity(Activity activity) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(PACKAGE_NAME_HUAWEI_SYSTEM_MANAGER,
                "com.huawei.systemmanager.addviewmonitor.AddViewMonitorActivity"));
        try {
            activity.startActivity(intent);
            return true;
        } catch (Exception e) {
            gDebug.e("Exception", e);
        }
        return false;
    }

    /**
     * Opens the protection or auto-start screen, then picks the guide by mMainVersion: below 5 the
     * plain background-running guide, 8 and above the ABOVE_EMUI8 guide, anything in between the
     * EMUI5 guide. For example, 6.0 selects the EMUI5 guide and an unparsed -1 selects the first
     * one. This guide is shown at once, with no delay.
     */
    private void performBackgroundRunningItem(Activity activity) {
        openBackgroundRunningManagerActivity(activity);
        int dialogType = mMainVersion < 5 ? CommonGuideDialogActivity.SAY_WHAT_HUAWEI_HOW_TO_ALLOW_BACKGROUND_RUNNING
                : (mMainVersion >= 8) ? CommonGuideDialogActivity.SAY_WHAT_HUAWEI_HOW_TO_ALLOW_BACKGROUND_RUNNING_AND_AUTO_START_ABOVE_EMUI8
                : CommonGuideDialogActivity.SAY_WHAT_HUAWEI_HOW_TO_ALLOW_BACKGROUND_RUNNING_EMUI5;
        CommonGuideDialogActivity.show(activity, dialogType);
    }

    /**
     * Serves the combined type listed from O on. It runs the same screen opener and always shows
     * the ABOVE_EMUI8 guide, whatever mMainVersion is.
     */
    private void performBackgroundRunningAndAutoStartItem(Activity activity) {
        openBackgroundRunningManagerActivity(activity);
        CommonGuideDialogActivity.show(activity, CommonGuideDialogActivity.SAY_WHAT_HUAWEI_HOW_TO_ALLOW_BACKGROUND_RUNNING_AND_AUTO_START_ABOVE_EMUI8);
    }

    /**
     * At main version 8 or above this delegates to performAutoStartItem, which schedules its own
     * delayed guide. Below 8, including a parse failure of -1, it opens the ProtectActivity
     * component with ACTION_MAIN and only logs a launch failure.
     */
    private void openBackgroundRunningManagerActivity(Activity activity) {
        if (mMainVersion >= 8) {
            performAutoStartItem(activity);
        } else {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.setComponent(new ComponentName(PACKAGE_NAME_HUAWEI_SYSTEM_MANAGER,
                    "com.huawei.systemmanager.optimize.process.ProtectActivity"));
            try {
                activity.startActivity(intent);
            } catch (Exception e) {
                gDebug.e(e);
            }
        }
    }


    /**
     * Reads the main version from the text after the first underscore up to the next dot. For
     * example, "abc_8.0.1" gives index 3, start "8.0.1" and dotIndex 1, so "8" parses to 8.0,
     * while "abc_10" has no dot and gives 10.0. A null name, no underscore, an underscore as the
     * last character, a dot right after the underscore, or text that Float.valueOf rejects all
     * yield -1.
     */
    private static float getMainVersionNumber() {
        String version = getVersionName();
        if (version != null) {
            try {
                int index = version.indexOf('_');
                // The upper bound guarantees at least one character after the underscore, so start
                // is never empty.
                if (index >= 0 && index <= version.length() - 2) {
                    int dotIndex;
                    String start = version.substring(index + 1, version.length());
                    dotIndex = start.indexOf('.');
                    if (dotIndex == 0) {
                        return -1;
                    } else if (dotIndex > 0) {
                        start = start.substring(0, dotIndex);
                    }
                    return Float.valueOf(start);
                }
            } catch (Exception e) {
                gDebug.e(e);
                return -1;
            }
        }
        return -1;
    }

    /**
     * Opens this app's notification settings through ACTION_APP_NOTIFICATION_SETTINGS, naming the
     * package in EXTRA_APP_PACKAGE.
     */
    private void performNotificationChannel(Activity activity) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
        // When the settings screen is missing, the failure is logged and no guide is shown.
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            gDebug.e("Exception", e);
            return;
        }

        CommonGuideDialogActivity.show(activity, 36);
    }

    /**
     * Opens the auto-start manager through its custom action. 500 ms later it shows the
     * ABOVE_EMUI8 auto-start guide for main version 8 or higher and the generic auto-start guide
     * otherwise. Only ActivityNotFoundException is caught, and in that case nothing is posted.
     */
    private void performAutoStartItem(final Activity activity) {
        try {
            Intent intent = new Intent("huawei.intent.action.HSM_BOOTAPP_MANAGER");
            activity.startActivity(intent);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mMainVersion >= 8) {
                        CommonGuideDialogActivity.show(activity, CommonGuideDialogActivity.SAY_WHAT_HUAWEI_HOW_TO_ENABLE_AUTO_START_ABOVE_EMUI8);
                    } else {
                        CommonGuideDialogActivity.show(activity, CommonGuideDialogActivity.SAY_WHAT_HOW_TO_ENABLE_AUTO_START);
                    }
                }
            }, 500);
        } catch (ActivityNotFoundException e) {
            gDebug.e("huawei.intent.action.HSM_BOOTAPP_MANAGER", e);
        }
    }

    /**
     * Three tiers by SDK level: from M the Settings.canDrawOverlays answer, from KITKAT an app-op
     * check through PermissionHelper, and below KITKAT a bit test on the application info flags,
     * after logging the raw flags at debug level.
     */
    private int isFloatWindowAllowed(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.canDrawOverlays(context)) {
                return PermissionGranted;
            } else {
                return PermissionNotGranted;
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // 24 is the app op code for SYSTEM_ALERT_WINDOW
            return PermissionHelper.checkOp(context, 24) ? PermissionGranted : PermissionNotGranted;
        } else {
            int appInfoFlags = context.getApplicationInfo().flags;
            gDebug.d("Huawei ApplicationInfo flag: " + appInfoFlags);
            if ((context.getApplicationInfo().flags & 0x8000000) != 0) {
                return PermissionGranted;
            } else {
                return PermissionNotGranted;
            }
        }
    }
}
