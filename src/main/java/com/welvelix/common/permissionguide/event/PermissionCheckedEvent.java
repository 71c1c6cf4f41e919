/*
 * Holds one permission type id, set at construction and read back through its getter.
 */
package com.welvelix.common.permissionguide.event;

public class PermissionCheckedEvent {
    private int mPermissionTypeId;

    public PermissionCheckedEvent(int permissionTypeId) {
        mPermissionTypeId = permissionTypeId;
    }

    public int getPermissionTypeId() {
        return mPermissionTypeId;
    }
}
