/*
 * Requests runtime permissions by starting RuntimePermissionRequestActivity and receives the
 * outcome as an app-local broadcast. A caller calls register() so the receiver listens for the
 * package-specific action, then calls requestRuntimePermissions, which stores the callback that
 * the receiver later invokes. unregister() removes the receiver and drops the callback.
 * sendPermissionsResultBroadcast is the sending side used by the request activity; it packs the
 * granted list, the denied list and an all-granted flag under the same keys the receiver reads.
 * The class also checks permissions directly, treating devices below API 23 as granted, and maps a
 * permission string to its group.
 */
package com.welvelix.common.runtimepermissionguide.business;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welvelix.common.ThLog;
import com.welvelix.common.runtimepermissionguide.model.RuntimePermissionGroup;
import com.welvelix.common.runtimepermissionguide.ui.RuntimePermissionRequestActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RuntimePermissionHelper {
    private static final ThLog gDebug = ThLog.fromClass(RuntimePermissionHelper.class);

    private static final String KEY_GRANTED_RUNTIME_PERMISSION = "granted_runtime_permission";
    private static final String KEY_DENIED_RUNTIME_PERMISSION = "denied_runtime_permission";
    private static final String KEY_PERMISSIONS_REQUEST_RESULT = "permission_request_result";

    /**
     * Tracks whether the receiver is attached, so register() and unregister() can each be called
     * repeatedly without double registration or unregistering a receiver that is not attached.
     */
    private boolean mIsRegistered = false;

    public interface onRuntimePermissionsRequestCallback {
        void onPermissionsRequestResults(List<String> grantedPermissions,
                                         List<String> deniedPermissions, boolean isAllGranted);
    }

    /**
     * Broadcasts are ignored while no callback is set, which is the case before any request and
     * after unregister(). Either list passed on can be null if the intent lacks that extra.
     */
    private final BroadcastReceiver mPermissionsResultBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            gDebug.d("mPermissionsResultBroadcastReceiver onReceive");
            if (mOnRuntimePermissionsRequestCallback == null || intent == null) {
                return;
            }

            boolean isSuccess = intent.getBooleanExtra(KEY_PERMISSIONS_REQUEST_RESULT, false);
            ArrayList<String> grantedPermissions = intent.getStringArrayListExtra(KEY_GRANTED_RUNTIME_PERMISSION);
            ArrayList<String> deniedPermissions = intent.getStringArrayListExtra(KEY_DENIED_RUNTIME_PERMISSION);
            mOnRuntimePermissionsRequestCallback.onPermissionsRequestResults(grantedPermissions, deniedPermissions, isSuccess);
        }
    };

    public static void sendPermissionsResultBroadcast(Context context, List<String> grantedPermissions,
                                                      List<String> deniedPermissions, boolean isAllGranted) {
        Intent it = new Intent(getAction(context));
        // Restricting the intent to this package keeps the result within the app, on top of
        // LocalBroadcastManager being process-local.
        it.setPackage(context.getPackageName());
        // The casts require the caller to pass ArrayList instances; any other List type throws
        // ClassCastException here. The request activity passes ArrayLists.
        it.putStringArrayListExtra(KEY_GRANTED_RUNTIME_PERMISSION, (ArrayList<String>) grantedPermissions);
        it.putStringArrayListExtra(KEY_DENIED_RUNTIME_PERMISSION, (ArrayList<String>) deniedPermissions);
        it.putExtra(KEY_PERMISSIONS_REQUEST_RESULT, isAllGranted);
        LocalBroadcastManager.getInstance(context).sendBroadcast(it);
    }

    /**
     * Sender and receiver both derive the action from the package name, so they always match
     * within one app. For example, package "a.b" gives "a.b.RUNTIME_PERMISSION_RESULT".
     */
    private static String getAction(Context context) {
        return context.getPackageName() + ".RUNTIME_PERMISSION_RESULT";
    }

    private onRuntimePermissionsRequestCallback mOnRuntimePermissionsRequestCallback;

    private Context mContext;
    private int mTitleRes;
    private int mBackgroundColor;

    /**
     * The background color stays 0, which the request activity reads as no custom background.
     */
    public RuntimePermissionHelper(Context context, @StringRes int titleRes) {
        mContext = context;
        mTitleRes = titleRes;
    }

    public RuntimePermissionHelper(Context context, @StringRes int titleRes, int backgroundColor) {
        mContext = context;
        mTitleRes = titleRes;
        mBackgroundColor = backgroundColor;
    }

    public void register() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(getAction(mContext));
        // The filter is rebuilt on every call but is only used on the first registration; later
        // calls do nothing until unregister() resets the flag.
        if (!mIsRegistered) {
            LocalBroadcastManager.getInstance(mContext).registerReceiver(mPermissionsResultBroadcastReceiver,
                    intentFilter);
            mIsRegistered = true;
        }
    }

    public void unregister() {
        if (mIsRegistered) {
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mPermissionsResultBroadcastReceiver);
            // Clearing the callback means a later re-register() delivers nothing until a new
            // request supplies a callback.
            mOnRuntimePermissionsRequestCallback = null;
            mIsRegistered = false;
        }
    }

    public void setTitleRes(@StringRes int titleRes) {
        mTitleRes = titleRes;
    }

    public boolean hasRuntimePermissions(String[] permissions) {
        return hasPermissions(mContext, permissions);
    }

    /**
     * Returns true as soon as the loop finds no missing permission, so an empty array counts as
     * fully granted.
     */
    private static boolean hasPermissions(Context context, String... perms) {
        // Always return true for SDK < M+, let the system deal with the permissions
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            gDebug.w("hasPermissions: API version < M, returning true by default");
            return true;
        }

        // Verify that all specified permissions have been granted
        for (String perm : perms) {
            boolean hasPerm = (ContextCompat.checkSelfPermission(context, perm) ==
                    PackageManager.PERMISSION_GRANTED);
            if (!hasPerm) {
                return false;
            }
        }

        return true;
    }

    /**
     * Shows the rationale dialog before the system prompt and uses the normal, non-transparent
     * screen.
     */
    public void requestRuntimePermissions(String[] permissions, onRuntimePermissionsRequestCallback callback) {
        requestRuntimePermissions(permissions, callback, true, false);
    }

    public void requestRuntimePermissions(String[] permissions, onRuntimePermissionsRequestCallback callback, boolean
            showSuggestionDialog, boolean transparentMode) {
        // Each request replaces the stored callback, so only the most recent request's callback
        // receives a result.
        RuntimePermissionRequestActivity.checkRuntimePermission(mContext, permissions, mTitleRes, mBackgroundColor,
                showSuggestionDialog, transparentMode);
        mOnRuntimePermissionsRequestCallback = callback;
    }

    @NonNull
    public static RuntimePermissionGroup permissionToPermissionGroup(String permission) {
        for (RuntimePermissionGroup group : RuntimePermissionGroup.getAllPermissionGroups()) {
            if (Arrays.asList(group.getPermissionsInGroup()).contains(permission)) {
                return group;
            }
        }
        throw new IllegalArgumentException("No permission group found for this permission: " + permission);
    }

}
