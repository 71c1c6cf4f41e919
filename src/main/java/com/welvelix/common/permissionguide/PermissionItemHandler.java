package com.welvelix.common.permissionguide;

import android.app.Activity;

/**
 * Runs the action of a permission item when the user taps it.
 */
public interface PermissionItemHandler {
    void handleClick(Activity activity);
}
