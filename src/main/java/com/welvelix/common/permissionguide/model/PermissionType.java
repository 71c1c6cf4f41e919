/*
 * Gives each permission kind handled by the permission guides a fixed int id, and
 * getAllPermissionTypes returns every one of those ids in ascending order.
 */
package com.welvelix.common.permissionguide.model;

/**
 * The permission type ids that the ROM-specific PermissionUtil classes handle.
 */
public final class PermissionType {
    /**
     * The ids run from 1 to 14 with no gaps, and 0 is not one of them.
     */
    public static final int FLOAT_WINDOW = 1;
    public static final int AUTO_START = 2;
    public static final int BACKGROUND_RUNNING = 3;
    public static final int ANTI_KILLED = 4;
    public static final int BIND_NOTIFICATION = 5;
    public static final int FLOAT_WINDOW_ON_LOCK_SCREEN = 6;
    public static final int CALL = 7;
    public static final int USAGE_ACCESS = 8;
    public static final int ACCESSIBILITY = 9;
    public static final int BACKGROUND_START = 10;
    public static final int CREATE_SHORTCUT = 11;
    /**
     * One id covers background running (3) and auto start (2) together, apart from either id
     * alone.
     */
    public static final int BACKGROUND_RUNNING_AND_AUTO_START = 12;
    public static final int NOTIFICATION_CHANNEL = 13;
    public static final int NOTIFICATION_IN_LOCKING = 14;

    /**
     * All members are static, so the class is never instantiated.
     */
    private PermissionType() {
    }

    /**
     * A new array on each call, so callers may change it.
     */
    public static int[] getAllPermissionTypes() {
        // This list is written out by hand, so a new constant must also be added here or callers
        // that loop over all types will miss it.
        return new int[]{
                FLOAT_WINDOW, AUTO_START, BACKGROUND_RUNNING, ANTI_KILLED, BIND_NOTIFICATION,
                FLOAT_WINDOW_ON_LOCK_SCREEN, CALL, USAGE_ACCESS, ACCESSIBILITY, BACKGROUND_START,
                CREATE_SHORTCUT, BACKGROUND_RUNNING_AND_AUTO_START, NOTIFICATION_CHANNEL,
                NOTIFICATION_IN_LOCKING
        };
    }
}
