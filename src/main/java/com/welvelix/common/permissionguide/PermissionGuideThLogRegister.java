package com.welvelix.common.permissionguide;

import com.welvelix.common.ThLog;
import com.welvelix.common.permissionguide.permissionutil.MiuiPermissionUtil;
import com.welvelix.common.permissionguide.permissionutil.VivoPermissionUtil;
import com.welvelix.common.runtimepermissionguide.business.RuntimePermissionHelper;
import com.welvelix.common.runtimepermissionguide.ui.RuntimePermissionGuideActivity;
import com.welvelix.common.runtimepermissionguide.ui.RuntimePermissionRequestActivity;

/**
 * Registers a hex tag string with ThLog, through addClassEncryptedTagNameMap, for each class of
 * the permission guides that gets its logger with ThLog.fromClass. Must run before those classes
 * load, because fromClass returns null for a class with no entry.
 */
public final class PermissionGuideThLogRegister {

    public static void register() {
        // ROM permission utils.
        ThLog.addClassEncryptedTagNameMap(MiuiPermissionUtil.class,
                "2A061A0D0F02040A061C17360818321B0608");
        ThLog.addClassEncryptedTagNameMap(VivoPermissionUtil.class,
                "3106190B0F02040A061C17360818321B0608");

        // Runtime permission guide.
        ThLog.addClassEncryptedTagNameMap(RuntimePermissionHelper.class,
                "351A0110360A13370A1D093614050E00012C3A0B06021D");
        ThLog.addClassEncryptedTagNameMap(RuntimePermissionGuideActivity.class,
                "351A0110360A13370A1D093614050E0001232A0E12022E0C1036111F1316");
        ThLog.addClassEncryptedTagNameMap(RuntimePermissionRequestActivity.class,
                "351A0110360A13370A1D093614050E0001363A1603021C1B253C131F11061B1D");
    }
}
