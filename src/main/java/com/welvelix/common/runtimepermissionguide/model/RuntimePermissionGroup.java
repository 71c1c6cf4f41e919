package com.welvelix.common.runtimepermissionguide.model;

import android.Manifest;

import androidx.annotation.StringRes;

import com.welvelix.common.permissionguide.R;

/**
 * The Android runtime permission groups. The system asks and remembers "don't ask again" per
 * group, so the guide works per group too. Enums are Serializable, so a list of groups can go
 * through an intent.
 */
public enum RuntimePermissionGroup {
    CALENDAR(new String[]{
            Manifest.permission.READ_CALENDAR,
            Manifest.permission.WRITE_CALENDAR
    }, "calendar", R.string.permission_group_calendar),
    CAMERA(new String[]{
            Manifest.permission.CAMERA
    }, "camera", R.string.permission_group_camera),
    CONTACTS(new String[]{
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS,
            Manifest.permission.GET_ACCOUNTS
    }, "contacts", R.string.permission_group_contacts),
    LOCATION(new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    }, "location", R.string.permission_group_location),
    MICROPHONE(new String[]{
            Manifest.permission.RECORD_AUDIO
    }, "microphone", R.string.permission_group_microphone),
    PHONE(new String[]{
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.CALL_PHONE,
            Manifest.permission.READ_CALL_LOG,
            Manifest.permission.WRITE_CALL_LOG,
            Manifest.permission.ADD_VOICEMAIL,
            Manifest.permission.USE_SIP,
            Manifest.permission.PROCESS_OUTGOING_CALLS
    }, "phone", R.string.permission_group_phone),
    SENSORS(new String[]{
            Manifest.permission.BODY_SENSORS
    }, "sensors", R.string.permission_group_sensors),
    SMS(new String[]{
            Manifest.permission.SEND_SMS,
            Manifest.permission.RECEIVE_SMS,
            Manifest.permission.READ_SMS,
            Manifest.permission.RECEIVE_WAP_PUSH,
            Manifest.permission.RECEIVE_MMS
    }, "sms", R.string.permission_group_sms),
    STORAGE(new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    }, "storage", R.string.permission_group_storage);

    private final String[] mPermissionsInGroup;
    private final String mPermissionConfigName;
    @StringRes
    private final int mPermissionNameRes;

    RuntimePermissionGroup(String[] permissionsInGroup, String permissionConfigName, @StringRes int permissionNameRes) {
        mPermissionsInGroup = permissionsInGroup;
        mPermissionConfigName = permissionConfigName;
        mPermissionNameRes = permissionNameRes;
    }

    public static RuntimePermissionGroup[] getAllPermissionGroups() {
        return values();
    }

    public String[] getPermissionsInGroup() {
        return mPermissionsInGroup;
    }

    /**
     * Stable name of the group, used in config keys. Never change it, or saved choices are lost.
     */
    public String getPermissionConfigName() {
        return mPermissionConfigName;
    }

    @StringRes
    public int getPermissionNameRes() {
        return mPermissionNameRes;
    }
}
