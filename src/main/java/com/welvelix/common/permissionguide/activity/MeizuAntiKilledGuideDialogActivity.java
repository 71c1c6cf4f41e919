/*
 * Shows a dialog that cannot be cancelled, explaining how to keep the app from being killed in the
 * background. It is hosted in an activity of its own that finishes on dismissal. The title view is
 * inflated from a Meizu-specific layout and given a color and a drawable from the app's
 * PermissionConfigCallback. Both body strings take the app name and are joined and rendered as
 * HTML.
 */
package com.welvelix.common.permissionguide.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;

import com.welvelix.common.permissionguide.PermissionConfigCallback;
import com.welvelix.common.permissionguide.PermissionController;
import com.welvelix.common.permissionguide.R;
import com.welvelix.common.ui.activity.DialogFragmentActivity;
import com.welvelix.common.ui.dialog.ThinkDialogFragment;

public class MeizuAntiKilledGuideDialogActivity extends DialogFragmentActivity {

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
            // Not cancelable, so back presses and taps outside the dialog leave it open.
            fragment.setCancelable(false);
            return fragment;
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            // Finishing the host activity here means it does not remain after the dialog closes.
            super.onDismiss(dialog);
            Activity activity = getActivity();
            if (activity != null) {
                activity.finish();
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Declared final because the anonymous inflate callback reads it; the app name is
            // fetched once and used by both strings.
            final PermissionConfigCallback callback = PermissionController.getInstance().getPermissionConfigCallback();
            String appName = callback.getAppName();

            // Each resource receives the app name as its argument, and the "<br>" between them
            // becomes a line break after Html.fromHtml.
            String message = getString(R.string.dialog_msg_meizu_how_to_anti_killed_1, appName) + "<br>" +
                    getString(R.string.dialog_msg_meizu_how_to_anti_killed_2, appName);

            Builder builder = new Builder(getContext())
                    .setTitleView(R.layout.dialog_title_anti_killed_meizu, new Builder.ViewInflateCallback() {
                        @Override
                        public void onViewInflated(View view) {
                            // Called after the title layout is inflated. It tints the background
                            // panel with the app's slides color and sets the app image to the
                            // main-screen drawable.
                            ImageView backgroundPanel = view.findViewById(R.id.iv_background_panel);
                            backgroundPanel.setColorFilter(callback.getSlidesBackgroundColor());

                            ImageView appImage = view.findViewById(R.id.iv_app);
                            appImage.setImageDrawable(callback.getMainScreenDrawable());
                        }
                    })
                    .setImageTitleSize(ImageTitleSize.BIG)
                    .setTitle(R.string.dialog_title_how_to_anti_killed)
                    .setMessage(Html.fromHtml(message))
                    .setPositiveButton(R.string.got_it, null);

            return builder.create();
        }

    }

}
