package com.welvelix.common.permissionguide.permissionutil;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.view.WindowManager;

import com.welvelix.common.ThLog;
import com.welvelix.common.permissionguide.PermissionHelper;
import com.welvelix.common.permissionguide.PermissionUtil;
import com.welvelix.common.permissionguide.activity.CommonGuideDialogActivity;
import com.welvelix.common.permissionguide.activity.MeizuAntiKilledGuideDialogActivity;
import com.welvelix.common.permissionguide.model.PermissionItem;
import com.welvelix.common.util.roms.MeizuUtils;

import java.util.HashSet;
import java.util.Set;

/**
 * Handles fewer types than the Huawei variant: there are no auto start, combined background or
 * notification channel items.
 */
public class MeizuPermissionUtil extends PermissionUtil {

    private static final ThLog gDebug = ThLog.createCommonLogger("MeizuPermissionUtil");

    public static boolean isMeizu() {
        return MeizuUtils.isFlyme();
    }

    @Override
    public Set<Integer> getCaredPermissionTypes() {
        // A new set is built on each call; 1, 4 and 3 are always present, the rest depend on
        // PermissionHelper.
        Set<Integer> typeIds = new HashSet<>();
        typeIds.add(1);
        typeIds.add(4);
        typeIds.add(3);
        if (PermissionHelper.shouldCareUsageAccess()) {
            typeIds.add(8);
        }
        if (PermissionHelper.shouldCareBindNotification()) {
            typeIds.add(5);
        }
        if (PermissionHelper.shouldCareAccessibility()) {
            typeIds.add(9);
        }
        return typeIds;
    }

    @Override
    public void performItem(final Activity activity, PermissionItem permissionItem) {
        int typeId = permissionItem.getTypeId();
        if (typeId == 1) {
            doPerformItem(permissionItem, PermissionItem.Outside, new Runnable() {
                @Override
                public void run() {
                    performFloatWindowItem(activity);
                }
            });
        } else if (typeId == 4) {
            // Anti-killed (4) is the only type passed as Inside; the others use Outside.
            doPerformItem(permissionItem, PermissionItem.Inside, new Runnable() {
                @Override
                public void run() {
                    performAntiKilledItem(activity);
                }
            });
        } else if (typeId == 3) {
            doPerformItem(permissionItem, PermissionItem.Outside, new Runnable() {
                @Override
                public void run() {
                    performBackgroundRunningItem(activity);
                }
            });
        } else if (typeId == 5) {
            doPerformItem(permissionItem, PermissionItem.Outside, new Runnable() {
                @Override
                public void run() {
                    PermissionHelper.performBindNotification(activity);
                }
            });
        } else if (typeId == 8) {
            doPerformItem(permissionItem, PermissionItem.Outside, new Runnable() {
                @Override
                public void run() {
                    PermissionHelper.performUsageAccess(activity);
                }
            });
        } else if (typeId == 9) {
            doPerformItem(permissionItem, PermissionItem.Outside, new Runnable() {
                @Override
                public void run() {
                    PermissionHelper.performAccessibilityAccess(activity);
                }
            });
        } else {
            //No more permission type
            gDebug.e("Unexpected permissionType, typeId: " + typeId);
        }
    }

    @Override
    public int getPermissionStatus(Context context, int permissionTypeId) {
        // 4 and 3 cannot be queried and report -1; any type not listed reports 1.
        if (permissionTypeId == 1) {
            return PermissionHelper.isFloatWindowAllowed(context);
        } else if (permissionTypeId == 4) {
            return -1;
        } else if (permissionTypeId == 3) {
            return -1;
        } else if (permissionTypeId == 5) {
            return PermissionHelper.isBindNotificationGranted(context);
        } else if (permissionTypeId == 8) {
            return PermissionHelper.isUsageAccessGranted(context);
        } else if (permissionTypeId == 9) {
            return PermissionHelper.isAccessibilityGranted(context);
        } else {
            return 1;
        }
    }

    @Override
    public int getWindowType() {
        // From API 26 app overlay windows must use TYPE_APPLICATION_OVERLAY; earlier versions use
        // TYPE_TOAST.
        if (Build.VERSION.SDK_INT >= 26) {
            return WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            return WindowManager.LayoutParams.TYPE_TOAST;
        }
    }

    /**
     * Returns false instead of throwing when the security app screen cannot be started, so callers
     * skip the guide.
     */
    private boolean openPermissionSettingActivity(Activity activity) {
        Intent mIntent = new Intent();
        mIntent.setClassName("com.meizu.safe", "com.meizu.safe.permission.PermissionMainActivity");
        try {
            activity.startActivity(mIntent);
            return true;
        } catch (Exception e) {
            gDebug.e(e);
        }
        return false;
    }

    /**
     * Float window and background running open the same screen and differ only in the guide dialog
     * type shown.
     */
    private void performFloatWindowItem(final Activity activity) {
        if (openPermissionSettingActivity(activity)) {
            // new Handler() needs a Looper on the calling thread; the guide appears 500 ms after
            // the screen is launched.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    CommonGuideDialogActivity.show(activity, 96);
                }
            }, 500);
        }
    }

    private void performBackgroundRunningItem(final Activity activity) {
        if (openPermissionSettingActivity(activity)) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    CommonGuideDialogActivity.show(activity, 97);
                }
            }, 500);
        }
    }

    private void performAntiKilledItem(Activity activity) {
        Intent intent = new Intent(activity, MeizuAntiKilledGuideDialogActivity.class);
        activity.startActivity(intent);
    }
}
