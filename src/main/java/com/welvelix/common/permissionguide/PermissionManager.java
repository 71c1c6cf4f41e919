/*
 * Singleton that builds the app's permission list at init: it validates its arguments, passes the
 * callback and optional click listener to the PermissionController singleton, then boxes the given
 * type ids into a list and stores the items the controller returns. getPermissionItems returns
 * that stored list, which is null until init has run.
 */
package com.welvelix.common.permissionguide;

import android.content.Context;

import com.welvelix.common.permissionguide.model.PermissionItem;

import java.util.ArrayList;
import java.util.List;

/**
 * 管理权限列表
 */

public class PermissionManager {
    private static PermissionManager gInstance;

    private PermissionController mPermissionController;
    private List<PermissionItem> mPermissionItems;

    public static PermissionManager getInstance() {
        //DCL
        if (gInstance == null) {
            synchronized (PermissionManager.class) {
                if (gInstance == null) {
                    gInstance = new PermissionManager();
                }
            }
        }

        return gInstance;
    }

    private PermissionManager() {
        mPermissionController = PermissionController.getInstance();
    }

    public void init(PermissionConfigCallback permissionConfigCallback, int[] allPermissionTypes) {
        // Null arguments throw IllegalStateException before the controller is touched.
        if (permissionConfigCallback == null) {
            throw new IllegalStateException("PermissionConfigCallback can not be null");
        }
        if (allPermissionTypes == null) {
            throw new IllegalStateException("allPermissionTypes can not be null");
        }

        mPermissionController.init(permissionConfigCallback);
        // Runs even on a repeated init, so the item list is rebuilt while the controller keeps the
        // callback from the first call.
        loadPermissions(allPermissionTypes);
    }

    public void init(PermissionConfigCallback permissionConfigCallback, PermissionItem.HandleClickListener handleClickListener, int[] allPermissionTypes) {
        if (permissionConfigCallback == null) {
            throw new IllegalStateException("PermissionConfigCallback can not be null");
        }
        if (allPermissionTypes == null) {
            throw new IllegalStateException("allPermissionTypes can not be null");
        }

        mPermissionController.init(permissionConfigCallback,handleClickListener);
        loadPermissions(allPermissionTypes);
    }

    /**
     * Copies the array into a list in the same order, keeping duplicates; an empty array gives an
     * empty list.
     */
    private List<Integer> buildRequiredPermissionTypes(int[] allPermissionTypes) {
        List<Integer> requiredPermissionTypes = new ArrayList<>();
        for (int permissionType : allPermissionTypes) {
            requiredPermissionTypes.add(permissionType);
        }
        return requiredPermissionTypes;
    }

    private void loadPermissions(int[] allPermissionTypes) {
        mPermissionItems = mPermissionController.getPermissionItems(buildRequiredPermissionTypes(allPermissionTypes));
    }

    public List<PermissionItem> getPermissionItems() {
        return mPermissionItems;
    }

    public void clearPermissionsCheckedStatus(Context context) {
        // Has an effect only once the vendor util exists, which init ensures through
        // loadPermissions.
        mPermissionController.cleanPermissionsCheckedStatus(context);
    }
}
