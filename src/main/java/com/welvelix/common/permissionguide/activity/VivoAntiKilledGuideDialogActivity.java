/*
 * Shows a one-button dialog telling Vivo users how to keep the app from being killed, inside an
 * activity that exists only to host it. showDialogFragment builds the fragment with newInstance
 * and shows it under a fixed tag. onCreateDialog fills the message with the host app's name, and
 * onDismiss finishes the activity, so the dialog and its host end together.
 */
package com.welvelix.common.permissionguide.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;

import com.welvelix.common.permissionguide.PermissionController;
import com.welvelix.common.permissionguide.R;
import com.welvelix.common.ui.activity.DialogFragmentActivity;
import com.welvelix.common.ui.dialog.ThinkDialogFragment;

/**
 * Non-cancelable anti-killed guide for Vivo: the app is locked in the recent tasks list. The host
 * finishes when the dialog is dismissed.
 */
public class VivoAntiKilledGuideDialogActivity extends DialogFragmentActivity {

    @Override
    protected void showDialogFragment() {
        HowToDoDialogFragment fragment = HowToDoDialogFragment.newInstance();
        fragment.showSafely(this, "HowToDoDialogFragment");
    }

    /**
     * Public with an empty constructor so the framework can recreate it after a configuration
     * change; newInstance is where it gets made non-cancelable.
     */
    public static class HowToDoDialogFragment extends ThinkDialogFragment {

        public HowToDoDialogFragment() {
        }

        public static HowToDoDialogFragment newInstance() {
            HowToDoDialogFragment fragment = new HowToDoDialogFragment();
            // Only the button closes the dialog, and that dismissal finishes the host.
            fragment.setCancelable(false);
            return fragment;
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
            // getActivity is null once the fragment is detached, and then there is nothing to
            // finish.
            Activity activity = getActivity();
            if (activity != null) {
                activity.finish();
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The name comes from the PermissionConfigCallback handed to PermissionController, so
            // that callback has to be set before this dialog is built.
            String appName = PermissionController.getInstance().getPermissionConfigCallback().getAppName();
            // The app name is formatted into the string before Html.fromHtml parses it, so the
            // resource may carry markup such as bold tags.
            String message = getString(R.string.dialog_msg_vivo_how_to_anti_killed, appName);

            Builder builder = new Builder(getContext())
                    .setTitle(R.string.dialog_title_how_to_anti_killed)
                    .setMessage(Html.fromHtml(message))
                    .setPositiveButton(R.string.got_it, null);

            return builder.create();
        }

    }

}
