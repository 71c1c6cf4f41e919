/*
 * Supplies the permission guide's per-type behaviour for devices detected by OppoUtils. It decides
 * which permission types to list, how to read each one's state and which system screen to open for
 * each. performItem maps a PermissionItem's type id to a private perform method and passes that
 * method to the inherited doPerformItem as a Runnable. Each perform method first launches a
 * settings or manager screen, then starts a CommonGuideDialogActivity whose SAY_WHAT code tells
 * the user what to switch on. The ROM-version flag captured at construction chooses between two
 * launch routes for float window and auto start.
 */
package com.welvelix.common.permissionguide.permissionutil;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.welvelix.common.ThLog;
import com.welvelix.common.permissionguide.PermissionHelper;
import com.welvelix.common.permissionguide.PermissionUtil;
import com.welvelix.common.permissionguide.activity.CommonGuideDialogActivity;
import com.welvelix.common.permissionguide.activity.OppoAntiKilledGuideDialogActivity;
import com.welvelix.common.permissionguide.model.PermissionItem;
import com.welvelix.common.permissionguide.model.PermissionType;
import com.welvelix.common.util.AndroidUtils;
import com.welvelix.common.util.roms.OppoUtils;

import java.util.HashSet;
import java.util.Set;

public class OppoPermissionUtil extends PermissionUtil {
    private static final ThLog gDebug = ThLog.createCommonLogger("OppoPermissionUtil");

    /**
     * Read once in the constructor from OppoUtils. True selects the newer route (the safe-center
     * app or PermissionTopActivity plus a black-background guide); false selects the older intent
     * actions plus CommonGuideDialogActivity.show.
     */
    private boolean mBiggerThanV3;

    public OppoPermissionUtil() {
        mBiggerThanV3 = OppoUtils.oppoRomBiggerThanV3();
    }

    public static boolean isOppo() {
        return OppoUtils.isOppo();
    }

    @Override
    public Set<Integer> getCaredPermissionTypes() {
        // Float window, auto start, anti-killed and call are always listed. The other three depend
        // on the PermissionHelper shouldCare switches, and the HashSet gives the result no
        // meaningful order.
        Set<Integer> types = new HashSet<>();
        types.add(PermissionType.FLOAT_WINDOW);
        types.add(PermissionType.AUTO_START);
        types.add(PermissionType.ANTI_KILLED);
        types.add(PermissionType.CALL);
        if (PermissionHelper.shouldCareUsageAccess()) {
            types.add(PermissionType.USAGE_ACCESS);
        }
        if (PermissionHelper.shouldCareBindNotification()) {
            types.add(PermissionType.BIND_NOTIFICATION);
        }
        if (PermissionHelper.shouldCareAccessibility()) {
            types.add(PermissionType.ACCESSIBILITY);
        }

        return types;
    }

    @Override
    public int getPermissionStatus(Context context, int permissionTypeId) {
        // Only float window, notification listener, usage access and accessibility are queried.
        // Auto start, anti-killed and call report PermissionUnknown, and any type id outside these
        // seven falls through to PermissionGranted.
        if (permissionTypeId == PermissionType.FLOAT_WINDOW) {
            return PermissionHelper.isFloatWindowAllowed(context);
        } else if (permissionTypeId == PermissionType.AUTO_START) {
            return PermissionUnknown;
        } else if (permissionTypeId == PermissionType.ANTI_KILLED) {
            return PermissionUnknown;
        } else if (permissionTypeId == PermissionType.BIND_NOTIFICATION) {
            return PermissionHelper.isBindNotificationGranted(context);
        } else if (permissionTypeId == PermissionType.CALL) {
            return PermissionUnknown;
        } else if (permissionTypeId == PermissionType.USAGE_ACCESS) {
            return PermissionHelper.isUsageAccessGranted(context);
        } else if (permissionTypeId == PermissionType.ACCESSIBILITY) {
            return PermissionHelper.isAccessibilityGranted(context);
        }
        return PermissionGranted;
    }

