/*
 * Gives permission guidance for MIUI on top of PermissionUtil: it reports which permission types
 * apply, opens the settings or security-center screen for each one, and checks the status of a few
 * of them. performItem maps a type id to a handler, wraps it in a Runnable and passes it to the
 * inherited doPerformItem with an Inside or Outside flag. ANTI_KILLED is the only type marked
 * Inside, and it opens one of this app's own guide activities instead of a system screen. Most
 * handlers start an external activity and then show a guide dialog over it, often posted 200 ms
 * later on a Handler created on the calling thread. getPermissionStatus answers for five types and
 * returns PermissionUnknown for the rest.
 */
package com.welvelix.common.permissionguide.permissionutil;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import android.provider.Settings;
import android.widget.RelativeLayout;

import com.welvelix.common.ThLog;
import com.welvelix.common.permissionguide.PermissionController;
import com.welvelix.common.permissionguide.PermissionHelper;
import com.welvelix.common.permissionguide.PermissionUtil;
import com.welvelix.common.permissionguide.R;
import com.welvelix.common.permissionguide.activity.CommonAnimGuideEnableDialogActivity;
import com.welvelix.common.permissionguide.activity.CommonGuideDialogActivity;
import com.welvelix.common.permissionguide.activity.MiuiAntiKilledGuideDialogActivity;
import com.welvelix.common.permissionguide.activity.MiuiOldAndHuaweiNewAntiKilledGuideDialogActivity;
import com.welvelix.common.permissionguide.model.PermissionItem;
import com.welvelix.common.permissionguide.model.PermissionType;
import com.welvelix.common.track.EasyTracker;
import com.welvelix.common.util.DensityUtils;
import com.welvelix.common.util.roms.MiuiUtils;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

public class MiuiPermissionUtil extends PermissionUtil {

    private static final ThLog gDebug = ThLog.fromClass(MiuiPermissionUtil.class);

    /**
     * Static, so it can be checked without an instance; the answer comes entirely from MiuiUtils.
     */
    public static boolean isMiui() {
        return MiuiUtils.isMiui();
    }

    @Override
    public Set<Integer> getCaredPermissionTypes() {
        // A new set is built on each call, so a caller that changes the returned set does not
        // affect later calls. The first six and last three types are added unconditionally, while
        // usage access, notification binding and accessibility depend on PermissionHelper's flags.
        Set<Integer> caredPermissionTypeIds = new HashSet<>();

        caredPermissionTypeIds.add(PermissionType.BACKGROUND_START);
        caredPermissionTypeIds.add(PermissionType.ANTI_KILLED);
        caredPermissionTypeIds.add(PermissionType.AUTO_START);
        caredPermissionTypeIds.add(PermissionType.FLOAT_WINDOW_ON_LOCK_SCREEN);
        caredPermissionTypeIds.add(PermissionType.FLOAT_WINDOW);
        caredPermissionTypeIds.add(PermissionType.CREATE_SHORTCUT);

        if (PermissionHelper.shouldCareUsageAccess()) {
            caredPermissionTypeIds.add(PermissionType.USAGE_ACCESS);
        }

        if (PermissionHelper.shouldCareBindNotification()) {
            caredPermissionTypeIds.add(PermissionType.BIND_NOTIFICATION);
        }

        if (PermissionHelper.shouldCareAccessibility()) {
            caredPermissionTypeIds.add(PermissionType.ACCESSIBILITY);
        }

        caredPermissionTypeIds.add(PermissionType.NOTIFICATION_CHANNEL);
        caredPermissionTypeIds.add(PermissionType.BACKGROUND_RUNNING);
        caredPermissionTypeIds.add(PermissionType.NOTIFICATION_IN_LOCKING);

        return caredPermissionTypeIds;
    }

