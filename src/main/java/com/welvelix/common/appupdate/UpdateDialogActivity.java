/*
 * Hosts the update dialog in a full-screen window whose only content is an empty, clickable
 * layout. onCreate reads the parcelable version info from the launching intent and passes it to
 * the nested fragment. The nested fragment ties the end of the dialog to this activity by calling
 * dismissActivity from onDismiss.
 */
package com.welvelix.common.appupdate;

import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.welvelix.common.activity.ThinkActivity;

/**
 * Activity without its own UI that hosts the update dialog; tapping the empty content finishes it.
 */
public class UpdateDialogActivity extends ThinkActivity {
    /**
     * Intent extra key under which the launcher must put a parcelable
     * UpdateController.VersionInfo; a missing extra hands null to the fragment.
     */
    public static String KEY_VERSION_INFO = "version_info";

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Lets the window lay out beyond the screen's decor bounds; the flag is only set on
            // KitKat and newer.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }

        LinearLayout contentView = new LinearLayout(this);
        contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UpdateDialogActivity.this.finish();
            }
        });
        setContentView(contentView);
        // Shows the dialog only on first creation, because after a recreation the fragment manager
        // restores the already shown fragment and a second show would stack a duplicate dialog.
        if (savedInstanceState == null) {
            UpdateDialogFragmentInDialogActivity.create((UpdateController.VersionInfo) getIntent().getParcelableExtra(UpdateDialogActivity.KEY_VERSION_INFO))
                    .show(getSupportFragmentManager(), "UpdateDialogFragmentInDialogActivity");
        }
    }

    public static class UpdateDialogFragmentInDialogActivity extends UpdateDialogFragment {
        public static UpdateDialogFragmentInDialogActivity create(UpdateController.VersionInfo versionInfo) {
            UpdateDialogFragmentInDialogActivity fragment = new UpdateDialogFragmentInDialogActivity();
            Bundle args = UpdateDialogFragment.buildArguments(versionInfo);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            // Ends the host activity before the base class finishes its own dismiss handling.
            dismissActivity();
            super.onDismiss(dialog);
        }
    }
}