    @Override
    public void performItem(final Activity activity, PermissionItem permissionItem) {
        int permissionType = permissionItem.getTypeId();

        // ANTI_KILLED is the one type marked Inside, and its action opens this app's own
        // OppoAntiKilledGuideDialogActivity. Every other known type is marked Outside and opens a
        // system or manager screen.
        if (permissionType == PermissionType.FLOAT_WINDOW) {
            doPerformItem(permissionItem, PermissionItem.Outside, new Runnable() {
                @Override
                public void run() {
                    performFloatWindowItem(activity);
                }
            });

        } else if (permissionType == PermissionType.AUTO_START) {
            doPerformItem(permissionItem, PermissionItem.Outside, new Runnable() {
                @Override
                public void run() {
                    performAutoStartItem(activity);
                }
            });

        } else if (permissionType == PermissionType.ANTI_KILLED) {
            doPerformItem(permissionItem, PermissionItem.Inside, new Runnable() {
                @Override
                public void run() {
                    performAntiKilledItem(activity);
                }
            });
        } else if (permissionType == PermissionType.BIND_NOTIFICATION) {
            doPerformItem(permissionItem, PermissionItem.Outside, new Runnable() {
                @Override
                public void run() {
                    PermissionHelper.performBindNotification(activity);
                }
            });

        } else if (permissionType == PermissionType.CALL) {
            doPerformItem(permissionItem, PermissionItem.Outside, new Runnable() {
                @Override
                public void run() {
                    performCallItem(activity);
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
                    // Passes false as the second argument, while the other utils call the
                    // one-argument form; what that flag changes is decided inside
                    // PermissionHelper.
                    PermissionHelper.performAccessibilityAccess(activity, false);
                }
            });

        } else {
            // An unlisted type id is only logged, and the item is never handed to doPerformItem.
            gDebug.e("Unexpected permission type, typeId: " + permissionType);
        }
    }

    private void performFloatWindowItem(Activity activity) {
        // From API 23 the standard overlay-permission screen is opened and the method returns. The
        // ROM-specific branches below therefore run only on older releases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activity.startActivity(new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION"));

            Intent targetIntent = new Intent();
            targetIntent.setComponent(new ComponentName(
                    activity.getPackageName(),
                    CommonGuideDialogActivity.BLACK_BACKGROUND_ACTIVITY
            ));
            targetIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The guide starts immediately after the settings intent, with no Handler delay.
            targetIntent.putExtra(CommonGuideDialogActivity.INTENT_KEY_SAY_WHAT, CommonGuideDialogActivity.SAY_WHAT_FIND_AND_ENABLE);
            activity.startActivity(targetIntent);
            return;
        }

