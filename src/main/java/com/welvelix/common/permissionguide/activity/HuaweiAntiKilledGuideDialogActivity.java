/*
 * Shows a dialog that cannot be cancelled, explaining how to keep the app from being killed in the
 * background. It is hosted in an activity of its own that finishes when the dialog is dismissed.
 * The dialog's title view is inflated from a layout and then filled with a color and a drawable
 * taken from the app's PermissionConfigCallback. The body joins two string resources and renders
 * them as HTML.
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

public class HuaweiAntiKilledGuideDialogActivity extends DialogFragmentActivity {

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
            // Not cancelable, so back presses and taps outside the dialog do not dismiss it; the
            // host activity remains until the dialog is closed some other way.
            fragment.setCancelable(false);
            return fragment;
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            // Finishing the host activity here means it does not remain after the dialog is gone.
            super.onDismiss(dialog);
            Activity activity = getActivity();
            if (activity != null) {
                activity.finish();
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Declared final so that the anonymous inflate callback below can read it.
            final PermissionConfigCallback callback = PermissionController.getInstance().getPermissionConfigCallback();

            // The two resources are joined with an HTML line break, which Html.fromHtml below
            // renders as a new line.
            String message = getString(R.string.dialog_msg_huawei_how_to_anti_killed_1) + "<br>"
                    + getString(R.string.dialog_msg_huawei_how_to_anti_killed_2);

            Builder builder = new Builder(getContext())
                    .setTitleView(R.layout.dialog_title_anti_killed_huawei, new Builder.ViewInflateCallback() {
                        @Override
                        public void onViewInflated(View view) {
                            // Runs after the title layout is inflated. It tints the background
                            // panel with the app's slides color and shows the app's main-screen
                            // drawable in the image view.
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
