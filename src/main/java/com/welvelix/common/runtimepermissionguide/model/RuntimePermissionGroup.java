package com.welvelix.common.runtimepermissionguide.model;

import android.Manifest;

import androidx.annotation.StringRes;

import com.welvelix.common.permissionguide.R;

/**
 * The Android runtime permission groups that the app asks for (storage, for the feedback image).
 * The system asks and remembers "don't ask again" per group, so the guide works per group too.
 * Enums are Serializable, so a list of groups can go through an intent.
 */
public enum RuntimePermissionGroup {
    STORAGE(new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    }, "storage", R.string.permission_group_storage);

    private final String[] mPermissionsInGroup;
    private final String mPermissionConfigName;
    @StringRes
    private final int mPermissionNameRes;

    RuntimePermissionGroup(String[] permissionsInGroup, String permissionConfigName, @StringRes int permissionNameRes) {
        mPermissionsInGroup = permissionsInGroup;
        mPermissionConfigName = permissionConfigName;
        mPermissionNameRes = permissionNameRes;
    }

    public static RuntimePermissionGroup[] getAllPermissionGroups() {
        return values();
    }

    public String[] getPermissionsInGroup() {
        return mPermissionsInGroup;
    }

    /**
     * Stable name of the group, used in config keys. Never change it, or saved choices are lost.
     */
    public String getPermissionConfigName() {
        return mPermissionConfigName;
    }

    @StringRes
    public int getPermissionNameRes() {
        return mPermissionNameRes;
    }
}
