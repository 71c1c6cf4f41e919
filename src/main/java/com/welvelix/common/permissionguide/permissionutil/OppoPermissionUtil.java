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
import com.welvelix.common.util.AndroidUtils;
import com.welvelix.common.util.roms.OppoUtils;

import java.util.HashSet;
import java.util.Set;

/**
 * Permission guide for Oppo ROMs. Types 1, 2, 4 and 7 are always offered. Their handlers open a
 * ColorOS or system screen and then start a guide activity over it.
 */
public class OppoPermissionUtil extends PermissionUtil {
    private static final ThLog gDebug = ThLog.createCommonLogger("OppoPermissionUtil");

    /**
     * Read once in the constructor. For the life of this instance it picks between the safe-center
     * paths and the older action-based intents.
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
        // A HashSet, so each type appears at most once and iteration order is not insertion order.
        Set<Integer> types = new HashSet<>();
        types.add(1);
        types.add(2);
        types.add(4);
        types.add(7);
        if (PermissionHelper.shouldCareUsageAccess()) {
            types.add(8);
        }
        if (PermissionHelper.shouldCareBindNotification()) {
            types.add(5);
        }
        if (PermissionHelper.shouldCareAccessibility()) {
            types.add(9);
        }

        return types;
    }

    @Override
    public int getPermissionStatus(Context context, int permissionTypeId) {
        // Types 2, 4 and 7 have no status query here and report -1. Ids this class does not offer
        // report 1.
        if (permissionTypeId == 1) {
            return PermissionHelper.isFloatWindowAllowed(context);
        } else if (permissionTypeId == 2) {
            return -1;
        } else if (permissionTypeId == 4) {
            return -1;
        } else if (permissionTypeId == 5) {
            return PermissionHelper.isBindNotificationGranted(context);
        } else if (permissionTypeId == 7) {
            return -1;
        } else if (permissionTypeId == 8) {
            return PermissionHelper.isUsageAccessGranted(context);
        } else if (permissionTypeId == 9) {
            return PermissionHelper.isAccessibilityGranted(context);
        }
        return 1;
    }

    @Override
    public void performItem(final Activity activity, PermissionItem permissionItem) {
        int permissionType = permissionItem.getTypeId();

        if (permissionType == 1) {
            doPerformItem(permissionItem, 0, new Runnable() {
                @Override
                public void run() {
                    performFloatWindowItem(activity);
                }
            });

        } else if (permissionType == 2) {
            doPerformItem(permissionItem, 0, new Runnable() {
                @Override
                public void run() {
                    performAutoStartItem(activity);
                }
            });

        } else if (permissionType == 4) {
            // The anti-killed item is the only one passing 1 instead of 0 here.
            doPerformItem(permissionItem, 1, new Runnable() {
                @Override
                public void run() {
                    performAntiKilledItem(activity);
                }
            });
        } else if (permissionType == 5) {
            doPerformItem(permissionItem, 0, new Runnable() {
                @Override
                public void run() {
                    PermissionHelper.performBindNotification(activity);
                }
            });

        } else if (permissionType == 7) {
            doPerformItem(permissionItem, 0, new Runnable() {
                @Override
                public void run() {
                    performCallItem(activity);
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
                    PermissionHelper.performAccessibilityAccess(activity, false);
                }
            });

        } else {
            gDebug.e("Unexpected permission type, typeId: " + permissionType);
        }
    }

    private void performFloatWindowItem(Activity activity) {
        // From M the standard overlay settings screen exists, so the ColorOS paths below are
        // skipped. The guide is started second so it lands above the settings screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activity.startActivity(new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION"));

            Intent targetIntent = new Intent();
            targetIntent.setComponent(new ComponentName(
                    activity.getPackageName(),
                    "com.welvelix.common.permissionguide.activity.BlackBackgroundCommonGuideDialogActivity"
            ));
            targetIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            targetIntent.putExtra("SayWhat", 3);
            activity.startActivity(targetIntent);
            return;
        }

        // Below M. If the settings screen cannot be opened, no guide is shown. The outer catch
        // covers failures while starting the guide.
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
            if (!ok) {
                return;
            }

            // guide dialog
            if (mBiggerThanV3) {
                // The guide follows the same flag that chose the settings screen. The safe-center
                // path uses extra 48, and the action-intent path uses dialog type 3.
                Intent targetIntent = new Intent();
                targetIntent.setComponent(new ComponentName(
                        activity.getPackageName(),
                        "com.welvelix.common.permissionguide.activity.BlackBackgroundCommonGuideDialogActivity"
                ));
                targetIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                targetIntent.putExtra("SayWhat", 48);
                activity.startActivity(targetIntent);
            } else {
                CommonGuideDialogActivity.show(activity, 3);
            }
        } catch (Exception e1) {
            gDebug.e("OppoPermissionUtil Perform FloatWindow item failed", e1);
        }
    }

    /**
     * Below O an explicit safe-center class is started, and from O the app is launched by package
     * name. Returns true unless that launch throws.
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
     * Returns true unless startActivity throws for this action.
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
        // The result of openPermissionTop is ignored, so the guide (extra 49) starts even when the
        // permission screen failed to open.
        if (mBiggerThanV3) {
            openPermissionTop(activity);

            Intent targetIntent = new Intent();
            targetIntent.setComponent(new ComponentName(
                    activity.getPackageName(),
                    "com.welvelix.common.permissionguide.activity.BlackBackgroundCommonGuideDialogActivity"
            ));
            targetIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            targetIntent.putExtra("SayWhat", 49);
            try {
                activity.startActivity(targetIntent);
            } catch (Exception e) {
                gDebug.e("OppoPermissionUtil perform AutoStartItem failed", e);
            }
        } else {
            // The guide shares the try with the startup-manager launch, so it appears only if that
            // launch did not throw.
            Intent intent = new Intent("android.intent.action.startup_manager");
            try {
                activity.startActivity(intent);
                CommonGuideDialogActivity.show(activity, 3);
            } catch (Exception e) {
                gDebug.e("OppoPermissionUtil perform AutoStartItem failed", e);
            }
        }
    }

    /**
     * No catch here: a failure to start the guide activity propagates out of the Runnable.
     */
    private void performAntiKilledItem(Activity activity) {
        Intent intent = new Intent(activity, OppoAntiKilledGuideDialogActivity.class);
        activity.startActivity(intent);
    }

    private void performCallItem(Activity activity) {
        // First open safe-center
        boolean ok = openSafeCenter(activity);
        // The guide (extra 50) is shown only after the safe center has opened.
        if (!ok) {
            return;
        }

        Intent targetIntent = new Intent();
        targetIntent.setComponent(new ComponentName(
                activity.getPackageName(),
                "com.welvelix.common.permissionguide.activity.BlackBackgroundCommonGuideDialogActivity"
        ));
        targetIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        targetIntent.putExtra("SayWhat", 50);
        try {
            activity.startActivity(targetIntent);
        } catch (Exception e) {
            gDebug.e("OppoPermissionUtil perform CallItem failed", e);
        }

    }
}
