/*
 * Concrete privacy dialog that keeps the base layout and adds a static entry point. That entry
 * point shows at most one copy per activity, tracked by a fixed fragment tag.
 */
package com.melbenex.feature.policy;

import android.content.Context;

import androidx.fragment.app.FragmentActivity;

import com.melbenex.R;

/**
 * 隐私政策弹框
 */
public class ChinaPrivacyPolicyDialogFragment extends BaseChinaPrivacyPolicyDialogFragment {
    private static final String TAG = "ChinaPrivacyPolicyDialogFragment";


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    protected int getLayoutInflaterResId() {
        return R.layout.dialog_view_china_privacy;
    }

    public static void show(FragmentActivity activity) {
        // If a fragment is already registered under TAG, the dialog is showing or pending, so a
        // repeated call does nothing.
        if (activity.getSupportFragmentManager().findFragmentByTag(TAG) != null) {
            return;
        }

        ChinaPrivacyPolicyDialogFragment dialogFragment = ChinaPrivacyPolicyDialogFragment.newInstance();
        if (dialogFragment.isAdded()) {
            return;
        }
        dialogFragment.show(activity.getSupportFragmentManager(), TAG);
    }

    public static ChinaPrivacyPolicyDialogFragment newInstance() {
        ChinaPrivacyPolicyDialogFragment privacyPolicyDialogFragment = new ChinaPrivacyPolicyDialogFragment();
        // Set here as well as in onCreateView, so the flag already holds before any view exists.
        privacyPolicyDialogFragment.setCancelable(false);
        return privacyPolicyDialogFragment;
    }
}