        // The outer try covers the guide launch. The inner try guards only the legacy float-window
        // action, so a missing screen sets ok to false instead of escaping.
        try {
            boolean ok = true;
            if (mBiggerThanV3) {
                ok = openSafeCenter(activity);
            } else {
                Intent intent = new Intent("action.coloros.safecenter.FloatWindowListActivity");
                try {
                    activity.startActivity(intent);
                } catch (Exception e) {
                    gDebug.e(e);
                    ok = false;
                }
            }
            // If the screen could not be opened, the guide is skipped, so no instructions appear
            // for a screen that never showed.
            if (!ok) {
                return;
            }

            // guide dialog
            if (mBiggerThanV3) {
                Intent targetIntent = new Intent();
                targetIntent.setComponent(new ComponentName(
                        activity.getPackageName(),
                        CommonGuideDialogActivity.BLACK_BACKGROUND_ACTIVITY
                ));
                targetIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                targetIntent.putExtra(CommonGuideDialogActivity.INTENT_KEY_SAY_WHAT, CommonGuideDialogActivity.SAY_WHAT_OPPO_HOW_TO_ALLOW_FLOAT_WINDOW);
                activity.startActivity(targetIntent);
            } else {
                CommonGuideDialogActivity.show(activity, CommonGuideDialogActivity.SAY_WHAT_FIND_AND_ENABLE);
            }
        } catch (Exception e1) {
            gDebug.e("OppoPermissionUtil Perform FloatWindow item failed", e1);
        }
    }

    /**
     * Returns true once the launch call returns without throwing. Below API 26 it starts the
     * safe-center FakeActivity by explicit class name; from API 26 it delegates to
     * AndroidUtils.startApp with a package name. Any exception thrown, such as
     * ActivityNotFoundException when nothing resolves, is logged and yields false.
     */
    private boolean openSafeCenter(Activity activity) {
        boolean result = false;
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                Intent intent = new Intent();
                intent.setClassName("com.coloros.safecenter", "com.coloros.safecenter.FakeActivity");
                activity.startActivity(intent);
            } else {
                AndroidUtils.startApp(activity, "com.colors.phonemanager");
            }
            result = true;
        } catch (Exception e1) {
            gDebug.e("OppoPermissionUtil open safe center failed", e1);
        }

        return result;
    }

    /**
     * Sets only an action and no package, so the system resolves the target. It returns false and
     * logs if startActivity throws.
     */
    private boolean openPermissionTop(Activity activity) {
        boolean result = false;
        try {
            Intent intent = new Intent();
            intent.setAction("com.oppo.safe.permission.PermissionTopActivity");
            activity.startActivity(intent);
            result = true;
        } catch (Exception e1) {
            gDebug.e("OppoPermissionUtil open safe center failed", e1);
        }

        return result;
    }

    private void performAutoStartItem(final Activity activity) {
        if (mBiggerThanV3) {
            // The boolean result is ignored, so the auto-start guide is launched whether or not
            // the permission screen opened.
            openPermissionTop(activity);

            Intent targetIntent = new Intent();
            targetIntent.setComponent(new ComponentName(
                    activity.getPackageName(),
                    CommonGuideDialogActivity.BLACK_BACKGROUND_ACTIVITY
            ));
            targetIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            targetIntent.putExtra(CommonGuideDialogActivity.INTENT_KEY_SAY_WHAT, CommonGuideDialogActivity.SAY_WHAT_OPPO_HOW_TO_ENABLE_AUTO_START);
            try {
                activity.startActivity(targetIntent);
            } catch (Exception e) {
                gDebug.e("OppoPermissionUtil perform AutoStartItem failed", e);
            }
        } else {
            Intent intent = new Intent("android.intent.action.startup_manager");
            // On older ROMs both calls share one try, so the guide is shown only if the
            // startup-manager action started without throwing.
            try {
                activity.startActivity(intent);
                CommonGuideDialogActivity.show(activity, CommonGuideDialogActivity.SAY_WHAT_FIND_AND_ENABLE);
            } catch (Exception e) {
                gDebug.e("OppoPermissionUtil perform AutoStartItem failed", e);
            }
        }
    }

    private void performAntiKilledItem(Activity activity) {
        // Opens this app's anti-killed guide activity directly. No system screen is launched and
        // no exception is caught here.
        Intent intent = new Intent(activity, OppoAntiKilledGuideDialogActivity.class);
        activity.startActivity(intent);
    }

    private void performCallItem(Activity activity) {
        // First open safe-center
        boolean ok = openSafeCenter(activity);
        // A false result from openSafeCenter ends the call flow with no guide.
        if (!ok) {
            return;
        }

        Intent targetIntent = new Intent();
        targetIntent.setComponent(new ComponentName(
                activity.getPackageName(),
                CommonGuideDialogActivity.BLACK_BACKGROUND_ACTIVITY
        ));
        targetIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        targetIntent.putExtra(CommonGuideDialogActivity.INTENT_KEY_SAY_WHAT, CommonGuideDialogActivity.SAY_WHAT_OPPO_HOW_TO_ENABLE_CALL);
        // Only the guide launch is guarded here, because openSafeCenter already catches its own
        // failures.
        try {
            activity.startActivity(targetIntent);
        } catch (Exception e) {
            gDebug.e("OppoPermissionUtil perform CallItem failed", e);
        }

    }
}
