/*
 * Concrete item that answers its type, checked state and status by asking the PermissionUtil given
 * at construction, using its own type id, and forwards clicks to a handler assigned from outside.
 */
package com.welvelix.common.permissionguide.model;

import android.app.Activity;
import android.content.Context;

import com.welvelix.common.permissionguide.PermissionItemHandler;
import com.welvelix.common.permissionguide.PermissionUtil;

public class PermissionItemImpl extends PermissionItem {

    /**
     * Public and not set by the constructor, so handleClick throws NullPointerException if it is
     * still null.
     */
    public PermissionItemHandler permissionItemHandler;
    private PermissionUtil mPermissionUtil;
    private int mTypeId;

    public PermissionItemImpl(PermissionUtil permissionUtil, int permissionTypeId) {
        mPermissionUtil = permissionUtil;
        mTypeId = permissionTypeId;
    }

    @Override
    public int getTypeId() {
        return mTypeId;
    }

    @Override
    public boolean hasBeenChecked(Context context) {
        return mPermissionUtil.hasPermissionChecked(context, mTypeId);
    }

    @Override
    public int getPermissionStatus(Context context) {
        return mPermissionUtil.getPermissionStatus(context, mTypeId);
    }

    @Override
    public void handleClick(Activity activity) {
        permissionItemHandler.handleClick(activity);
    }
}
