package com.welvelix.common.permissionguide;

import android.graphics.drawable.Drawable;

/**
 * What the host app tells the permission guides about itself. Given once to
 * {@link PermissionController#init(PermissionConfigCallback)}.
 */
public interface PermissionConfigCallback {

    String getAppName();

    Drawable getAppIcon();

    /**
     * Tint of the background panel in the illustrated guide titles.
     */
    int getSlidesBackgroundColor();

    /**
     * Picture of the app's main screen, shown in the illustrated guide titles.
     */
    Drawable getMainScreenDrawable();

    /**
     * Label of the app's accessibility service, as shown in the system settings.
     */
    String getAccessibilityServiceName();

    String getAccessibilityServiceSummary();

    /**
     * Full class name of the app's accessibility service.
     */
    String getAccessibilityServiceClassName();
}
