/*
 * Contract for the app's license checks: background license sync, pro key verification, lookups of
 * a lifetime license by recovery email or phone, and cached IAB purchase handling. Check results
 * come back through the two callback interfaces, and init and deInit start and stop the underlying
 * controllers. It also hosts the dialog shown when a pro feature needs an upgrade.
 */
package com.melbenex.feature.license.licensemanager;

import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.melbenex.R;
import com.melbenex.feature.purchase.ProUpgradeActivity;
import com.melbenex.feature.purchase.payment.ThinkLicenseController;
import com.melbenex.feature.purchase.profeature.ProFeature;
import com.melbenex.util.CommonUtils;
import com.welvelix.common.ui.dialog.ThinkDialogFragment;

public interface LicenseManager {
    /**
     * Syncs the ThinkLicense info in the background for a logged in account and
     * checks the pro key when the cached lifetime license is pending.
     */
    void checkLicenseIfNeeded(boolean isForceRefresh);

    /**
     * Checks the pro key in the background, syncs the ThinkLicense info if needed
     * and delivers the result on the main thread.
     */
    void checkProKeyForegrounded(CheckProKeyForegroundedCallback callback);

    /**
     * Looks up a lifetime pro license by the saved recovery email and answers through
     * onQueryProLicenseFinished or onQueryProLicenseFailed.
     */
    void checkProLicenseByAccountEmailForegrounded(CheckProLicenseByAccountCallback callback);

    void checkProLicenseByAccountPhoneForegrounded(CheckProLicenseByAccountCallback callback);

    interface CheckProKeyForegroundedCallback {
        void onCheckSuccess();

        /**
         * hasPermanentError is true only when the pro key check returned NOT_ALLOW. A missing
         * account, a missing key, no store account or a failed sync all pass false.
         */
        void onCheckFailed(final boolean hasPermanentError);
    }

    interface CheckProLicenseByAccountCallback {
        void onQueryProLicenseFinished(final boolean isLifetime);

        void onQueryProLicenseFailed();
    }

    /**
     * True only for the combination of an installed pro key and no saved account.
     */
    boolean shouldAskUserToLoginForProKey();

    void consumeConfirmedProInAppPurchaseIfNeeded();

    boolean hasUnconfirmedCachedProPurchase();

    void init();

    void deInit();

    class NeedUpgradeDialogFragment extends ThinkDialogFragment {
        /**
         * The feature is stored as a serialized argument under PRO_FEATURE, so it is still
         * available when the fragment is re-created from its arguments.
         */
        public static NeedUpgradeDialogFragment newInstance(ProFeature proFeature) {
            final NeedUpgradeDialogFragment fragment = new NeedUpgradeDialogFragment();
            Bundle argument = new Bundle();
            argument.putSerializable("PRO_FEATURE", proFeature);
            fragment.setArguments(argument);
            return fragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            ProFeature proFeature = (ProFeature) getArguments().getSerializable("PRO_FEATURE");

            int positiveButtonResId;
            // The free-trial label is shown only outside mainland China when IAB free trials are
            // not disabled. Otherwise the plain upgrade label is used.
            if (!CommonUtils.isInChinaMainLand(getContext()) && !ThinkLicenseController.getInstance(getContext()).shouldDisableIabFreeTrial()) {
                positiveButtonResId = R.string.try_for_free;
            } else {
                positiveButtonResId = R.string.upgrade_to_pro;
            }

            return new Builder(getContext())
                    .setImageTitle(R.mipmap.ic_launcher)
                    .setTitle(R.string.dialog_title_need_upgrade)
                    .setMessage(R.string.dialog_message_need_upgrade)
                    .setPositiveButton(positiveButtonResId, (dialog, which) -> {
                        FragmentActivity activity = getActivity();
                        // The fragment can be detached by the time the button is tapped, so the
                        // upgrade screen is started only while an activity is present.
                        if (activity != null) {
                            ProUpgradeActivity.Companion.start(activity);
                        }
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .create();
        }
    }
}
