/*
 * Base class for vendor-specific permission logic: subclasses supply the cared type set, status
 * checks and the action for each item, while this class builds items and records clicks.
 * buildPermissionItems keeps only requested types the device cares about and creates one item per
 * type whose click handler marks the type as checked in PermissionConfigHost, runs performItem,
 * then posts a PermissionCheckedEvent on the default EventBus. The checked flags feed
 * isPermissionGrantedOrChecked for statuses that cannot be read.
 */
package com.welvelix.common.permissionguide;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.WindowManager;

import androidx.annotation.IntDef;

import com.welvelix.common.permissionguide.event.PermissionCheckedEvent;
import com.welvelix.common.permissionguide.model.PermissionItem;
import com.welvelix.common.permissionguide.model.PermissionItemImpl;
import com.welvelix.common.permissionguide.model.PermissionType;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;

/**
 * 统一各个权限的逻辑
 */

public abstract class PermissionUtil {

    public static final int PermissionUnknown = -1;
    public static final int PermissionNotGranted = 0;
    public static final int PermissionGranted = 1;

    @IntDef({PermissionUnknown, PermissionNotGranted, PermissionGranted})
    @Retention(RetentionPolicy.SOURCE)
    public @interface PermissionStatus {
    }

    public List<PermissionItem> buildPermissionItems(List<Integer> requiredPermissionTypes) {
        List<Integer> caredPermissionTypes = getNecessaryPermissionTypes(requiredPermissionTypes);

        List<PermissionItem> permissionItems = new ArrayList<>();
        for (int permissionType : caredPermissionTypes) {
            permissionItems.add(newPermissionItem(permissionType));
        }

        return permissionItems;
    }

    public PermissionItem newPermissionItem(int permissionItemType) {
        final PermissionItemImpl item = new PermissionItemImpl(this, permissionItemType);
        // The handler captures this util and the item, so each click goes through
        // performItemAndChecked.
        item.permissionItemHandler = new PermissionItemHandler() {
            @Override
            public void handleClick(Activity activity) {
                performItemAndChecked(activity, item);
            }
        };
        return item;
    }

    public abstract int getPermissionStatus(Context context, int type);

    public abstract void performItem(Activity activity, PermissionItem permissionItem);

    /**
     * get which permission types care in current device
     */
    public abstract Set<Integer> getCaredPermissionTypes();

    /**
     * keep only the permission types that are cared in current device, in their original order
     */
    private List<Integer> getNecessaryPermissionTypes(List<Integer> originPermissionTypes) {
        List<Integer> caredPermissionTypes = new ArrayList<>();
        Set<Integer> set = getCaredPermissionTypes();

        // Null or empty input gives an empty list; order and duplicates of the input are kept,
        // e.g. input [3, 1, 3] with cared set {1, 3} gives [3, 1, 3].
        if (originPermissionTypes != null && originPermissionTypes.size() > 0) {
            for (int type : originPermissionTypes) {
                if (set.contains(type)) {
                    caredPermissionTypes.add(type);
                }
            }
        }

        return caredPermissionTypes;
    }

    private void performItemAndChecked(Activity activity, PermissionItem permissionItem) {
        int permissionType = permissionItem.getTypeId();
        // The flag is written before performItem runs, so it is already stored if performItem
        // throws, in which case no event is posted.
        PermissionConfigHost.setPermissionChecked(activity, permissionType, true);
        performItem(activity, permissionItem);

        //send event
        EventBus.getDefault().post(new PermissionCheckedEvent(permissionType));
    }


    protected int getWindowType() {
        // API 26 and up require TYPE_APPLICATION_OVERLAY for overlay windows; older releases use
        // TYPE_SYSTEM_ERROR.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            return WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        }
    }

    public boolean hasPermissionChecked(Context context, int permissionType) {
        return PermissionConfigHost.isPermissionChecked(context, permissionType);
    }

    public void clearPermissionsCheckStatus(Context context) {
        // Resets every type from PermissionType.getAllPermissionTypes, not only the ones this
        // device cares about.
        int[] allPermissionTypes = PermissionType.getAllPermissionTypes();
        for (int permissionType : allPermissionTypes) {
            PermissionConfigHost.setPermissionChecked(context, permissionType, false);
        }
    }


    public void doPerformItem(PermissionItem permissionItem, int type, Runnable runnable) {
        //do something before perform
        permissionItem.preHandleClick(type);

        runnable.run();

        //do something after perform
        permissionItem.postHandleClick(type);
    }

    public static boolean isPermissionGrantedOrChecked(Context context, PermissionItem permissionItem) {
        int curStatus = permissionItem.getPermissionStatus(context);
        // A granted status wins; an unknown status counts only if the item was checked before,
        // e.g. status -1 with the checked flag set gives true, while status 0 gives false even
        // when checked.
        return curStatus == PermissionUtil.PermissionGranted || (curStatus == PermissionUtil.PermissionUnknown && permissionItem.hasBeenChecked(context));
    }
}