    @Override
    public void performItem(final Activity activity, PermissionItem permissionItem) {

        // The type id alone picks the branch; each handler captures the activity and runs only if
        // and when doPerformItem invokes the Runnable.
        int typeId = permissionItem.getTypeId();

        if (typeId == PermissionType.FLOAT_WINDOW) {
            doPerformItem(permissionItem, PermissionItem.Outside, new Runnable() {
                @Override
                public void run() {
                    performFloatWindowItem(activity);
                }
            });
        } else if (typeId == PermissionType.ANTI_KILLED) {
            // The only type passed as Inside here: its handler starts an in-app guide activity
            // rather than a settings screen.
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
        } else if (typeId == PermissionType.BIND_NOTIFICATION) {
            doPerformItem(permissionItem, PermissionItem.Outside, new Runnable() {
                @Override
                public void run() {
                    PermissionHelper.performBindNotification(activity);
                }
            });
        } else if (typeId == PermissionType.FLOAT_WINDOW_ON_LOCK_SCREEN) {
            doPerformItem(permissionItem, PermissionItem.Outside, new Runnable() {
                @Override
                public void run() {
                    performFloatWindowOnLockScreenItem(activity);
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
                    performAccessibility(activity);
                }
            });
        } else if (typeId == PermissionType.BACKGROUND_START) {
            doPerformItem(permissionItem, PermissionItem.Outside, new Runnable() {
                @Override
                public void run() {
                    // Background start, shortcut creation and notifications on the lock screen all
                    // open the same security-center permission editor and differ only in the guide
                    // text id passed along.
                    jumpToMiUiPermission(activity, CommonGuideDialogActivity.SAY_WHAT_MIUI_HOW_TO_ALLOW_BACKGROUND_START);
                }
            });
        } else if (typeId == PermissionType.CREATE_SHORTCUT) {
            doPerformItem(permissionItem, PermissionItem.Outside, new Runnable() {
                @Override
                public void run() {
                    jumpToMiUiPermission(activity, CommonGuideDialogActivity.SAY_WHAT_MIUI_HOW_TO_CREATE_SHORTCUT);
                }
            });
        } else if (typeId == PermissionType.NOTIFICATION_CHANNEL) {
            doPerformItem(permissionItem, PermissionItem.Outside, new Runnable() {
                @Override
                public void run() {
                    performNotificationChannel(activity);
                }
            });
        } else if (typeId == PermissionType.BACKGROUND_RUNNING) {
            doPerformItem(permissionItem, PermissionItem.Outside, new Runnable() {
                @Override
                public void run() {
                    performBackgroundRunning(activity);
                }
            });
        } else if (typeId == PermissionType.NOTIFICATION_IN_LOCKING) {
            doPerformItem(permissionItem, PermissionItem.Outside, new Runnable() {
                @Override
                public void run() {
                    jumpToMiUiPermission(activity, CommonGuideDialogActivity.SAY_WHAT_MIUI_HOW_TO_ENABLE_NOTIFICATION_IN_LOCKING);
                }
            });
        } else {
            // An id with no branch only produces an error log; doPerformItem is not called for it.
            gDebug.e("Unexpected permission type, typeId: " + typeId);
        }
    }

    /**
     * The direct route opens this app's own service toggle page. Any exception it throws is logged
     * and tracked, and the general accessibility screen from PermissionHelper is opened instead.
     * The success event is sent only when performAccessibilityDirectly returns without throwing.
     */
    private void performAccessibility(Activity activity) {
        try {
            performAccessibilityDirectly(activity);
            EasyTracker.getInstance().sendEvent("miui_accessibility_directly_success", null);
        } catch (Exception e) {
            gDebug.e(e);
            EasyTracker.getInstance().sendEvent("miui_accessibility_directly_failed", null);
            PermissionHelper.performAccessibilityAccess(activity);
        }
    }

