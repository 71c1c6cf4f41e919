/*
 * Stores one boolean "always denied" flag per permission group in the "runtime_permission" config
 * through ConfigProxy. Reads and writes build the same key from the group's config name, so each
 * group keeps its own flag, and a flag that was never written reads as false.
 */
package com.welvelix.common.runtimepermissionguide.business;

import android.content.Context;

import com.welvelix.common.ConfigProxy;
import com.welvelix.common.runtimepermissionguide.model.RuntimePermissionGroup;

public class RuntimePermissionConfigHost {

    private static final String CONFIG_FILE_NAME = "runtime_permission";

    private static final ConfigProxy gConfigProxy = new ConfigProxy(CONFIG_FILE_NAME);

    private static final String KEY_PERMISSION_CHOOSE_ALWAYS_DENIED = "choose_always_denied";

    public static boolean isPermissionChooseAlwaysDenied(Context context, RuntimePermissionGroup runtimePermissionGroup){
        return gConfigProxy.getValue(context, concatConfigName(runtimePermissionGroup.getPermissionConfigName()),
                false);
    }
    
    public static boolean setPermissionChooseAlwaysDenied(Context context, RuntimePermissionGroup runtimePermissionGroup, boolean isDenied){
        return gConfigProxy.setValue(context, concatConfigName(runtimePermissionGroup.getPermissionConfigName()), isDenied);
    }

    /**
     * Prefixes the group's config name with the flag key and an underscore. For example, a config
     * name "abc" gives the key "choose_always_denied_abc", so groups with different config names
     * never share a flag.
     */
    private static String concatConfigName(String permissionConfigName) {
        return KEY_PERMISSION_CHOOSE_ALWAYS_DENIED + "_" + permissionConfigName;
    }

}
