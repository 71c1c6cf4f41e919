/*
 * Holds an app name, an icon and a primary color int, set only through the constructor and read
 * back through plain getters with no checks or defaults.
 */
package com.welvelix.common.permissionguide.model;

import android.graphics.drawable.Drawable;

public class PermissionConfig {
    private String mAppName;
    private Drawable mAppIcon;
    private int mPrimaryColor;

    public PermissionConfig(String appName, Drawable appIcon, int primaryColor) {
        mAppName = appName;
        mAppIcon = appIcon;
        mPrimaryColor = primaryColor;
    }

    public String getAppName() {
        return mAppName;
    }

    public Drawable getAppIcon() {
        return mAppIcon;
    }

    public int getPrimaryColor() {
        return mPrimaryColor;
    }
}
