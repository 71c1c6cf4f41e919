package com.welvelix.common.ui.activity;

import android.os.Bundle;

/**
 * Host activity whose only content is a dialog fragment. Give it a transparent theme in the
 * manifest. The dialog is shown on the first creation only; after a recreation the fragment
 * manager brings the dialog back by itself.
 */
public abstract class DialogFragmentActivity extends ThemedBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            showDialogFragment();
        }
    }

    /**
     * Shows the dialog fragment this activity hosts. The dialog finishes the activity when it is
     * dismissed.
     */
    protected abstract void showDialogFragment();
}
