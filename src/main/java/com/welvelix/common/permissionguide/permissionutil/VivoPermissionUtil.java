package com.welvelix.common.permissionguide.permissionutil;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.welvelix.common.ThLog;
import com.welvelix.common.permissionguide.PermissionHelper;
import com.welvelix.common.permissionguide.PermissionUtil;
import com.welvelix.common.permissionguide.activity.CommonGuideDialogActivity;
import com.welvelix.common.permissionguide.activity.VivoAntiKilledGuideDialogActivity;
import com.welvelix.common.permissionguide.model.PermissionItem;
import com.welvelix.common.util.roms.VivoUtils;

import java.util.HashSet;
import java.util.Set;

/**
 * Guide for Vivo devices. Float window, lock-screen float window and auto start all open the same
 * secure-manager app and differ only in the guide shown.
 */
public class VivoPermissionUtil extends PermissionUtil {
    private static final ThLog gDebug = ThLog.fromClass(VivoPermissionUtil.class);

    /**
     * Package whose launcher intent opens the secure manager for types 1, 6 and 2.
     */
    private static final String PKG_NAME_SECURE_MANAGER = "com.iqoo.secure";

    public static boolean isVivo() {
        return VivoUtils.isVivo();
    }

    @Override
    public Set<Integer> getCaredPermissionTypes() {
        // Types 1, 6, 4 and 2 are always offered. Types 5, 8 and 9 depend on PermissionHelper.
        Set<Integer> types = new HashSet<>();
        types.add(1);
        types.add(6);
        types.add(4);
        types.add(2);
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
                    performFloatWindowItem(activity);
                }
            });

        } else if (permissionType == 6) {
            doPerformItem(permissionItem, 0, new Runnable() {
                @Override
                public void run() {
                    performFloatWindowItemOnLockScreen(activity);
                }
            });

        } else if (permissionType == 4) {
            // Anti-killed passes 1 to doPerformItem, where every other type passes 0.
            doPerformItem(permissionItem, 1, new Runnable() {
                @Override
                public void run() {
                    performAntiKilledItem(activity);
                }
            });

        } else if (permissionType == 2) {
            doPerformItem(permissionItem, 0, new Runnable() {
                @Override
                public void run() {
                    performAutoStartItem(activity);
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

        }  else if (permissionType == 9) {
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

    @Override
    public int getPermissionStatus(Context context, int permissionTypeId) {
        // Types 1, 6, 4 and 2 all report -1, since none reads a real state. Ids not offered report
        // 1.
        if (permissionTypeId == 1) {
            return isFloatWindowAllowed(context);
        } else if (permissionTypeId == 6) {
            return -1;
        } else if (permissionTypeId == 4) {
            return -1;
        } else if (permissionTypeId == 2) {
            return -1;
        } else if (permissionTypeId == 5) {
            return PermissionHelper.isBindNotificationGranted(context);
        } else if (permissionTypeId == 8) {
            return PermissionHelper.isUsageAccessGranted(context);
        } else if (permissionTypeId == 9) {
            return PermissionHelper.isAccessibilityGranted(context);
        }
        return 1;
    }

    /**
     * Always returns -1, so the float window state is never read on this ROM.
     */
    private int isFloatWindowAllowed(Context context) {
        return -1;
    }

    private void performFloatWindowItem(final Activity activity) {
        try {
            // getLaunchIntentForPackage returns null when the package is not installed or has no
            // launcher entry. In that case nothing opens and no guide is shown.
            Intent i = activity.getPackageManager().getLaunchIntentForPackage(PKG_NAME_SECURE_MANAGER);
            if(i == null){
                return;
            }
            activity.startActivity(i);
            // Guide 64 is posted 2000 ms after the launch so it starts after the secure manager.
            // The no-arg Handler needs a Looper on the calling thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    CommonGuideDialogActivity.show(activity, 64);
                }
            }, 2000);
        } catch (Exception e) {
            gDebug.e(e);
        }
    }

    private void performFloatWindowItemOnLockScreen(final Activity activity) {
        try {
            Intent i = activity.getPackageManager().getLaunchIntentForPackage(PKG_NAME_SECURE_MANAGER);
            if(i == null){
                return;
            }
            activity.startActivity(i);
            // Same flow as performFloatWindowItem, with guide 66.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    CommonGuideDialogActivity.show(activity, 66);
                }
            }, 2000);
        } catch (Exception e) {
            gDebug.e(e);
        }
    }

    private void performAutoStartItem(final Activity activity) {
        try {
            Intent i = activity.getPackageManager().getLaunchIntentForPackage(PKG_NAME_SECURE_MANAGER);
            if(i == null){
                return;
            }
            activity.startActivity(i);
            // Same flow as performFloatWindowItem, with guide 65.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    CommonGuideDialogActivity.show(activity, 65);
                }
            }, 2000);
        } catch (Exception e) {
            gDebug.e(e);
        }
    }

    /**
     * No catch here: a failure to start the guide activity propagates out of the Runnable.
     */
    private void performAntiKilledItem(Activity activity) {
        Intent intent = new Intent(activity, VivoAntiKilledGuideDialogActivity.class);
        activity.startActivity(intent);
    }
}
