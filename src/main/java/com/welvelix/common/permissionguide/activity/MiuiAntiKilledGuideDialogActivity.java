/*
 * Shows a dialog that cannot be cancelled, explaining how to keep the app from being killed in the
 * background. It is hosted in an activity of its own that finishes on dismissal. Unlike the
 * inflated title views used for other vendors, the title is a fixed drawable, and only the app
 * name comes from the config callback.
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

public class MiuiAntiKilledGuideDialogActivity extends DialogFragmentActivity {

    @Override
    protected void showDialogFragment() {
        HowToDoDialogFragment fragment = HowToDoDialogFragment.newInstance();
        fragment.showSafely(this, "HowToDoDialogFragment");
    }

    public static class HowToDoDialogFragment extends ThinkDialogFragment {

        public HowToDoDialogFragment() {
        }

        public static HowToDoDialogFragment newInstance() {
            HowToDoDialogFragment fragment = new HowToDoDialogFragment();
            // Not cancelable, so back presses and taps outside the dialog do not close it.
            fragment.setCancelable(false);
            return fragment;
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            // Finishing the host activity here ends it together with the dialog.
            super.onDismiss(dialog);
            Activity activity = getActivity();
            if (activity != null) {
                activity.finish();
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            String appName = PermissionController.getInstance().getPermissionConfigCallback().getAppName();

            // A single resource formatted with the app name, rendered as HTML below.
            String message = getString(R.string.dialog_msg_miui_how_to_anti_killed_new, appName);

            Builder builder = new Builder(getContext())
                    .setImageTitle(R.drawable.img_miui_anti_kill)
                    .setImageTitleSize(ImageTitleSize.BIG)
                    .setTitle(R.string.dialog_title_how_to_anti_killed)
                    .setMessage(Html.fromHtml(message))
                    .setPositiveButton(R.string.got_it, null);

            return builder.create();
        }

    }

}