    /**
     * A missing settings activity is logged and no guide is shown. Otherwise the guide is shown at
     * once, without the delay used elsewhere.
     */
    private void performNotificationChannel(Activity activity) {
        Intent intent = new Intent();
        // Standard Settings action and extra for one app's notification settings, keyed by this
        // app's package name.
        intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
        intent.putExtra("android.provider.extra.APP_PACKAGE", activity.getPackageName());
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            gDebug.e(e);
            return;
        }
        CommonAnimGuideEnableDialogActivity.show(activity, false,
                activity.getString(R.string.dialog_msg_find_and_enable, activity.getString(R.string.floating_notification)),
                activity.getString(R.string.floating_notification));
    }

    private void performBackgroundRunning(Activity activity) {
        // Opens this app's system app-details page through a package: URI. If startActivity
        // throws, the exception leaves this method and the guide is not shown.
        Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS",
                Uri.fromParts("package", activity.getPackageName(), null));
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        activity.startActivity(intent);
        CommonGuideDialogActivity.show(activity, CommonGuideDialogActivity.SAY_WHAT_MIUI_HOW_TO_ENABLE_BACKGROUND_RUNNING);
    }

    private void performNotificationInLocking(Activity activity) {
        Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS",
                Uri.fromParts("package", activity.getPackageName(), null));
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        activity.startActivity(intent);
        CommonGuideDialogActivity.show(activity, CommonGuideDialogActivity.SAY_WHAT_MIUI_HOW_TO_ENABLE_NOTIFICATION_IN_LOCKING);
    }

    private void performAccessibilityDirectly(Activity activity) {
        Intent intent = new Intent();
        intent.setAction("android.intent.action.MAIN");
        String selfPkgName = activity.getPackageName();
        // Targets the stock Settings activity and uses its :android:show_fragment extras so that
        // it opens only the accessibility toggle fragment, with headers hidden.
        intent.setComponent(new ComponentName("com.android.settings", "com.android.settings.Settings"));
        intent.putExtra(":android:show_fragment_short_title", 0);
        // This integer is replaced by the bundle stored under the same key below, because putExtra
        // overwrites an existing key.
        intent.putExtra(":android:show_fragment_args", 0);
        intent.putExtra(":android:show_fragment_title", 0);
        intent.putExtra(":android:no_headers", true);
        intent.putExtra("setting:ui_options", 1);
        Bundle bundle = new Bundle();
        // The service's summary, title and class name all come from the permission config callback
        // registered with PermissionController.
        bundle.putString("summary", PermissionController.getInstance().getPermissionConfigCallback().getAccessibilityServiceSummary());
        bundle.putString("title", PermissionController.getInstance().getPermissionConfigCallback().getAccessibilityServiceName());
        String serviceName = PermissionController.getInstance().getPermissionConfigCallback().getAccessibilityServiceClassName();
        // The preference key joins package and service class with a slash: a package pkg with
        // service class svc gives pkg/svc.
        bundle.putString("preference_key", selfPkgName + "/" + serviceName);
        bundle.putParcelable("component_name", new ComponentName(selfPkgName, serviceName));
        bundle.putBoolean("checked", false);
        intent.putExtra(":android:show_fragment", "com.android.settings.accessibility.ToggleAccessibilityServicePreferenceFragment");
        intent.putExtra(":android:show_fragment_args", bundle);
        // A missing activity throws ActivityNotFoundException, which reaches performAccessibility
        // and triggers its fallback; the guide below is then not shown.
        activity.startActivity(intent);

        // The guide is anchored to the top right with a 10 dp right margin. Its top margin is 140
        // dp when the version name equals v12, ignoring case, and 86 dp for any other value, v11
        // included.
        RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        String miuiVersion = MiuiUtils.getVersionName();
        if (miuiVersion.equalsIgnoreCase("v11")) {
            rlParams.setMargins(0, DensityUtils.dpToPx(activity, 86), DensityUtils.dpToPx(activity, 10), 0);
        }  else if (miuiVersion.equalsIgnoreCase("v12")) {
            rlParams.setMargins(0, DensityUtils.dpToPx(activity, 140), DensityUtils.dpToPx(activity, 10), 0);
        } else {
            rlParams.setMargins(0, DensityUtils.dpToPx(activity, 86), DensityUtils.dpToPx(activity, 10), 0);
        }
        rlParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        CommonAnimGuideEnableDialogActivity.show(activity, false,
                activity.getString(R.string.dialog_msg_single_option_enable),
                activity.getString(R.string.text_open_service), rlParams);
    }

    @Override
    public int getPermissionStatus(Context context, int typeId) {
        // Only float window, usage access, accessibility, notification binding and background
        // start are checked. Every other type, including auto start and anti-killed, reports
        // PermissionUnknown.
        if (typeId == PermissionType.FLOAT_WINDOW) {
            return isFloatWindowAllowed(context);
        } else if (typeId == PermissionType.USAGE_ACCESS) {
            return PermissionHelper.isUsageAccessGranted(context);
        } else if (typeId == PermissionType.ACCESSIBILITY) {
            return PermissionHelper.isAccessibilityGranted(context);
        } else if (typeId == PermissionType.BIND_NOTIFICATION) {
            return PermissionHelper.isBindNotificationGranted(context);
        } else if (typeId == PermissionType.BACKGROUND_START) {
            return canBackgroundStart(context);
        } else {
            return PermissionUnknown;
        }
    }

    // Checks the MIUI-specific app op 10021 (start activity from background) via reflection
    public static int canBackgroundStart(Context context) {
        // Without an AppOpsManager the state cannot be read, so the result is Unknown rather than
        // NotGranted.
        AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        if (appOpsManager == null) {
            return PermissionUnknown;
        }
        try {
            // The checkOpNoThrow overload that takes an int op is reached by reflection, as it is
            // not part of the public SDK. Any failure to find or invoke it is logged and reported
            // as Unknown.
            Method method = appOpsManager.getClass().getMethod("checkOpNoThrow", new Class[]{Integer.TYPE, Integer.TYPE, String.class});
            Integer result = (Integer)method.invoke(appOpsManager, 10021, Process.myUid(), context.getPackageName());
            // Only MODE_ALLOWED counts as granted. Any other mode, or a null result, gives
            // NotGranted.
            if (result != null && result.intValue() == AppOpsManager.MODE_ALLOWED) {
                return PermissionGranted;
            }
            return PermissionNotGranted;
        } catch (Exception e) {
            gDebug.e(e);
            return PermissionUnknown;
        }
    }

    private void performFloatWindowItem(final Activity activity) {
        // On Android P and later, the generic float-window settings screen is tried first, and the
        // guide follows 200 ms later only if that call reports success. Below P,
        // startFloatWindowActivity is not called at all because of the short-circuit, and the
        // security-center editor is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                && PermissionHelper.startFloatWindowActivity(activity)) {
            // success start setting
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    CommonGuideDialogActivity.show(activity, CommonGuideDialogActivity.SAY_WHAT_SINGLE_OPTION_ENABLE);
                }
            }, 200);
        } else {
            // miui original way
            jumpToMiUiPermission(activity, CommonGuideDialogActivity.SAY_WHAT_MIUI_HOW_TO_ALLOW_FLOAT_WINDOW);
        }
    }

    private void performFloatWindowOnLockScreenItem(Activity activity) {
        jumpToMiUiPermission(activity, CommonGuideDialogActivity.SAY_WHAT_MIUI_HOW_TO_ALLOW_FLOAT_WINDOW_ON_LOCK_SCREEN);
    }

    private void jumpToMiUiPermission(final Activity activity, final int whichStep) {
        Intent intent = null;
        // MIUI V6 and V7 use AppPermissionsEditorActivity, while later versions use
        // PermissionsEditorActivity. Both sit in the security center and take the same action and
        // package extra.
        if (MiuiUtils.isV6() || MiuiUtils.isV7()) {
            intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
            intent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.AppPermissionsEditorActivity");
            intent.putExtra("extra_pkgname", activity.getPackageName());
        } else {
            intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
            intent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity");
            intent.putExtra("extra_pkgname", activity.getPackageName());
        }

        try {
            activity.startActivity(intent);
            // The guide is scheduled only after startActivity returns normally. If the editor
            // cannot be started, the exception is logged and no guide appears.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    CommonGuideDialogActivity.show(activity, whichStep);
                }
            }, 200);
        } catch (Exception e) {
            gDebug.e(e);
        }
    }

    /**
     * The check depends on the SDK level: canDrawOverlays on M and later, PermissionHelper.checkOp
     * with op 24 from KitKat up to M, and a flag bit in ApplicationInfo.flags below KitKat. The
     * result is always Granted or NotGranted, never Unknown.
     */
    private int isFloatWindowAllowed(Context context) {
        int res = PermissionNotGranted;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.canDrawOverlays(context)) {
                res = PermissionGranted;
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (PermissionHelper.checkOp(context, 24)) {
                res = PermissionGranted;
            }
        } else {
            gDebug.d("Miui ApplicationInfo flag: " + context.getApplicationInfo().flags);
            // MIUI float window flag in ApplicationInfo.flags
            if ((context.getApplicationInfo().flags & 0x8000000) != 0) {
                res = PermissionGranted;
            }
        }
        return res;
    }

    private void performAutoStartItem(final Activity activity) {
        try {
            // Only ActivityNotFoundException is caught. If the auto-start screen is missing, it is
            // logged and no guide is scheduled.
            Intent intent = new Intent("miui.intent.action.OP_AUTO_START");
            activity.startActivity(intent);
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    // The guide text is built from dialog_msg_find_and_enable formatted with this
                    // app's app_name string.
                    CommonAnimGuideEnableDialogActivity.show(activity, false,
                            activity.getString(R.string.dialog_msg_find_and_enable, activity.getString(R.string.app_name)),
                            activity.getString(R.string.app_name));
                }
            }, 200);
        } catch (ActivityNotFoundException anf) {
            gDebug.e(anf);
        }
    }

    private void performAntiKilledItem(Activity activity) {
        // Explicit intents to this app's own guide activities: below Android O the older guide is
        // used, and on O and later the newer MIUI guide.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            activity.startActivity(new Intent(activity, MiuiOldAndHuaweiNewAntiKilledGuideDialogActivity.class));
        } else {
            activity.startActivity(new Intent(activity, MiuiAntiKilledGuideDialogActivity.class));
        }
    }
}
