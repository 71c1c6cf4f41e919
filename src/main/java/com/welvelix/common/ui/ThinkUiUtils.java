/*
 * Static UI helpers. They mask an email address, launch an external viewer for a file path or URI
 * with one retry using a wildcard MIME type, dismiss a dialog fragment found by tag, and open
 * system settings screens.
 */
package com.welvelix.common.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.welvelix.common.ui.dialog.ThinkDialogFragment;
import com.welvelix.common.util.AndroidUtils;

import java.io.File;

public class ThinkUiUtils {

    public static String maskAccountEmailAddress( String account ) {
        String maskAccount = "";
        if ( account != null ) {
            String[] accountSplit = account.split( "@" );
            if ( accountSplit.length == 2 ) {
                // Keep the first character of the username and mask the rest
                StringBuilder usernameStringBuilder = new StringBuilder();
                String username = accountSplit[ 0 ];
                for ( int i = 0; i < username.length(); i++ ) {
                    if ( i == 0 ) {
                        usernameStringBuilder.append( username, 0, 1 );
                    } else {
                        usernameStringBuilder.append( "*" );
                    }
                }
                maskAccount += usernameStringBuilder;
                maskAccount += "@";
                maskAccount += accountSplit[ 1 ];
            }

        }

        return maskAccount;
    }

    public static boolean start3rdPartyViewer( Activity activity, String filePath, String type ) {
        return start3rdPartyViewer( activity, filePath, type, null, true, 0 );
    }

    /**
     * @param activity
     * @param filePath Uri.toString()
     * @param type     The MIME type of the data being handled by this intent.
     * @param packageName
     * @param showAllIfNotFound if retry with type "*&#47;*" if there is no app found to open this file
     * @param activityResultCode Use it if you want activity result callback. <= 0 will startActivity(). > 0 will startActivityForResult().
     *
     * @return True for success.
     */
    public static boolean start3rdPartyViewer( Activity activity, String filePath, String type, String packageName, boolean showAllIfNotFound, int activityResultCode ) {
        // A value starting with "/" is treated as a filesystem path and converted through
        // AndroidUtils.getFileUri; anything else is parsed as a URI string. A null filePath throws
        // NullPointerException, which the catch below does not handle.
        try {
            Intent intent = new Intent();

            intent.setAction( Intent.ACTION_VIEW );
            if ( filePath.startsWith( "/" ) ) {
                File file = new File( filePath );
                Uri fileUri = AndroidUtils.getFileUri( activity, file );
                intent.setDataAndType( fileUri, type );
            } else {
                intent.setDataAndType( Uri.parse( filePath ), type );
            }
            if ( !TextUtils.isEmpty( packageName ) ) {
                intent.setPackage( packageName );
            }
            // The NEW_TASK and MULTIPLE_TASK flags are added only when no result is requested. A
            // result is delivered only when the target runs in the caller's task.
            if ( activityResultCode <= 0 ) {
                intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
                intent.addFlags( Intent.FLAG_ACTIVITY_MULTIPLE_TASK );
            }
            intent.addFlags( Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS );
            // Lets the viewer read the content URI without holding its own permission for it.
            intent.addFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION );
            if ( activityResultCode > 0 ) {
                activity.startActivityForResult( intent, activityResultCode );
            } else {
                activity.startActivity( intent );
            }
            return true;

        } catch ( ActivityNotFoundException e ) {
            if ( !TextUtils.isEmpty( type ) && !type.equals( "*/*" ) && showAllIfNotFound ) {
                return start3rdPartyViewer( activity, filePath, "*/*", packageName, showAllIfNotFound, activityResultCode );
            }
            return false;
        }

    }

    /**
     * Does nothing when no fragment has the tag. ThinkDialogFragment instances close through their
     * own dismissSafely; any exception from dismiss() on other dialog fragments is swallowed.
     */
    public static void dismissDialogFragment(FragmentActivity activity, String dialogTag) {
        DialogFragment df = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(dialogTag);
        if (df == null) {
            return;
        }
        if (df instanceof ThinkDialogFragment) {
            ((ThinkDialogFragment) df).dismissSafely(activity);
        } else {
            try {
                df.dismiss();
            } catch (Exception e) {
                // Ignore
            }
        }
    }

    /**
     * Opens the system details screen for the given package using a "package:" URI. An
     * ActivityNotFoundException is not caught here.
     */
    public static void showInstalledAppDetails(Activity activity, String packageName) {
        Intent intent = new Intent();
        intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
        intent.setData(Uri.fromParts("package", packageName, null));

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        activity.startActivity(intent);
    }

    /**
     * Opens the main system settings screen in a new task; launch failures reach the caller.
     */
    public static void openSetting(Activity activity){
        Intent intent = new Intent(Settings.ACTION_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }
}
