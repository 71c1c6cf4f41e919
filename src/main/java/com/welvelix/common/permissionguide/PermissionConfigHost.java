/*
 * Persists a per-permission-type checked flag through a ConfigProxy on the permission_lib config,
 * keyed as permission_checked followed by the type id, so type 3 uses key permission_checked3.
 */
package com.welvelix.common.permissionguide;

import android.content.Context;

import com.welvelix.common.ConfigProxy;

public class PermissionConfigHost {
    private static final String CONFIG_FILE_NAME = "permission_lib";
    private static final String PERMISSION_CHECKED = "permission_checked";

    private static final ConfigProxy gConfigProxy = new ConfigProxy(CONFIG_FILE_NAME);

    public static boolean isPermissionChecked(Context context, int permissionTypeId) {
        // Reads with false passed as the default value.
        return gConfigProxy.getValue(context, PERMISSION_CHECKED + permissionTypeId, false);
    }

    public static boolean setPermissionChecked(Context context, int permissionTypeId, boolean checked) {
        return gConfigProxy.setValue(context, PERMISSION_CHECKED + permissionTypeId, checked);
    }
}
