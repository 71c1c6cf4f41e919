/*
 * Base type for one guide entry. Subclasses supply the type id, the checked state, the status and
 * the click action. This class keeps one optional listener that is told before and after a click
 * is handled, together with an Outside or Inside guide type.
 */
package com.welvelix.common.permissionguide.model;

import android.app.Activity;
import android.content.Context;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public abstract class PermissionItem {

    /**
     * Guide type values passed to preHandleClick and postHandleClick, which hand them on to the
     * listener as a plain int.
     */
    public static final int Outside = 0;
    public static final int Inside = 1;

    private HandleClickListener mHandleClickListener;

    /**
     * SOURCE retention drops the annotation at compile time, and it lists no allowed values, so
     * nothing restricts the int at runtime.
     */
    @Retention( RetentionPolicy.SOURCE )
    public @interface GuideType {
    }

    /**
     * Permission type, corresponding to {@link com.welvelix.common.permissionguide.PermissionUtil} permissionTypeId.
     */
    public abstract int getTypeId();

    /**
     * Determines whether this permission has been checked.
     */
    public abstract boolean hasBeenChecked(Context context);


    /**
     * Get permission status, -1 means unknown, 1 means enabled, 0 means disabled.
     */
    public abstract int getPermissionStatus(Context context);

    /**
     * Performed apply permission request.
     */
    public abstract void handleClick(Activity activity);

    /**
     * With no listener set, this method and postHandleClick do nothing.
     */
    public void preHandleClick(@GuideType int type) {
        if (mHandleClickListener != null) {
            mHandleClickListener.preHandleClickListener(this, type);
        }
    }

    public void postHandleClick(@GuideType int type) {
        if (mHandleClickListener != null) {
            mHandleClickListener.postHandleClickListener(this, type);
        }
    }

    /**
     * Only one listener is kept; a later call replaces it, and passing null turns the callbacks
     * off.
     */
    public void setHandleClickListener(HandleClickListener handleClickListener) {
        mHandleClickListener = handleClickListener;
    }

    public interface HandleClickListener {
        void preHandleClickListener(PermissionItem permissionItem, int type);

        void postHandleClickListener(PermissionItem permissionItem, int type);
    }
}
