/*
 * Holds the process-wide permission setup: a singleton that stores the config callback and an
 * optional click listener from the first init call, plus a static, lazily chosen vendor-specific
 * PermissionUtil. getPermissionItems asks that util to build items for the requested types and
 * attaches the listener to each one. getPermissionConfigCallback throws until init has run, so
 * init must come before any code that needs the callback.
 */
package com.welvelix.common.permissionguide;

import android.content.Context;

import com.welvelix.common.ThinkCrashlytics;
import com.welvelix.common.permissionguide.model.PermissionItem;
import com.welvelix.common.permissionguide.permissionutil.HuaweiPermissionUtil;
import com.welvelix.common.permissionguide.permissionutil.MeizuPermissionUtil;
import com.welvelix.common.permissionguide.permissionutil.MiuiPermissionUtil;
import com.welvelix.common.permissionguide.permissionutil.OnePlusPermissionUtil;
import com.welvelix.common.permissionguide.permissionutil.OppoPermissionUtil;
import com.welvelix.common.permissionguide.permissionutil.OtherPermissionUtil;
import com.welvelix.common.permissionguide.permissionutil.SamsungPermissionUtil;
import com.welvelix.common.permissionguide.permissionutil.VivoPermissionUtil;

import java.util.List;

/**
 * 封装PermissionUtil的获取
 *
 */

public class PermissionController {
    private static PermissionController gInstance;
    /**
     * Set by whichever init overload runs first; later init calls leave it unchanged.
     */
    private PermissionConfigCallback mPermissionConfigCallback;
    /**
     * Stays null when the one-argument init is used, in which case getPermissionItems sets no
     * listener on the items.
     */
    private PermissionItem.HandleClickListener mHandleClickListener;
    /**
     * Static and shared by all callers; filled on the first getPermissionUtil call, after which
     * the same instance is returned, since nothing here resets it.
     */
    private static PermissionUtil gPermissionUtil;

    public static PermissionController getInstance() {
        //DCL
        if (gInstance == null) {
            synchronized (PermissionController.class) {
                if (gInstance == null) {
                    gInstance = new PermissionController();
                }
            }
        }

        return gInstance;
    }

    private PermissionController() {

    }

    public void init(PermissionConfigCallback permissionConfigCallback) {
        // A repeat call only logs an IllegalStateException to crash reporting and returns, so the
        // first callback stays in effect.
        if (mPermissionConfigCallback != null) {
            ThinkCrashlytics.getInstance().logException(new IllegalStateException("Avoid call init multiple times!"));
            return;
        }

        this.mPermissionConfigCallback = permissionConfigCallback;
    }

    public void init(PermissionConfigCallback permissionConfigCallback, PermissionItem.HandleClickListener handleClickListener) {
        if (mPermissionConfigCallback != null) {
            ThinkCrashlytics.getInstance().logException(new IllegalStateException("Avoid call init multiple times!"));
            return;
        }

        this.mPermissionConfigCallback = permissionConfigCallback;
        this.mHandleClickListener = handleClickListener;
    }

    public PermissionConfigCallback getPermissionConfigCallback() {
        if (mPermissionConfigCallback == null) {
            throw new IllegalStateException("Call init first!");
        }
        return mPermissionConfigCallback;
    }

    public List<PermissionItem> getPermissionItems(List<Integer> requiredPermissionTypes) {
        List<PermissionItem> permissionItems = getPermissionUtil().buildPermissionItems(requiredPermissionTypes);

        // Null or empty results are returned as they are, without touching the listener.
        if (mHandleClickListener != null && permissionItems != null && permissionItems.size() > 0) {
            for (PermissionItem permissionItem : permissionItems) {
                permissionItem.setHandleClickListener(mHandleClickListener);
            }
        }
        return permissionItems;
    }

    public void cleanPermissionsCheckedStatus(Context context) {
        // Does nothing if getPermissionUtil has never run, so stored checked flags are left as
        // they are in that case.
        if (gPermissionUtil != null) {
            gPermissionUtil.clearPermissionsCheckStatus(context);
        }
    }

    public static PermissionUtil getPermissionUtil() {
        if (gPermissionUtil != null) {
            return gPermissionUtil;
        }
        gPermissionUtil = selectPermissionUtil();
        return gPermissionUtil;
    }

    /**
     * Checks vendors in a fixed order and the first match wins, so a device passing both the Meizu
     * and MIUI checks gets the Meizu util; devices matching none get OtherPermissionUtil.
     */
    private static PermissionUtil selectPermissionUtil() {
        if (MeizuPermissionUtil.isMeizu()) {
            return new MeizuPermissionUtil();
        } else if (MiuiPermissionUtil.isMiui()) {
            return new MiuiPermissionUtil();
        } else if (HuaweiPermissionUtil.isHuaWei()) {
            return new HuaweiPermissionUtil();
        } else if (SamsungPermissionUtil.isSamsung()) {
            return new SamsungPermissionUtil();
        } else if (OppoPermissionUtil.isOppo()) {
            return new OppoPermissionUtil();
        } else if (VivoPermissionUtil.isVivo()) {
            return new VivoPermissionUtil();
        } else if (OnePlusPermissionUtil.isOnePlus()) {
            return new OnePlusPermissionUtil();
        } else {
            return new OtherPermissionUtil();
        }
    }
}
